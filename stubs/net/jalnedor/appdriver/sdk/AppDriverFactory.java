package net.jalnedor.appdriver.sdk;

import android.content.Context;

/**
 * Stand-in for the reward SDK's factory: hands out an action that records what the app sends.
 * The reward service is not rebuilt.
 */
public class AppDriverFactory {
	public static AppDriverAction getActionInstance(Context context) {
		return new AppDriverAction();
	}
}
