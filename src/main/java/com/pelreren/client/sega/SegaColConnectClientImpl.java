/*
 * Implements the client on top of an HttpConnection and handles every reply in handleResponse.
 * Each request is a GET URL that carries the subscriber ID, encrypted with AES/CBC and
 * hex-encoded. init stores the listener and context, configures the connection, and reads the app
 * version plus the subscriber and device IDs. The authentication checks compare saved IDs and a
 * saved timestamp against current values. These are kept as small private files in app storage. A
 * change of year-month, or a clock not later than the saved time, means authentication is needed.
 * A successful certification reply saves the current time. Each handled reply clears mIsConnecting
 * and notifies the listener with the connection id.
 */
package com.pelreren.client.sega;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.pelreren.fw.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

 class SegaColConnectClientImpl extends SegaColConnectClient implements HttpConnection.HttpConnectionListener {

	private HttpConnection mConnect			= null;
	private SegaColConnectListener mListener= null;
	private Context mContext				= null;
	private boolean mIsConnecting			= false;
	/**
	 * Body of the last reply that arrived without a transport error; it is kept until the next one
	 * replaces it.
	 */
	private byte[] mResponceData			= null;
	/**
	 * Sent as appid in the news URL and as gid in the certification URL; it is empty until
	 * setAppId is called.
	 */
	private String mAppId					= "";
	/**
	 * The versionName with its dots removed, so "1.2.3" becomes "123". It stays null if the
	 * package lookup fails, and then appears as "null" in the news URL.
	 */
	private String mAppVersion				= null;
	/**
	 * Refreshed together with mDeviceId by setSSID; either one may be null when the telephony
	 * service can't supply it.
	 */
	private String mSSID					= null;
	private String mDeviceId				= null;
	/**
	 * Set by connectResumeAuth and connectRanking. Its default of 0 equals CONNECT_ID_NEWS.
	 */
	private int mConnectId;
	private int mErrorCode;
	private int mResCode;
	/**
	 * Hold the current time with a 1-based month. saveTime and monthlyCheck both overwrite them.
	 */
	private int mYear						= 0;
	private int mMonth						= 0;
	private int mDay						= 0;
	private int mHour						= 0;
	private int mMinute						= 0;
	private int mSecond						= 0;
	
	protected SegaColConnectClientImpl()	{	}
	
	// 保存ファイル名
	public static final String SAVE_FNAME_SSID		= "esubid";
	public static final String SAVE_FNAME_YEAR		= "bYear";
	public static final String SAVE_FNAME_MONTH		= "bMonth";
	public static final String SAVE_FNAME_DAY		= "bDay";
	public static final String SAVE_FNAME_HOUR		= "bHour";
	public static final String SAVE_FNAME_MINUTE	= "bMinute";
	public static final String SAVE_FNAME_SECOND	= "bSecond";
	public static final String SAVE_FNAME_DEVICEID	= "devid";

	@Override
	protected boolean init(SegaColConnectListener listener, Context context, String useragent) {
		mContext					= context;
		mListener					= listener;
		mConnect					= new HttpConnection();
		// Registers this object so the connection delivers its results to handleResponse.
		mConnect.setListener(this);
		
		// User-Agentの設定
		if (useragent != null &&  !useragent.equals("")) {
			mConnect.addHeader("User-Agent", useragent );
		}
		
		// ★★★ アプリバージョン取得 ★★★
		String packegeName = mContext.getPackageName();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = mContext.getPackageManager().getPackageInfo(packegeName,PackageManager.GET_META_DATA);
			mAppVersion = pkgInfo.versionName.replace(".", "");
		} catch (PackageManager.NameNotFoundException e) {}
		
		// ★★★ ssidの取得を行う ★★★
		setSSID();
		
		// The package lookup failure is swallowed, so init always reports success.
		return true;
	}
	
	private void setSSID() {
		//SSID取得
        TelephonyManager telMan = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Either call can return null, for example on a device without a SIM; callers test for
        // that before using the values.
        mSSID = telMan.getSubscriberId();
        //デバイスID取得
        mDeviceId = telMan.getDeviceId();
	}

	@Override
	protected void release() {
		// After this, any method that touches mConnect throws NullPointerException.
		mConnect = null;
	}
	
	@Override
	public boolean isConnecting() {
		return mIsConnecting;
	}
	
	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public void setProgressDialog(ProgressDialog progressDialog) {
		mConnect.setProgressDialog(progressDialog);
	}

	@Override
	public void setDefaultProgressDialog() {
		mConnect.setContext(mContext);
		mConnect.setDefaultProgressDialog();
	}
	
	@Override
	public void connectCancel() {
		// コネクションをキャンセル
		mConnect.cancel();
	}
	
	//app_id
	@Override
	public void setAppId(String appId) {
		mAppId = appId;
	}
	
	@Override
	public String getAppId() {
		return mAppId;
	}
	
	@Override
	public byte[] getResponseData() {
		return mResponceData;
	}
	
	@Override
	public int getResCode() {
		return mResCode;
	}
	
	//basic認証
	@Override
	public void setBasicAuth(String host, int port, String userName, String password) {
		mConnect.setBasicAuth(host, port, userName, password);
	}
	
	@Override
	public int checkFirstAuth(){
		// Re-reads both IDs so the comparison below uses current values rather than those captured
		// in init.
		setSSID();	//初回開始時にSSID取得をやり直す
		
		Log.v("[SegaColConnectClient::checkFirstAuth] ");
		// ★★★ 認証チェック ★★★
		int ret = SegaColConnectListener.AUTH_CHECK_OK;

		//情報チェック
		if (mSSID != null && mDeviceId != null){
			Log.v("[SegaColConnectClient::checkFirstAuth] SSID か deviceID 取得成功");
			
			//今、セーブされているIDを一応、読み込んでみる
			byte[] sData = loadData(SAVE_FNAME_SSID);
			byte[] dData = loadData(SAVE_FNAME_DEVICEID);
			
			// Only when both files are missing does this count as no saved data. If only one file
			// exists, the missing one becomes "" below and fails the match.
			if (sData == null && dData == null){
				Log.v("[SegaColConnectClient::checkFirstAuth] ローカルに情報が無かった");
				ret = SegaColConnectListener.AUTH_CHECK_NG;
			}else{
				Log.v("[SegaColConnectClient::checkFirstAuth] ローカルに情報が有った " + sData + "　" + dData);
				
				//オブジェクトに変形
				String oldSSID = "";
				String oldDevId = "";
				if (sData != null){
					oldSSID = new String(sData);
				}
				if (dData != null){
					oldDevId = new String(dData);
				}
				
				// check becomes true only when both saved values are non-empty and equal to the
				// current ones. For example, a matching SSID with a different device ID gives NG.
				boolean check = false;
				if (oldSSID.equals("") == false){
					if (oldSSID.equals(mSSID)){
						if (oldDevId.equals("") == false){
							if (oldDevId.equals(mDeviceId)){
								check = true;
							}
						}
					}
				}
				
				if (check == false){
					Log.v("[SegaColConnectClient::checkFirstAuth] SSID か deviceID が違った");
					ret = SegaColConnectListener.AUTH_CHECK_NG;
				}else{
					Log.v("[SegaColConnectClient::checkFirstAuth] SSID か deviceID は同じ");
					
					//ローカルにデータがあった場合でも月が違うかチェック
					if (monthlyCheck() == true){
						Log.v("[SegaColConnectClient::checkFirstAuth] 月が変わっている");
						Log.v("[SegaColConnectClient::checkFirstAuth] 現在時刻は " + mYear + "/" + mMonth + "/" + mDay + " " + mHour + ":" + mMinute + ":" + mSecond);
						ret = SegaColConnectListener.AUTH_CHECK_NG;
					}else{
						Log.v("[SegaColConnectClient::checkFirstAuth] 同じ月。認証通信の必要なし。");
						ret = SegaColConnectListener.AUTH_CHECK_OK;
					}
				}
			}
		}else{
			Log.v("[SegaColConnectClient::checkFirstAuth] SSID か deviceID 取得失敗");
			ret = SegaColConnectListener.RESPONSE_CODE_ERR_GET_DEVICE_ID;
		}
		
		// Only the OK path saves the time here. The NG paths leave saving to a successful
		// certification reply in handleResponse.
		if (ret == SegaColConnectListener.AUTH_CHECK_OK){
			Log.v("[SegaColConnectClient::checkFirstAuth] 認証通信の必要がないので、起動時間を保存");
			//起動時間を保存
			saveTime();
		}
		
		return ret;
	}
	
	@Override
	public void connectFirstAuth(){
		//認証は resumeAuth のみ実行
	}
	
	@Override
	public String getNewsUrl(){
		
		String url = "";
		
		//URL
		url += CONNECT_URI_NEWS;
		
		//ESUBID(SSID)
		url += "?esubid=" + getEncryptionSubID(mSSID);
			
		//デバイスID
		url += "&devid=" + mDeviceId;

		//app_id
		url += "&appid=" + mAppId;

        //バージョン
		url += "&ver=" + mAppVersion;
		
		return url;
	}
	
	@Override
	public int checkResumeAuth(){
		// Unlike checkFirstAuth, this compares neither ID and saves no time; it depends only on
		// the stored timestamp.
		int ret = SegaColConnectListener.AUTH_CHECK_OK;
		
		//月チェック
		if (monthlyCheck() == true){
			ret = SegaColConnectListener.AUTH_CHECK_NG;
		}else{
			ret = SegaColConnectListener.AUTH_CHECK_OK;
		}
		
		return ret;
	}
	
	@Override
	public void connectResumeAuth(){

		// Builds the date as yyyyMMdd. Calendar months are 0-based, so index 2 becomes "3" and is
		// padded to "03"; a day of 9 becomes "09".
		Calendar c = Calendar.getInstance();
		String y = new StringBuilder().append(c.get(Calendar.YEAR)).toString();
		String m = new StringBuilder().append(c.get(Calendar.MONTH)+1).toString();
		String d = new StringBuilder().append(c.get(Calendar.DATE)).toString();
		if(m.length() != 2) m = "0" + m;
		if(d.length() != 2) d = "0" + d;
		String url = "";
		
		//URL
		url += CONNECT_URI_CEERTIFICATION;
		
		//ESUBID(SSID)
		url += "?esubid=" + getEncryptionSubID(mSSID);
		
		//日付
		url += "&date="+y+m+d;
		
		//app_id
		url +="&gid=" + mAppId;
		
		//コネクト
		mConnect.requestGET(url);
		mConnectId = SegaColConnectListener.CONNECT_ID_CEERTIFICATION;
		// mIsConnecting stays true until handleResponse clears it.
		mIsConnecting = true;
	}
	
	@Override
	public void connectRanking(int score){
		
		String url = "";
		
		//URL
		url += CONNECT_URI_RANKING;
		
		//ESUBID(SSID)
		url += "?esubid=" + getEncryptionSubID(mSSID);
		
		//ハイスコア
		url += "&score=" + score;
		
		//key
		url += "&key=" + System.currentTimeMillis();
		
		//コネクト
		mConnect.requestGET(url);
		mConnectId = SegaColConnectListener.CONNECT_ID_RANKING;
		mIsConnecting = true;
	}
	
	@Override
	public void handleResponse(int httpStatusCode, byte[] reciveData, int errorCode, String responseType) {
		// Cleared first so that isConnecting already reads false when the listener runs.
		mIsConnecting = false;
		mErrorCode = errorCode;
		if (errorCode == 0) {
			//通信結果変換
			if (mResponceData != null) {
				mResponceData = null;
			}
			// Ranking replies skip the parsing below, so getResCode reports -1 for them.
			mResCode = -1;
			mResponceData = reciveData;
			
			String receiveStr = null;
			
			try {
				// The decoded text only feeds the log call, and that call does nothing.
				receiveStr = new String(reciveData, "Shift_jis");
				Log.v("通信結果は、" + receiveStr);
			}
			catch (Exception e) {
				Log.e(e.toString());
			}
			
			// ランキング送信以外はレスポンスコードを解析
			if (mConnectId != SegaColConnectListener.CONNECT_ID_RANKING){
				//コードの変換
				try {
					String resCodeStr = new String(reciveData,"Shift_jis");
					// The reply's leading field is a decimal code; for example, "0,..." yields
					// RESPONSE_CODE_OK.
					String[] temp = resCodeStr.split(",");
					mResCode = Integer.parseInt(temp[0]);
				}
				catch (UnsupportedEncodingException e) {
					Log.e("[SegaColConnectClient::handleResponse] 文字エンコードに失敗しました。");
				}
				
				switch(mConnectId) {
					//NEWS
					case SegaColConnectListener.CONNECT_ID_NEWS:
						// News replies trigger no action for any code.
						switch(mResCode) {
							case SegaColConnectListener.RESPONSE_CODE_OK:
								
								break;
							default:
								break;
						}
						break;
							
						//認証
					case SegaColConnectListener.CONNECT_ID_CEERTIFICATION:
						switch(mResCode) {
							case SegaColConnectListener.RESPONSE_CODE_OK:
								// Saving the time here makes later checks report OK until the
								// month changes or the clock goes back.
								saveTime();
								break;
							default:
								break;
						}
						break;
				}
			}
			
			// Ensures getResponseData is non-null after a transport success, substituting a
			// one-byte array when no data arrived.
			if(mResponceData == null){
				mResponceData= new byte[1];
			}
			
			mListener.onConnectEnded(mConnectId);
			
		} else {
			// On a transport error, mResCode and mResponceData keep their values from the previous
			// request, so the listener should test getErrorCode first.
			mListener.onConnectEnded(mConnectId);
		}
	}
	
	//ＩＤを保存するメソッド
	public void saveSSIDAndDeviceId(){
		Log.v("[SegaColConnectClient::saveTime] IDを保存します mSSID=" + mSSID + " mDeviceId=" + mDeviceId);
		// Throws NullPointerException if either ID is null. The ID checks in checkFirstAuth and
		// getNewsUrl tolerate that case, but this method does not.
		saveData(SAVE_FNAME_SSID, mSSID.getBytes());
		saveData(SAVE_FNAME_DEVICEID, mDeviceId.getBytes());
	}
	
	//時間を保存するメソッド
	public void saveTime(){
		
		Calendar cal1 = Calendar.getInstance();
		mYear = cal1.get(Calendar.YEAR);
		mMonth = cal1.get(Calendar.MONTH)+1;
		mDay = cal1.get(Calendar.DATE);
		mHour = cal1.get(Calendar.HOUR_OF_DAY);
		mMinute = cal1.get(Calendar.MINUTE);
		mSecond = cal1.get(Calendar.SECOND);
		
		Log.v("[SegaColConnectClient::saveTime] 起動時間を保存します " + mYear + "/" + mMonth + "/" + mDay + " " + mHour + ":" + mMinute + ":" + mSecond);
		// Each field is written as unpadded decimal text; monthlyCheck reads them back with atoi.
		saveData(SAVE_FNAME_YEAR, new StringBuilder().append(mYear).toString().getBytes());
		saveData(SAVE_FNAME_MONTH,new StringBuilder().append(mMonth).toString().getBytes());
		saveData(SAVE_FNAME_DAY, new StringBuilder().append(mDay).toString().getBytes());
		saveData(SAVE_FNAME_HOUR, new StringBuilder().append(mHour).toString().getBytes());
		saveData(SAVE_FNAME_MINUTE,new StringBuilder().append(mMinute).toString().getBytes());
		saveData(SAVE_FNAME_SECOND, new StringBuilder().append(mSecond).toString().getBytes());
	}

	/**
	 * データファイル保存
	 * @return void
	 */
	private void saveData(String fileName, byte[] data) {
		OutputStream out = null;
		
		try {
			// MODE_PRIVATE replaces any earlier contents. Failures are dropped silently, so the
			// file may be missing or unchanged afterward.
			out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data, 0, data.length);
			out.close();
		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {}
			}
		}
	}
	
	/**
	 * データファイルロード
	 * @return byte[]
	 */
	private byte[] loadData(String fileName) {
		InputStream in = null;
		ByteArrayOutputStream out = null;
		int size;
		byte[] w = new byte[10240];
		byte[] ret = null;
		
		try {
			in = mContext.openFileInput(fileName);
			out = new ByteArrayOutputStream();
			
			while (true) {
				// Reads the whole file in 10240-byte chunks. A read returning -1 or 0 ends the
				// loop.
				size = in.read(w);
				if (size <= 0) {
					break;
				}
				out.write(w, 0, size);
			}
			ret = out.toByteArray();
			
			out.close();
			in.close();
		} catch (Exception e) {
			// Any failure, including a missing file, returns null, which the callers treat as no
			// saved data.
			ret = null;
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e1) {}
			}
		}
		
		return ret;
	}
	
	//月チェックメソッド
	private boolean monthlyCheck(){
		
		// A true result means authentication is needed.
		boolean certification = false;
		
		//現在時刻取得
		Calendar cal1 = Calendar.getInstance();
		mYear = cal1.get(Calendar.YEAR);
		mMonth = cal1.get(Calendar.MONTH)+1;
		mDay = cal1.get(Calendar.DATE);
		mHour = cal1.get(Calendar.HOUR_OF_DAY);
		mMinute = cal1.get(Calendar.MINUTE);
		mSecond = cal1.get(Calendar.SECOND);
		Log.v("[SegaColConnectClient::monthlyCheck] 現在時刻は " + mYear + "/" + mMonth + "/" + mDay + " " + mHour + ":" + mMinute + ":" + mSecond);
		
		//ローカルの時間取得
		byte[] bYear = loadData(SAVE_FNAME_YEAR);
		byte[] bMonth = loadData(SAVE_FNAME_MONTH);
		byte[] bDay = loadData(SAVE_FNAME_DAY);
		byte[] bHour = loadData(SAVE_FNAME_HOUR);
		byte[] bMinute = loadData(SAVE_FNAME_MINUTE);
		byte[] bSecond = loadData(SAVE_FNAME_SECOND);

		//取得できた場合
		if (bYear != null && bMonth != null && bDay != null && bHour != null && bMinute != null && bSecond != null){
			String sYear = new String(bYear);
			String sMonth = new String(bMonth);
			String sDay = new String(bDay);
			String sHour = new String(bHour);
			String sMinute = new String(bMinute);
			String sSecond = new String(bSecond);
			Log.v("[SegaColConnectClient::monthlyCheck] 前回時刻は " + sYear + "/" + sMonth + "/" + sDay + " " + sHour + ":" + sMinute + ":" + sSecond);
			
			Calendar now = Calendar.getInstance();
			// Both calendars get the same 1-based month, so the after comparison below still
			// orders them consistently.
			now.set(mYear, mMonth, mDay, mHour, mMinute, mSecond);
			Calendar old = Calendar.getInstance();
			old.set(atoi(sYear), atoi(sMonth), atoi(sDay), atoi(sHour), atoi(sMinute), atoi(sSecond));
			
			//現在時刻は前回より未来なのかチェック
			boolean futureCheck = now.after(old);

			//月だけの確認
			String nowYM = new StringBuilder().append(mYear).append(mMonth).toString();
			String oldYM = new StringBuilder().append(sYear).append(sMonth).toString();
			boolean sabunCheck = nowYM.equals(oldYM);
			// No authentication is needed only when the clock moved forward and the year-month
			// text is unchanged.
			if (futureCheck == true && sabunCheck == true){
			}else{
				certification = true;
			}
		}else{
			certification = true;
		}
		return certification;
	}
	
	/**
	 * ＳＥＧＡ用の暗号化されたＩＤを返す
	 */
	private String getEncryptionSubID(String esubid) {
		// nullだった場合は再度取得
		if (esubid == null) {
			setSSID();
			esubid = mSSID;
		}
		
		// 取得できなければ空文字
		if (esubid == null) {
			return "";
		}
		
		String before_subid	= esubid;
		
		byte []key_subid	= "YOUR_AES_KEY_16B".getBytes();
		
		byte []enSubID		= encrypt(before_subid.getBytes(), key_subid);
		// Hex-encoding lets the ciphertext go straight into a URL query without escaping.
		String toHexSubID	= toHexString(enSubID);
		
		return toHexSubID;
	}
	
	private byte[] encrypt(byte[] data, byte[] secret_key) {
		byte[] ret = null;
		
		try {
			SecretKeySpec sKey = new SecretKeySpec(secret_key, "AES");
			// PKCS5 padding rounds the output up to whole 16-byte blocks. A 15-byte ID therefore
			// encrypts to 16 bytes, which becomes 32 hex digits.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			AlgorithmParameterSpec iv = new IvParameterSpec(("UMAS3_ANDROID_IV").getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, sKey, iv);
			// Any exception leaves ret null.
			ret = cipher.doFinal(data);
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	private String toHexString(byte[] _byte) {
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<_byte.length; i++) {
			// Masking with 0xFF turns a negative byte into its unsigned value, so -1 gives "ff".
			// Single digits get a leading zero, so 10 gives "0a".
			String plainText = Integer.toHexString(0xFF & _byte[i]);
			if (plainText.length() < 2)
				plainText = "0" + plainText;
			hexString.append(plainText);
		}
		
		return new String(hexString);
	}
	
	private int atoi(String string) {
		int ret = 0;
		
		try {
			// Text that can't be parsed, such as an empty saved file, becomes 0.
			ret = Integer.parseInt(string);
		} catch (Exception e) {}
		
		return ret;		
	}
	
	// ログ出力は無効
	static class Log {
		static void v(String s) {
		}
		
		static void e(String s) {
		}
	}
	
}
