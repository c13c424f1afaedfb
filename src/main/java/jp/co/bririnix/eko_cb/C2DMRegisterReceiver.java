/*
 * Push registration receiver that reuses base-class behavior with no overrides.
 */
package jp.co.bririnix.eko_cb;

import jp.co.bririnix.android.connect.net.C2DMRegisterReceiverBase;

public class C2DMRegisterReceiver extends C2DMRegisterReceiverBase{}
