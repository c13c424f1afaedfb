package stubserver;

/**
 * The game's pages that the game opens in the browser (game.example, avatar.example, comm.game.example):
 * a plain page with no session cookie (that is the portal's).
 */
class GamePage implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		return "<html><body>" + r.query.get("leafId") + "</body></html>";
	}
}
