/*
 * Shows a blank white screen with a non-cancelable spinner while the LicenseManager singleton runs
 * a license check, then finishes itself. onCreate initialises the manager and registers a Handler.
 * The first onResume starts the check and shows the spinner. Each handler message runs
 * procLicense, which finishes on success or on final failure and restarts the check when a retry
 * is requested. A message that arrives once onPause has run is handled at a later onResume
 * instead.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

public class LicenseActivity extends Activity
{
	/**
	 * True only between onCreate and the first onResume, so the check starts once per creation.
	 */
	private boolean isCreate = false;
	private Handler licenseHandler = null;
	/**
	 * Set when a result message arrives, so onResume can process a result that was deferred.
	 */
	private boolean responsedHandlerMessage = false;
	/**
	 * Set in onPause; while true the handler only records the message instead of acting on it.
	 */
	private boolean moveActivity = false;
	private ProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        DebugLog.d("LicenseActivity", "onCreate");
		super.onCreate(savedInstanceState);
		
		LicenseManager lm = LicenseManager.getInstance();
		lm.init(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread.
		licenseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
		        DebugLog.d("LicenseActivity", "licenseHandler->handleMessage");
				responsedHandlerMessage = true;
				if (!moveActivity) {
					procLicense();
				}
			}
		};
		lm.setHandler(licenseHandler);
		
		isCreate = true;
	}
	
    @Override
	protected void onStart() {
		DebugLog.d("LicenseActivity", "onStart");
		super.onStart();
    }
    
    @Override
    protected void onResume() {
		DebugLog.d("LicenseActivity", "onRsume");
    	super.onResume();
    	
    	// The spinner text comes from the manager after start(), which sets the progress message
    	// for the check it begins.
    	if (isCreate) {
    		LicenseManager lm = LicenseManager.getInstance();
        	lm.start();
        	
        	// 自身の処理
        	isCreate = false;

    		progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(lm.getProgressMessage());
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.setCancelable(false);
    		progressDialog.show();
    	}
    	else if (responsedHandlerMessage) {
    		procLicense();
    		responsedHandlerMessage = false;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		DebugLog.d("LicenseActivity", "onPause");
		moveActivity = true;
    }
    
    @Override
	protected void onDestroy() {
		DebugLog.d("LicenseActivity", "onDestroy");
		
		LicenseManager lm = LicenseManager.getInstance();
		// Releases the external account object through the manager on every destroy.
		lm.end();
		
		super.onDestroy();
    }

    /**
     * Three outcomes: licensed finishes, retry updates the spinner text and starts another check,
     * and anything else also finishes.
     */
    private void procLicense() {
		DebugLog.d("LicenseActivity", "procLicense");
    	LicenseManager lm = LicenseManager.getInstance();
    	if (lm.isLicensed()) {
    		// The handler is cleared before finishing so later results are not sent to this
    		// finished activity.
    		lm.clearHandler();
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
    		finish();
    	}
    	else if (lm.isRetry()) {
    		if (progressDialog != null) {
        		DebugLog.d("LicenseActivity", lm.getProgressMessage());
    			progressDialog.setMessage(lm.getProgressMessage());
    		}
    		// A new start() resets the retry flag and sets status to CHECK, so the next message is
    		// judged afresh.
    		lm.start();
    	}
    	else {
    		lm.clearHandler();
    		if (progressDialog != null) {
	    		progressDialog.dismiss();
    		}
    		finish();
    	}
    }
}
