/*
 * Manages one AdWhirl banner placed in the activity's R.id.layout_ad container and one MasAdView
 * whose results a listener feeds into that banner. adSettingStart must run first, because
 * performZentemexAd hands the current AdWhirlLayout to the listener when it first builds the
 * MasAdView. adRelease tears both down and nulls the fields, so later calls to adSettingStart and
 * performZentemexAd rebuild them. Exceptions in setup and requests are caught and logged, not
 * rethrown.
 */
package jp.co.bririnix.android.connect.adwhirl;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.adapters.AdWhirlAdapter;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;

import zentemex.ad.sdk.android.MasAdView;

/**
 * Holds one AdWhirl banner placed in R.id.layout_ad, plus a zentemex ad view whose ads are shown
 * inside that banner.
 */
public class AdWhirl implements AdWhirlLayout.AdWhirlInterface {//アドワールスクラス
	private Activity mActivity = null;
	private AdWhirlLayout mAdWhirlLayout = null;
	private RelativeLayout.LayoutParams mAdWhirlLayoutParams = null;
	private LinearLayout mLayout = null;
	private MasAdView mZentemexAdView = null;

	public AdWhirl(Activity activity) {//初期化
		mActivity = activity;
	}

	@Override
	public void adWhirlGeneric() {//AdWhirlInterfaceのコールバック
		DebugLog.e("AdWhirl SDK", "In adWhirlGeneric()");
	}

	public void adSettingStart(String appName, String sdkKey) {//アドワール初期設定、広告欄の作成
		// The null check makes repeated calls do nothing until adRelease clears the layout.
		if (mAdWhirlLayout == null) {
			try {
				DebugLog.d("AdWhirl Class", "adSettingStart()_Start");
				
				// These are static settings on AdWhirlAdapter, so they apply process-wide rather
				// than to this instance only.
				AdWhirlAdapter.setGoogleAdSenseCompanyName("ACMESOFT");
				AdWhirlAdapter.setGoogleAdSenseAppName(appName);
				AdWhirlAdapter.setGoogleAdSenseChannel("1");
				AdWhirlAdapter.setGoogleAdSenseExpandDirection("TOP");

				mAdWhirlLayout = new AdWhirlLayout(mActivity, sdkKey);
				mAdWhirlLayout.setAdWhirlInterface(this);

				Display d = mActivity.getWindowManager().getDefaultDisplay();
				// The banner spans the display width in pixels at a fixed 75-pixel height; the
				// width is read once, at setup.
				mAdWhirlLayoutParams = new RelativeLayout.LayoutParams(d.getWidth(), 75);

				mLayout = (LinearLayout)mActivity.findViewById(R.id.layout_ad);
				DebugLog.d("AdWhirl Class", "layout : " + mLayout);
				// If the current content has no R.id.layout_ad, findViewById returns null and
				// addView throws; the catch below only logs it.
				mLayout.addView(mAdWhirlLayout, mAdWhirlLayoutParams);
				mLayout.invalidate();
				mLayout.setVisibility(View.VISIBLE);

				DebugLog.d("AdWhirl Class", "adSettingStart()_End");
			} catch (Exception err) {
				DebugLog.d("AdWhirl Class", "adSettingStart() Error : " + err);
			}
		}
	}

	public void performZentemexAd() {//メディバ広告の準備、呼び出し
		DebugLog.d("AdWhirl Class", "performZentemexAd() start");
		try {
			// The zentemex view is built once and then reused, so each later call only starts a new
			// request.
			if (mZentemexAdView == null) {
				mZentemexAdView = new MasAdView(mActivity);
				mZentemexAdView.setRefreshAnimation(1);
				mZentemexAdView.testMode(false);

				AppMasADListener listener = new AppMasADListener("MainView");
				// Captured once per MasAdView; a layout built after adRelease reaches a new
				// listener because adRelease also nulls mZentemexAdView.
				listener.setAdWhirlLayout(mAdWhirlLayout);

				mZentemexAdView.setAdListener(listener);
			}
			// Runs on every call, also when the view already exists; the listener stops the
			// request after each result.
			mZentemexAdView.startRequest();
		} catch (Exception e) {
			DebugLog.d("AdWhirl Class", "performZentemexAd() error : " + e);
		}
		DebugLog.d("AdWhirl Class", "performZentemexAd() end");
	}

	public void adRelease() {
		if (mAdWhirlLayout != null) {
			DebugLog.d("AdWhirl Class", "adRelease()");

			mLayout.setVisibility(View.GONE);
			mAdWhirlLayout.removeAllViews();
			mLayout.removeAllViews();
			// Dropping the MasAdView makes the next performZentemexAd build a new one bound to the
			// next layout.
			mZentemexAdView = null;
			mAdWhirlLayout = null;
			mAdWhirlLayoutParams = null;
			mLayout = null;
		}
	}
}
