package com.pelreren.fw;

import java.util.Random;

/**
 * 汎用関数群クラス
 *
 */
public class Util {

	//==============================================================
	// プリミティブ系
	//==============================================================

	/**
	 * 文字列整数をプリミティブ型変数に変換する。
	 * エラーは無視する。
	 * @param str 文字列
	 * @return 整数値
	 */
	public static int stringToInt(String str){
		// Null, empty or non-numeric input, and values out of int range, all yield 0.
		int ret = 0;
		try {
			ret = Integer.parseInt(str);
		} catch( Exception e ){}

		return ret;
	}

	/**
	 * 文字列整数をプリミティブ型変数に変換する。
	 * エラーは無視する。
	 * @param str 文字列
	 * @return 整数値
	 */
	public static long stringToLong(String str){
		long ret = 0;
		try {
			ret = Long.parseLong(str);
		} catch( Exception e ){}

		return ret;
	}

	/**
	 * バイト配列から符号付16ビット情報を取得する
	 * @param val バイト配列
	 * @param offset 配列オフセット
	 * @return 変換された整数値
	 */
	public static int byteToShort(byte val[], int offset){
		int v = 0;

		// The data is little-endian, low byte first. The mask removes the sign extension Java
		// applies when a byte is widened to int.
		v = (val[offset++]);		v &= 0x000000ff;
		v |= (val[offset++] << 8);	v &= 0x0000ffff;

		// Shifting left then arithmetically right sign-extends bit 15. For example, the bytes FF
		// FF give 0xFFFF, which becomes -1.
		return (v << 16) >> 16;
	}

	/**
	 * バイト配列から符号無し16ビット情報を取得する
	 * @param val バイト配列
	 * @param offset 配列オフセット
	 * @return 変換された整数値
	 */
	public static int byteToUShort(byte val[], int offset){
		int v = 0;

		v = val[offset++];			v &= 0x000000ff;
		v |= (val[offset++] << 8);	v &= 0x0000ffff;

		return v;
	}

	/**
	 * 整数値を16ビット幅でバイト配列に埋め込む (リトルエンディアン)
	 * @param dest 格納先のバイト配列を指定する
	 * @param ofs 格納を開始するバイト配列の場所を指定する (前提：8ビット単位)
	 * @param val 格納したい32ビット符号付き整数
	 * @return 格納終了位置
	 */
	public static int shortToByte(byte dest[], int ofs, int val){
		// Only the low 16 bits are stored, so 0x12345 is written as 45 23. The return value is ofs
		// + 2.
		dest[ofs++] = (byte) (val & 0xff);
		dest[ofs++] = (byte) ((val >> 8) & 0xff);

		return ofs;
	}

	/**
	 * 整数値を16ビット幅でバイト配列に作成する
	 * @param val 変換用の32ビット符号付き整数
	 * @return バイト配列
	 */
	public static byte[] shortToByte(int val){
		byte ret []  = new byte[2];

		int ofs = 0;
		ret[ofs++] = (byte) (val & 0xff);
		ret[ofs++] = (byte) ((val >> 8) & 0xff);

		return ret;
	}

	/**
	 * バイト配列から32ビット情報を取得する
	 * @param val バイト配列
	 * @param offset 配列オフセット
	 * @return 変換された整数値
	 */
	public static int byteToInt(byte val[], int offset){
		int v = 0;

		v = val[offset++];			v &= 0x000000ff;
		v |= (val[offset++] << 8);	v &= 0x0000ffff;
		v |= (val[offset++] << 16);	v &= 0x00ffffff;
		// Bit 31 comes from the sign of the top byte, so bytes 00 00 00 80 give Integer.MIN_VALUE.
		v |= (val[offset++] << 24); v &= 0xffffffff;

		return v;
	}

	/**
	 * 整数値を32ビット幅でバイト配列に埋め込む (リトルエンディアン)
	 * @param dest 格納先のバイト配列を指定する
	 * @param ofs 格納を開始するバイト配列の場所を指定する (前提：8ビット単位)
	 * @param val 格納したい32ビット符号付き整数
	 * @return 格納終了位置
	 */
	public static int intToByte(byte dest[], int ofs, int val){
		dest[ofs++] = (byte) (val & 0xff);
		dest[ofs++] = (byte) ((val >> 8) & 0xff);
		dest[ofs++] = (byte) ((val >> 16) & 0xff);
		dest[ofs++] = (byte) ((val >> 24) & 0xff);

		return ofs;
	}

