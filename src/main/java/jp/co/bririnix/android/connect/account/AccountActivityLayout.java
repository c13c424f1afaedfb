/*
 * Builds the account-selection screen entirely in code as a vertical LinearLayout. It holds a
 * tiled background, a centered title, and a white framed panel. The panel contains a header icon
 * with a message, a dotted line, a ListView as wide as the display, another dotted line and an
 * HTML-formatted footer. The ListView gets the id ID.ACCOUNT_LIST.ordinal(), 0, so the owning
 * activity can find it with findViewById and give it an adapter. Text sizes are passed to
 * TextView.setTextSize and so are in scaled pixels, while paddings and margins are in raw pixels.
 */
package jp.co.bririnix.android.connect.account;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.bririnix.android.connect.R;

public class AccountActivityLayout extends LinearLayout {

	private final static int HEADER_PADDING_TOP	= 10;
	private final static int HEADER_PADDING_BOTTOM = 0;
	private final static int HEADER_PADDING_LEFT = 0;
	private final static int HEADER_PADDING_RIGHT = 0;
	private final static float HEADER_TXT_SIZE = 16;
	private final static int TITLE_TXT_COLOR = 0xFFFFFFFF;
	private final static int CONTENT_TXT_COLOR = 0xFF333333;
	private final static float FOOTER_TXT_SIZE = 14;
	private final static int FOOTER_PADDING_TOP	= 0;
	private final static int FOOTER_PADDING_BOTTOM = 10;
	private final static int FOOTER_PADDING_LEFT = 5;
	private final static int FOOTER_PADDING_RIGHT = 0;
	
	
	private final static int TITLE_PADDING_TOP	= 0;
	private final static int TITLE_PADDING_BOTTOM = 5;
	private final static int TITLE_PADDING_LEFT = 0;
	private final static int TITLE_PADDING_RIGHT = 0;
	private final static float TITLE_TXT_SIZE = 18;
	
	private final static int CONTENT_MARGIN_TOP	= 5;
	private final static int CONTENT_MARGIN_BOTTOM = 5;
	private final static int CONTENT_MARGIN_LEFT = 0;
	private final static int CONTENT_MARGIN_RIGHT = 0;
	
	
	/**
	 * Ordinals serve as view ids. ACCOUNT_LIST is 0, and adding a constant before it would change
	 * the id that AccountActivity looks up.
	 */
	public enum ID {
		ACCOUNT_LIST
	};
	

	public AccountActivityLayout(Context context) {
		super(context);
		createView(context);
	}
		
	private void createView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		
		// 背景を設定.
		BitmapDrawable bgTile = (BitmapDrawable)getResources().getDrawable(R.drawable.base_bg);
		bgTile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		setBackgroundDrawable(bgTile);
		
		TextView titleTxt = createTitleView(context);
		LinearLayout contentLayout = createContentLayout(context);
				
		// The content panel wraps its size and gets 5-pixel top and bottom margins. The title
		// keeps the full-width params it set for itself.
		LinearLayout.LayoutParams contentLayoutParam = 
			new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		contentLayoutParam.setMargins(
				CONTENT_MARGIN_LEFT, 
				CONTENT_MARGIN_TOP, 
				CONTENT_MARGIN_RIGHT, 
				CONTENT_MARGIN_BOTTOM);
				
