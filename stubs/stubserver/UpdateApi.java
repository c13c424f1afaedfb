package stubserver;

/**
 * The update server: answers the served version (state "version") and the update URL, one a line.
 */
class UpdateApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		return StubServer.get("version", "001.0002") + "\n"
				+ "market://details?id=jp.co.bririnix.eko_cb\n";
	}
}
