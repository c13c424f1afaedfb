package jp.gree.reward.sdk;

import android.content.Context;

/**
 * Stand-in for the reward SDK's factory: hands out an action that records what the app sends.
 * The reward service is not rebuilt.
 */
public class GreeRewardFactory {
	public static GreeRewardAction getActionInstance(Context context) {
		return new GreeRewardAction();
	}
}
