package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

// Stands in for the store's monthly subscription billing: nobody is subscribed and no purchase
// completes; only a test's own call to setSubscribedForTest makes the player a paying member.
public class SubscriptionBilling {
	private static volatile boolean subscribed = false;
	// 購入を試みた回数(テスト用)
	public static volatile int purchaseCount = 0;

	public static void setSubscribedForTest(boolean value) {
		subscribed = value;
	}

	public static boolean isSubscribed(Context context) {
		return subscribed;
	}

	// 購入処理: 支払いは行われないので、テストが支払い済みにしていない限り未完了を返す
	public static boolean purchase(Activity activity) {
		purchaseCount++;
		return subscribed;
	}
}