		addView(titleTxt);
		addView(contentLayout, contentLayoutParam);
		
	}
	
	private TextView createTitleView(Context context) {
		TextView titleTxt = new TextView(context);
        titleTxt.setText(getResources().getString(R.string.select_googleAccount_title));
        titleTxt.setTextSize(TITLE_TXT_SIZE);
        titleTxt.setTextColor(TITLE_TXT_COLOR);
        titleTxt.setPadding(
        		TITLE_PADDING_LEFT, 
        		TITLE_PADDING_TOP, 
        		TITLE_PADDING_RIGHT, 
        		TITLE_PADDING_BOTTOM);
        titleTxt.setGravity(Gravity.CENTER);
        titleTxt.setBackgroundResource(R.drawable.account_title_bg);
        titleTxt.setLayoutParams(
        		new LinearLayout.LayoutParams(
        				LayoutParams.FILL_PARENT,
        				LayoutParams.WRAP_CONTENT));
		return titleTxt;
	}
	
	private LinearLayout createContentLayout(Context context) {
		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Children are centered horizontally inside the white frame.
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setBackgroundResource(R.drawable.base_frame_white);
		
		LinearLayout headerLayout = new LinearLayout(context);
		// Icon and message sit side by side, left-aligned and vertically centered, with 10 pixels
		// of top padding.
		headerLayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		headerLayout.setPadding(
				HEADER_PADDING_LEFT, 
				HEADER_PADDING_TOP, 
				HEADER_PADDING_RIGHT, 
				HEADER_PADDING_BOTTOM);
		
		ImageView headerImage = new ImageView(context);
		headerImage.setImageDrawable(getResources().getDrawable(R.drawable.account_title_icon));
		headerImage.setScaleType(ImageView.ScaleType.CENTER);
		
        TextView headerTxt = new TextView(context);
        headerTxt.setText(getResources().getString(R.string.dialog_select_account_msg));
        headerTxt.setTextSize(HEADER_TXT_SIZE);
        headerTxt.setTextColor(CONTENT_TXT_COLOR);
        
        headerLayout.addView(headerImage);
		headerLayout.addView(headerTxt);

		
		ListView accountListView = new ListView(context);
		// AccountActivity finds the list through this id.
		accountListView.setId(ID.ACCOUNT_LIST.ordinal());
		// The width is the display width in pixels, read once when the layout is built. The weight
		// of 1 lets the list take the panel's spare height.
		accountListView.setLayoutParams(
				new LinearLayout.LayoutParams(
				getWindowWidth(context), 
				LayoutParams.WRAP_CONTENT,
				1));
		accountListView.setFadingEdgeLength(0);
		accountListView.setScrollingCacheEnabled(false);
		// Rows are drawn with no separator lines.
		accountListView.setDivider(null);

        
      //介入画面の注意文言
        TextView footerTxt = new TextView(context);
        footerTxt.setGravity(Gravity.LEFT);
        footerTxt.setTextSize(FOOTER_TXT_SIZE);
        footerTxt.setTextColor(CONTENT_TXT_COLOR);
        footerTxt.setPadding(
        		FOOTER_PADDING_LEFT, 
        		FOOTER_PADDING_TOP, 
        		FOOTER_PADDING_RIGHT, 
        		FOOTER_PADDING_BOTTOM);
        
        String footerStrContent1 = getResources().getString(R.string.select_googleAccount_footer_content1);
        String footerStrContent2 = getResources().getString(R.string.select_googleAccount_footer_content2);
        
        // The single placeholder in the footer format string is filled with content1. A "<br>" and
        // content2 are appended, and Html.fromHtml parses the result, so the strings can contain
        // simple HTML tags.
        String footerString = String.format(
        		context.getText(R.string.select_googleAccount_footer).toString(),
        		footerStrContent1)+"<br>"+
        		footerStrContent2;
        
        footerTxt.setText(Html.fromHtml(footerString));
		
        LinearLayout.LayoutParams footerLayoutParam =
        	new LinearLayout.LayoutParams(
        			LayoutParams.WRAP_CONTENT,
        			LayoutParams.WRAP_CONTENT);
       
		// Fixed order from top to bottom: header, line, list, line, footer.
		contentLayout.addView(headerLayout);
		contentLayout.addView(createDotLineView(context));
		contentLayout.addView(accountListView);
		contentLayout.addView(createDotLineView(context));
		contentLayout.addView(footerTxt, footerLayoutParam);
		
		return contentLayout;
	}
	
	private TextView createDotLineView(Context context) {
		// Has no text, so its size comes from the dot_line background drawable.
		TextView lineView = new TextView(context);
		lineView.setBackgroundResource(R.drawable.dot_line);
		return lineView;
	}

	@SuppressWarnings("unused")
	private int getWindowHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	/**
	 * Width in pixels of the default display, used for the list width.
	 */
	private int getWindowWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

}
