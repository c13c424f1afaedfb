/*
 * An ImageButton that also carries a link string, empty by default, and an enable flag, true by
 * default; the AttributeSet constructor lets it be inflated from XML.
 */
package jp.co.bririnix.android.connect.iconlink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class IconLinkButton extends ImageButton {
	public String linkURL = "";
	public boolean isEnable = true;

	public IconLinkButton(Context context) {
		super(context);
	}

	public IconLinkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
