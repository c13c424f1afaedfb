/*
 * Holds the SDK's version name and version code as fixed strings and hands them out through two
 * static getters; the code is kept as a string, not an int.
 */
package jp.co.bririnix.android.connect;

public class SdkInfo {


	/**
	 * VERSION NAME
	 */
	private static final String VERSION_NAME = "2.0.5";

	static public String getSdkVerionName() {
		return VERSION_NAME;
	}
	
	  //--------------------------------------------------------------
	  // 変更時注意（VERSION_NAMEと同期）
	  //--------------------------------------------------------------	
	  /**
	   * VERSION CODE
	   */
	  private static final String VERSION_CODE = "29";

	
	  static public String getSdkVerionCode() {
	    return VERSION_CODE;
	  }	
	
	
}
