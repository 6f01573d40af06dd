/*
 * Holds fixed app-wide sizes and rates: record buffer sizes, font height, a 320 by 480 screen, and
 * a frame rate of 30 per second.
 */
package com.pelreren.app;

public class AppConfig {
	static public final int RECORD_FNAME_SIZE = 16;
	static public final int RECORD_BLOCK_SIZE = 128*8;	//1024;
	static public final int MAX_RECORD = 10*8;			//80;
	static public final int RECORD_SIZE = 40960;

	static public final int FONT_SIZE = 16+1;
	
	static public final int SCREEN_WIDTH = 320;
	static public final int SCREEN_HEIGHT = 480;
	static public final int FPS = 30;

}
