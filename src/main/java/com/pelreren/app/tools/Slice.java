/*
 * Loads sprite layout data from a binary file and draws with it from one image slot held by Core.
 * The data has three levels: slices are source rectangles in the image, patterns place several
 * slices at offsets, and animations are sequences of pattern ids. drawAnime picks a pattern for an
 * animation frame, drawPattern draws its slices, and drawSlice copies one rectangle through
 * core.drawImage. create or openData must succeed before any draw or getter, and release closes
 * the image slot and drops the tables.
 */
package com.pelreren.app.tools;

import com.pelreren.fw.Core;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.Util;

public class Slice {

	private Core core;

	// data
	public final int SLICE_X = 0;
	public final int SLICE_Y = 1;
	public final int SLICE_W = 2;
	public final int SLICE_H = 3;
	public final int CSLICE_SLICE_SIZE = 4;
	/**
	 * Each row holds the x, y, width and height in pixels of one source rectangle.
	 */
	private int[][] mSlice;

	public final int PATTERN_ID = 0;
	public final int PATTERN_FLAG = 1;
	public final int PATTERN_X = 2;
	public final int PATTERN_Y = 3;
	public final int CSLICE_PATTERN_SIZE = 4;
	/**
	 * mPattern[pattern][part] holds slice id, flag and x/y offsets.
	 */
	private int[][][] mPattern;

	public final int ANIME_ID = 0;
	public final int CSLICE_ANIME_SIZE = 1;
	/**
	 * mAnime[anime][frame][ANIME_ID] holds a pattern id.
	 */
	private int[][][] mAnime;

	/**
	 * Image slot passed to Core; -1 means there is nothing to close.
	 */
	private int mImgNum;

	public Slice(Core pCore) {
		mImgNum = -1;
		core = pCore;
	}

	public Slice(Core pCore, int imgNum, String imgFile, String dataFile) {
		mImgNum = -1;
		core = pCore;
		New(imgNum, imgFile, dataFile);
	}

	public boolean New(int imgNum, String imgFile, String dataFile) {
		return create(imgNum, imgFile, dataFile);
	}

	public boolean create(int imgNum, String imgFile, String dataFile) {
		mImgNum = imgNum;

		// An image is opened only when imgFile is non-null, and if opening fails the data is not
		// read. mImgNum is set even on failure, so release still closes that slot.
		return (((imgFile == null) || core.openImage(mImgNum, imgFile)) && openData(dataFile));
	}

	public boolean openData(int id, String dataFile) {
		// Binds to slot id without opening an image; an image must be loaded in that slot
		// separately.
		mImgNum = id;
		return openData(dataFile);
	}

	public boolean openData(String dataFile) {
		byte[] tmp;
		int tmpOffset;
		int tmpLength;

		// Returns false only when the file is missing; a file shorter than its counts throws
		// ArrayIndexOutOfBoundsException. Each section starts with an unsigned count byte (0 to
		// 255), and a count of 0 leaves that table null.
		tmp = core.getFile(dataFile+".bin");
		if (tmp == null) return false;
		tmpOffset = 0;

		tmpLength = tmp[tmpOffset++] & 0xff;
		if (tmpLength > 0) {
			mSlice = new int[tmpLength][CSLICE_SLICE_SIZE];
			for (int i=0; i<mSlice.length; i++) {
				// Stored in units of 8 pixels: byte 3 becomes 24, and the largest value is 2040.
				mSlice[i][SLICE_X] = (tmp[tmpOffset++] & 0xff) * 8;
				mSlice[i][SLICE_Y] = (tmp[tmpOffset++] & 0xff) * 8;
				mSlice[i][SLICE_W] = (tmp[tmpOffset++] & 0xff) * 8;
				mSlice[i][SLICE_H] = (tmp[tmpOffset++] & 0xff) * 8;
			}
		} else {
			mSlice = null;
		}

		// Pattern
		tmpLength = tmp[tmpOffset++] & 0xff;
		if (tmpLength > 0) {
			mPattern = new int[tmpLength][][];
			for (int i=0; i<mPattern.length; i++) {
				// Each pattern has a part-count byte, then per part a slice-id byte, a flag byte
				// and two 2-byte offsets read by Util.byteToShort, so 6 bytes per part.
				mPattern[i] = new int[tmp[tmpOffset++] & 0xff][CSLICE_PATTERN_SIZE];
				for (int j=0; j<mPattern[i].length; j++) {
					mPattern[i][j][PATTERN_ID] = (tmp[tmpOffset++] & 0xff);
					mPattern[i][j][PATTERN_FLAG] = (tmp[tmpOffset++] & 0xff);
					mPattern[i][j][PATTERN_X] = Util.byteToShort(tmp, tmpOffset);
					tmpOffset += 2;
					mPattern[i][j][PATTERN_Y] = Util.byteToShort(tmp, tmpOffset);
					tmpOffset += 2;
				}
			}
		} else {
			mPattern = null;
		}

		// Anime
		tmpLength = tmp[tmpOffset++] & 0xff;
		if (tmpLength > 0) {
			mAnime = new int[tmpLength][][];
			for (int i=0; i<mAnime.length; i++) {
				// Each animation has a frame-count byte followed by one pattern-id byte per frame.
				mAnime[i] = new int[tmp[tmpOffset++] & 0xff][CSLICE_ANIME_SIZE];
				for (int j=0; j<mAnime[i].length; j++) {
					mAnime[i][j][ANIME_ID] = (tmp[tmpOffset++] & 0xff);
				}
			}
		} else {
			mAnime = null;
		}

		return true;
	}

