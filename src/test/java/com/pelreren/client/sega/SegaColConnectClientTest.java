package com.pelreren.client.sega;

import static com.pelreren.client.sega.SegaColConnectClient.SegaColConnectListener.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The ranking/auth client as PhaseResult makes it: the phone's ids from TelephonyManager, the saved ids
 * and auth time in files, requests to the stand-in servers (its certification server always refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class SegaColConnectClientTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Integer> heard = new ArrayList<Integer>();
	private final StandInServer server = new StandInServer();
	private SegaColConnectClient client;
	private TelephonyManager tm;

	@Before
	public void setUp() {
		// Without this permission the client cannot read the phone's ids.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		client = SegaColConnectClient.createSegaColConnectClient(heard::add, app);
		// The same id appears as appid in the news URL.
		client.setAppId("0019");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Writes a file as the client saves its data (openFileOutput, the value's text). */
	private void write(String name, Object value) throws Exception {
		try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(String.valueOf(value).getBytes());
		}
	}

	/** The last auth time, saved as saveTime does. */
	private void writeTime(Calendar c) throws Exception {
		write(SegaColConnectClientImpl.SAVE_FNAME_YEAR, c.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, while the saved month counts from 1.
		write(SegaColConnectClientImpl.SAVE_FNAME_MONTH, c.get(Calendar.MONTH) + 1);
		write(SegaColConnectClientImpl.SAVE_FNAME_DAY, c.get(Calendar.DATE));
		write(SegaColConnectClientImpl.SAVE_FNAME_HOUR, c.get(Calendar.HOUR_OF_DAY));
		write(SegaColConnectClientImpl.SAVE_FNAME_MINUTE, c.get(Calendar.MINUTE));
		write(SegaColConnectClientImpl.SAVE_FNAME_SECOND, c.get(Calendar.SECOND));
	}

	private static Calendar shifted(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		return c;
	}

	@Test
	public void authChecksFollowSavedIdsAndMonth() throws Exception {
		// no ids from the phone, then none saved
		assertEquals(RESPONSE_CODE_ERR_GET_DEVICE_ID, client.checkFirstAuth());
		shadowOf(tm).setSubscriberId("440101234567890");
		shadowOf(tm).setDeviceId("358240051111110");
		assertEquals(AUTH_CHECK_NG, client.checkFirstAuth());
		assertEquals(AUTH_CHECK_NG, client.checkResumeAuth());

		// saved ids of this phone and a time earlier this month: no auth needed, and the time is saved anew
		write(SegaColConnectClientImpl.SAVE_FNAME_SSID, "440101234567890");
		write(SegaColConnectClientImpl.SAVE_FNAME_DEVICEID, "358240051111110");
		// One second back keeps the saved time within this month and not ahead of the clock.
		Calendar earlier = shifted(Calendar.SECOND, -1);
		writeTime(earlier);
		assertEquals(AUTH_CHECK_OK, client.checkResumeAuth());
		assertEquals(AUTH_CHECK_OK, client.checkFirstAuth());
		// A passing first-auth check writes the current time, so the saved second moves off the
		// earlier one.
		assertNotEquals(String.valueOf(earlier.get(Calendar.SECOND)), read(SegaColConnectClientImpl.SAVE_FNAME_SECOND));

		// last month, or a saved time ahead of the clock, needs auth again; saveTime keeps this month's
		writeTime(shifted(Calendar.MONTH, -1));
		assertEquals(AUTH_CHECK_NG, client.checkResumeAuth());
		assertEquals(AUTH_CHECK_NG, client.checkFirstAuth());
		client.saveTime();
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1), read(SegaColConnectClientImpl.SAVE_FNAME_MONTH));
		writeTime(earlier);
		// One hour ahead puts the saved time in the future, which forces auth again.
		write(SegaColConnectClientImpl.SAVE_FNAME_HOUR, earlier.get(Calendar.HOUR_OF_DAY) + 1);
		assertEquals(AUTH_CHECK_NG, client.checkResumeAuth());

		// another phone's device id, until saveSSIDAndDeviceId keeps this phone's
		writeTime(earlier);
		// A saved device id that differs from the phone's fails the check.
		write(SegaColConnectClientImpl.SAVE_FNAME_DEVICEID, "358240059999990");
		assertEquals(AUTH_CHECK_NG, client.checkFirstAuth());
		client.saveSSIDAndDeviceId();
		assertEquals("358240051111110", read(SegaColConnectClientImpl.SAVE_FNAME_DEVICEID));
		assertEquals(AUTH_CHECK_OK, client.checkFirstAuth());
	}

	private String read(String name) throws Exception {
		// The saved values are plain digit text, so ASCII decoding is enough.
		return new String(app.openFileInput(name).readAllBytes(), StandardCharsets.US_ASCII);
	}

	/** Idles the main looper, where the request's end is handed over, until the listener hears it. */
	private void awaitHeard(int n) throws Exception {
		// Waits up to 500 x 10 ms, about 5 seconds, for the main looper to deliver the end of the
		// request.
		for (int i = 0; i < 500 && heard.size() < n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(n, heard.size());
	}

	@Test
	public void connectionsReachTheServers() throws Exception {
		shadowOf(tm).setSubscriberId("440101234567890");
		shadowOf(tm).setDeviceId("358240051111110");
		// The URL is built without the network, so it is checked before the server starts; esubid
		// is 32 hex characters.
		assertTrue(client.getNewsUrl().matches(
				"https://game-auth\\.example/ninshou/news\\.jsp\\?esubid=[0-9a-f]{32}&devid=358240051111110&appid=0019&ver=10"));
		// The local server refuses certification and answers ranking requests.
		server.start();

		// the certification stand-in refuses: heard, no transport error, refusal code, no time saved
		client.connectResumeAuth();
		assertTrue(client.isConnecting());
		awaitHeard(1);
		assertEquals(CONNECT_ID_CEERTIFICATION, (int) heard.get(0));
		assertEquals(0, client.getErrorCode());
		assertEquals(RESPONSE_CODE_NOT_MEMBER, client.getResCode());
		// A refusal saves no ids and no auth time, so the app's file list stays empty.
		assertArrayEquals(new String[0], app.fileList());

		client.connectRanking(300);
		awaitHeard(2);
		assertEquals(CONNECT_ID_RANKING, (int) heard.get(1));
		assertEquals(0, client.getErrorCode());
		// The ranking body is Shift_JIS text.
		assertEquals("code=0&ts=300&tr=1&tn=1&ms=300&mr=1&mn=1&ds=300&dr=1&dn=1", new String(client.getResponseData(), "Shift_JIS"));

		// With the server stopped, the request still reaches the listener, but with a non-zero
		// transport error and no connection left open.
		server.stop();
		client.connectRanking(500);
		awaitHeard(3);
		assertEquals(CONNECT_ID_RANKING, (int) heard.get(2));
		assertNotEquals(0, client.getErrorCode());
		assertFalse(client.isConnecting());
	}
}
