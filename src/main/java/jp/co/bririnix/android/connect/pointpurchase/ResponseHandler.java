package jp.co.bririnix.android.connect.pointpurchase;

import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.pointpurchase.Consts.PurchaseState;
import jp.co.bririnix.android.connect.pointpurchase.Consts.ResponseCode;

/**
 * 課金処理(PtBillServ)の結果を登録中のPurchaseObserverへ渡します
 * 登録できるオブザーバは一つで、後から登録したものに置き換わります。
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	/**
	 * オブザーバを登録します（同じものを何度登録してもよい）
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		DebugLog.d("ResponseHandler_checkBillingSupportedResponse", "supported=" + supported);
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	/**
	 * ストアの購入画面を開きます。オブザーバが無ければ開けずにfalseを返します。
	 */
	static synchronized boolean buyPageIntentResponse(Intent intent) {
		if (sPurchaseObserver == null) {
			DebugLog.d("ResponseHandler_buyPageIntentResponse", "no observer");
			return false;
		}
		sPurchaseObserver.startBuyPageActivity(intent);
		return true;
	}

	static synchronized void responseCodeReceived(PtBillServ.RequestPurchase request, ResponseCode responseCode) {
		DebugLog.d("ResponseHandler_responseCodeReceived", request.mProductId + ": " + responseCode);
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * 購入状態を購入データベースへ記録してからオブザーバへ知らせます
	 */
	static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();
		DebugLog.d("ResponseHandler_purchaseResponse", productId + ": " + purchaseState + " quantity=" + quantity);
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}
		}
	}
}