	/**
	 * 整数値を32ビット幅でバイト配列に作成する
	 * @param val 変換用の32ビット符号付き整数
	 * @return バイト配列
	 */
	public static byte[] intToByte(int val){
		byte ret []  = new byte[4];

		int ofs = 0;
		ret[ofs++] = (byte) (val & 0xff);
		ret[ofs++] = (byte) ((val >> 8) & 0xff);
		ret[ofs++] = (byte) ((val >> 16) & 0xff);
		ret[ofs++] = (byte) ((val >> 24) & 0xff);

		return ret;
	}

	/**
	 * 引数の変数の対して対象のビットをONにして返す
	 * @param val 操作対象のint変数
	 * @param pos ONにしたいビット
	 * @return 操作後のint変数
	 */
	public static int bitOn(int val, int pos){
		// Java uses only the low 5 bits of the shift count, so pos 32 acts as pos 0.
		return val |= 1 << pos;
	}

	/**
	 * 引数に対して対象のビットをOFFにして返す
	 * @param val 操作対象のint変数
	 * @param pos OFFにしたいビット
	 * @return 操作後のint変数
	 */
	public static int bitOff(int val, int pos){
		return val &= ~(1 << pos);
	}

	/**
	 * 引数に対して対象のビットを反転して返す
	 * @param val 操作対象のint変数
	 * @param pos 反転したいビット
	 * @return 操作後のint変数
	 */
	public static int bitInv(int val, int pos){
		return val ^= 1 << pos;
	}

	/**
	 * 引数に対して対象のビットがONかどうかを返す
	 * @param val 検査対象のint変数
	 * @param pos 検査したいビット
	 * @return 指定のビットがONである場合はtrue
	 */
	public static boolean isBitOn(int val, int pos){
		return ((val & (1 << pos)) != 0);
	}

	//==============================================================
	// 固定小数演算系
	//==============================================================

	/** 固定小数点16ビット演算の小数点下１２ビット */
	public static final int FX16_DEC_SIZE		= 12;
	/**
	 * FX16 is 1 sign bit, 3 integer bits and 12 fraction bits. FX16_ONE is 0x1000 = 4096, which
	 * represents 1.0.
	 */
	public static final int FX16_DEC_MASK		= 0x0000000fff;

	/** 固定小数点16ビット演算の小数点形式の整数表現 (1) */
	public static final int FX16_INT_SIZE		= 3;
	public static final int	FX16_INT_MASK		= 0x0000007000;

	public static final int FX16_SHIFT    		= FX16_DEC_SIZE;
	public static final int FX16_SIGN_MASK		= 0x00008000;
	public static final short FX16_ONE			= 0x1000;
	public static final short FX16_HALF			= 0x800;
	public static final short FX16_MAX			= (short) 0x7fff;
	public static final short FX16_MIN			= (short) 0x8000;
	public static final short FX16_PAI			= 0x3244;

	/** 固定小数点32ビット演算の小数点下１２ビット */
	public static final int FX32_DEC_SIZE		= 12;
	public static final int FX32_DEC_MASK		= 0x0000000fff;

	/** 固定小数点32ビット演算の小数点形式の整数表現 (19bit + 12bit) */
	public static final int FX32_INT_SIZE		= 19;
	public static final int FX32_INT_MASK		= 0x7ffff000;

	public static final int FX32_SHIFT			= FX32_DEC_SIZE;
	public static final int FX32_SIGN_MASK		= 0x80000000;
	public static final int FX32_ONE			= 0x00001000;
	public static final int FX32_HALF			= 0x00000800;
	public static final int FX32_MAX			= 0x7fffffff;
	public static final int FX32_MIN			= 0x80000000;

	/**
	 * 固定小数第16ビット精度における固定小数点形式の整数部を取得します
	 * @param	a		固定小数点数
	 * @return	整数
	 */
	public static int getFx16Whole(int a)
	{
	    return(a >> FX16_SHIFT);
	}

