package net.jalnedor.appdriver.sdk.compress;

/**
 * Stand-in for the analytics SDK's exception.
 */
public class AppDriverException extends Exception {
	public AppDriverException(String message) {
		super(message);
	}

	public AppDriverException(Throwable cause) {
		super(cause);
	}
}
