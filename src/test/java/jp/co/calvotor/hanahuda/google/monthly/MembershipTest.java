package jp.co.calvotor.hanahuda.google.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.PhaseGame;
import com.pelreren.app.PhaseMenu;
import com.pelreren.app.PhaseTitle;
import com.pelreren.fw.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GoogleSubscriptions asks the billing stand-in; unpaid starts a trial (login button,
 * story locked), paid (set by the test) starts the member's game (no login button, story opens).
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
	@Test
	public void billingDecidesTrialOrMember() {
		assertEquals(PhaseMenu.class, play(false));
		// The paid flag is static and outlives the test, so finally always clears it.
		SubscriptionBilling.setSubscribedForTest(true);
		try {
			assertEquals(PhaseGame.class, play(true));
		} finally {
			SubscriptionBilling.setSubscribedForTest(false);
		}
	}

	/** Launches, checks the title, taps START then the story entry twice; returns the phase reached. */
	private static Class<?> play(boolean member) {
		GameHost host = new GameHost().start().until(PhaseTitle.class);
		// The default is the opposite of what is expected, so a missing MEMBER extra fails in both
		// cases.
		assertEquals(member, host.activity.getIntent().getBooleanExtra("MEMBER", !member));
		assertEquals(!member, host.core.isTrial());
		Object login = GameHost.get(PhaseTitle.class, host.phase(), "btnToLogin");
		// A member's title must have no login button; a trial's must have one.
		if (member) assertNull(login); else assertTrue(login != null);
		host.tap(160, 320).until(PhaseMenu.class);
		// Taps the story entry twice, then runs 30 frames for the resulting phase to settle.
		host.tap(160, 30).tap(160, 30).frames(30);
		Class<?> reached = host.phase().getClass();
		// Neither path may end the activity.
		assertFalse(host.activity.isFinishing());
		host.close();
		return reached;
	}
}
