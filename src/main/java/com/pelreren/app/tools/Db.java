/*
 * Holds an editable table in memory and converts it to and from a binary layout. The layout is a
 * header with the field count and record count, one type byte per field, a block of fixed-size
 * numeric values for every record, then a zero-terminated SJIS string for each string field in
 * record order. setData parses this into a grid of CDbVal cells with one extra trailing int
 * column, `oid`, which stamps each record with a sequential number; getData and save write the
 * layout back without that column. Records can be searched from a start row, sorted by an int
 * column, inserted or removed, but addRecord relies on mField, so setData must have succeeded
 * first.
 */
package com.pelreren.app.tools;

import com.pelreren.fw.Core;
import com.pelreren.fw.Log;
import com.pelreren.fw.Util;

import java.io.ByteArrayOutputStream;

public class Db {

	public int						count;
	/**
	 * Index of the extra object-number column, equal to the number of fields read from the data.
	 */
	public int						oid;

	/**
	 * Type code per column, with the last entry always CDB_FIELD_INT for the oid column.
	 */
	private int[]					mField;
	private CDbVal[][]				mData;
	/**
	 * Next object number to hand out; setData and addRecord increment it for each created record,
	 * and neither release nor delete resets it.
	 */
	private int						mOID;							// OBJ No.
	private Core core;

	public Db(Core c, String name)
	{
		byte[]				data;
		
		core = c;
		mOID = 0;

		if (name != null) {
			Log.v("CDB:" + name + "...load");
			data = core.getFile(name + ".inf");
			setData(data, 0);
			Log.v("CDB:" + name + "...open");
		}
	}

	public Db(Core c, byte[] data, int offset)
	{
		core = c;
		mOID = 0;

		Log.v("CDb::CDb(byte, int)");
		if (data != null) {
			setData(data, offset);
		}
	}

	public void release()
	{
		mField = null;
		mData = null;
	}

	public String getStr(int r, int c)
	{
		// Rows wrap modulo count, so with 5 records r=7 reads row 2; a count of 0 throws
		// ArithmeticException.
		r %= count;
		return mData[r][c].mStr;
	}

	public int getInt(int r, int c)
	{
		r %= count;
		return mData[r][c].mInt;
	}

