/*
 * Shared constants for implementing classes: membership states, platform codes and game codes.
 * Interface fields are implicitly public static final, so platformCode, gameCode and debug are
 * fixed constants like the fields marked static final. platformCode matches PCD_GOOGLE_SUBS and
 * gameCode matches GCD_HANAFUDA.
 */
package jp.co.calvotor.hanahuda.google.monthly;

public interface GeneralPurposeConstant {

	// 定数宣言
	public String platformCode = "03";		// 01=すごトク、02=au、03=googlesubs
	public String gameCode ="0019";
	static final int MEMBER_TRIAL = 0;	// 未契約
	static final int MEMBER_MONTHLY = 1;	// 月契約実施中
	static final int MEMBER_EXPIRATION = 2;	// 契約終了後
	/**
	 * Platform and game codes are kept as strings so their leading zeros are preserved.
	 */
	static final String PCD_SUGOTOKU = "01";// すごトク
	static final String PCD_AU_SMP = "02";// au スマートパス
	static final String PCD_GOOGLE_SUBS = "03";// google subscriptions
	static final String PCD_PUYOSEGA = "04";
	static final String PCD_APP_STORE = "05";
	static final String PCD_KINDLE = "06";
	static final String GCD_PUYO_15TH = "0001";
	static final String GCD_PUYO_NARABE = "0002";
	static final String GCD_PUYO_TOUCH = "0003";
	static final String GCD_PUYO_SOL = "0004";
	static final String GCD_BAKUBAKU = "0005";
	static final String GCD_SONIC_EP4 = "0006";
	static final String GCD_SEGAKARA = "0007";
	static final String GCD_CWORD = "0009";
	static final String GCD_NUMPLACE = "0010";
	static final String GCD_HANAFUDA = "0019";
	static final String GCD_HANABIF = "0020";
	static final String GCD_SKELETON = "0018";
	static final String BASIC_ID = "sega";
	static final String BASIC_PASS = "YOUR_BASIC_PASS";
	/**
	 * As an interface field this is a compile-time constant and cannot be switched at runtime.
	 */
	boolean debug = false;
}
