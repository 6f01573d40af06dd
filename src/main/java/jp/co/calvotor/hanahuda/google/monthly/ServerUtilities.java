/*
 * Sends a device registration id to the push server's register or unregister path as a form POST.
 * Both entry points share post, which creates a new HttpConnection for each call.
 */
package jp.co.calvotor.hanahuda.google.monthly;

import android.content.Context;

import com.pelreren.fw.HttpConnection;

/**
 * 登録IDをプッシュサーバーへ送る。送信は HttpConnection のスレッドで行い、結果は待たない。
 */
public final class ServerUtilities {

	static void register(Context context, String regId) {
		post(context, CommonUtilities.SERVER_URL + "/register", regId);
	}

	static void unregister(Context context, String regId) {
		post(context, CommonUtilities.SERVER_URL + "/unregister", regId);
	}

	private static void post(Context context, String url, String regId) {
		HttpConnection http = new HttpConnection();
		http.setContext(context);
		// The body is the single form field regId, encoded with the platform default charset, and
		// the response is never read.
		http.requestPOST(url, ("regId=" + regId).getBytes(), "application/x-www-form-urlencoded");
	}
}