	/**
	 * 整数から固定小数点形式に変換します
	 * @param	a		整数
	 * @return 固定小数点数（固定小数点形式の第16ビット精度）
	 */
	public static short intToFx16(int a)
	{
	    // Integers outside -8 to 7 wrap when cast to short. For example, 8 becomes 0x8000, which
	    // is negative.
	    return (short)(a << FX16_SHIFT);
	}

	/**
	 * 固定小数第32ビット精度における固定小数点形式の整数部を取得します
	 * @param	a		固定小数点数
	 * @return	整数
	 */
	public static int getFx32Whole(int a)
	{
	    // This rounds to nearest by adding 1 when bit 11 (the 0.5 bit) is set. For example, 0x1800
	    // (1.5) gives 2 and 0x17FF gives 1.
	    return(a >> FX32_SHIFT) + ((a & (1 << FX32_SHIFT-1)) >= (1 << FX32_SHIFT-1) ? 1 : 0) ;
	}

	/**
	 * 整数から固定小数点形式に変換します
	 * @param	a		整数
	 * @return 固定小数点数（固定小数点形式の第32ビット精度）
	 */
	public static int intToFx32(int a)
	{
	    return a << FX32_SHIFT;
	}

	/**
	 * 固定小数第16ビット精度による掛け算を行います
	 * @param	a1		数値1
	 * @param	a2		数値2
	 * @return 乗算結果
	 */
	public static int getFx16Mul(int a1, int a2)
	{
		// The product of two 12-bit fractions has 24 fraction bits, and the shift brings it back
		// to 12. The multiplication is done in 32-bit int, so it can overflow before the shift.
		return (a1 * a2) >> FX16_SHIFT;
	}

	/**
	 * 固定小数第32ビット精度による掛け算を行います
	 * @param	a1		数値1
	 * @param	a2		数値2
	 * @return 乗算結果
	 */
	public static int getFx32Mul(int a1, int a2)
	{
		return (a1 * a2) >> FX32_SHIFT;
	}

	/**
	 * 固定小数第32ビット精度による割り算を行います
	 * @param	a1		数値1
	 * @param	a2		数値2
	 * @return 除算結果
	 */
	public static int getFx32Div(int a1, int a2)
	{
	    return (a1 / a2);
	}

	/**
	 * Fix16 を Fix32 に変換します
	 * @param	a		数値
	 * @return 結果 (32bit)
	 */
	public static int fx16ToFx32(int a)
	{
	    // FX16 and FX32 share the same 12-bit fraction, so widening needs no shift.
	    return a;
	}

	/**
	 * Fix32 を Fix16 に変換します
	 * @param	a		数値
	 * @return 結果 (16bit)
	 */
	public static short fx32ToFx16(int a)
	{
	    // This keeps only the low 16 bits, so values outside the FX16 range wrap.
	    return (short)a;
	}

	//==============================================================
	// 抽選系
	//==============================================================

	/**
	 * 乱数を返す。  (0 ～ max-1 の範囲内)
	 * @param max 最大値
	 * @return 乱数値
	 */
	public static int getRand(int max){
		// The range is inclusive: 0 to max-1. max of 1 or less always returns 0.
		return getRand(0, max-1);
	}

	/**
	 * 乱数を返す。
	 * @param min 最小値
	 * @param max 最大値
	 * @return 乱数値
	 */
	public static int getRand(int min, int max){
		int rand = min;

		// 最小と最大が逆転している場合は何もしない
		if (max > min) {
			Random r = new Random();
			// Masking the sign bit keeps the remainder non-negative. The result lies in min to max
			// inclusive.
			rand += (r.nextInt()&0x7fffffff) % ((max-min)+1);
		}
		return rand;
	}

	//==============================================================
	// 時間系
	//==============================================================

	/**
	 * 現在時刻を取得する
	 * @return システムタイマーから取得した時刻(ミリ秒、下位32ビット)
	 */
	public static int currentTimeMillis(){
		// The value is truncated to 32 bits, so it wraps about every 24.8 days and can be
		// negative.
		return (int) System.currentTimeMillis();
	}

