/*
 * Receives the C2DM registration result broadcast and forwards a new registration ID, as message
 * what 0 with the ID in obj, to the ReceiveController singleton. An error extra is only logged,
 * and a broadcast with neither extra is ignored.
 */
package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * C2DM登録ID受信クラス
 */
public class C2DMRegisterReceiverBase extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.d("C2DMRegisterReceiver", "onReceive");

		String registration = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		// If both extras are present, the registration wins and the error is not logged.
		if (registration != null) {
			String value = "0";
			
			sendRegistrationId(registration, value);
		} else if(error != null) {
			DebugLog.d("C2DMRegisterReceiver", "■■■■■C2DMSample Error:" + error);
		}
	}
	
	// 登録IDの送信
	private void sendRegistrationId(String rid, String Pref) {
		DebugLog.d("C2DMRegisterReceiver", "■■■■■C2DMSample Send:" + rid);
		
		ReceiveController rc = ReceiveController.getInstance();
		Message msg = new Message();
		msg.what = 0;
		msg.obj = rid;
		rc.sendMessage(msg);
	}
}
