package stubserver;

/**
 * The usage log (leafId=AddApp): records the app for the session ("addapp.<session id>") and answers
 * true, which makes UseAppliLogManager store useAppli.bin as sent; false without a session id.
 */
class AddAppApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		String sid = r.param("connect_session_id");
		if (sid == null || sid.isEmpty()) {
			return "{\"responseFlag\":false}";
		}
		StubServer.put("addapp." + sid, r.param("connect_app_id"));
		return "{\"responseFlag\":true}";
	}
}
