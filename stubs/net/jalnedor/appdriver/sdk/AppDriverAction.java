package net.jalnedor.appdriver.sdk;

import android.util.Log;

/**
 * Stand-in for the reward SDK's action: logs the install event instead of sending it.
 */
public class AppDriverAction {
	public void sendAction(int campaignId, String action) {
		Log.i("AppDriverAction", "sendAction " + campaignId + " " + action);
	}
}
