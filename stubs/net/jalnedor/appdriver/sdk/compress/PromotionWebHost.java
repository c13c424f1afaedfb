package net.jalnedor.appdriver.sdk.compress;

import net.jalnedor.appdriver.sdk.AppDriverPromotionLayout;

/**
 * Stand-in for the reward SDK's promotion page host: gives the layout's web view its client
 * (PromotionWebViewClient), which reaches the layout through this host.
 */
public final class PromotionWebHost {
	final AppDriverPromotionLayout layout;

	public PromotionWebHost(AppDriverPromotionLayout layout) {
		this.layout = layout;
		AppDriverPromotionLayout.getWebView(layout).setWebViewClient(new PromotionWebViewClient(this));
	}
}
