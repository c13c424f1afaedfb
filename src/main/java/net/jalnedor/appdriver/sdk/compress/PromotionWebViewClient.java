/*
 * Drives the promotion layout's web view: when a page finishes loading, it hides the loading view
 * and shows the page title. Every followed link is loaded inside the same view.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.jalnedor.appdriver.sdk.AppDriverPromotionLayout;

final class PromotionWebViewClient extends WebViewClient {
	/**
	 * Its layout supplies the loading, title and web views that are updated.
	 */
	private PromotionWebHost host;

	PromotionWebViewClient(PromotionWebHost promWebHost) {
		super();
		this.host = promWebHost;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// 非表示にする。
		AppDriverPromotionLayout.getLoadingView(this.host.layout).setVisibility(View.GONE);
		
		// ページのタイトルをセット
		TextView title = AppDriverPromotionLayout.getTitleView(this.host.layout);
		// The title is read from the layout's web view, not from the view argument.
		title.setText(AppDriverPromotionLayout.getWebView(this.host.layout).getTitle());
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		// the page is loaded above, so the web view does not load it again
		return true;
	}

}
