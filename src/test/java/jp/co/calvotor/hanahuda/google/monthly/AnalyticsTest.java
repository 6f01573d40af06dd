package jp.co.calvotor.hanahuda.google.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelreren.app.PhaseMenu;
import com.pelreren.app.PhaseStageSelect;
import com.pelreren.app.PhaseTitle;
import com.pelreren.fw.AnalyticsManager;
import com.pelreren.fw.GameHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game activity initialises AnalyticsManager and starts/stops the tracker with
 * itself; a menu choice reaches the analytics stand-in through GATracking as an event named after
 * it; views carry the screen name and custom dimensions are set through Fields.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void gameHitsReachTracker() {
		EasyTracker tracker = EasyTracker.getInstance(null);
		// The tracker is a single shared instance that keeps hits from earlier tests. Clearing it
		// makes "last hit" mean this test's.
		tracker.hits.clear();
		GameHost host = new GameHost().start().until(PhaseTitle.class);
		assertTrue(tracker.started);
		// 体験版ではメニューのカーソルが自由対戦(2段目)にあり、1回のタップで選ばれる
		host.tap(160, 320).until(PhaseMenu.class);
		host.tap(160, 90).until(PhaseStageSelect.class);
		// The last hit must be the event for the menu choice.
		Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
		assertEquals("event", hit.get("&t"));
		assertEquals("100_freemode", hit.get("&ec"));

		// Set before trackView so that the view hit carries the dimension, read back as &cd1.
		AnalyticsManager.getInstance().setCustomDimension(GATracking.ID_USER, GATracking.DIM_NOMEMBER);
		AnalyticsManager.getInstance().trackView("022_subscription");
		hit = tracker.hits.get(tracker.hits.size() - 1);
		assertEquals("appview", hit.get("&t"));
		assertEquals("022_subscription", hit.get("&cd"));
		assertEquals("nonmember", hit.get("&cd1"));
		host.close();
		// Closing the host must stop the tracker as well as start it.
		assertFalse(tracker.started);
	}
}
