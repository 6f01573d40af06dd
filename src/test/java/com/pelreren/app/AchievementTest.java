package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.app.tools.Db;
import com.pelreren.fw.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Save data or defaults, the launch count, and an unlock that is saved at once and shown in the
 * banner: AppMain.onOpen loads the tables and counts the launch; the tenth launch unlocks record 0.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
	@Test
	public void launchCountKeptAndTenthLaunchUnlocks() {
		// first launch: defaults (stage 0 open, sound on), count 1 saved at once
		GameHost host = new GameHost().start();
		AppMain app = host.core.getApp();
		assertEquals(1, app.getInvokeNum());
		assertEquals(AppMain.STAGE_STATE_ENABLE, app.getStageState(0));
		assertEquals(0, app.getSystemFlg(0));
		// The launch count is written at once: row 0 of the info record is already 1 on the first
		// launch.
		assertEquals(1, saved(host, AppMain.GAME_DATA_RECORD_INFO, 0));
		// The record table is not written until something unlocks.
		assertFalse(host.core.fileExists(AppMain.GAME_DATA_RECORD + ".inf"));
		// Eight more launches bring the saved count to 9. No unlock happens before the tenth.
		for (int i = 0; i < 8; i++) app.addInvokeNum();
		assertEquals(0, app.getGameRedord(0));
		host.close();

		// the tenth launch reads 9 from the save, unlocks record 0, saves it and shows the banner
		host = new GameHost().start();
		app = host.core.getApp();
		assertEquals(10, app.getInvokeNum());
		assertEquals(1, app.getGameRedord(0));
		assertEquals(1, saved(host, AppMain.GAME_DATA_RECORD, 0));
		assertEquals("こいこいビギナーを達成！", GameHost.get(AppMain.class, app, "unlockRecordInfo"));
		assertTrue((Integer) GameHost.get(AppMain.class, app, "recordInfoTimer") > 0);
		// 90 frames are enough for the banner timer to run out.
		host.frames(90);
		assertEquals(0, GameHost.get(AppMain.class, app, "recordInfoTimer"));
		host.close();
	}

	/** Row r of the saved record NAME.inf, as the record store holds it. */
	private static int saved(GameHost host, String name, int r) {
		byte[] data = host.core.loadRecord(name + ".inf");
		assertNotNull(name, data);
		// Column 0 of row r.
		return new Db(host.core, data, 0).getInt(r, 0);
	}
}
