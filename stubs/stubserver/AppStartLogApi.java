package stubserver;

/**
 * The connect API's login log (leafId=RecordLoginLog): takes connect_app_id and connect_session_id
 * (the request log keeps them) and answers a plain result the app does not read further.
 */
class AppStartLogApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		String sid = r.param("connect_session_id");
		return "{\"responseFlag\":" + (sid != null && !sid.isEmpty()) + "}";
	}
}
