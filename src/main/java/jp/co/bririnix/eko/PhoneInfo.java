/*
 * Gathers device status into static fields and packs it into one int for getPhoneInfo. init looks
 * up the connectivity, telephony and Wi-Fi services and builds the signal listener and battery
 * receiver; start registers them, stop unregisters them, and release drops the references. While
 * they are registered, the listener keeps the cellular type and dBm up to date and the receiver
 * keeps battery level, scale and charging current; getSignalBar and getPhoneInfo read those
 * fields, while Wi-Fi and connectivity are queried at call time. Locale and free-memory lookups
 * are separate static helpers.
 */
package jp.co.bririnix.eko;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * PhoneInfo API用のJNIブリッジクラス
 */

public class PhoneInfo {
	private static Context m_context = null;
	public static boolean m_is_show;
	public static boolean m_bat_charging;
	public static int m_bat_level;
	public static int m_bat_scale;
	/**
	 * Cellular signal in dBm; -999 means unknown, which getSignalBar counts as the lowest bar.
	 */
	public static int m_mobiledBm;
	public static boolean m_isGsm;
	public static boolean m_isCdma;
	public static boolean m_isCdmaEvdo;
	public static int m_networkType;
	public static int m_dataState;
	private static ConnectivityManager m_conmng = null;
	private static TelephonyManager m_telmng = null;
	private static WifiManager m_wifimng = null;
	private static SignalStrengthListener m_signallistener = null;
	private static BroadcastReceiver m_batteryReceiver = null;
	public static int m_wifidBm;
	public static SignalStrength m_signalStrength = null;
	
	//bitmap info
	private static final int IDX_MOBILE_LEVEL_0 = 0;
	private static final int IDX_MOBILE_LEVEL_1 = 1;
	private static final int IDX_MOBILE_LEVEL_2 = 2;
	private static final int IDX_MOBILE_LEVEL_3 = 3;
	private static final int IDX_MOBILE_LEVEL_4 = 4;
	private static final int IDX_WIFI_LEVEL_0 = 5;
	private static final int IDX_WIFI_LEVEL_1 = 6;
	private static final int IDX_WIFI_LEVEL_2 = 7;
	private static final int IDX_WIFI_LEVEL_3 = 8;
	private static final int IDX_WIFI_LEVEL_4 = 9;
	private static final int IDX_BATTERY_LEVEL_0 = 10;
	private static final int IDX_BATTERY_LEVEL_1 = 11;
	private static final int IDX_BATTERY_LEVEL_2 = 12;
	private static final int IDX_BATTERY_LEVEL_3 = 13;
	private static final int IDX_BATTERY2_LEVEL_0 = 14;
	private static final int IDX_BATTERY2_LEVEL_1 = 15;
	private static final int IDX_BATTERY2_LEVEL_2 = 16;
	private static final int IDX_BATTERY2_LEVEL_3 = 17;
	private static final int IDX_MARK_3G = 18;
	private static final int IDX_MARK_WIFI = 19;
	private static final int IDX_NUM_0 = 20;
	private static final int IDX_NUM_1 = 21;
	private static final int IDX_NUM_2 = 22;
	private static final int IDX_NUM_3 = 23;
	private static final int IDX_NUM_4 = 24;
	private static final int IDX_NUM_5 = 25;
	private static final int IDX_NUM_6 = 26;
	private static final int IDX_NUM_7 = 27;
	private static final int IDX_NUM_8 = 28;
	private static final int IDX_NUM_9 = 29;
	private static final int IDX_NUM_COLON = 30;
	
