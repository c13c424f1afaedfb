package jp.gree.reward.sdk;

import android.util.Log;

/**
 * Stand-in for the reward SDK's action: logs the install event instead of sending it.
 */
public class GreeRewardAction {
	public void sendAction(int campaignId, String action) {
		Log.i("GreeRewardAction", "sendAction " + campaignId + " " + action);
	}
}
