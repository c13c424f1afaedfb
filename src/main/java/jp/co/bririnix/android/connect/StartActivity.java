/*
 * Gates the app's start on a license check spread over two resumes. onCreate loads the project
 * settings and the launching intent's extras into ProjectConfig and raises isCreate. The first
 * onResume sees the flag, opens LicenseActivity and clears it. Any later onResume, such as on
 * coming back from that screen, asks the LicenseManager singleton: when licensed it sends message
 * 0 to _handler, otherwise it shows the error dialog whose OK button closes this activity.
 */
package jp.co.bririnix.android.connect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class StartActivity extends AppliActivity {

	/**
	 * Set from outside this class; while it is null, a licensed resume sends no message at all.
	 */
	public Handler _handler=null;
	private boolean isCreate = false;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.d("StartActivity", "onCreate");
		super.onCreate(savedInstanceState);
		
    // プロジェクトのカスタマイズパラメータの読み込み
    ProjectConfig.readFile(this);
    //get extras intent
    ProjectConfig.setIntentParam(getIntent());
		
		isCreate = true;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		DebugLog.d("StartActivity", "onDestroy");
		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		DebugLog.d("StartActivity", "onStart");
		super.onStart();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		DebugLog.d("StartActivity", "onRestart");
		super.onRestart();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		DebugLog.d("StartActivity", "onPause");
		super.onPause();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		DebugLog.d("StartActivity", "onResume");
		super.onResume();
		
		if (isCreate) {
			DebugLog.d("StartActivity", "スタート");
			Intent intent = new Intent(this, LicenseActivity.class);
			startActivity(intent);
			// Cleared after the launch so that the next resume runs the license check instead of
			// opening LicenseActivity again.
			isCreate = false;
		} else {
			LicenseManager lm = LicenseManager.getInstance();
			if (lm.isLicensed()) {
				if ( _handler!=null ) {
					_handler.sendEmptyMessage(0);
				}
			} else {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle(lm.getErrorTitle());
				dlg.setMessage(lm.getErrorMessage());
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
				dlg.show();
			}
		}
		
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		DebugLog.d("StartActivity", "onStop");
		super.onStop();
	}

	}
