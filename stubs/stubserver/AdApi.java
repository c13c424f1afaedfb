package stubserver;

/**
 * The ad server: answers one ad for the requested ad id (aid) as its click URL and image URL
 * separated by a space; state "ad" replaces the answer (empty: no ad).
 */
class AdApi implements StubServer.Endpoint {
	public String handle(StubServer.Request r) {
		String aid = r.param("aid");
		return StubServer.get("ad", "http://api.ads.example/click?aid=" + aid
				+ " http://api.ads.example/img/" + aid + ".png");
	}
}
