package stubserver;

/**
 * Stands in for the portal's Google auth relay (Relay/GoogleAuth): takes the POSTed token and
 * connect_app_id and answers JSON {responseFlag, account_id, password} made from the token
 * ("id-TOKEN", "pw-TOKEN"); no token gives responseFlag NG. State "googleAuthEmpty" = N: the next
 * N requests get an empty answer.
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
		return "{\"responseFlag\":\"OK\",\"account_id\":\"id-" + token + "\",\"password\":\"pw-" + token + "\"}";
	}
}