	/**
	 * Returns the first row at or after start_r whose string equals str, treating a stored null as
	 * "", or -1; a null str never matches.
	 */
	public int strStr(int start_r, int c, String str)
	{
		int				r;
		
		for (r = start_r; r < count; r++) {
			if ((mData[r][c].mStr == null ? "" : mData[r][c].mStr).equals(str)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Same scan as strStr but compares the int value.
	 */
	public int strInt(int start_r, int c, int val)
	{
		int				r;
		
		for (r = start_r; r < count; r++) {
			if (mData[r][c].mInt == val) {
				return r;
			}
		}
		return -1;
	}

	public int countStr(int start_r, int c, String str)
	{
		int				r;
		int				num;
		
		num=0;
		for (r = start_r; r < count; r++) {
			if ((mData[r][c].mStr == null ? "" : mData[r][c].mStr).equals(str)) {
				num++;
			}
		}
		return num;
	}

	public int countInt(int start_r, int c, int val)
	{
		int				r;
		int				num;
		
		num=0;
		for (r = start_r; r < count; r++) {
			if (mData[r][c].mInt == val) {
				num++;
			}
		}
		return num;
	}

	/**
	 * Returns the first row at or after start_r whose string differs from str, or -1 if all match.
	 */
	public int strNotStr(int start_r, int c, String str)
	{
		int				r;

		for (r = start_r; r < count; r++) {
			if (!(mData[r][c].mStr == null ? "" : mData[r][c].mStr).equals(str)) {
				return r;
			}
		}
		return -1;
	}

	public int strNotInt(int start_r, int c, int val)
	{
		int				r;
		
		for (r = start_r; r < count; r++) {
			if (mData[r][c].mInt != val) {
				return r;
			}
		}
		return -1;
	}

	public boolean setStr(int r, int c, String str)
	{
		// Only string columns accept a string, so the oid column cannot be given text.
		if (r >= 0 && r < count && c >= 0 && c < mField.length && mField[c] == CDB_FIELD_STRING) {
			mData[r][c].mStr = str;
			return true;
		}
		return false;
	}

	public boolean setInt(int r, int c, int val)
	{
		// Any in-range column is accepted, including the oid column and string columns, whose mInt
		// getData does not write out.
		if (r >= 0 && r < count && c >= 0 && c < mField.length) {
			mData[r][c].mInt = val;
			return true;
		}
		return false;
	}

	// rval is multiplied into each comparison; its sign sets the order
	public void sort(int c, int rval)
	{
		if (count > 0) {
			sortSub(0, count, c, rval);
		}
	}

	/**
	 * Quicksorts the half-open row range [fidx, lidx) by swapping whole row arrays, so a row's
	 * cells always move together. For example, fidx=0, lidx=5 takes row 2 as the pivot.
	 */
	private void sortSub(int fidx, int lidx, int scol, int rval)
	{
		CDbVal[]			d;
		int					s, e;
		CDbVal[]			temp;
		
		// d keeps a reference to the pivot row itself, so later swaps that move it do not change
		// the value being compared.
		d = mData[(fidx + lidx - 1) / 2];
		s = fidx;
		e = lidx - 1;
		while (true) {
			while ((mData[s][scol].mInt - d[scol].mInt) * rval < 0) {
				s++;
			}
			while ((mData[e][scol].mInt - d[scol].mInt) * rval > 0) {
				e--;
			}
			if (s >= e) {
				break;
			}
			temp = mData[s];
			mData[s] = mData[e];
			mData[e] = temp;
			s++;
			e--;
		}
		// Recurses on [fidx, s) and [e+1, lidx), the two sides left after the partition indices
		// cross.
		if ((s - 1) > fidx) {
			sortSub(fidx, s - 1 + 1, scol,rval);
		}
		if ((e + 1) < (lidx - 1)) {
			sortSub(e + 1, (lidx - 1) + 1, scol,rval);
		}
	}

	public int addRecord(int num)
	{
		return addRecord(count, num);
	}
	
	/**
	 * Inserts num blank records at start_r, clamped to count, and returns that index. For example,
	 * with count 3, addRecord(1, 2) moves rows 1 and 2 to rows 3 and 4, creates new rows 1 and 2,
	 * and sets count to 5.
	 */
	public int addRecord(int start_r, int num)
	{
		int				r, c, i;
		CDbVal[][]		n;
		
		if(start_r > count) {
			start_r = count;
		}

		// When mData is null it is sized to exactly num; otherwise it grows to exactly count+num
		// only when it is too small.
		if (mData == null) {
			mData = new CDbVal[num][];
		} else {
			if (mData.length < (count + num)) {
				n = new CDbVal[count + num][];
				for (i = 0; i < count; i++) {
					n[i] = mData[i];
				}
				mData = null;
				mData = n;
			}
		}
		// Shifting from the top down keeps each row from being overwritten before it has moved.
		for (i = count - 1; i >= start_r; i--) {
			mData[i + num] = mData[i];
		}
		for (r = start_r; r < start_r + num; r++) {

			mData[r] = new CDbVal[mField.length];
			for (c = 0; c < mField.length; c++) {
				mData[r][c] = new CDbVal();
			}
			// Each new record gets the next object number in the oid column.
			mData[r][oid].mInt = mOID;
			mOID++;
		}
		count += num;
		return start_r;
	}

	public void printDebug(String name)
	{
		int				r, c;
		String			s;
		
		Log.i(name);
		if (mData != null) {
			Log.v("data : " + count + " / " + mData.length);
		} else {
			Log.v("data : none");
		}
		Log.i("-------------------------------------------------------------");
		if (mData != null) {
			for (r = 0; r < count; r++) {
				s = "[" + r + "](" + mData[r][oid].mInt + ")";
				for (c = 0 ; c < mField.length; c++) {
					if (mField[c] == CDB_FIELD_STRING) {
						s += ", " + mData[r][c].mStr;
					} else {
						s += ", " + mData[r][c].mInt;
					}
				}
				Log.i(s);
			}
		}
		Log.i("-------------------------------------------------------------");
	}

	/**
	 * Drops all rows but keeps mField and mOID, so addRecord still works afterwards.
	 */
	public void delete()
	{
		mData = null;
		count = 0;
	}

	/**
	 * Removes num rows starting at start_r and closes the gap; indices are not range-checked, so
	 * start_r+num must not exceed count.
	 */
	public void deleteRecord(int start_r, int num)
	{
		int				r, c;

		for (r = start_r; r < (start_r + num); r++) {
			for (c = 0; c < mField.length; c++) {
				mData[r][c] = null;
			}
			mData[r] = null;
		}
		for (r = start_r; r < count - num; r++) {
			mData[r] = mData[r + num];
			mData[r + num] = null;
		}
		count -= num;
	}

	/**
	 * Replaces all contents with the table parsed from data at offset. Returns false for null data
	 * or for any exception, such as reading past the end of truncated data.
	 */
	public boolean setData(byte[] data, int offset)
	{
		int				i, r, c, p, rnum, cnum, sp;
		
		try {
			release();
			p = offset;

			if (data != null) {
				cnum = Util.byteToShort(data, p);
				p += 2;
				rnum = Util.byteToShort(data, p);
				count = rnum;
				p += 2;

				mField = new int[cnum + 1];

				for (i = 0; i < cnum; i++) {
					mField[i] = data[p] & 0xff;
					p++;
				}
				oid = cnum;
				mField[oid] = CDB_FIELD_INT;

				if (rnum > 0) {
					// strings follow the fixed-size part of all records
					sp = 0;
					for (c = 0; c < cnum; c++) {
						switch (mField[c]) {
						case CDB_FIELD_SHORT:
							sp += 2;
							break;
						case CDB_FIELD_BYTE:
							sp++;
							break;
						case CDB_FIELD_INT:
							sp += 4;
							break;
						}
					}
					sp=sp*rnum + p;

					mData = new CDbVal[rnum][];
					for (r = 0; r < rnum; r++) {
						mData[r] = new CDbVal[cnum + 1];
						for (c = 0; c < cnum + 1; c++) {
							mData[r][c] = new CDbVal();
						}
					}
					for (r = 0; r < rnum; r++) {
						mData[r][cnum].mInt = mOID;
						mOID++;

						for (c = 0 ; c < cnum; c++) {
							switch (mField[c]) {
							case CDB_FIELD_SHORT:
								mData[r][c].mInt = Util.byteToShort(data, p);
								p += 2;
								break;
							case CDB_FIELD_BYTE:
								mData[r][c].mInt = data[p] & 0xff;
								p++;
								break;
							case CDB_FIELD_INT:
								mData[r][c].mInt = Util.byteToInt(data, p);
								p += 4;
								break;
							case CDB_FIELD_STRING:
								// A lone zero byte is read back as null, which is why both null
								// and "" are written as just a terminator.
								if (data[sp] == 0) {
									mData[r][c].mStr = null;
								} else {
									i = sp;
									do {
										sp++;
									} while (data[sp] != 0);
									mData[r][c].mStr = new String(data, i, sp - i, "SJIS");
								}
								sp++;
								break;
							}
						}
					}
					return true;
				}
				// A table with no records keeps its field layout, so addRecord can still add rows.
				mData = null;
				count = 0;
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean save(String name)
	{
		boolean				bf;
		byte[]				data;
		
		data = getData();
		bf = (data != null);
		if (bf) {
			bf = core.saveRecord(name + ".inf", data);
		}
		Log.v("DataBase::save[" + name + "] -> " + bf);
		return bf;
	}

	/**
	 * Mirrors setData, writing the header, the type bytes, every record's numeric values, then
	 * every string followed by a zero. Returns null if writing throws.
	 */
	public byte[] getData()
	{
		int			i, r, c;
		byte[]		b;
		byte[]		data = null;
		
		ByteArrayOutputStream out = null;

		try {
			out = new ByteArrayOutputStream();

			b = new byte[4];

			Util.shortToByte(b, 0, mField.length - 1);
			out.write(b, 0, 2);            //FIELDNUM
			Util.shortToByte(b, 0, count);
			out.write(b, 0, 2);            //RECORDNUM
			for (i = 0; i < mField.length - 1; i++) {
				out.write(mField[i] & 0xff);     //FIELD(T/S/B/I)
			}
			for (r = 0; r < count; r++) {
				for (c = 0; c < mField.length - 1; c++) {
					switch (mField[c]) {
					case CDB_FIELD_SHORT:
						Util.shortToByte(b, 0, mData[r][c].mInt);
						out.write(b, 0, 2);
						break;
					case CDB_FIELD_BYTE:
						out.write(mData[r][c].mInt & 0xff);
						break;
					case CDB_FIELD_INT:
						Util.intToByte(b, 0, mData[r][c].mInt);
						out.write(b, 0, 4);
						break;
					}
				}
			}
			for (r = 0; r < count; r++) {
				for (c = 0; c < mField.length - 1; c++) {
					if (mField[c] == CDB_FIELD_STRING) {
						if (mData[r][c].mStr != null) {
							b = mData[r][c].mStr.getBytes("SJIS");
							out.write(b, 0, b.length);
						}
						out.write(0);
					}
				}
			}
			data = out.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e2) {
				}
			}
		}
		return data;
	}

	/**
	 * Type codes as they appear in the type bytes; string fields take no space in the numeric
	 * block.
	 */
	private static final int	CDB_FIELD_SHORT = 0;
	private static final int	CDB_FIELD_BYTE = 1;
	private static final int	CDB_FIELD_STRING = 2;
	private static final int	CDB_FIELD_INT = 3;

	/**
	 * One cell; string columns use mStr, and every other column uses mInt.
	 */
	class CDbVal {

		public int		mInt;
		public String	mStr;

		public CDbVal()
		{
			mInt = 0;
			mStr = null;
		}
	}

}