	public void release() {
		if (mImgNum>=0) {
			core.closeImage(mImgNum);
			mImgNum = -1;
		}

		mSlice = null;
		mPattern = null;
		mAnime = null;
	}

	public void drawAnime(Graphics g, int id, int x, int y, int frame, int trans) {
		// Frames wrap: frame 7 of a 3-frame animation draws frame 1.
		frame = frame % mAnime[id].length;
		drawPattern(g, mAnime[id][frame][ANIME_ID], x, y, trans);
	}

	public void drawAnime(Graphics g, int id, int x, int y, int frame, boolean isFlip) {
		frame = frame % mAnime[id].length;
		drawPattern(g, mAnime[id][frame][ANIME_ID], x, y, 0);
	}

	public void drawAnimeNoLoop(Graphics g, int id, int x, int y, int frame, int trans) {
		// Holds on the last frame: frame 7 of a 3-frame animation draws frame 2.
		frame = (frame >= mAnime[id].length ? mAnime[id].length - 1 : frame);
		drawAnime(g, id, x, y, frame, trans);
	}

	public void drawAnimeNoLoop(Graphics g, int id, int x, int y, int frame, boolean isFlip) {
		frame = (frame >= mAnime[id].length ? mAnime[id].length - 1 : frame);
		drawAnime( g, id, x, y, frame, isFlip);
	}

	public int getAnimeLength(int id) {
		return mAnime[id].length;
	}

	public void drawPattern(Graphics g, int id, int x, int y, int trans) {
		// Parts are drawn from last to first, so part 0 is drawn last, over the others. A nonzero
		// flag passes transform 1 instead of 0, always with anchor 0x0011.
		for (int i=mPattern[id].length-1; i>=0; i--) {
			if (mPattern[id][i][PATTERN_FLAG] != 0) {
				drawSlice(g, mPattern[id][i][PATTERN_ID], x+mPattern[id][i][PATTERN_X], y+mPattern[id][i][PATTERN_Y], 0x0011, 1);
			} else {
				drawSlice(g, mPattern[id][i][PATTERN_ID], x+mPattern[id][i][PATTERN_X], y+mPattern[id][i][PATTERN_Y], 0x0011, 0);
			}
		}
	}

	void drawSlice(Graphics g, int id, int x, int y, int anchor) {
		drawSlice(g, id, x, y, anchor, 0);
	}

	public void drawSlice(Graphics g, int id, int x, int y, int anchor, int trans) {
		// Copies slice id's rectangle from the image slot to (x, y) with the given anchor and
		// transform.
		core.drawImage(g, mImgNum, x, y, mSlice[id][SLICE_X], mSlice[id][SLICE_Y], mSlice[id][SLICE_W], mSlice[id][SLICE_H], anchor, trans);
	}

	public int getX(int id) {
		return mSlice[id][SLICE_X];
	}

	public int getY(int id) {
		return mSlice[id][SLICE_Y];
	}

	public int getWidth(int id) {
		return mSlice[id][SLICE_W];
	}

	public int getHeight(int id) {
		return mSlice[id][SLICE_H];
	}

	/**
	 * Needs all three tables loaded, since a null table throws NullPointerException.
	 */
	public void printDebug() {
		for (int i=0; i<mSlice.length; i++) {
			Log.d(String.format("Slice[%02d] %03d %03d %03d %03d", i,
					mSlice[i][SLICE_X],
					mSlice[i][SLICE_Y],
					mSlice[i][SLICE_W],
					mSlice[i][SLICE_H]));
		}

		for (int i=0; i<mPattern.length; i++) {
			Log.d("Pattern ["+i+"]");
			Log.d(String.format("Pattern [%02d]", i));
			for (int j=0; j<mPattern[i].length; j++) {
				Log.d(String.format("  Pattern [%02d][%02d] %03d %03d %03d %03d", i, j,
						mPattern[i][j][PATTERN_ID],
						mPattern[i][j][PATTERN_FLAG],
						mPattern[i][j][PATTERN_X],
						mPattern[i][j][PATTERN_Y]));
			}
		}

		for (int i=0; i<mAnime.length; i++) {
			Log.d(String.format("Anime [%02d]", i));
			for (int j=0; j<mAnime[i].length; j++) {
				Log.d(String.format("  Anime [%02d][%02d] %03d", i, j,
						mAnime[i][j][ANIME_ID]));
			}
		}
	}
}
