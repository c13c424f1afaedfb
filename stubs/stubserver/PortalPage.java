package stubserver;

/**
 * The portal's pages (portal.example/index.php): a plain page that hands out the session cookie
 * connect_session_id (state "session", default "sess0001"; empty: no cookie), as the portal does
 * for a logged-in user.
 */
class PortalPage implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		String sid = StubServer.get("session", "sess0001");
		if (!sid.isEmpty()) {
			r.setCookie.add("connect_session_id=" + sid + "; path=/");
		}
		return "<html><body>" + r.query.get("leafId") + "</body></html>";
	}
}
