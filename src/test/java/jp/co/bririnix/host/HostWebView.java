/*
 * Records the last postUrl call on the WebView's shadow instead of sending it. AppHost reads
 * pendingPostUrl on each turn and takes the body, which clears both fields.
 */
package jp.co.bririnix.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView (robolectric.properties puts it in place for the start command and every test):
 * keeps what postUrl is asked to send, as Robolectric's WebView keeps the URL that loadUrl is given;
 * AppHost then plays the post as the WebView engine would.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

	private String postUrl;
	private byte[] postData;

	/**
	 * A second post before AppHost's next turn replaces the first, so only the last one is played.
	 */
	@Implementation
	protected void postUrl(String url, byte[] postData) {
		this.postUrl = url;
		this.postData = postData;
	}

	/** The URL of a post not yet played, or null. */
	String pendingPostUrl() {
		return postUrl;
	}

	/** The body of the post not yet played; the post counts as played from here. */
	byte[] takePostData() {
		byte[] data = postData;
		postUrl = null;
		postData = null;
		return data;
	}
}
