package stubserver;

/**
 * The engine's login log API (eko.Browser.sendStartedAppLog): a GET with connect_app_id and
 * connect_id. The app only checks for HTTP 200, so it answers "true" when both are given, else 404.
 */
class LoginLogApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		if (r.query.get("connect_app_id") == null || r.query.get("connect_id") == null) {
			return null;
		}
		return "true";
	}
}
