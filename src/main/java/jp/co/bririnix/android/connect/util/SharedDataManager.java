/*
 * Stores a string in one of this app's SharedPreferences files and reads it back from the
 * same-named file of other packages. The constructor loads the package list from a string
 * resource. Reads walk that list in order and return the first non-null value. Both writes and
 * reads do nothing on one listed device code.
 */
package jp.co.bririnix.android.connect.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;

public class SharedDataManager {
	
	private static final String PREFERENCES_KEY = "key";
	private static final String PREFERENCES_DATA_SEPARATE = ",";
	private static final int PREFERENCESDATA_INDEX_MAX = 2;
	private static final int PREFERENCESDATA_INDEX_DATA	= 0;
	private static final int PREFERENCESDATA_INDEX_TIME	= 1;
	
	/**
	 * Static, so each constructor call replaces the list for every instance; it stays null if the
	 * resource lookup fails, and reads then return null.
	 */
	private static String[] mPackageNameList = null;
	
	private Activity mActivity = null;
	
	public SharedDataManager(Activity activity) {
		
		mActivity = activity;
		
		try {
			
			// The resource holds comma-separated package names, e.g. "a,b" gives two entries
			// checked in that order.
			mPackageNameList = mActivity.getString(R.string.app_package_name_list).split(PREFERENCES_DATA_SEPARATE);
			
		} catch (Exception e) {

			DebugLog.d("SharedDataManager", "SharedDataManager() error : " + e);
			
			mPackageNameList = null;
		}
	}
	
	public boolean writePreferencesData(String writeData, String writePrefName) {
		
		try {
			
			if( !Build.DEVICE.equals("SC-02B") ) {		// SC-02Bでは共有データを使わない
				
				// Always stored under the single key PREFERENCES_KEY, so each preference file
				// holds one value and a new write replaces the old one.
				SharedPreferences pref = mActivity.getSharedPreferences(writePrefName, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				
				edit.putString(PREFERENCES_KEY, writeData);
				edit.commit();
				
				DebugLog.d("SharedDataManager", "writePreferencesData() writeData : " + writeData);
				
				return true;
			}
			
		} catch (Exception e) {
			
			DebugLog.d("SharedDataManager", "writePreferencesData() error : " + e);
		}
		
		return false;
	}
	
	public String readPreferencesData(String readPrefName) {
		
		String readStr = null;
		Context otherAppsContext = null;
		SharedPreferences otherAppsPrefs = null;
		
		try {
			
			if( !Build.DEVICE.equals("SC-02B") && mPackageNameList != null) {
				
				DebugLog.d("SharedDataManager", "readPreferencesData() mPackageNameList.length : " + mPackageNameList.length);
				
				for(int i=0; i<mPackageNameList.length; i++) {
					
					// a package that is not installed is skipped, and the next one is read
					try {
						otherAppsContext = mActivity.createPackageContext(mPackageNameList[i], 0);
					} catch (PackageManager.NameNotFoundException e) {
						DebugLog.d("SharedDataManager", "readPreferencesData() error : " + e);
						continue;
					}
					// readPrefName is looked up in that package's context; a missing file or key
					// yields null and the loop moves on to the next package.
					otherAppsPrefs = otherAppsContext.getSharedPreferences(readPrefName, Context.MODE_PRIVATE);
					readStr = otherAppsPrefs.getString(PREFERENCES_KEY, null);
					
					DebugLog.d("SharedDataManager", "readPreferencesData() mPackageNameList[" + i + "] : " + mPackageNameList[i]);
					
					if(readStr != null)
						break;
				}
			}
			
		} catch (Exception e) {
			
			DebugLog.d("SharedDataManager", "readPreferencesData() error : " + e);
		}
		
		DebugLog.d("SharedDataManager", "readPreferencesData() readStr : " + readStr);
		
		return readStr;
	}
}
