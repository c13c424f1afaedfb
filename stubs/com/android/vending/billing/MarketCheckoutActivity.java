package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the store's checkout screen: it answers the purchase request at once (see
 * MarketBillingService) and closes.
 */
public class MarketCheckoutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketBillingService.checkout(getIntent().getLongExtra("REQUEST_ID", -1));
		finish();
	}
}
