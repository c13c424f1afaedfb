/*
 * Holds the address text that ListItemAdapter shows in one row.
 */
package jp.co.bririnix.android.connect.account;

class ListItem {
	public String address;
}
