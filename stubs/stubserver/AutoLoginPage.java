package stubserver;

/**
 * The portal's auto-login (Relay/Auth), posted id, pass and connect_session_id: a pair that
 * GoogleAuthApi handed out logs that account in, and the page sets its session cookie
 * connect_session_id ("sess-" + id), as the portal page does; any other pair gets the login page with
 * no session cookie. State "autoLogin.fail" = N: the next N pairs are refused.
 */
class AutoLoginPage implements StubServer.Endpoint {
	public synchronized String handle(StubServer.Request r) {
		int fail = Integer.parseInt(StubServer.get("autoLogin.fail", "0"));
		if (fail > 0) {
			StubServer.put("autoLogin.fail", String.valueOf(fail - 1));
		}
		String id = r.param("id");
		String pass = r.param("pass");
		if (fail > 0 || id == null || pass == null || !pass.equals(StubServer.get("google." + id, null))) {
			return "<html><body>LoginTop</body></html>";
		}
		r.setCookie.add("connect_session_id=sess-" + id + "; path=/");
		return "<html><body>Top</body></html>";
	}
}
