/*
 * Routes MasAdView results into AdWhirl rotation: a received ad replaces the banner's contents and
 * a delayed rotation is scheduled, while a failure rotates at once. After either result the
 * MasAdView request is stopped, leaving AdWhirl to decide when the next ad appears. The
 * refreshed-ad callbacks only log.
 */
package jp.co.bririnix.android.connect.adwhirl;

import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;

import jp.co.bririnix.android.connect.DebugLog;

import zentemex.ad.sdk.android.MasAdProxyListener;
import zentemex.ad.sdk.android.MasAdView;

/**
 * Passes zentemex ad results to AdWhirl rotation. setAdWhirlLayout must be called before any ad
 * callback, because both handlers use mAdWhirlLayout.
 */
public class AppMasADListener extends MasAdProxyListener {

	private AdWhirlLayout mAdWhirlLayout = null;

	public AppMasADListener(String tagName) {
        super(tagName);
    }

	public void setAdWhirlLayout(AdWhirlLayout lAdWhirlLayout) {
		mAdWhirlLayout = lAdWhirlLayout;
	}

	@Override
    public void onReceiveAd(MasAdView adview) {
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// Clearing first keeps a single ad view in the banner; adview goes in at wrap-content
		// size, pinned to the bottom edge.
		mAdWhirlLayout.removeAllViews();
        mAdWhirlLayout.addView(adview, adLayoutParams);

        mAdWhirlLayout.rotateThreadedDelayed();

        // Stops this request so refreshing is left to AdWhirl; AdWhirl.performZentemexAd calls
        // startRequest for the next one.
        adview.stopRequest();
        DebugLog.d("DEMO", "onReceiveAd TAG=" + getTag());
    }

    @Override
    public void onFailedToReceiveAd(MasAdView adview) {
        // With no ad to show, the banner moves on immediately instead of waiting for the delayed
        // rotation.
        mAdWhirlLayout.rotateThreadedNow();
        adview.stopRequest();
        DebugLog.d("DEMO", "onFailedToReceiveAd TAG=" + getTag() );
    }

    @Override
    public void onReceiveRefreshedAd(MasAdView adview) {
        DebugLog.d("DEMO", "onReceiveRefreshedAd TAG=" + getTag() );
    }

    @Override
    public void onFailedToReceiveRefreshedAd(MasAdView adview) {
        DebugLog.d("DEMO", "onFailedToReceiveRefreshedAd TAG=" + getTag() );
    }
}
