/*
 * Reads the same binary table layout as Db but keeps it as raw bytes rather than cell objects.
 * load records each field's type and its position within a record, indexes every string's offset
 * and length, then copies the numeric block and the string block into mData. getInt and getStr
 * work out positions from these tables, and the search and count methods scan rows through those
 * two accessors.
 */
package com.pelreren.app.tools;

import com.pelreren.fw.Core;
import com.pelreren.fw.Util;

public class Dbs {

	public final int		DBS_FIELD_SHORT = 0;						// Only 16bit
	public final int		DBS_FIELD_BYTE = 1;
	public final int		DBS_FIELD_STRING = 2;						// NULL terminated
	public final int		DBS_FIELD_INT = 3;

	private int[]			mField;										// TSBI
	/**
	 * For numeric fields this is the byte offset inside a record's numeric part; for string fields
	 * it is the slot number among that record's strings.
	 */
	private int[]			mFieldPt;									// Record-Begin Offset
	private int				mIntRecSize;								// S=2 / B=1 / I=4
	private int				mStrRecSize;								// Str=1
	private int				mCount;										// Record Number
	private byte[]			mData;										// Record Data
	private int				mStrCount;									// Str. Number
	/**
	 * Two entries per string, its offset into mData and its byte length, ordered by record and
	 * then by slot.
	 */
	private int[]			mString;									// int=string_pt / int=string_size
	private Core core;

	public Dbs(Core c, String name)
	{
		core = c;
		mIntRecSize = 0;
		mStrRecSize = 0;
		mCount = 0;
		mStrCount = 0;

		init(name);
	}

	public Dbs(Core c, byte[] data, int offset)
	{
		core = c;
		mIntRecSize = 0;
		mStrRecSize = 0;
		mCount = 0;
		mStrCount = 0;

		if (data != null) {
			load(data, offset);
		}
	}

	public boolean init(String name)
	{
		byte[]			data = null;

		if (name != null) {
			data = core.getFile(name + ".inf");
			if (data != null) {
				load(data, 0);
				return true;
			}
		}
		return false;
	}

	public void release()
	{
		mField = null;
		mFieldPt = null;
		mData = null;
		mString = null;
	}

	public int getInt(int r, int c)
	{
		int				ret=0, dp;

		// Rows wrap modulo mCount. For example, with an int field and then a short field the
		// record size is 6, so row 2, column 1 reads at 2*6+4=16. A string column returns 0.
		dp = ((r % mCount) * mIntRecSize) + mFieldPt[c];
		switch (mField[c]) {
		case DBS_FIELD_SHORT:
			ret = Util.byteToShort(mData, dp);
			break;
		case DBS_FIELD_BYTE:
			ret = ((int)mData[dp]) & 0xFF;
			break;
		case DBS_FIELD_INT:
			ret = Util.byteToInt(mData, dp);
			break;
		default:
			break;
		}
		return ret;
	}

	public String getStr(int r, int c)
	{
		int				dp;

		if (mField[c] == DBS_FIELD_STRING) {
			// With two string fields, row 3's second slot gives (3*2+1)*2=14 as the index into
			// mString.
			dp = ((r % mCount) * mStrRecSize + mFieldPt[c]) * 2;
			// Zero-length strings come back as null, which the search methods treat as "".
			if (mString[dp + 1] > 0) {
				return new String(mData, mString[dp], mString[dp + 1]);
			}
		}
		return null;
	}

	public int strInt(int rStart, int c, int val)
	{
		int				r;

		for (r = rStart; r < mCount; r++) {
			if (getInt(r, c) == val) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * str must not be null, because compareTo would throw.
	 */
	public int strStr(int rStart, int c, String str)
	{
		int				r;
		String			s;

		for (r = rStart; r < mCount; r++) {
			s = getStr(r, c);
			if ((s == null ? "" : s).compareTo(str) == 0) {
				return r;
			}
		}
		return -1;
	}

	public int countInt(int rStart, int c, int val)
	{
		int				r, num;

		for (r = rStart, num = 0; r < mCount; r++) {
			if (getInt(r, c) == val) {
				num++;
			}
		}
		return num;
	}

	public int countStr(int rStart, int c, String str)
	{
		int				r, num;
		String			s;

		num = 0;
		for (r = rStart; r < mCount; r++) {
			s = getStr(r, c);
			if ((s == null ? "" : s).compareTo(str) == 0) {
				num++;
			}
		}
		return num;
	}

	public int strNotInt(int rStart, int c, int val)
	{
		int				r;

		for (r = rStart; r < mCount; r++) {
			if (getInt(r, c) != val) {
				return r;
			}
		}
		return -1;
	}

	public int strNotStr(int rStart, int c, String str)
	{
		int				r;
		String			s;

		for (r = rStart; r < mCount; r++) {
			s = getStr(r, c);
			if ((s == null ? "" : s).compareTo(str) != 0) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Returns false only for null data; truncated data throws instead.
	 */
	public boolean load(byte[] data, int offset)
	{
		int				c, i, sp, p = 0;
		int				cnum, rnum;
		
		if (data != null) {

			p = offset;
			cnum = Util.byteToShort(data, p);
			p += 2;
			rnum = Util.byteToShort(data, p);
			mCount = rnum;
			p += 2;
			mIntRecSize = 0;
			mStrRecSize = 0;
			mField = new int[cnum];
			mFieldPt = new int[cnum];
			for (i = 0; i < cnum; i++) {
				mField[i] = ((int)data[p]) & 0xFF;
				switch (mField[i]) {
				case DBS_FIELD_SHORT:
					mFieldPt[i] = mIntRecSize;
					mIntRecSize += 2;
					break;
				case DBS_FIELD_BYTE:
					mFieldPt[i] = mIntRecSize;
					mIntRecSize++;
					break;
				case DBS_FIELD_STRING:
					mFieldPt[i] = mStrRecSize;
					mStrRecSize++;
					break;
				case DBS_FIELD_INT:
					mFieldPt[i] = mIntRecSize;
					mIntRecSize += 4;
					break;
				}
				p++;
			}
			// sp marks the start of the numeric block; string offsets are taken relative to it so
			// they index mData directly after the copy.
			sp = p;
			p += mIntRecSize * rnum;

			//"a\0b\0c\0"
			mStrCount = mStrRecSize * rnum;
			if (mStrCount > 0) {
				mString = new int[mStrCount * 2];
				for (i = 0; i < mStrCount; i++) {
					c = p;
					if (data[p] != 0) {
						do {
							p++;
						} while (data[p] != 0);
					}

					// For example, with the numeric block 12 bytes long, the first string starts
					// at 12; for "ab", p ends at 14, giving offset 12 and size 2.
					mString[(i * 2) + 0] = c - sp;      //Offset
					mString[(i * 2) + 1] = p - c;       //Size
					p++;
				}
			} else {
				mString = null;
			}

			// Only the numeric and string blocks are kept, so getInt offsets start at zero.
			mData = new byte[p - sp];
			System.arraycopy(data, sp, mData, 0, p - sp);

			return true;
		}
		return false;
	}

}
