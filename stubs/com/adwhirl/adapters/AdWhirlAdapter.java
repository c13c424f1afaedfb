package com.adwhirl.adapters;

/**
 * Stand-in for the AdWhirl SDK's adapter base: takes the AdSense settings the app gives and drops
 * them (no AdSense network here).
 */
public class AdWhirlAdapter {

	public static void setGoogleAdSenseCompanyName(String name) {
	}

	public static void setGoogleAdSenseAppName(String name) {
	}

	public static void setGoogleAdSenseChannel(String channel) {
	}

	public static void setGoogleAdSenseExpandDirection(String direction) {
	}
}
