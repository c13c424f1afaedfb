package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store app's in-app billing service (requests as bundles, answers as the
 * store's broadcasts), not rebuilt. The app's side (PtBillServ) sends requests with
 * sendBillingRequest; the answers go to the one Listener set, on the main thread.
 * Billing is reported supported. A purchase request opens the stand-in checkout screen
 * (MarketCheckoutActivity), which answers unpaid: the user cancelled. Only a test's own call to
 * setAnswerPurchased(true) makes it answer purchased: RESULT_OK, a notification, and on
 * GET_PURCHASE_INFORMATION signed data built from the requests (nonce, orderId, productId,
 * purchaseState 0) with a signature string (Base64 of the data's SHA-256).
 */
public class MarketBillingService {

	/** Where the store's answers go (broadcasts in the real store). */
	public interface Listener {
		void onResponseCode(long requestId, int responseCode);

		void onNotify(String notifyId);

		void onPurchaseStateChanged(String signedData, String signature);
	}

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static Listener listener;
	private static boolean answerPurchased = false;
	private static long nextId = 1;
	/** Purchase requests waiting for the checkout screen, by request id. */
	private static final Map<Long, Bundle> checkouts = new HashMap<>();
	/** Paid orders not yet confirmed, by notification id. */
	private static final Map<String, JSONObject> orders = new HashMap<>();

	/** For tests only: true makes the checkout answer purchased, false (the default) unpaid. */
	public static synchronized void setAnswerPurchased(boolean purchased) {
		answerPurchased = purchased;
	}

	public static synchronized void setListener(Listener l) {
		listener = l;
	}

	public static synchronized void removeListener(Listener l) {
		if (listener == l) {
			listener = null;
		}
	}

	public static synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long requestId = nextId++;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			checkouts.put(requestId, request);
			// PURCHASE_INTENT is a plain Intent naming a class in the app's own package here,
			// where the store's service returns a PendingIntent for its checkout.
			Intent intent = new Intent().setClassName(request.getString("PACKAGE_NAME"),
					MarketCheckoutActivity.class.getName());
			intent.putExtra("REQUEST_ID", requestId);
			response.putParcelable("PURCHASE_INTENT", intent);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			try {
				JSONArray list = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					if (orders.containsKey(id)) {
						list.put(orders.get(id));
					}
				}
				JSONObject data = new JSONObject();
				data.put("nonce", request.getLong("NONCE"));
				data.put("orders", list);
				final String signedData = data.toString();
				final String signature = Base64.getEncoder().encodeToString(
						MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8)));
				answer(new Runnable() {
					public void run() {
						listener.onPurchaseStateChanged(signedData, signature);
					}
				});
			} catch (Exception e) {
				response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			}
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				orders.remove(id);
			}
		}
		return response;
	}

	/** The checkout screen's answer to a purchase request. */
	static synchronized void checkout(final long requestId) {
		Bundle request = checkouts.remove(requestId);
		if (request == null) {
			return;
		}
		if (!answerPurchased) {
			answer(new Runnable() {
				public void run() {
					listener.onResponseCode(requestId, RESULT_USER_CANCELED);
				}
			});
			return;
		}
		final String notifyId = "notify." + requestId;
		try {
			JSONObject order = new JSONObject();
			order.put("notificationId", notifyId);
			order.put("orderId", "order." + System.currentTimeMillis() + "." + requestId);
			order.put("packageName", request.getString("PACKAGE_NAME"));
			order.put("productId", request.getString("ITEM_ID"));
			order.put("purchaseTime", System.currentTimeMillis());
			order.put("purchaseState", 0);
			order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
			orders.put(notifyId, order);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		answer(new Runnable() {
			public void run() {
				listener.onResponseCode(requestId, RESULT_OK);
				listener.onNotify(notifyId);
			}
		});
	}

	/** Answers later on the main thread, as the store's broadcasts arrive, to the listener then set. */
	private static void answer(final Runnable r) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					r.run();
				}
			}
		});
	}
}
