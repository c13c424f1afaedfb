package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The payment API (index.php?branchId=Api&leafId=...): products, payments and points, answered as
 * the JSON that PointPurchaseActivity reads. State: "pay.next" (last payment id), "pay.ID" (a
 * payment: session,productCode,statusId,orderId,nonce,createDate) and "pay.points.SESSION".
 * AddPointsWithValidate credits only signed data that matches the payment (nonce, orderId,
 * productId, purchaseState 0) with the store stand-in's signature of it. State "pay.error" = a
 * leafId makes that call answer an API error (respondFlag 0).
 */
class PaymentApi implements StubServer.Endpoint {

	/** productCode, productName, points */
	private static final String[][] PRODUCTS = {
		{ "bririnix_point_100", "100ポイント", "100" },
		{ "bririnix_point_500", "500ポイント", "500" },
	};

	public String handle(StubServer.Request r) throws Exception {
		String leaf = r.query.get("leafId");
		if (leaf == null) {
			return null;
		}
		synchronized (PaymentApi.class) {
			if (leaf.equals(StubServer.get("pay.error", ""))) {
				return ng("2");
			}
			switch (leaf) {
			case "AccessStamp":
				return ok("");
			case "GetPointList":
				return getPointList();
			case "GetBuyHistryList":
				return getBuyHistoryList(r);
			case "InitBuyHistory":
				return initBuyHistory(r);
			case "SetOrderId":
				return setField(r.param("paymentId"), 3, r.param("orderId"));
			case "ChangeBuyHistory":
				return setField(r.param("paymentId"), 2, r.param("statusId"));
			case "AddPointsWithValidate":
				return addPoints(r.param("paymentId"), r.param("data"), r.param("signature"));
			case "AddPoints":
				return addPoints(r.param("paymentId"), null, null);
			case "GetBuyHistryFromOid":
				return getBuyHistoryFromOid(r.param("orderId"));
			default:
				return null;
			}
		}
	}

	private static String ok(String fields) {
		return "{\"respondFlag\":\"1\"" + fields + "}";
	}

	private static String ng(String errorCode) {
		return "{\"respondFlag\":\"0\",\"errorCode\":\"" + errorCode + "\"}";
	}

	private static String q(String s) {
		return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	private static String[] product(String code) {
		for (String[] p : PRODUCTS) {
			if (p[0].equals(code)) {
				return p;
			}
		}
		return null;
	}

	/** A payment's fields, or null. */
	private static String[] payment(String id) {
		String v = id == null ? null : StubServer.get("pay." + id, null);
		return v == null ? null : v.split(",", -1);
	}

	private static void save(String id, String[] p) {
		StubServer.put("pay." + id, String.join(",", p));
	}

	private static int points(String session) {
		return Integer.parseInt(StubServer.get("pay.points." + session, "0"));
	}

	private String getPointList() {
		StringBuilder sb = new StringBuilder();
		for (String[] p : PRODUCTS) {
			sb.append(sb.length() == 0 ? "" : ",").append("{\"productTypeId\":\"2\",\"productCode\":").append(q(p[0]))
					.append(",\"productName\":").append(q(p[1])).append("}");
		}
		return ok(",\"productData\":[" + sb + "]");
	}

	private String getBuyHistoryList(StubServer.Request r) {
		String session = r.param("connectSessionId");
		int num = Integer.parseInt(r.param("num"));
		int offset = Integer.parseInt(r.param("offset"));
		StringBuilder list = new StringBuilder();
		StringBuilder salvage = new StringBuilder();
		int seen = 0;
		for (int id = Integer.parseInt(StubServer.get("pay.next", "0")); id > 0; id--) {
			String[] p = payment(String.valueOf(id));
			if (p == null || !p[0].equals(String.valueOf(session))) {
				continue;
			}
			if (seen >= offset && seen < offset + num) {
				list.append(list.length() == 0 ? "" : ",").append("{\"paymentId\":").append(q(String.valueOf(id)))
						.append(",\"productName\":").append(q(product(p[1])[1])).append(",\"statusId\":").append(q(p[2]))
						.append(",\"createDate\":").append(q(p[5])).append("}");
			}
			seen++;
			// paid at the store, points not added yet
			if ((p[2].equals("4") || p[2].equals("7")) && !p[3].isEmpty()) {
				salvage.append(salvage.length() == 0 ? "" : ",").append("{\"paymentId\":").append(q(String.valueOf(id)))
						.append(",\"orderId\":").append(q(p[3])).append(",\"statusId\":").append(q(p[2])).append("}");
			}
		}
		return ok(",\"nowPoints\":\"" + points(session) + "\",\"paymentData\":[" + list + "],\"paymentDataSalvage\":[" + salvage + "]");
	}

	private String initBuyHistory(StubServer.Request r) {
		if (product(r.param("productCode")) == null) {
			return ng("1");
		}
		int id = Integer.parseInt(StubServer.get("pay.next", "0")) + 1;
		StubServer.put("pay.next", String.valueOf(id));
		String nonce = String.valueOf(new Random().nextLong() & Long.MAX_VALUE);
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
		save(String.valueOf(id), new String[] { String.valueOf(r.param("connectSessionId")), r.param("productCode"), "1", "", nonce, date });
		return ok(",\"paymentId\":" + q(String.valueOf(id)) + ",\"nonce\":" + q(nonce));
	}

	private String setField(String id, int field, String value) {
		String[] p = payment(id);
		if (p == null || value == null) {
			return ng("1");
		}
		p[field] = value;
		save(id, p);
		return ok("");
	}

	/** Credits the payment's points once: with signed data (AddPointsWithValidate) or, paid and pending, without. */
	private String addPoints(String id, String data, String signature) throws Exception {
		String[] p = payment(id);
		if (p == null || p[2].equals("8")) {
			return ng("1");
		}
		if (data != null) {
			String json = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
			// The signature checked here is the Base64 SHA-256 digest of the decoded data, with no
			// key, unlike the store's signed purchase data, whose signature is an RSA signature
			// made with the app's key pair.
			String digest = Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
			if (!digest.equals(signature)) {
				return ng("5");
			}
			if (!p[4].equals(field(json, "nonce")) || !p[3].equals(field(json, "orderId"))
					|| !p[1].equals(field(json, "productId")) || !"0".equals(field(json, "purchaseState"))) {
				return ng("6");
			}
		} else if (!(p[2].equals("4") || p[2].equals("5") || p[2].equals("6") || p[2].equals("7"))) {
			return ng("1");
		}
		int add = Integer.parseInt(product(p[1])[2]);
		int now = points(p[0]) + add;
		StubServer.put("pay.points." + p[0], String.valueOf(now));
		p[2] = "8";
		save(id, p);
		return ok(",\"pointInfo\":{\"addPoints\":\"" + add + "\",\"nowPoints\":\"" + now + "\"}");
	}

	/** A string or number field of the signed data (the first one of that name). */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	private String getBuyHistoryFromOid(String orderId) {
		for (int id = Integer.parseInt(StubServer.get("pay.next", "0")); id > 0; id--) {
			String[] p = payment(String.valueOf(id));
			if (p != null && p[3].equals(orderId)) {
				return ok(",\"paymentData\":{\"paymentId\":" + q(String.valueOf(id)) + ",\"orderId\":" + q(p[3])
						+ ",\"statusId\":" + q(p[2]) + ",\"productCode\":" + q(p[1]) + ",\"nonce\":" + q(p[4]) + "}");
			}
		}
		return ok(",\"paymentData\":{}");
	}
}
