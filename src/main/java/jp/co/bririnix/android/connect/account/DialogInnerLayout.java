/*
 * Builds, in code only, a dialog body laid out top to bottom: a title, the given address, and a
 * row of Yes and No buttons. Every child is created in the constructor, so the layout is complete
 * as soon as it exists. Callers find children by the ordinals of ID, for example
 * findViewById(ID.BUTTON_POSITIVE.ordinal()), which is 2. Each button gets its own state-dependent
 * background from createButtonStateListDrawable.
 */
package jp.co.bririnix.android.connect.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.bririnix.android.connect.R;

public class DialogInnerLayout extends LinearLayout {

	/**
	 * View ids come from ordinal(), so TITLE is 0 through BUTTON_CANCEL at 4; reordering or
	 * inserting constants changes the ids callers look up.
	 */
	public enum ID {
		TITLE,
		ADDRESS,
		BUTTON_POSITIVE,
		BUTTON_NEGATIVE,
		BUTTON_CANCEL,
	}

	/**
	 * Paddings and margins below are raw pixels, since setPadding and setMargins take pixel
	 * values; the text sizes are scaled pixels, the unit of setTextSize(float).
	 */
	private static final int TITLE_PADDING_LEFT = 5;
	private static final int TITLE_PADDING_TOP = 10;
	private static final int TITLE_PADDING_RIGHT = 10;
	private static final int TITLE_PADDING_BOTTOM = 0;
	private static final int ADDRESS_PADDING_LEFT = 0;
	private static final int ADDRESS_PADDING_TOP = 15;
	private static final int ADDRESS_PADDING_RIGHT = 0;
	private static final int ADDRESS_PADDING_BOTTOM = 20;
	private static final int YES_BUTTON_MARGIN_LEFT = 25;
	private static final int YES_BUTTON_MARGIN_TOP = 0;
	private static final int YES_BUTTON_MARGIN_RIGHT = 10;
	private static final int YES_BUTTON_MARGIN_BOTTOM = 10;
	private static final int NO_BUTTON_MARGIN_LEFT = 10;
	private static final int NO_BUTTON_MARGIN_TOP = 0;
	private static final int NO_BUTTON_MARGIN_RIGHT = 25;
	private static final int NO_BUTTON_MARGIN_BOTTOM = 10;
	/**
	 * ARGB values with alpha 0xff, so both text colors are fully opaque.
	 */
	private static final int TITLE_COLOR = 0xff555555;
	private static final int ADDRESS_COLOR = 0xff2878BE;
	private static final float TITLE_TXT_SIZE = 17;
	private static final float ADDRESS_TXT_SIZE = 16;

	public DialogInnerLayout(Activity activity, String inAddress)
	{
		super(activity);
		createView(activity, inAddress);
	}

	/**
	 * 自分自身の子Viewを作成し、まとめて配置する
	 * @param activity
	 * @param inAddress
	 **/
	private void createView(Activity activity, String inAddress)
	{
		// 自分自身のレイアウトの特性を設定する
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.base_dialog_bg);
		// Wrap-content on both axes lets the dialog size itself to the title, address and button
		// row.
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// タイトル表示文字列
		TextView titleTxt = new TextView(activity);
		titleTxt.setText(getResources().getString(R.string.select_googleAccount_dialog_title));
		titleTxt.setTextColor(TITLE_COLOR);
		titleTxt.setTextSize(TITLE_TXT_SIZE);
		titleTxt.setId(ID.TITLE.ordinal());
		titleTxt.setPadding(TITLE_PADDING_LEFT, TITLE_PADDING_TOP, TITLE_PADDING_RIGHT, TITLE_PADDING_BOTTOM);

		// メールアドレス表示文字列
		TextView addressTxt = new TextView(activity);
		addressTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		addressTxt.setText(inAddress);
		addressTxt.setTextColor(ADDRESS_COLOR);
		addressTxt.setTextSize(ADDRESS_TXT_SIZE);
		addressTxt.setId(ID.ADDRESS.ordinal());
		addressTxt.setPadding(ADDRESS_PADDING_LEFT, ADDRESS_PADDING_TOP, ADDRESS_PADDING_RIGHT, ADDRESS_PADDING_BOTTOM);

		// ボタンベース
		LinearLayout buttonLayout = new LinearLayout(activity);
		// Centers the buttons; the row keeps the LinearLayout default orientation, horizontal, so
		// Yes sits left of No.
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

		// [Yesボタン]
		Button yesButton = new Button(activity);
		yesButton.setText(getResources().getString(R.string.select_googleAccount_dialog_yes));
		yesButton.setId(ID.BUTTON_POSITIVE.ordinal());
		yesButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The state list replaces the transparent color set just before as the background; each
		// call builds a new StateListDrawable, so the two buttons do not share one.
		yesButton.setBackgroundDrawable(createButtonStateListDrawable(activity));

		// [Noボタン]
		Button noButton = new Button(activity);
		noButton.setText(getResources().getString(R.string.select_googleAccount_dialog_no));
		noButton.setId(ID.BUTTON_NEGATIVE.ordinal());
		noButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		noButton.setBackgroundDrawable(createButtonStateListDrawable(activity));

		// 各ボタンのレイアウトテーブルパラメータを作成
		LinearLayout.LayoutParams yesButtonParams
		= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
				, ViewGroup.LayoutParams.WRAP_CONTENT, (float)0.5);
		// FILL_PARENT width with weight 0.5 on both buttons splits the row evenly; the margins are
		// mirrored (25 outer, 10 inner), so the pair has equal outer edges and a 20-pixel gap
		// between them.
		yesButtonParams.setMargins(YES_BUTTON_MARGIN_LEFT, YES_BUTTON_MARGIN_TOP
				, YES_BUTTON_MARGIN_RIGHT, YES_BUTTON_MARGIN_BOTTOM);
		LinearLayout.LayoutParams noButtonParams
		= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT
				, ViewGroup.LayoutParams.WRAP_CONTENT, (float)0.5);
		noButtonParams.setMargins(NO_BUTTON_MARGIN_LEFT, NO_BUTTON_MARGIN_TOP
				, NO_BUTTON_MARGIN_RIGHT, NO_BUTTON_MARGIN_BOTTOM);

		// ベースとなるLinearLayoutにボタンを格納
		buttonLayout.addView(yesButton, yesButtonParams);
		buttonLayout.addView(noButton, noButtonParams);

		// ダイアログ全体に配置
		addView(titleTxt);
		// Children stack in add order below the title: the address, then the button row.
		addView(addressTxt);
		addView(buttonLayout);
	}

	/**
	 * StateListDrawableを作成する
	 * @param context
	 * @return [StateListDrawable]
	 */
	private StateListDrawable createButtonStateListDrawable(Context context) {
		Drawable transparentDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
		Drawable onDrawable = context.getResources().getDrawable(R.drawable.base_dialog_btn_on);
		Drawable offDrawable = context.getResources().getDrawable(R.drawable.base_dialog_btn);

		// StateListDrawable uses the first entry whose states all match, so order matters: a
		// pressed, enabled button matches state_pressed first and shows the on image, whereas with
		// state_enabled listed first it would show the off image even while pressed.
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, onDrawable);
		d.addState(new int[]{android.R.attr.state_focused}, onDrawable);
		d.addState(new int[]{android.R.attr.state_enabled}, offDrawable);
		// A negative attribute matches when that state is absent, so a disabled button draws
		// transparent.
		d.addState(new int[]{-android.R.attr.state_enabled}, transparentDrawable);

		return d;
	}
}