	/**
	 * Rows are in the order of the IDX_ constants, so uvTable[IDX_NUM_0] is the NUM_0 row.
	 */
	static final int uvTable[][] = {
		{ 367,  1, 22, 20, }, // MOBILE_LEVEL_0
		{ 267,  1, 22, 20, }, // MOBILE_LEVEL_1
		{ 292,  1, 22, 20, }, // MOBILE_LEVEL_2
		{ 317,  1, 22, 20, }, // MOBILE_LEVEL_3
		{ 342,  1, 22, 20, }, // MOBILE_LEVEL_4
		
		{ 290, 27, 24, 20, }, // WIFI_LEVEL_0
		{ 182, 27, 24, 20, }, // WIFI_LEVEL_1
		{ 209, 27, 24, 20, }, // WIFI_LEVEL_2
		{ 236, 27, 24, 20, }, // WIFI_LEVEL_3
		{ 263, 27, 24, 20, }, // WIFI_LEVEL_4
		
		{  49,  4, 28, 15, }, // BATTERY_LEVEL_0
		{  80,  4, 28, 15, }, // BATTERY_LEVEL_1
		{ 111,  4, 28, 15, }, // BATTERY_LEVEL_2
		{ 142,  4, 28, 15, }, // BATTERY_LEVEL_3
		{  49,  4, 28, 15, }, // BATTERY2_LEVEL_0
		{ 174,  4, 28, 15, }, // BATTERY2_LEVEL_1
		{ 205,  4, 28, 15, }, // BATTERY2_LEVEL_2
		{ 236,  4, 28, 15, }, // BATTERY2_LEVEL_3
		{   3,  7, 20, 11, }, // MARK_3G
		{  24,  0, 24, 26, }, // MARK_WIFI
		
		{   4, 30, 14, 15, }, // NUM_0
		{  20, 30, 14, 15, }, // NUM_1
		{  36, 30, 14, 15, }, // NUM_2
		{  53, 30, 14, 15, }, // NUM_3
		{  68, 30, 14, 15, }, // NUM_4
		{  84, 30, 14, 15, }, // NUM_5
		{ 100, 30, 14, 15, }, // NUM_6
		{ 116, 30, 14, 15, }, // NUM_7
		{ 132, 30, 14, 15, }, // NUM_8
		{ 148, 30, 14, 15, }, // NUM_9
		{ 170, 32,  2, 11, }, // NUM_COLON
	};
	
	// sizes
	public static int WIDTH = 480;
	public static int HEIGHT = 24;
	public static int HEIGHT_LAYOUT = 27;
	
