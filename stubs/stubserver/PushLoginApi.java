package stubserver;

/**
 * The push login log (leafId=PushLogin, push_id and connect_session_id posted): answers "1", 404 without push_id.
 * The app reads nothing of the answer.
 */
class PushLoginApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		return r.param("push_id") == null ? null : "1";
	}
}
