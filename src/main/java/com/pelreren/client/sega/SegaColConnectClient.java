/*
 * Defines the abstract client for a remote authentication and ranking service, along with the
 * listener constants its callers use, and hands out instances through a static factory. A caller
 * gets a client from createSegaColConnectClient, which builds the concrete implementation and runs
 * its init. The caller then checks whether authentication is needed and starts a request. When the
 * request ends, the listener receives onConnectEnded with the connection id. The caller then reads
 * getErrorCode, getResCode and getResponseData to learn the outcome. releaseSegaColConnectClient
 * ends use of the client.
 */
package com.pelreren.client.sega;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * SEGA認証クライアント
 */
public abstract class SegaColConnectClient {
	
	/**
	 * コネクト中か
	 */
	public abstract boolean isConnecting();
	/**
	 * エラーコードを取得
	 */
	public abstract int getErrorCode();
	/**
	 * プログレスダイアログを設定
	 */
	public abstract void setProgressDialog(ProgressDialog progressDialog);
	/**
	 * デフォルトのプログレスダイアログを設定
	 */
	public abstract void setDefaultProgressDialog();
	/**
	 * コネクトをキャンセルします
	 */
	public abstract void connectCancel();
	/**
	 * リスナー
	 */
	public static interface SegaColConnectListener {
		/**
		 * Returned by the authentication checks: OK means no authentication request is needed, and
		 * NG means one should be made.
		 */
		public int AUTH_CHECK_OK = 0;
		public int AUTH_CHECK_NG = 1;

		/**
		 * Codes taken from the first comma-separated field of a server reply. The negative codes
		 * further down are errors raised on the client side.
		 */
		public int RESPONSE_CODE_OK = 0;								//OK
		public int RESPONSE_CODE_UID_FAIL = 100;						//UID照合でエラーが発生
		public int RESPONSE_CODE_NOT_MEMBER = 400;						//PC非会員
		public int RESPONSE_CODE_UID_MISS = 300;						//UID情報が取得失敗
		public int RESPONSE_CODE_TIME_DIFF_OVER = 500;					// 前回の通信から２４時間以下
		public int RESPONSE_CODE_INVALID_ARGUMENT = 1200;				// 引数が不正
		public int RESPONSE_CODE_NG = 2000;								// 想定外エラー
		
		// デバイス(ID)取得失敗エラー
		public int RESPONSE_CODE_ERR_GET_DEVICE_ID = -2;

		// 未接続エラー　
		public int RESPONSE_CODE_ERR_NETWORK = -1;						// 通信エラー
		public int RESPONSE_CODE_ERR_APP_VERSION = -3;					// アプリバージョン不一致エラー
		public int RESPONSE_CODE_ERR_DEVICE = -4;						// 対応端末以外エラー
		public int RESPONSE_CODE_ERR_NOT_MEMBER = -5;					// 会員でない
		public int RESPONSE_CODE_ERR_SP_MODE = -6;						// スマートフォンモードエラー

		/**
		 * Tells which request just finished. It is passed to onConnectEnded, and the
		 * implementation uses it to decide how to parse the reply.
		 */
		public int CONNECT_ID_NEWS = 0;									//コネクトID
		public int CONNECT_ID_CEERTIFICATION = 1;
		public int CONNECT_ID_RANKING = 2;
		
		/**
		 * Called when a request finishes, whether it succeeded or failed in transport. It carries
		 * only the connection id, so the listener must query the client for error code, result
		 * code and data.
		 */
		public void onConnectEnded(int connectId);
	}

	/**
	 * Returning false makes the factory hand back null instead of a client.
	 */
	protected abstract boolean init(SegaColConnectListener listener, Context context, String useragent);
	protected abstract void release();
	
	//app_id
	public abstract void setAppId(String appId);
	public abstract String getAppId();

	//basic認証
	public abstract void setBasicAuth(String host, int port, String userName, String password);

	// 初回起動認証判定
	public abstract int checkFirstAuth();
	// 初回認証
	public abstract void connectFirstAuth();
	// お知らせURL
	public abstract String getNewsUrl();
	
	/**
	 * 通信系
	 */
	public abstract int getResCode();
	public abstract byte[] getResponseData();
	
	// 認証が必要か判定
	// return SegaColConnectListener.AUTH_CHECK_OK AUTH_CHECK_NG
	public abstract int checkResumeAuth();
	// 認証
	public abstract void connectResumeAuth();
	// ランキング送信
	public abstract void connectRanking(int score);

	//レスポンス時間差チェック用をセーブするメソッド
	public abstract void saveTime();
	//ＩＤを保存するメソッド
	public abstract void saveSSIDAndDeviceId();

	
	/**
	 * 定数
	 */
	protected static final boolean IS_DEBUG									= false;	//デバッグモード
	/**
	 * Base addresses for the GET requests; the implementation appends query parameters to each.
	 */
	protected static final String CONNECT_URI_NEWS							= "https://game-auth.example/ninshou/news.jsp";
	protected static final String CONNECT_URI_CEERTIFICATION				= "http://game-auth.example/certification";
	protected static final String CONNECT_URI_RANKING						= "https://game-ranking.example/koikoi.ranking_master";

	/**
	 * クライアント作成
	 */
	public static SegaColConnectClient createSegaColConnectClient(SegaColConnectListener listener, Context context) {
		// Passes an empty user agent, which makes init leave the User-Agent header unset.
		return createSegaColConnectClient(listener, context,"");
	}

	public static SegaColConnectClient createSegaColConnectClient(SegaColConnectListener listener, Context context, String useragent) {
		SegaColConnectClient ret = new SegaColConnectClientImpl();

		// The result is null when init reports failure, so callers must check it before use.
		if (ret == null || !ret.init(listener, context, useragent)) {
			ret = null;
		}

		return ret;
	}
	
	/**
	 * クライアント削除
	 */
	public static void releaseSegaColConnectClient(SegaColConnectClient client) {
		// The client must not be null; after this call the instance must not be used for requests.
		client.release();
	}
}
