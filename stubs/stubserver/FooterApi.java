package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The footer API (leafId=GetCommonFooterData): answers Base64 of the JSON that BrowserFooter.json2linkUrl
 * reads, data{def, url1..6, img1..6, mark1..6 as hex text}. Each field can be set in the state
 * ("footer.url3", "footer.img3", "footer.mark3"); "footer.fail" = how many requests to refuse (404) first.
 */
class FooterApi implements StubServer.Endpoint {
	private static final String GAME = "http://game-sp.portal.example/rpgk/index.php?branchId=";
	private static final String[] URL = {GAME + "Top", GAME + "Profile&leafId=MyPage", GAME + "Shop&leafId=Top",
			GAME + "Gacha&leafId=Top", GAME + "Collection&leafId=Top", ""};
	private static final String[] MARK = {"0x0", "0x8001", "0x5", "0x2F", "0x8000", "0x0"};

	public String handle(StubServer.Request r) {
		int fail = Integer.parseInt(StubServer.get("footer.fail", "0"));
		if (fail > 0) {
			StubServer.put("footer.fail", "" + (fail - 1));
			return null;
		}
		StringBuilder json = new StringBuilder("{\"data\":{\"def\":\"" + URL[0] + "\"");
		for (int i = 1; i <= 6; i++) {
			json.append(",\"url" + i + "\":\"" + StubServer.get("footer.url" + i, URL[i - 1]) + "\"")
					.append(",\"img" + i + "\":\"" + StubServer.get("footer.img" + i, "" + (100 + i)) + "\"")
					.append(",\"mark" + i + "\":\"" + StubServer.get("footer.mark" + i, MARK[i - 1]) + "\"");
		}
		json.append("}}");
		return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
