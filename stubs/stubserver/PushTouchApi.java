package stubserver;

/**
 * The push touch log (leafId=Push; push_id in the query, connect_session_id, term_id and
 * connect_app_id posted): answers "1", 404 without push_id. The app reads nothing of the answer.
 */
class PushTouchApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		return r.param("push_id") == null ? null : "1";
	}
}
