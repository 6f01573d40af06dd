/*
 * Launch activity: if started with PURCHASE it first calls the subscription purchase, then starts
 * the game activity with MEMBER set to the current subscription state and closes itself.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.SubscriptionBilling;
import com.pelreren.fw.MainActivityForGoogleSega;

/**
 * 起動画面: 月額会員かどうかを確かめてゲームを会員/非会員で始める。
 * PURCHASE 付きで呼ばれたときは先に購入処理を行う。
 */
public class GoogleSubscriptions extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 購入処理
		if (getIntent().getBooleanExtra("PURCHASE", false)) {
			SubscriptionBilling.purchase(this);
		}

		// ゲーム開始
		Intent intent = new Intent(this, MainActivityForGoogleSega.class);
		// Core.isTrial reads this extra; the state is read after the purchase call returns.
		intent.putExtra("MEMBER", SubscriptionBilling.isSubscribed(this));
		startActivity(intent);
		// Finishing keeps this launch screen off the back stack.
		finish();
	}
}
