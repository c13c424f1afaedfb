/*
 * Handles a push-notification tap broadcast by reporting the tap to a server and then opening the
 * notifying app. The report carries push_id, the session ID when one exists, the device ID and the
 * app ID, sent as POST parameters through HttpTask. The target activity comes from the
 * package_name and start_class extras, and push_id is passed on to it. The report runs
 * asynchronously with its result ignored, so launching never waits for it.
 */
package jp.co.bririnix.android.connect.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
	public void onReceive(Context context, Intent intent)
    {
        DebugLog.d("NotificationReceiver", "onReceive");

        // アプリ情報をバンドルから取得する
        String packageName = intent.getStringExtra("package_name");
        String startClassName = intent.getStringExtra("start_class");
        String pushID = intent.getStringExtra("push_id");
        String connectAppliID = intent.getStringExtra("appli_id");

        // クリック計上
        String sendUrl = UrlString.SEND_PUSH_NOTIFICATION_TOUCH[UrlString.urlBase];
        // Appended with "&", so the base URL must already carry a query string. A missing extra
        // appends the text "null".
        sendUrl += "&push_id=" + pushID;

        // Both callbacks are empty: the tap report is fire-and-forget.
        HttpTask task = new HttpTask(null, sendUrl, new HttpHandler() {
			
			@Override
			public void onPostCompleted(String response) {
			}
			
			@Override
			public void onPostFailed(String response) {
			}
		});

        // セッションID送信
        ConnectSessionIdManager cs = ConnectSessionIdManager.getInstance();
        if (cs.hasSessionId() == true) {
            task.addPostParam("connect_session_id", cs.getSessionId());
        }

        // デバイスID送信
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        task.addPostParam("term_id", tel.getDeviceId());
        task.addPostParam("connect_app_id", connectAppliID);

        DebugLog.d("NotificationReceiver", "push_id:" + pushID);
        DebugLog.d("NotificationReceiver", "term_id:" + tel.getDeviceId());
        DebugLog.d("NotificationReceiver", "connect_app_id:" + connectAppliID);

        task.execute();

        // ランチャーを起動する
        Intent startIntent = new Intent().setClassName(packageName, startClassName);
        startIntent.setAction(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // データ追加
        startIntent.putExtra("push_id", pushID);

        context.startActivity(startIntent);
    }
}
