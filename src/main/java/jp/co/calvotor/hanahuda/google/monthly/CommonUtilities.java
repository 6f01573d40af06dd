package jp.co.calvotor.hanahuda.google.monthly;

/**
 * プッシュ通知の設定値。
 */
public final class CommonUtilities {

	// GCM の送信者ID (仮の値)
	static final String[] SENDER_ID = { "000000000000" };

	// 登録IDを受け付けるサーバー
	static final String SERVER_URL = "http://game-push.example/push";
}