	public static void init(Context c)
	{
		// An instance is needed only because SignalStrengthListener is an inner class that takes
		// an enclosing PhoneInfo.
		PhoneInfo p = new PhoneInfo();
		m_context = c;

		m_conmng = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		m_telmng = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
		m_wifimng = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
		try {
			// If construction throws a RuntimeException it is swallowed, and m_signallistener
			// keeps its previous value.
			m_signallistener = p.new SignalStrengthListener();
		} catch (RuntimeException e)
		{
			
		}
		m_batteryReceiver = newBroadcastReceiver();
	
		m_signalStrength = null;
		m_isGsm = true;
		m_isCdma = false;
		m_isCdmaEvdo = false;
		// -999 is the same unknown value getAsuTodBm returns; battery reads 100 of 100 until the
		// first broadcast arrives.
		m_mobiledBm = -999;
		m_networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		m_dataState = 0;
		if(m_telmng != null)
		{
			// Seeds the network type so the listener can choose CDMA or EVDO before the first
			// data-connection callback.
			m_networkType = m_telmng.getNetworkType();
			m_dataState = m_telmng.getDataState();
		}
		m_bat_scale = 100;
		m_bat_level = 100;
		m_bat_charging = false;

		m_is_show = true;
	}
	public static void show()
	{

		m_is_show = true;
	}
	public static void hide()
	{

		m_is_show = false;
	}
	public static void start()
	{
		if(m_telmng != null)
		{
			// Signal callbacks update the dBm fields; data-connection callbacks update
			// m_networkType and m_dataState.
			m_telmng.listen(m_signallistener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS|
					PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}

		if(m_context != null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
			// right after registering.
			m_context.registerReceiver(m_batteryReceiver, filter);
		}
	}
	public static void stop()
	{
		if(m_context != null)
		{
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered, so stop should only follow start.
			m_context.unregisterReceiver(m_batteryReceiver);
		}
		if(m_telmng != null)
		{
			m_telmng.listen(m_signallistener, PhoneStateListener.LISTEN_NONE);
		}
	}
	public static void release()
	{

		// After this, isConnected, isMobile and isWifi return false and stop skips both unregister
		// steps; init must run again before start.
		m_context = null;
		m_conmng = null;
		m_telmng = null;
		m_signallistener = null;
		m_batteryReceiver = null;
		
		
	}
	
	public static BroadcastReceiver newBroadcastReceiver()
	{
		return new BroadcastReceiver(){
			@Override
			public void onReceive(Context c,Intent intent)
			{
				String action = intent.getAction();
				if( action.equals(Intent.ACTION_BATTERY_CHANGED) )
				{
					// Missing extras default to 0; level and scale are stored raw, not as a
					// percentage, and getPhoneInfo packs both.
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
					m_bat_charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
					m_bat_scale = scale;
					m_bat_level = level;
				}
			}
		};
	}
	
	public static int getAsuTodBm(int asu)
	{
		// 99 and negatives mean unknown; otherwise dBm = 2*asu - 113, e.g. asu 10 gives -93.
		if(asu < 0 || asu >= 99)
		{
			asu = -999;
		}
		else
		{
			asu = asu*2-113;
		}
		return asu;
	}
	public static int getSignalBar()
	{
		int sig = m_mobiledBm;
		int[] gsm_levels = new int[]{
				-106, -102, -96, -88
		};
		int[] cdma_levels = new int[]{
				-100, -95, -85, -75
		};
		int[] evdo_levels = new int[]{
				-105, -90, -75, -65
		};
		// GSM thresholds apply unless the listener reported non-GSM; then CDMA or EVDO is picked,
		// and neither of them gives -1.
		int[] levels = gsm_levels;
		if( !m_isGsm )
		{
			if( m_isCdma )
			{
				levels = cdma_levels;
			}
			else if( m_isCdmaEvdo)
			{
				levels = evdo_levels;
			}
			else
			{
				return -1;
			}
		}
		
		if(levels[0] > sig || levels[1] <= sig)
		{
		}
		// the lowest reported level is 2
		if(levels[2] > sig)
		{
			// E.g. GSM -100 dBm is below -96 and gives 2, -90 is below -88 and gives 3, and -80
			// gives 4; the -999 unknown value also gives 2.
			return 2;
		}
		if(levels[3] > sig)
		{
			return 3;
		}
		return 4;
	}
	
	public static int getWifiSignalBar()
	{
		int lastSignalLevel = 0;
		
		if(m_wifimng != null)
		{
			try {
				WifiInfo info = m_wifimng.getConnectionInfo();
				if( info != null )
				{
					// RSSI is mapped to 0 to 4; a null manager, null info or any exception leaves
					// 0.
					lastSignalLevel = WifiManager.calculateSignalLevel(info.getRssi(), 5); 
				}
			} catch (Exception e) 
			{
				lastSignalLevel = 0;
			}
		}
		return lastSignalLevel;
	}
	
	public static boolean isConnected()
	{
		if(m_conmng == null)
		{
			return false;
		}
		
		NetworkInfo info = m_conmng.getActiveNetworkInfo();
	
		if( info != null )
		{
			if( info.isAvailable() && info.isConnected() )
			{
				return true;
			}
		}
		return false;
	}
	public static boolean isMobile()
	{
		if(m_conmng == null)
		{
			return false;
		}
		NetworkInfo info = m_conmng.getActiveNetworkInfo();
	
		if( info != null )
		{
			// The type name is compared in both upper and lower case, and the network must also be
			// available and connected.
			if( info.isAvailable() && info.isConnected() && (info.getTypeName().equals("MOBILE")||info.getTypeName().equals("mobile")))
			{
				return true;
			}
		}
		return false;
	}
	public static boolean isWifi()
	{
		if(m_conmng == null)
		{
			return false;
		}
		NetworkInfo info = m_conmng.getActiveNetworkInfo();
	
		if( info != null )
		{
			if( info.isAvailable() && info.isConnected() && info.getTypeName().equals("WIFI"))
			{
				return true;
			}
		}
		return false;
	}
	
	public static int getPhoneInfo()
	{
		int result = 0;
		
		if (isWifi()) {
			// Layout: bit 24 Wi-Fi, bit 25 mobile, bit 26 charging, bits 16-23 scale, 8-15 level,
			// 4-7 Wi-Fi bar, 0-3 mobile bar. E.g. Wi-Fi connected, not charging, scale 100, level
			// 57, Wi-Fi bar 3 and unknown mobile give 0x0164393F.
			result |= 0x01000000;
		}
		if (isMobile()) {
			result |= 0x02000000;
		}
		if (m_bat_charging) {
			result |= 0x04000000;
		}
		result |= (m_bat_scale << 16);
		result |= (m_bat_level << 8);
		
		// Wifi Level = 0 to 4
		result |= (getWifiSignalBar() << 4);
		// Mobile Level = 2 to 4, 15 when unknown (bits 0-3 only, so the WiFi bits stay)
		int signalBar = getSignalBar();
		result |= (signalBar!=-1?signalBar:15);
		return result;
	}
	
	class SignalStrengthListener extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthChanged(int asu)
		{
			// The legacy asu callback and the SignalStrength callback both write m_mobiledBm, so
			// whichever fired last decides the value.
			super.onSignalStrengthChanged(asu);
			m_mobiledBm = getAsuTodBm(asu);
		}
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			super.onSignalStrengthsChanged(signalStrength);
			m_signalStrength = signalStrength;
			m_isGsm = m_signalStrength.isGsm();
			// The non-GSM branch relies on m_networkType from init or
			// onDataConnectionStateChanged; if it is unknown, both CDMA flags go false and dBm
			// becomes -999, so getSignalBar returns -1.
			if( m_isGsm )
			{
				m_mobiledBm = getAsuTodBm(m_signalStrength.getGsmSignalStrength());
				m_isCdma = false;
				m_isCdmaEvdo = false;
			}
			else
			{
				// Every known network type other than CDMA is treated as EVDO.
				if( m_networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN )
				{
					m_isCdma = (m_networkType==TelephonyManager.NETWORK_TYPE_CDMA);
					m_isCdmaEvdo = !m_isCdma;
				}
				else
				{
					m_isCdma = false;
					m_isCdmaEvdo = false;
				}
			
				if( m_isCdma )
				{
					m_mobiledBm = m_signalStrength.getCdmaDbm();
				}
				else if( m_isCdmaEvdo )
				{
					m_mobiledBm = m_signalStrength.getEvdoDbm();
				}
				else
				{
					m_mobiledBm = -999;
				}
			}
		}
		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			m_dataState = state;
			// Feeds the CDMA-or-EVDO choice made in the next signal-strength callback.
			m_networkType = networkType;
		}
	}
	
	public String getActivityCacheDir()
	{
		return "example JNI test";
	}
	
	public static final int LANGUAGE_ENGLISH = 0;
	public static final int LANGUAGE_JAPANESE = 1;
	public static final int LANGUAGE_TAIWAN = 2;
	public static final int LANGUAGE_CHINESE = 3;
	public static final int LANGUAGE_KOREAN = 4;
	/**
	 * The return values match the LANGUAGE_ constants. zh with country TW gives LANGUAGE_TAIWAN and
	 * any other zh gives LANGUAGE_CHINESE.
	 */
	public static int getLanguage()
	{	
		int ret = LANGUAGE_ENGLISH;
		String language = Locale.getDefault().getLanguage();
		if(      language.equals("ja")){ ret = LANGUAGE_JAPANESE; }
		else if( language.equals("zh") && Locale.getDefault().getCountry().equals("TW")){ ret = LANGUAGE_TAIWAN; }
		else if( language.equals("zh")){ ret = LANGUAGE_CHINESE; }
		// ko can only match here, since the earlier branches need ja or zh; any other language
		// stays English.
		if(      language.equals("ko")){ ret = LANGUAGE_KOREAN; }
		return ret;
	}
	
	// 言語取得
	public static String getNativeLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	// 地域コード取得
	public static String getNativeCountry()
	{
		String country = Locale.getDefault().getCountry();
		Log.i("PhoneInfo","Get Locale Country Native :"+country);
		return country;
	}
	
	// 空きメモリ取得
	public static long getFreeMemory()
	{
		// Needs m_context from init; before init or after release this throws
		// NullPointerException. availMem is in bytes.
		ActivityManager actManager = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		return memInfo.availMem;
	}
}
