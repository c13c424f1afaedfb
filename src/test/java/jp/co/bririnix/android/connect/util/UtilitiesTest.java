/*
 * Exercises the connect part's utility classes under Robolectric, one behaviour per test. Strage
 * writes a record file with a CRC in a fixed buffer, and needs init for its file name and
 * setContext before save or load; the open helper does both. NetManager takes one transfer at a
 * time, driven by connect, start and release in that order. The storage managers, CryptAes and
 * PhoneInfo are each checked by a round trip or a known value.
 */
package jp.co.bririnix.android.connect.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Locale;

import jp.co.bririnix.android.connect.net.NetManager;
import jp.co.bririnix.host.AppHost;
import jp.co.bririnix.host.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The utilities offered to the app's callers: Strage, SDCardManager, SharedDataManager, CryptAes, PhoneInfo. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * Each call makes a new instance, so a load in these tests reads the file rather than an
	 * earlier buffer.
	 */
	private static Strage open(String name) {
		Strage s = new Strage();
		s.init(name);
		s.setContext(RuntimeEnvironment.getApplication());
		return s;
	}

	@Test
	public void strageSavesAndLoadsARecord() {
		Strage s = open("useAccount.bin");
		// READY straight after init and setContext.
		assertEquals(Strage.WLSTRAGE_STATE_READY, s.getState());
		s.pushBoolean(true);
		s.pushInt(-7);
		s.pushString("user@example.jp");
		assertTrue(s.save());
		s.release();

		Strage l = open("useAccount.bin");
		assertTrue(l.load());
		assertTrue(l.popBoolean());
		assertEquals(-7, l.popInt());
		// Values pop in the order they were pushed.
		assertEquals("user@example.jp", l.popString());
	}

	@Test
	public void strageRejectsARecordWhoseCrcDoesNotMatch() throws Exception {
		Strage s = open("useAppli.bin");
		s.pushBoolean(false);
		s.pushString("abc");
		assertTrue(s.save());
		try (RandomAccessFile f = new RandomAccessFile(RuntimeEnvironment.getApplication().getFileStreamPath("useAppli.bin"), "rw")) {
			// Overwrites the byte at offset 2, so the CRC stored in the file no longer matches the
			// data.
			f.seek(2);
			f.write('x');
		}
		Strage l = open("useAppli.bin");
		assertFalse(l.load());
		// load fails with the specific ERROR_CRC state, not a general error.
		assertEquals(Strage.WLSTRAGE_STATE_ERROR_CRC, l.getState());
	}

	@Test
	public void strageRefusesDataPastItsBufferAndSavesNothingWithoutRoomForTheCrc() {
		// A 16-byte buffer; no init, so this one has no file name.
		Strage s = new Strage(16);
		s.setContext(RuntimeEnvironment.getApplication());
		s.pushLong(1);
		// 8 + 8 fills 16 bytes; one byte more is refused
		s.pushLong(2);
		assertEquals(Strage.WLSTRAGE_STATE_READY, s.getState());
		s.pushByte((byte) 3);
		// The push that overflows sets ERROR, and save then refuses.
		assertEquals(Strage.WLSTRAGE_STATE_ERROR, s.getState());
		assertFalse(s.save());

		// 9 bytes leave 7 for the 8 of the CRC: not saved
		Strage t = new Strage(16);
		t.init("short.bin");
		t.setContext(RuntimeEnvironment.getApplication());
		t.pushLong(1);
		t.pushByte((byte) 2);
		assertFalse(t.save());
		// ERROR_SAVE, and no file is left behind.
		assertEquals(Strage.WLSTRAGE_STATE_ERROR_SAVE, t.getState());
		assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("short.bin").exists());
	}

	@Test
	public void netManagerRefusesAPostWhileBusyAndReadsOnlyTheLatestReply() throws Exception {
		// a new process: no transfer thread of an earlier test is left
		AppHost host = new AppHost();
		Stub.start();
		Stub.reset();
		NetManager.init();
		// The first GET is taken; nothing is transferred until start.
		assertTrue(NetManager.connect("https://update.example/eko/ep1/tw/v/?app_id=1001", NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_CMD));
		// a string post while the first transfer runs is refused
		assertFalse(NetManager.connect("http://api1.loginlog.example/index_api.php", NetManager.METHOD_POST, "a=b",
				NetManager.RECEIVETYPE_CMD, NetManager.POST_PHP));
		NetManager.start();
		try {
			assertTrue(host.runUntil(() -> NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK, 10000));
			// The update reply begins with the version line.
			assertTrue(NetManager.getTargetData().startsWith("001.0002\n"));
			// the next command reply is read into the longer buffer of the first
			NetManager.release();
			NetManager.connect("http://api1.loginlog.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog&connect_app_id=1&connect_id=2",
					NetManager.METHOD_GET, null, NetManager.RECEIVETYPE_CMD);
			assertTrue(host.runUntil(() -> NetManager.getStatus() == NetManager.STATUS_COMMUNICATE_OK, 10000));
			assertEquals("true", NetManager.getTargetData());
		} finally {
			// release then dispose in finally, so no transfer thread outlives the test.
			NetManager.release();
			NetManager.dispose();
		}
	}

	@Test
	public void sdCardManagerWritesAndReadsItsFile() {
		// the device has a card in, with 50 free blocks
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 100 blocks in all, 50 free and 50 available to the app.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
		assertTrue(SDCardManager.writeSDCardData("connect-id-1", "connect.dat"));
		// The file lands under Android/data/ConnectSDK on the card.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/ConnectSDK/connect.dat").isFile());
		assertEquals("connect-id-1", SDCardManager.readSDCardData("connect.dat"));
	}

	@Test
	public void sharedDataManagerWritesAndReadsTheSharedPreference() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		SharedDataManager m = new SharedDataManager(activity);
		assertTrue(m.writePreferencesData("connect-id-2", "connect_pref"));
		// A second manager on the same activity reads the value, so it is stored in the
		// preferences, not held in the instance.
		assertEquals("connect-id-2", new SharedDataManager(activity).readPreferencesData("connect_pref"));
		// a package of the list that is not installed is passed over
		ReflectionHelpers.setStaticField(SharedDataManager.class, "mPackageNameList", new String[] {"jp.co.bririnix.absent", activity.getPackageName()});
		assertEquals("connect-id-2", m.readPreferencesData("connect_pref"));
	}

	@Test
	public void cryptAesEncryptsAndDecryptsWithABase64Key() throws Exception {
		// A 16-byte ASCII key, Base64-encoded as converKey takes it.
		Key key = CryptAes.converKey(Base64.encodeBytes("0123456789abcdef".getBytes(StandardCharsets.US_ASCII)));
		byte[] plain = "session=12345".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = CryptAes.encode(plain, key);
		// 13 bytes of plain text pad out to one 16-byte AES block.
		assertEquals(16, sealed.length);
		assertNotEquals(new String(plain, StandardCharsets.UTF_8), new String(sealed, StandardCharsets.ISO_8859_1));
		assertArrayEquals(plain, CryptAes.decode(sealed, key));
		// Naming AES/ECB/PKCS5Padding decodes to the same plain text as the default call.
		assertArrayEquals(plain, CryptAes.decode(sealed, key, "AES/ECB/PKCS5Padding"));
	}

	@Test
	public void phoneInfoGivesLanguageAndLocale() {
		// The default locale is saved and put back so later tests see it unchanged.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.TAIWAN);
			// The language is the locale's language code alone; the locale joins language and
			// country with an underscore.
			assertEquals("zh", PhoneInfo.getNativeLanguage());
			assertEquals("zh_TW", PhoneInfo.getNativeLocale());
		} finally {
			Locale.setDefault(before);
		}
	}
}
