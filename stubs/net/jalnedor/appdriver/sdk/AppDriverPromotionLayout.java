package net.jalnedor.appdriver.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.jalnedor.appdriver.sdk.compress.PromotionWebHost;

/**
 * Stand-in for the reward SDK's promotion page: a title, a loading indicator and the web view that
 * shows the page, whose client is set through PromotionWebHost.
 */
public class AppDriverPromotionLayout extends LinearLayout {
	private final TextView titleView;
	private final ProgressBar loadingView;
	private final WebView webView;

	public AppDriverPromotionLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		addView(titleView);
		loadingView = new ProgressBar(context);
		addView(loadingView);
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		new PromotionWebHost(this);
	}

	public static View getLoadingView(AppDriverPromotionLayout layout) {
		return layout.loadingView;
	}

	public static TextView getTitleView(AppDriverPromotionLayout layout) {
		return layout.titleView;
	}

	public static WebView getWebView(AppDriverPromotionLayout layout) {
		return layout.webView;
	}
}
