/*
 * Runs ranking mode without a menu item: start() sets the mode and score on the running app, and
 * enter() calls PhaseBase's private entry on the app, then waits until the requested phase is
 * current and its pc reads 3. The tests cover sending the score to a local HTTPS server, a reply
 * missing its ranks, drawing saved ranks through a recording Graphics, and the text box's results
 * and tweet intent. The server and host fields are shared by each test, and tearDown releases
 * both.
 */
package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.pelreren.app.component.Dialog;
import com.pelreren.fw.Component;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Image;
import com.pelreren.fw.PhaseBase;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * Ranking mode. No menu item sets gGameMode 2, so the result and ranking phases are entered
 * through the root's own entry with PhaseFactory's ids, as PhaseGame's changePhase does.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	/**
	 * Started only in the first test's second pass, so until then requests to it fail; stopping it
	 * in tearDown covers every test.
	 */
	private final StandInServer server = new StandInServer();
	private GameHost host;

	@After
	public void tearDown() {
		server.stop();
		// host stays null if a test throws before start(), for example when the HTTPS server
		// cannot bind.
		if (host != null) host.close();
	}

	/** Starts the game (READ_PHONE_STATE granted as Android grants the manifest's permission) in ranking mode. */
	private AppMain start(int score) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		host = new GameHost().start().until(PhaseTitle.class);
		AppMain app = host.core.getApp();
		// Must be set before enter(); the result phase then reports 120 as its unsent score.
		app.gGameMode = AppMain.GAME_MODE_RANKING;
		app.gRankingScore = score;
		return app;
	}

	private void enter(int phaseId, Class<?> phase) throws Exception {
		// entry is declared on PhaseBase yet invoked on the app, so the app object is itself a
		// PhaseBase.
		Method entry = PhaseBase.class.getDeclaredMethod("entry", int.class);
		entry.setAccessible(true);
		entry.invoke(host.core.getApp(), phaseId);
		// Both conditions are needed: the phase left behind may also have pc 3, so the class check
		// stops a stale match.
		host.until(() -> phase.isInstance(host.phase()) && pc(host.phase()) == 3, 300);
	}

	private static int pc(PhaseBase p) {
		return (Integer) GameHost.get(PhaseBase.class, p, "pc");
	}

	/** Waits (frames and real time, for the request thread) until the result's dialog is up; returns its dialog id. */
	private int dialogShown() {
		Dialog d = (Dialog) GameHost.get(PhaseResult.class, host.phase(), "mDialog");
		// Each frame also sleeps 10 ms so the request thread gets real time; 500 tries allow about
		// 5 seconds of sleeping.
		host.until(() -> { sleep(); return d.isShow() && (Integer) GameHost.get(Component.class, d, "pc") == 3; }, 500);
		return (Integer) GameHost.get(Dialog.class, d, "mDialogId");
	}

	private static void sleep() {
		try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	@Test
	public void sendScoreKeepsItUntilTheServerTakesIt() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is in place before the game starts; the subscriber id comes later, and
		// that is what decides the server's answer.
		shadowOf(tm).setDeviceId("358240051111110");
		AppMain app = start(120);
		enter(PhaseFactory.PHASE_RESULT, PhaseResult.class);
		assertEquals(120, app.getUnsentScore());

		// server down, then an answer with a non-zero code (no subscriber id): error dialog, score kept
		for (int i = 0; i < 2; i++) {
			// Pass 0 has no server, so the connection fails; pass 1 reaches the server but, with
			// no subscriber id, gets a non-zero code. Both show dialog 8 and keep the score.
			if (i == 1) server.start();
			host.tap(120, 410);
			assertEquals(8, dialogShown());
			// Closes the dialog and waits until the result phase is back at pc 3, ready for the
			// next tap.
			host.tap(160, 320).until(() -> pc(host.phase()) == 3, 100);
			assertEquals(120, app.getUnsentScore());
		}
		assertEquals(0, app.getRankingModePlayNum());

		shadowOf(tm).setSubscriberId("440101234567890");
		host.tap(120, 410);
		assertEquals(7, dialogShown());
		// -1 marks that no score is left waiting to be sent.
		assertEquals(-1, app.getUnsentScore());
		assertEquals(120, app.getRankingHiscore(AppMain.RANKING_TYPE_TOTAL));
		assertEquals(1, app.getRankingRank(AppMain.RANKING_TYPE_DAYLY));
		assertEquals(1, app.getRankingPlayers(AppMain.RANKING_TYPE_MONTHLY));
		assertEquals(1, app.getRankingModePlayNum());
		// A successful send unlocks record 31; record 32 stays locked.
		assertEquals(1, app.getGameRedord(31));
		assertEquals(0, app.getGameRedord(32));
		host.tap(160, 320).until(PhaseRanking.class);
	}

	@Test
	public void replyWithoutRanksShowsTheFailureDialog() throws Exception {
		// in place of the stand-in: code 0 with "tr" empty and the other ranks missing
		HttpsServer partial = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		partial.setHttpsConfigurator(new HttpsConfigurator(StandInServer.sslContext()));
		partial.createContext("/", ex -> {
			byte[] b = "code=0&ts=120&tr=".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		partial.start();
		try {
			AppMain app = start(120);
			enter(PhaseFactory.PHASE_RESULT, PhaseResult.class);
			host.tap(120, 410);
			assertEquals(8, dialogShown());
			assertEquals(120, app.getUnsentScore());
		} finally {
			// Stopping in finally frees port 443 even when an assertion fails.
			partial.stop(0);
		}
	}

	@Test
	public void rankingScreenShowsSavedRanksOrJoinPanel() throws Exception {
		AppMain app = start(0);
		// Three rows of three values each (best, rank, players). The middle row is all zero, so it
		// should draw the join panel.
		app.setRankingData(new int[] { 5000, 12, 340, 0, 0, 0, 800, 3, 45 });
		enter(PhaseFactory.PHASE_RANKING, PhaseRanking.class);
		List<int[]> drawn = new ArrayList<int[]>();
		host.phase().draw(new Graphics() {
			@Override
			public void changeDrawMode(int mode) {}

			@Override
			public void drawImageEx(Image t, int x, int y, int w, int h, int sx, int sy, int sw, int sh, boolean fh, boolean fv) {
				drawn.add(new int[] { x, y, sx, sy });
			}
		});
		// rows at y 80, 195, 310: panel (slice at 320,80) with best, players, rank; or the join panel (320,184)
		String[] want = { "5000 340 12", null, "800 45 3" };
		for (int i = 0; i < 3; i++) {
			// Rows fall at y 80, 195 and 310.
			int y = 80 + 115 * i;
			boolean join = want[i] == null;
			assertEquals(join, drawn.stream().anyMatch(e -> e[0] == 12 && e[1] == y && e[2] == 320 && e[3] == 184));
			assertEquals(!join, drawn.stream().anyMatch(e -> e[0] == 12 && e[1] == y && e[2] == 320 && e[3] == 80));
			// Best is read from x 152 at y + 38, players from x 22 and rank from x 167 at y + 75.
			// In the join row all three are empty, which gives two spaces.
			assertEquals(join ? "  " : want[i], number(drawn, 152, y + 38) + " " + number(drawn, 22, y + 75) + " " + number(drawn, 167, y + 75));
		}
		host.back().until(PhaseMenu.class);
	}

	/** The digits (slices at x 424+8d, y 288) drawn on row y from x0 on, left to right. */
	private static String number(List<int[]> drawn, int x0, int y) {
		StringBuilder s = new StringBuilder();
		// A digit's source x fixes its value, for example sx 464 gives (464 - 424) / 8 = 5.
		// Sorting by x restores left-to-right order within a 120-pixel window.
		drawn.stream().filter(e -> e[1] == y && e[3] == 288 && e[2] >= 424 && e[0] >= x0 && e[0] < x0 + 120)
				.sorted(Comparator.comparingInt(e -> e[0])).forEach(e -> s.append((e[2] - 424) / 8));
		return s.toString();
	}

	/** The tweet box sends one result per button: OK 1, cancel 0 (a probe component on the result phase records them). */
	@Test
	public void textBoxSendsOneResultPerButton() throws Exception {
		start(120);
		enter(PhaseFactory.PHASE_RESULT, PhaseResult.class);
		List<Integer> results = new ArrayList<Integer>();
		Method add = PhaseBase.class.getDeclaredMethod("add", Component.class);
		add.setAccessible(true);
		// The probe enables itself on open so it receives the phase's events, and records param1
		// of each 0x80000020 event.
		add.invoke(host.phase(), new Component() {
			@Override
			protected void onOpen() { enable(true); }

			@Override
			protected void onClose() {}

			@Override
			protected boolean onEvent(int event, int param1, int param2) {
				if (event == 0x80000020) results.add(param1);
				return false;
			}
		});
		host.tap(285, 445);
		// Robolectric keeps the most recent AlertDialog, which here is the text box opened by the
		// tap.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.frames(2);
		assertEquals(Arrays.asList(1), results);

		host.tap(285, 445);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.frames(2);
		assertEquals(Arrays.asList(1, 0), results);
	}

	@Test
	public void tweetHandsTheEditedScoreMessageToTwitter() throws Exception {
		start(120);
		enter(PhaseFactory.PHASE_RESULT, PhaseResult.class);
		host.tap(285, 445);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(box).getView();
		assertTrue(edit.getText().toString().contains("全国大会モードで、120文獲得！！ http://sp.example/gglapp/koikoi/"));
		// The ampersand and percent sign check that the edited text arrives whole after URI
		// encoding and getQueryParameter's decoding.
		edit.setText("120文 & 50%");
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.frames(2);
		Intent tweet = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		Uri uri = tweet.getData();
		assertEquals("https://twitter.com/intent/tweet", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
		assertEquals("120文 & 50%", uri.getQueryParameter("text"));
		// The phase stays at pc 3 after handing off the intent, so the result screen is still
		// usable.
		assertEquals(3, pc(host.phase()));

		host.tap(285, 445);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.frames(2);
		// Cancel starts no activity, leaving nothing queued on the shadow activity.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		assertEquals(3, pc(host.phase()));
	}
}
