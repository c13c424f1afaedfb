package jp.co.bririnix.android.connect.pointpurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.pointpurchase.Consts.PurchaseState;
import jp.co.bririnix.android.connect.pointpurchase.Consts.ResponseCode;

/**
 * 課金の結果を受け取るオブザーバ
 * ResponseHandlerに登録すると、課金処理の結果が各コールバックに届きます。
 * コールバックはすべてコンストラクタで渡したHandlerのスレッドで呼ばれます。
 */
public abstract class PurchaseObserver {

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * 課金が利用できるかの結果
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * 購入状態が変わった（購入、キャンセル、払い戻し）
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/**
	 * 購入要求に対するストアの応答
	 */
	public abstract void onRequestPurchaseResponse(PtBillServ.RequestPurchase request,
			ResponseCode responseCode);

	/**
	 * 購入履歴の復元要求に対するストアの応答
	 */
	public abstract void onRestoreTransactionsResponse(PtBillServ.RestoreTransactions request,
			ResponseCode responseCode);

	/**
	 * ストアの購入画面を開きます
	 */
	void startBuyPageActivity(final Intent intent) {
		mHandler.post(new Runnable() {
			public void run() {
				DebugLog.d("PurchaseObserver_startBuyPageActivity", "intent=" + intent);
				mActivity.startActivity(intent);
			}
		});
	}

	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final PtBillServ.RequestPurchase request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
