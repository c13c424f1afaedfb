package jp.co.bririnix.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Starts the server stand-in (stubs/stubserver) as its own process and talks to its control interface.
 */
public class Stub {

	public static synchronized void start() throws Exception {
		if (isUp()) {
			return;
		}
		// Uses this JVM's own java; the class path and keystore come from stub.classes and
		// stub.keystore, with defaults under target.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("stub.classes", "target/classes"),
				"stubserver.StubServer", "80", "443", System.getProperty("stub.keystore", "target/stub.jks"))
				.inheritIO().start();
		// The child is destroyed when this JVM exits, unless stop has ended it first.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Waits up to 100 tries of 100 ms, about ten seconds, for the port to accept.
		for (int i = 0; i < 100 && !isUp(); i++) {
			Thread.sleep(100);
		}
		if (!isUp()) {
			throw new IllegalStateException("server stand-in did not start");
		}
	}

	/** Stops the stand-in, whichever process started it. */
	public static synchronized void stop() {
		try {
			// Failures are ignored, so stopping a server that is not running does nothing.
			control("exit");
			for (int i = 0; i < 100 && isUp(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception ignored) {
		}
	}

	private static boolean isUp() {
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Clears the stand-in's state and request log. */
	public static void reset() throws Exception {
		control("reset");
	}

	/** Sets one entry of the stand-in's state. */
	public static void set(String key, String value) throws Exception {
		control("set?" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
	}

	/** The requests that the stand-in has seen, one a line. */
	public static String log() throws Exception {
		return control("log");
	}

	/** How many times a text stands in the stand-in's request log. */
	public static int count(String what) {
		try {
			// Splitting with limit -1 keeps trailing empty parts, so the count is the parts minus
			// one: a log of "a x b x" and the text "x" give 3 parts, count 2. Pattern.quote makes
			// the text literal.
			return log().split(java.util.regex.Pattern.quote(what), -1).length - 1;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String control(String what) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1/__control/" + what).openConnection();
		// An error status makes getInputStream throw, and the exception reaches the caller.
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
