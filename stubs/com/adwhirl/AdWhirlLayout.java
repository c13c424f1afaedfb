package com.adwhirl;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * Stand-in for the AdWhirl SDK's banner layout. The mediation service (its config server and ad
 * networks) is not rebuilt: the layout only holds the ads placed in it and keeps the interface whose
 * custom events (such as AdWhirl.performZentemexAd) AdWhirl calls; rotations are logged.
 */
public class AdWhirlLayout extends RelativeLayout {

	/** The app's side of the banner; AdWhirl calls its custom-event methods by name. */
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlInterface adWhirlInterface;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		// The key is only logged here; the AdWhirl SDK uses it to fetch its configuration, which
		// this stub never does.
		Log.d("AdWhirlLayout", "key=" + keyAdWhirl);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		adWhirlInterface = i;
	}

	public void rotateThreadedDelayed() {
		Log.d("AdWhirlLayout", "rotateThreadedDelayed");
	}

	public void rotateThreadedNow() {
		Log.d("AdWhirlLayout", "rotateThreadedNow");
	}
}
