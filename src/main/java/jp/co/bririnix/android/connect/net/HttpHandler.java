package jp.co.bririnix.android.connect.net;

/**
 * HttpTaskの結果を受け取ります (メインスレッドで呼ばれます)
 */
public interface HttpHandler {
	void onPostCompleted(String response);

	void onPostFailed(String response);
}
