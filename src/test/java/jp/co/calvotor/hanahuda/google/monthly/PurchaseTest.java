package jp.co.calvotor.hanahuda.google.monthly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.app.PhaseTitle;
import com.pelreren.fw.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * GoogleSubscriptions started with PURCHASE (as the title's login button starts it)
 * runs the purchase through the billing stand-in, which does not complete it, and the game comes
 * back as a trial.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@Test
	public void purchaseNotCompletedRestartsTrial() {
		GameHost host = new GameHost().start().until(PhaseTitle.class);
		// Taps the login button and waits up to 30 for the game activity to finish.
		host.tap(160, 370).until(() -> host.activity.isFinishing(), 30);
		Intent purchase = shadowOf(host.activity).getNextStartedActivity();
		host.close();
		assertEquals(GoogleSubscriptions.class.getName(), purchase.getComponent().getClassName());
		assertTrue(purchase.getBooleanExtra("PURCHASE", false));

		// purchaseCount is static and counts across tests, so only the rise is checked.
		int before = SubscriptionBilling.purchaseCount;
		// Relaunches with the intent the login button started.
		GameHost again = new GameHost(purchase).start().until(PhaseTitle.class);
		assertEquals(before + 1, SubscriptionBilling.purchaseCount);
		assertTrue(again.core.isTrial());
		assertTrue(GameHost.get(PhaseTitle.class, again.phase(), "btnToLogin") != null);
		again.close();
	}
}
