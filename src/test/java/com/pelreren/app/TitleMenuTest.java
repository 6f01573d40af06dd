package com.pelreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.component.Dialog;
import com.pelreren.fw.GameHost;

import jp.co.calvotor.hanahuda.google.monthly.GoogleSubscriptions;
import jp.co.calvotor.hanahuda.google.monthly.MoreGames;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The title's buttons and its exit dialog (hit boxes from PhaseTitle.onOpen and Dialog:
 * start 64..256 x 300..340, login 64..256 x 350..390, more games 0..136 x 4..60,
 * dialog yes 39..153 / no 171..285 x 296..344).
 */
@RunWith(RobolectricTestRunner.class)
public class TitleMenuTest {
	@After
	public void unsubscribe() {
		// The subscription flag is static, so it is cleared after the test to leave later tests as
		// a trial.
		SubscriptionBilling.setSubscribedForTest(false);
	}

	@Test
	public void titleButtonsAndExitDialog() {
		// back opens the exit dialog; no returns to the title, whose start button then leads to the menu
		GameHost host = new GameHost().start().until(PhaseTitle.class);
		// 15 frames cover the dialog's fade-in before it accepts taps.
		host.back().frames(15);
		Dialog dialog = (Dialog) GameHost.get(PhaseTitle.class, host.phase(), "dialog");
		assertTrue(dialog.isShow());
		// No at (228, 320) is the centre of the no box, 171..285 x 296..344.
		host.tap(228, 320).frames(30);
		assertFalse(dialog.isShow());
		host.tap(160, 320).until(PhaseMenu.class);
		host.close();

		// back, then yes: the game ends
		GameHost exit = new GameHost().start().until(PhaseTitle.class);
		// Yes at (96, 320) is the centre of the yes box, 39..153 x 296..344.
		exit.back().frames(15).tap(96, 320).until(() -> exit.activity.isFinishing(), 60);
		exit.close();

		// trial: the login button restarts the launcher with PURCHASE
		GameHost trial = new GameHost().start().until(PhaseTitle.class);
		// (160, 370) falls inside the login box, 64..256 x 350..390.
		trial.tap(160, 370).until(() -> trial.activity.isFinishing(), 30);
		Intent purchase = shadowOf(trial.activity).getNextStartedActivity();
		assertEquals(GoogleSubscriptions.class.getName(), purchase.getComponent().getClassName());
		assertTrue(purchase.getBooleanExtra("PURCHASE", false));
		trial.close();

		// member: more games starts MoreGames with MEMBER and START_KEY and finishes
		SubscriptionBilling.setSubscribedForTest(true);
		GameHost member = new GameHost().start().until(PhaseTitle.class);
		// (68, 32) is the centre of the more-games box, 0..136 x 4..60.
		member.tap(68, 32).until(() -> member.activity.isFinishing(), 30);
		Intent more = shadowOf(member.activity).getNextStartedActivity();
		assertEquals(MoreGames.class.getName(), more.getComponent().getClassName());
		assertTrue(more.getBooleanExtra("MEMBER", false));
		assertEquals("START", more.getStringExtra("START_KEY"));
		member.close();
	}
}
