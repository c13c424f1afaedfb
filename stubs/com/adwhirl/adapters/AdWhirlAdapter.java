package com.adwhirl.adapters;

/**
 * Stand-in for the AdWhirl SDK's adapter base: keeps the AdSense settings the app gives (no AdSense
 * network here).
 */
public class AdWhirlAdapter {
	static String googleAdSenseCompanyName;
	static String googleAdSenseAppName;
	static String googleAdSenseChannel;
	static String googleAdSenseExpandDirection;

	public static void setGoogleAdSenseCompanyName(String name) {
		googleAdSenseCompanyName = name;
	}

	public static void setGoogleAdSenseAppName(String name) {
		googleAdSenseAppName = name;
	}

	public static void setGoogleAdSenseChannel(String channel) {
		googleAdSenseChannel = channel;
	}

	public static void setGoogleAdSenseExpandDirection(String direction) {
		googleAdSenseExpandDirection = direction;
	}
}
