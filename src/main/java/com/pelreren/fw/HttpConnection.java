/*
 * Runs one HTTP GET or POST on a background thread with Apache HttpClient and reports the result
 * on the main thread. requestGET or requestPOST builds a new client with the stored basic-auth
 * data, headers and this instance's cookie store, marks the state as running, shows the optional
 * progress dialog through the main-looper handler, and starts a thread on run(). run() executes
 * the request with this object as the response handler, which records status, Content-Type and the
 * body or an error code. It then shuts the client down and posts a task that sets the state to
 * idle, hides the dialog and calls the listener.
 */
package com.pelreren.fw;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// ----------------------------------------------------------------------
// HTTPクライアントクラス
// ----------------------------------------------------------------------
public class HttpConnection implements Runnable,
			ResponseHandler<byte []> {
	// デバッグ用フラグ
	private static final boolean IS_DEBUG = false;
	
	// エラーコード
	public static final int WEB_ERROR_NONE			= 0;	// 正常通信完了
	/**
	 * These codes go into mErrorCode and to the listener; the request methods reset it to NONE,
	 * and handleResponse and run() set SERVER, UNKNOWN or INVALID_DATA.
	 */
	public static final int WEB_ERROR_TIMEOUT		= 1;	// タイムアウト
	public static final int WEB_ERROR_CANCELED  	= 2;	// キャンセル
	public static final int WEB_ERROR_SUSPEND  		= 3;	// サスペンド
	public static final int WEB_ERROR_SERVER		= 4;	// サーバーから拒否
	public static final int WEB_ERROR_UNKNOWN		= 5;	// 不明なエラーによる失敗
	public static final int WEB_ERROR_INVALID_DATA	= 6;	// 無効の受信データ
	
	// 通信状態定義
	public static final int WEBS_IDLE				= -1;	// アイドル状態
	/**
	 * mStatus becomes STARTING when a request starts and goes back to IDLE only in the task run()
	 * posts to the main thread, so getStatus reports STARTING until the listener has been called.
	 */
	public static final int WEBS_STARTING			= 0;	// 通信中
	
	// イベントリスナ[通信完了を通知]
	private HttpConnectionListener	mListener = null;

	// コンストラクタ
	public HttpConnection() {
	}
	
	// イベントリスナ追加
	public void setListener(HttpConnectionListener listener) {
		// The listener is called on the main thread once per finished request, after the dialog is
		// dismissed.
		mListener = listener;
	}
	
	// アプリコンテキストセット
	public void setContext(Context context) {
		mContext = context;
	}

	// プログレスダイアログセット
	public void setProgressDialog(ProgressDialog d) {
		mProgressDialog = d;
	}
	
	// デフォルト プログレスダイアログセット
	public void setDefaultProgressDialog() {
		// The dialog is built on the main thread through the handler; since the handler runs
		// posted tasks in order, a request started after this call shows the dialog made here.
		// With no context set, no dialog is made.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// デフォルトのプログレスダイアログを生成
		        if (mContext != null) {
			        mProgressDialog = new ProgressDialog(mContext);
			        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        mProgressDialog.setMessage("通信中...");
			        mProgressDialog.setCancelable(false);	// 通信完了までダイアログキャンセルを無効とする
		        }
			}
		});
	}

	// HTTPヘッダ追加
	public void addHeader(String headerID, String headerVal) {
		// Headers are kept across requests until clearHeader; putting the same name again replaces
		// its value, and each entry is set on every later request.
		mHttpHeader.put(headerID, headerVal);
	}
	// HTTPヘッダクリア
	public void clearHeader() {
		mHttpHeader.clear();
	}
	
	// ベーシック認証データセット
	public void setBasicAuth(String host, int port, String user, String pw) {
		// Only stored here; the credentials are handed to the client when the next request is
		// built.
		mBasicAuthHost = host;
		mBasicAuthPort = port;
		mBasicAuthUser = user;
		mBasicAuthPW = pw;
	}
	
	// GETメソッドによる通信開始
	public void requestGET(String url) {
		// Each request gets its own client and connection manager, which run() shuts down when it
		// finishes.
		mHttpClient = createHttpClient();
		// ベーシック認証データセット
		mHttpClient.getCredentialsProvider().setCredentials(
        	new AuthScope(mBasicAuthHost, mBasicAuthPort), 
        	new UsernamePasswordCredentials(mBasicAuthUser, mBasicAuthPW));
		// Query values are URL-encoded here, so callers pass them unencoded; see encodeUriVal.
		mUri = encodeUriVal(url);
		mRequest = new HttpGet(mUri);
		// ヘッダセット
		for (Map.Entry<String, String> entrySet : mHttpHeader.entrySet()) {
			mRequest.setHeader(entrySet.getKey(), entrySet.getValue());
		}

		// The shared store supplies the cookies sent and receives cookies set by the response, so
		// they carry over to later requests.
		mHttpClient.setCookieStore(mCookieStore);
		// 変数初期化
		mStatus = WEBS_STARTING;
		mErrorCode = WEB_ERROR_NONE;
		
		// プログレスダイアログ表示
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}
		});
		
		// スレッドの生成、動作開始
		mThread = new Thread(this);	// スレッド開始
		// The thread runs run(), which uses the mHttpClient and mRequest set above.
		mThread.start();
	}

	// POSTメソッドによる通信開始
	public void requestPOST(String url, byte[] postData, String contentType) {
		// Same steps as requestGET, except the request carries postData as its body with the given
		// content type.
		mHttpClient = createHttpClient();
		// ベーシック認証データセット
		mHttpClient.getCredentialsProvider().setCredentials(
			new AuthScope(mBasicAuthHost, mBasicAuthPort), 
			new UsernamePasswordCredentials(mBasicAuthUser, mBasicAuthPW));
		mUri = encodeUriVal(url);
		HttpPost httppost = new HttpPost(mUri);
		ByteArrayEntity paramEntity = new ByteArrayEntity(postData);
		// The byte array has a known length, so with chunking off the body is sent with a
		// Content-Length.
		paramEntity.setChunked(false);
		paramEntity.setContentType(contentType);
		httppost.setEntity(paramEntity);
		mRequest = httppost;
		// ヘッダセット
		for (Map.Entry<String, String> entrySet : mHttpHeader.entrySet()) {
			mRequest.setHeader(entrySet.getKey(), entrySet.getValue());
		}
		mHttpClient.setCookieStore(mCookieStore);
		// 変数初期化
		mStatus = WEBS_STARTING;
		mErrorCode = WEB_ERROR_NONE;
		
		// プログレスダイアログ表示
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}
		});
		
		// スレッドの生成、動作開始
		mThread = new Thread(this);	// スレッド開始
		mThread.start();
	}
	
	// 通信キャンセル
	public void cancel() {
		// Only acts while a request is running; aborting the request (so the client does not
		// retry it on a new socket) and shutting down the connection manager makes the blocked
		// execute() in run() throw, which ends the thread through its normal path.
		if (getStatus() == WEBS_STARTING) {
			// 通信中であれば通信キャンセル
			DefaultHttpClient client = mHttpClient;
			if (client != null) {
				mRequest.abort();
				client.getConnectionManager().shutdown();
				mHttpClient = null;
			}
		}
	}
	// 受信データ取得
	public byte[] getResponseData() {
		// Set by run() from the result of execute(); null when the response was not 200 or its
		// body could not be read.
		return mResponseData;
	}
	// 受信データクリア
	public void clearResponseData() {
		mResponseData = null;
	}
	// 受信データ取得(文字列)
	public String getResponseDataToString(String charSet) {
		// An unsupported charset name gives an empty string.
		String ret = "";
		try {
			ret = new String(mResponseData, charSet);
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}
	// 通信ステータス取得
	public int getStatus() {
		return mStatus;
	}
	// エラーコード取得
	public int getErrorCode() {
		return mErrorCode;
	}
	// エラー状態を取得
	public boolean getErrorStatus() {
		// True after any failure recorded for the current or last request.
		return (mErrorCode != WEB_ERROR_NONE);
	}

	/**
	 * Both are written by handleResponse when a response arrives; the type is an empty string when
	 * the response has no Content-Type header.
	 */
	public int getResponseCode() {	return mResponseCode; }
	public String getResponseType() { return mResponseType; }
	
	
	// 通信スレッド処理
	@Override
	public void run() {
		try {
			//HTTP接続
			Log.v("[HttpConnection::run] HTTP接続前にクッキーを確認");
			dispCookie();
			Log.v("[HttpConnection::run] 接続します -> " + mUri);
			// execute() hands the response to handleResponse and returns its byte array; this
			// blocks the worker thread until the response is handled, a 20 s timeout passes, or
			// cancel() aborts it.
			mResponseData = mHttpClient.execute(mRequest, this); // ResponseHandler
			if (mResponseData != null) {
				Log.v("[HttpConnection::run] 接続成功 受信データ " + mResponseData.length + "byte");
			} else {
				Log.v("[HttpConnection::run] 接続成功 受信データがありません");
				// A null body with no error set yet means the entity was empty; an error already
				// set by handleResponse (403 -> WEB_ERROR_SERVER) is kept.
				if (mErrorCode == WEB_ERROR_NONE) mErrorCode = WEB_ERROR_UNKNOWN;
			}
		} catch (ClientProtocolException e) {
			Log.v("[HttpConnection::run] 例外発生 ClientProtocolException");
			mErrorCode = WEB_ERROR_UNKNOWN;
		} catch (NullPointerException e) {
			// Reached, for example, when cancel() has already nulled mHttpClient before dispCookie
			// or execute() reads it.
			Log.v("[HttpConnection::run] 例外発生 NullPointerException");
			mErrorCode = WEB_ERROR_UNKNOWN;
		} catch (IOException e) {
			Log.v("[HttpConnection::run] 例外発生 IOException");
			// Timeouts, connection failures and the abort from cancel() arrive as IOException
			// subclasses, so all of them are reported as WEB_ERROR_INVALID_DATA.
			mErrorCode = WEB_ERROR_INVALID_DATA;
		} finally {
			// cancel() may have already shut down and nulled mHttpClient from another thread,
			// hence the field is read once and null checked; a second shutdown of the same manager
			// is harmless.
			DefaultHttpClient client = mHttpClient;
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			mHttpClient = null;
		}
		// 処理完了
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 状態：アイドルに設定
				mStatus = WEBS_IDLE;
				// プログレスダイアログ非表示
				if (mProgressDialog != null) mProgressDialog.dismiss();
				if (mListener != null) {
					// イベントリスナに通知
					mListener.handleResponse(
							mResponseCode, mResponseData, mErrorCode, mResponseType);
				}
			}
		});
		// スレッドを無効とする
		mThread = null;
	}
	
	// HTTP応答ハンドラー
	@Override
	public byte[] handleResponse(HttpResponse response) 
			throws ClientProtocolException, IOException {
		// Called by execute() on the worker thread; the status code and Content-Type are stored
		// for every status, not only 200.
		mResponseCode = response.getStatusLine().getStatusCode();
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		mResponseType = (contentTypeHeader != null) ? contentTypeHeader.getValue() : "";
		switch (mResponseCode) {
		case 200: // 接続成功
			try {
				Log.v("[HttpConnection::handleResponse] 接続成功:" + mResponseCode);
				// Only a 200 response returns its body, read fully into memory; a 201 or 204, for
				// example, falls to the default case as WEB_ERROR_UNKNOWN.
				return EntityUtils.toByteArray(response.getEntity());
			} catch (IOException e) { // エンティティ変換失敗
				Log.v("[HttpConnection::handleResponse] IOException");
				// run() then sees the null body and keeps this code instead of overwriting it.
				mErrorCode = WEB_ERROR_INVALID_DATA;
				return null;
			}
		case 403: // サーバ側から拒否された
			mErrorCode = WEB_ERROR_SERVER;
			break;
		default:  // 接続失敗
			mErrorCode = WEB_ERROR_UNKNOWN;
			break;
		}
		Log.v("[HttpConnection::handleResponse] 接続失敗 Status=" + mResponseCode);
		
		// Returning null rather than throwing lets run() tell a refused or failed status apart
		// from a transport exception.
		return null;
	}
	
	// HttpClientの生成
	public static DefaultHttpClient createHttpClient() {
		// スキーム登録
		SchemeRegistry schreg = new SchemeRegistry();
		// These ports are used when the URL gives none.
		schreg.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schreg.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));
		// Both timeouts are 20000 ms: 20 s to connect and 20 s of silence while reading.
		HttpParams params = new BasicHttpParams();
		// レスポンスタイムアウト
		HttpConnectionParams.setSoTimeout(params, 20000);
		// 接続タイムアウト
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		// A thread-safe manager, since run() and cancel() may call its shutdown from different
		// threads.
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schreg);
		return new DefaultHttpClient (manager, params);
	}
	
	// クエリパラメータ値のURLエンコード
	private String encodeUriVal(String url) {
		String tmp_url[] = url.split("[?&]");
		String new_url = tmp_url[0];
		if (tmp_url.length > 1) {
			new_url += "?";
			for (int i = 1; i < tmp_url.length; i++) {
				String prm[] = tmp_url[i].split("=", 2);
				// A part with no = is left out of the result.
				if (prm.length > 1) {
					// All the text after the first = is encoded, including any further = and an
					// empty value. URLEncoder.encode uses the platform default charset here.
					new_url += prm[0] + "=" + URLEncoder.encode(prm[1]);
					if (i+1 != tmp_url.length) new_url += "&";
				}
			}
		}
		return new_url;
	}
	
	//通信クッキー内容表示
	public void dispCookie() {
		// Reads the store through mHttpClient, so it needs a client built by a request; run()
		// calls it just before execute().
		CookieStore store = mHttpClient.getCookieStore();
		List<Cookie> cookies = store.getCookies();
		
		Log.v("[HttpConnection::dispCookie] 通信クッキー開始 " + cookies.size());
		printCookies(cookies);
		Log.v("[HttpConnection::dispCookie] 通信クッキー終了");
	}

	//クッキーストア内容表示
	public void dispCookieStore() {
		List<Cookie> cookies = mCookieStore.getCookies();
		if (cookies != null) {
			Log.v("[HttpConnection::dispCookieStore] ストアクッキー開始 " + cookies.size());
			printCookies(cookies);
			Log.v("[HttpConnection::dispCookieStore] ストアクッキー終了");
		} else {
			Log.v("[HttpConnection::dispCookieStore]クッキーは存在しません");
		}
	}
	
	//クッキー内容表示
	private void printCookies(List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			String cookiestr = "";
			// Only the attributes the cookie has are added, in expires, path, domain order.
			if (cookie.getExpiryDate() != null) {
				cookiestr += "expires=" + cookie.getExpiryDate().toGMTString() + "; ";
			}
			if (cookie.getPath() != null) {
				cookiestr += "path=" + cookie.getPath() + "; ";
			}
			if (cookie.getDomain() != null) {
				cookiestr += "domain=" + cookie.getDomain() + "; ";
			}
			Log.v("[HttpConnection::printCookies]" + cookie.getName() + "=" + cookie.getValue()
					+ "; " + cookiestr);
		}
	}
	
	// クッキーストア取得
	public CookieStore getCookieStore() { return mCookieStore; }
	
	// クッキーリセット
	public void resetCookie() {
		 // Clearing affects every later request, since they all share this store.
		 Log.v("[HttpConnection::resetCookie] クッキーリセット前");
		 dispCookieStore();
		 
		 // クッキーストア リセット
		 mCookieStore.clear();
		 Log.v("[HttpConnection::resetCookie] クッキーリセット後");
		 dispCookieStore();
	}
	
	// コンテキスト
	private Context					mContext = null;
	// 通信URI
	private String					mUri = "";
	// HTTPクライアント
	private DefaultHttpClient		mHttpClient = null;
	// HTTPリクエスト
	private HttpUriRequest			mRequest = null;
	// 通信スレッド
	private Thread					mThread;		
	// プログレスダイアログ
	private ProgressDialog			mProgressDialog = null;
	// スレッド用ハンドルクラス
	private Handler					mHandler = new Handler(Looper.getMainLooper());
	// 通信状態
	private int						mStatus = WEBS_IDLE;
	// 通信エラーコード(通信中のエラーコード)
	private int						mErrorCode = WEB_ERROR_NONE;
	// HTTPヘッダ
	private HashMap<String, String>	mHttpHeader = new HashMap<String, String>();
	// レスポンス コード
	private int						mResponseCode;
	// レスポンス 受信データ
	private byte []					mResponseData;
	// Content-Type
	private String					mResponseType;
	// 通信クッキー
	private BasicCookieStore		mCookieStore = new BasicCookieStore();
	// ベーシック認証データ
	private String					mBasicAuthHost = "";
	/**
	 * Port 80 and empty strings stay until setBasicAuth is called; the credentials are set on
	 * every new client regardless.
	 */
	private int						mBasicAuthPort = 80;
	private String					mBasicAuthUser = "";
	private String					mBasicAuthPW = "";

	// 通信完了リスナ
	public interface HttpConnectionListener {
		/**
		 * Called on the main thread with the HTTP status, the body (null unless the response was
		 * 200), the error code and the Content-Type.
		 */
		void handleResponse(int status, byte[] data, int errorCode, String messageType); 
	}

	// Logクラス(出力なし)
	static class Log {
		/**
		 * Discards every message, so the logging calls in this class produce no output.
		 */
		static void v(String message) {
		}
	}
}
