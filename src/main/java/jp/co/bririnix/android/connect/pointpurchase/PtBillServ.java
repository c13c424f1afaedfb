package jp.co.bririnix.android.connect.pointpurchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.pointpurchase.Consts.PurchaseState;
import jp.co.bririnix.android.connect.pointpurchase.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.MarketBillingService;

/**
 * ストア課金サービスとのやりとり（アプリ側）
 * 要求はストアへ送り、ストアからの応答（メインスレッドで届く）をResponseHandler経由で
 * PurchaseObserverへ渡します。
 * 届いた通知（署名データ、署名、通知ID）はstaticで保持し、確認(confirmNotifications)か
 * clearStaticDataまで残ります。
 */
public class PtBillServ implements MarketBillingService.Listener {

	private static final String TAG = "PtBillServ";
	private static final int BILLING_API_VERSION = 1;

	/** 購入要求 */
	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** 購入履歴の復元要求 */
	public static class RestoreTransactions {
	}

	// 応答待ちの購入要求（ストアの要求ID → 要求）
	private static final HashMap<Long, RequestPurchase> sSentRequests = new HashMap<Long, RequestPurchase>();
	// サーバーから受け取ったセーフティーコード
	private static long sNonce;
	// 受け取った通知
	private static String sSignedData;
	private static String sSignature;
	private static final ArrayList<String> sNotifyIds = new ArrayList<String>();
	// 受け取った購入状態をActivityが処理中（次の購入状態を受け付けない）
	private static boolean sLockRecvResponse = false;

	private Context mContext;
	private PointPurchaseActivity mPointPurchaseActivity;

	public void setContext(Context context) {
		mContext = context;
		MarketBillingService.setListener(this);
	}

	public void setPointPurchaseActivty(PointPurchaseActivity activity) {
		mPointPurchaseActivity = activity;
	}

