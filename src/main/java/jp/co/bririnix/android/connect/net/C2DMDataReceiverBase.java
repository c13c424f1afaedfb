/*
 * Turns an incoming push message into a status-bar notification, with subclasses supplying the
 * icon, names, package, start class, notification ID and application ID. onReceive decodes the
 * Base64 message extra as JSON to read the notice text and push ID. It then builds a broadcast
 * PendingIntent aimed at NotificationReceiver in the app's package, carrying those values, and
 * posts an auto-cancelling notification. Nothing happens when push notifications are disabled in
 * ProjectConfig.
 */
package jp.co.bririnix.android.connect.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.util.Base64;

/**
 * C2DMメッセージ受信クラス
 */
public abstract class C2DMDataReceiverBase extends  BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
			
		if (!ProjectConfig.ENABLE_PUSH_NOTIFICATION) {
			return;
		}
		
		// インテントからメッセージを取得する
		String message = intent.getStringExtra("message");
		
		String title = "";
		String pushId = "";
		// Without a message extra, title and pushId stay empty, yet a notification is still
		// posted. A missing JSON key leaves that value null, because getResponseData returns null
		// then.
		if (message != null) {
			try {
				String decodeStr = new String(Base64.decode(message));
				
				JSONParam pushInfoParam = new JSONParam(decodeStr);
				title = pushInfoParam.getResponseData("noticeMessage");
				pushId = pushInfoParam.getResponseData("pushId");
			} catch(IOException e) {
				// Only a Base64 decoding failure lands here; malformed JSON does not throw,
				// because JSONParam swallows the parse error.
				title = "";
			}
		}
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(getPushInfoIconID()
				, getAppliName(context.getApplicationContext()) + "から通知情報が届きました", System.currentTimeMillis());
		
		Intent notificationIntent = new Intent().setClassName(getAppliPackageName(context.getApplicationContext())
				, "jp.co.bririnix.android.connect.net.NotificationReceiver");
		notificationIntent.putExtra("package_name", getAppliPackageName(context.getApplicationContext()));
		notificationIntent.putExtra("start_class", getAppliStartActivityName(context.getApplicationContext()));
		notificationIntent.putExtra("push_id", pushId);
		notificationIntent.putExtra("appli_id", getConnectApplicationID(context.getApplicationContext()));
		
		// A matching existing PendingIntent is reused, with its extras replaced by this push's.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0
				, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Notification情報を設定
		notification.setLatestEventInfo(context.getApplicationContext(), getAppliName(context.getApplicationContext()), title, contentIntent);
		
		// Plain assignment replaces any flags already set, so the notification is dismissed when
		// tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Notificationを通知
		nm.notify(getAppliNameID(), notification);
    }
	
	abstract public int getPushInfoIconID();
	abstract public String getAppliName(Context context);
	abstract public String getAppliPackageName(Context context);
	abstract public String getAppliStartActivityName(Context context);
	/**
	 * Used as the notify ID, so each new push replaces this app's previous notification instead of
	 * adding another.
	 */
	abstract public int getAppliNameID();
	abstract public String getConnectApplicationID(Context context);
}
