package stubserver;

/**
 * The push registration API (leafId=PushRegister; registration_id, connect_app_id and
 * connect_session_id posted): answers "1" when a registration id came. The app reads nothing of the answer.
 */
class PushRegisterApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		return r.param("registration_id") == null ? null : "1";
	}
}