	/**
	 * ストアへ課金が利用できるかを問い合わせます。結果はonBillingSupportedに届きます。
	 * @return 問い合わせを送れたか
	 */
	public boolean checkBillingSupported() {
		Bundle response = sendRequest(makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED));
		ResponseCode code = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
		ResponseHandler.checkBillingSupportedResponse(code == ResponseCode.RESULT_OK);
		return true;
	}

	/**
	 * 購入を要求し、ストアの購入画面を開きます
	 * @return 購入画面を開けなかった場合false
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
		request.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
		if (developerPayload != null) {
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
		}
		Bundle response = sendRequest(request);
		Intent intent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
		if (intent == null) {
			DebugLog.e(TAG + "_requestPurchase", "no purchase intent: "
					+ ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
			return false;
		}
		long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID);
		synchronized (sSentRequests) {
			sSentRequests.put(requestId, new RequestPurchase(productId));
		}
		if (!ResponseHandler.buyPageIntentResponse(intent)) {
			synchronized (sSentRequests) {
				sSentRequests.remove(requestId);
			}
			return false;
		}
		return true;
	}

	/**
	 * 受け取った通知をストアへ確認します（通知が無ければ何もしない）
	 * @return 確認できなかった場合false
	 */
	public boolean confirmNotifications() {
		String[] notifyIds;
		synchronized (sNotifyIds) {
			if (sNotifyIds.isEmpty()) {
				return true;
			}
			notifyIds = sNotifyIds.toArray(new String[sNotifyIds.size()]);
		}
		Bundle request = makeRequestBundle(Consts.METHOD_CONFIRM_NOTIFICATIONS);
		request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
		Bundle response = sendRequest(request);
		if (ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)) != ResponseCode.RESULT_OK) {
			return false;
		}
		synchronized (sNotifyIds) {
			for (String id : notifyIds) {
				sNotifyIds.remove(id);
			}
		}
		return true;
	}

	/**
	 * InitBuyHistoryで受け取ったセーフティーコードを設定します（購入情報の要求に付けます）
	 */
	public static void setNonce(long nonce) {
		sNonce = nonce;
	}

	public String getSignedData() {
		return sSignedData;
	}

	public String getSignature() {
		return sSignature;
	}

	/**
	 * 確認していない通知の数
	 */
	public static int getNotifyIdNum() {
		synchronized (sNotifyIds) {
			return sNotifyIds.size();
		}
	}

	/**
	 * 受け取った通知（署名データ、署名、通知ID）を消去します
	 */
	public void clearStaticData() {
		synchronized (sNotifyIds) {
			sSignedData = null;
			sSignature = null;
			sNotifyIds.clear();
		}
	}

	/**
	 * 購入状態の受け付けを再開します
	 */
	public static void clearLockRecvRespose() {
		sLockRecvResponse = false;
	}

	public void unbind() {
		MarketBillingService.removeListener(this);
	}

	/*********************************************************************
	 * ストアからの応答（メインスレッド）
	 *********************************************************************/
	@Override
	public void onResponseCode(long requestId, int responseCode) {
		RequestPurchase request;
		synchronized (sSentRequests) {
			request = sSentRequests.remove(requestId);
		}
		if (request == null) {
			return;
		}
		ResponseCode code = ResponseCode.valueOf(responseCode);
		DebugLog.d(TAG + "_onResponseCode", request.mProductId + ": " + code);
		if (code != ResponseCode.RESULT_OK) {
			// 決済完了前に終わった購入をサーバーへ記録
			reportStatus(ApiUrlString.RESPONSE_VALUE_STATUSID_BEFORE_GOOGLE_SETTLEMENT_COMP_ERR);
		}
		ResponseHandler.responseCodeReceived(request, code);
	}

	@Override
	public void onNotify(String notifyId) {
		DebugLog.d(TAG + "_onNotify", "notifyId=" + notifyId);
		Bundle request = makeRequestBundle(Consts.METHOD_GET_PURCHASE_INFORMATION);
		request.putLong(Consts.BILLING_REQUEST_NONCE, sNonce);
		request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, new String[] { notifyId });
		sendRequest(request);
	}

	@Override
	public void onPurchaseStateChanged(String signedData, String signature) {
		DebugLog.d(TAG + "_onPurchaseStateChanged", "signedData=" + signedData);
		if (sLockRecvResponse) {
			// 前の購入状態を処理中。ストアでは未確認のまま残る
			DebugLog.d(TAG + "_onPurchaseStateChanged", "locked: ignored");
			return;
		}
		JSONArray orders;
		try {
			orders = new JSONObject(signedData).getJSONArray("orders");
		} catch (JSONException e) {
			DebugLog.e(TAG + "_onPurchaseStateChanged", "bad signed data: " + e);
			return;
		}
		if (orders.length() == 0) {
			return;
		}
		synchronized (sNotifyIds) {
			sSignedData = signedData;
			sSignature = signature;
		}
		sLockRecvResponse = true;
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			if (order == null) {
				continue;
			}
			String notifyId = order.optString("notificationId", null);
			if (notifyId != null) {
				synchronized (sNotifyIds) {
					if (!sNotifyIds.contains(notifyId)) {
						sNotifyIds.add(notifyId);
					}
				}
			}
			ResponseHandler.purchaseResponse(mContext,
					PurchaseState.valueOf(order.optInt("purchaseState", PurchaseState.CANCELED.ordinal())),
					order.optString("productId", null), order.optString("orderId", null),
					order.optLong("purchaseTime"), order.optString("developerPayload", null));
		}
	}

	/**
	 * 購入ステータスをサーバーへ送ります（購入ステータスログ経由）
	 */
	private void reportStatus(String statusId) {
		PurchaseStatusLog log = mPointPurchaseActivity.getPurchaseStatusLog();
		log.addLog(mPointPurchaseActivity.getPaymentId(), statusId);
		log.start();
	}

	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST_METHOD, method);
		request.putInt(Consts.BILLING_REQUEST_API_VERSION, BILLING_API_VERSION);
		request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		return request;
	}

	private Bundle sendRequest(Bundle request) {
		DebugLog.d(TAG + "_sendRequest", request.getString(Consts.BILLING_REQUEST_METHOD));
		return MarketBillingService.sendBillingRequest(request);
	}
}
