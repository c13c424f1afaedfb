/*
 * Push-message receiver that loads the connect SDK configuration file before the base class
 * handles each message, and supplies the application's name, icon, package, start activity and
 * connect ID from resources for the base class to use.
 */
package jp.co.bririnix.eko_cb;

import android.content.Context;
import android.content.Intent;

import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.net.C2DMDataReceiverBase;

public class C2DMDataReceiver extends C2DMDataReceiverBase
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// This must come before super.onReceive so that the base class sees the loaded
		// configuration.
		ProjectConfig.readFile(context.getString(R.string.connectsdkcfg));
		super.onReceive(context, intent);
	}
	@Override
	public int getAppliNameID(){ return R.string.app_name; }

	@Override
	public int getPushInfoIconID(){ return R.drawable.pushinfo; }

	@Override
	public String getAppliPackageName(Context context){ return context.getString(R.string.package_name); }

	@Override
	public String getAppliStartActivityName(Context context){ return context.getString(R.string.start_class); }
	
	@Override
	public String getAppliName(Context context){ return context.getString(R.string.app_name); }

	@Override
	public String getConnectApplicationID(Context context){ return context.getString(R.string.connect_app_id); }
}
