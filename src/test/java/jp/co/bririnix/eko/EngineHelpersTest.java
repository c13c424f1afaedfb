/*
 * Checks helpers that the game's scripts call, under Robolectric with a Paint shadow that fixes
 * the text metrics so bitmap sizes can be predicted exactly. Browser's start log is sent against
 * the running and then the stopped Stub server. FontString turns text into bitmaps and PNGs sized
 * from the fixed metrics. PhoneInfo packs battery, network and signal into one int. ScreenShot
 * turns a raw RGBA dump into a gallery image.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.co.bririnix.host.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/** The helpers that the game's scripts call: eko.Browser, FontString, eko.PhoneInfo, ScreenShot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineHelpersTest.TextMetrics.class)
public class EngineHelpersTest {

	/**
	 * The host's text metrics under Robolectric's legacy graphics (native graphics has no Linux Arm
	 * build): every glyph advances 10 px, a line is 41 px from top to bottom.
	 */
	@Implements(Paint.class)
	public static class TextMetrics extends ShadowPaint {
		/**
		 * Writes 10 into each slot and returns the sum, so n glyphs measure 10 × n px.
		 */
		@Implementation
		protected static float nGetTextAdvances(long paint, String text, int index, int count, int contextIndex,
				int contextCount, int bidiFlags, float[] advances, int advancesIndex) {
			for (int i = 0; i < count && advances != null; i++) {
				advances[advancesIndex + i] = 10;
			}
			return 10 * count;
		}

		@Implementation
		protected static float nGetFontMetrics(long paint, Paint.FontMetrics m, boolean useLocale) {
			m.top = -32;
			m.ascent = -28;
			m.descent = 7;
			m.bottom = 9;
			return 35;
		}
	}

	@Test
	public void sendStartedAppLogIsOkAgainstTheServerAndNgWhenItIsDown() throws Exception {
		Stub.start();
		Stub.reset();
		Browser.ReleaseBrowser();
		Browser.sendStartedAppLog(0, "eko_cb", "12345");
		assertEquals(Browser.STAT_APPSTARTLOG_OK, Browser.getStatusAppStartLog());
		// The request is found in Stub's log with its query parameters as the app sent them.
		assertTrue(Stub.log(), Stub.log().contains("GET api1.loginlog.example/index_api.php {branchId=ConnectApi, leafId=RecordLoginLog, connect_app_id=eko_cb, connect_id=12345}"));

		Stub.stop();
		Browser.ReleaseBrowser();
		Browser.sendStartedAppLog(0, "eko_cb", "12345");
		// The same call with the server stopped ends in STAT_APPSTARTLOG_NG.
		assertEquals(Browser.STAT_APPSTARTLOG_NG, Browser.getStatusAppStartLog());
	}

	@Test
	public void fontStringMakesAPngAsWideAsTheWidestLineAndOneLineHighPerLine() throws Exception {
		FontString.init(RuntimeEnvironment.getApplication());
		FontString._SetFontName();
		// shadowed: one pixel more each way; 2 lines of 41 px
		int size = FontString.StringDrawToPngData("bbbb\na", true);
		byte[] png = new byte[size];
		// The size returned by StringDrawToPngData sizes the buffer that GetStringPngImage fills,
		// so the two calls go in this order.
		FontString.GetStringPngImage(png);
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, size);
		assertEquals(41, b.getWidth());
		assertEquals(84, b.getHeight());

		// StringToFile returns the path of a PNG named after its last argument; false draws it
		// without the shadow.
		File f = new File(FontString.StringToFile("a", false, "font_a"));
		assertTrue(f.getPath().endsWith("/font_a.png") && f.length() > 0);
	}

	@Test
	public void fontStringLaysOutEachLineOnItsOwnInBothBlocks() {
		FontString.init(RuntimeEnvironment.getApplication());
		// each line is measured alone, in the text before the tab and in the text after it
		for (String text : new String[] {"a\nbbbb\ncc", "a\tcc\nbbbb"}) {
			Bitmap b = FontString.StringDraw(text, false);
			assertEquals(text, 40, b.getWidth());
			assertEquals(text, 3 * 41, b.getHeight());
		}
		// no text: a blank bitmap one line high
		for (String text : new String[] {"", null}) {
			Bitmap b = FontString.StringDraw(text, false);
			assertEquals(1, b.getWidth());
			assertEquals(41, b.getHeight());
		}
	}

	@Test
	public void phoneInfoPacksBatteryWifiAndSignal() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(net, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(net);
		// 75 per cent signal gives the Wi-Fi bar 3.
		ShadowWifiManager.setSignalLevelInPercent(0.75f);
		// Sent sticky, so a receiver registered after it still gets this level, scale and charging
		// status.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

		PhoneInfo.init(app);
		PhoneInfo.start();
		// Idling the main looper delivers what start has queued, including the battery broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		// An ASU of 10 is -113 + 2 × 10 = -93 dBm.
		PhoneInfo.m_mobiledBm = PhoneInfo.getAsuTodBm(10);
		// Wi-Fi, charging, scale 100, level 57, Wi-Fi bar 3, GSM -93 dBm is bar 3
		assertEquals(0x05643933, PhoneInfo.getPhoneInfo());
		// a network that is neither GSM nor CDMA/EVDO: the mobile bar reads 15, the Wi-Fi bar stays
		PhoneInfo.m_isGsm = false;
		// Only the lowest nibble changes, from 3 to F.
		assertEquals(0x0564393F, PhoneInfo.getPhoneInfo());
		PhoneInfo.stop();
		PhoneInfo.release();
	}

	@Test
	public void screenShotSavesTheRgbaDumpToTheGallery() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the gallery's first new image: content://media/external/images/media/1
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		// 8 x 16 pixels of R,G,B,A, bottom row first: 8 rows of red, then 8 of green
		byte[] rgba = new byte[8 * 16 * 4];
		for (int i = 0; i < rgba.length; i += 4) {
			// Offset 0 (red) in the first half of the array and offset 1 (green) in the second;
			// alpha is 0xff throughout.
			rgba[i + (i < rgba.length / 2 ? 0 : 1)] = (byte) 0xff;
			rgba[i + 3] = (byte) 0xff;
		}
		File dump = new File(app.getCacheDir(), "shot.raw");
		try (FileOutputStream out = new FileOutputStream(dump)) {
			out.write(rgba);
		}
		// Width and height are passed because the dump is bare pixels.
		assertTrue(ScreenShot.savePicture(app, dump.getPath(), 8, 16));
		ContentValues v = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		// The display name is EkoImage followed by 14 digits.
		assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("EkoImage\\d{14}"));
		Bitmap b = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
		assertEquals(8, b.getWidth());
		assertEquals(16, b.getHeight());
		// Row 0 of the saved image is green, from the end of the dump, and the last row is red, so
		// rows are flipped when saved.
		assertTrue(Color.green(b.getPixel(4, 0)) > 200 && Color.red(b.getPixel(4, 0)) < 60);
		assertTrue(Color.red(b.getPixel(4, 15)) > 200 && Color.green(b.getPixel(4, 15)) < 60);
	}
}