	/**
	 * 時刻から秒を取得する
	 * @param time 時刻
	 * @return 秒
	 */
	public static int getSecondsFromTime(int time){
		// For example, 125000 ms gives (125000 % 60000) / 1000 = 5 seconds.
		return (time % 60000) / 1000;
	}


	/**
	 * 時刻から分を取得する
	 * @param time 時刻
	 * @return 分
	 */
	public static int getMinuteFromTime(int time){
		// For example, 3725000 ms gives 125000 / 60000 = 2 minutes.
		return (time % 3600000) / 60000;
	}

	/**
	 * 時刻から時間を取得する
	 * @param time 時刻
	 * @return 時間
	 */
	public static int getHourFromTime(int time){
		return (time % 216000000) / 3600000;
	}

	//==============================================================
	// RECT系
	//==============================================================

	public static final int G_LEFT		= 16;
	public static final int G_RIGHT		= 32;
	public static final int G_HCENTER	= 64;
	public static final int G_TOP		= 1;
	public static final int G_BOTTOM	= 2;
	public static final int G_VCENTER	= 4;

	public static final int G_LT		= G_LEFT | G_TOP;
	public static final int G_LB		= G_LEFT | G_BOTTOM;
	public static final int G_LC		= G_LEFT | G_VCENTER;
	public static final int G_RT		= G_RIGHT | G_TOP;
	public static final int G_RB		= G_RIGHT | G_BOTTOM;
	public static final int G_RC		= G_RIGHT | G_VCENTER;
	public static final int G_CT		= G_HCENTER | G_TOP;
	public static final int G_CB		= G_HCENTER | G_BOTTOM;
	public static final int G_CC		= G_HCENTER | G_VCENTER;

	/**
	 * 座標が指定した矩形内に含まれるか否かの判定を行います。
	 * 基準点は左上となります
	 * @param x 座標X
	 * @param y 座標Y
	 * @param ox 矩形左上X
	 * @param oy 矩形左上Y
	 * @param ow 矩形幅
	 * @param oh 矩形高さ
	 * @return trueの場合は含まれている
	 */
	public static boolean isHitRect(int x, int y, int ox, int oy, int ow, int oh){
		return isHitRectEx(x, y, ox, oy, ow, oh, G_LT);
	}

	/**
	 * 座標が指定した矩形内に含まれるか否かの判定を行います。
	 * @param x 座標X
	 * @param y 座標Y
	 * @param ox 矩形基準点X
	 * @param oy 矩形基準点Y
	 * @param ow 矩形幅
	 * @param oh 矩形高さ
	 * @param baseP 基準点
	 * @return trueの場合は含まれている
	 */
	public static boolean isHitRectEx(int x, int y, int ox, int oy, int ow, int oh, int baseP){
		int ox1 = ox, oy1 = oy;
		int ox2 = ox+ow, oy2 = oy+oh;

		// If both G_RIGHT and G_HCENTER are set, G_RIGHT wins. The same applies to G_BOTTOM over
		// G_VCENTER.
		if ((baseP & G_RIGHT) != 0){
			ox1 = ox - ow;
			ox2 = ox;
		} else if ((baseP & G_HCENTER) != 0){
			// For an odd width the half is truncated. For example, ow 5 spans ox-2 to ox+2, which
			// is 4 units.
			ox1 = ox - (ow / 2);
			ox2 = ox + (ow / 2);
		}
		if ((baseP & G_BOTTOM) != 0){
			oy1 = oy - oh;
			oy2 = oy;
		} else if ((baseP & G_VCENTER) != 0){
			oy1 = oy - (oh / 2);
			oy2 = oy + (oh / 2);
		}

		return isHit(x, y, ox1, oy1, ox2, oy2);
	}

	/**
	 * 座標が指定した領域内に含まれるか否かの判定を行います。
	 * @param x 座標X
	 * @param y 座標Y
	 * @param x1 領域左上X
	 * @param y1 領域左上Y
	 * @param x2 領域右下X
	 * @param y2 領域右下Y
	 * @return trueの場合は含まれている
	 */
	public static boolean isHit(int x, int y, int x1, int y1, int x2, int y2){
		// Both edges are inclusive, so a rectangle of width w accepts w+1 x values.
		if (x1 <= x && x <= x2 && y1 <= y && y <= y2) {
			return true;
		}
		return false;
	}
}
