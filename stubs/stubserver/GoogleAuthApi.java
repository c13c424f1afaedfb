package stubserver;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the portal's Google auth relay (Relay/GoogleAuth): takes the POSTed token and
 * connect_app_id and answers JSON {responseFlag, account_id, password} for the account of that token,
 * in characters that are safe in a form body ("id-" and "pw-" with the token's bytes in hex); the pair
 * handed out is kept (state "google.ID" = password) for AutoLoginPage. No token gives responseFlag NG.
 * State "googleAuthEmpty" = N: the next N requests get an empty answer.
 */
class GoogleAuthApi implements StubServer.Endpoint {
	public synchronized String handle(StubServer.Request r) {
		int empty = Integer.parseInt(StubServer.get("googleAuthEmpty", "0"));
		if (empty > 0) {
			StubServer.put("googleAuthEmpty", String.valueOf(empty - 1));
			return "";
		}
		String token = r.param("token");
		if (token == null || token.isEmpty()) {
			return "{\"responseFlag\":\"NG\"}";
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : token.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02x", b));
		}
		String id = "id-" + hex;
		String pass = "pw-" + hex;
		StubServer.put("google." + id, pass);
		return "{\"responseFlag\":\"OK\",\"account_id\":\"" + id + "\",\"password\":\"" + pass + "\"}";
	}
}
