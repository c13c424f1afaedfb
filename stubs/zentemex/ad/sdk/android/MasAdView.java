package zentemex.ad.sdk.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the zentemex ad SDK's ad view: startRequest() asks the ad server for one ad through
 * AdRequestor (off the main thread) and tells the listener on the main thread whether one came. The
 * view keeps the ad it got; it draws nothing and does not refresh.
 */
public class MasAdView extends View implements AdProxy.Delegate, AdContainer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MasAdProxyListener listener;
	private int testFlag = 0;
	private volatile boolean requesting = false;
	private AdProxy ad;

	public MasAdView(Context context) {
		super(context);
	}

	public static String getUserAgent() {
		return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The stand-in shows no animation. */
	public void setRefreshAnimation(int animation) {
	}

	public void testMode(boolean test) {
		testFlag = test ? 1 : 0;
	}

	public void setAdListener(MasAdProxyListener listener) {
		this.listener = listener;
	}

	public void startRequest() {
		requesting = true;
		final Context context = getContext();
		final int orientation = getResources().getConfiguration().orientation;
		new Thread(new Runnable() {
			public void run() {
				AdProxy got = null;
				try {
					got = AdRequestor.requestAd(MasAdView.this, context, 0, testFlag, orientation, MasAdView.this, 0);
				} catch (Exception e) {
					Log.e("MasAdView", "requestAd " + e);
				}
				final AdProxy result = got;
				handler.post(new Runnable() {
					public void run() {
						// stopRequest() before the answer drops it
						if (!requesting || listener == null) {
							return;
						}
						if (result != null) {
							ad = result;
							listener.onReceiveAd(MasAdView.this);
						} else {
							listener.onFailedToReceiveAd(MasAdView.this);
						}
					}
				});
			}
		}).start();
	}

	public void stopRequest() {
		requesting = false;
	}
}
