/*
 * Adapts Core to a screen twice the logical resolution. Incoming gesture coordinates are halved
 * before Core sees them. Clip rectangles and text positions from game code are doubled and checked
 * against a 640x960 area. Strings are rendered glyph by glyph from an image font, and wrapped text
 * is measured and drawn by the same line-breaking rules.
 */
package com.pelreren.fw;

import javax.microedition.khronos.opengles.GL10;

public class CoreEx extends Core {

	private static final int	POWER		= 2;
	
	@Override
	protected void initImageFont(GL10 gl) {
		imageFont = new ImageFont();
		imageFont.init( gl, 3, 512,512,Math.round(34/fontScale) );
	}

	@Override
	public boolean onEvent(int eventId, int wParam, int lParam, Object sender){
		short x, y, mx, my;
		switch(eventId) {
		case -2147483648:
		case -2147483647:
		case -2147483646:
		case -2147483645:
		case -2147483644:
		case -2147483643:
		case -2147483642:
		case -2147483641:
		case -2147483640:
		case -2147483639:
			// For every gesture code, the packed x/y in wParam and mx/my in lParam are unpacked,
			// halved and repacked. For example, x 300, y 500 becomes 150, 250. The & 0x0000FFFF
			// stops a negative x from filling the y half.
			x =(short)(wParam);
			y =(short)(wParam>>16);
			mx = (short)(lParam);
			my = (short)(lParam>>16);
			x /= POWER; y /= POWER;
			mx /= POWER; my /= POWER;
			wParam = (y<<16) | (x & 0x0000FFFF);
			lParam = (my<<16) | (mx & 0x0000FFFF);
			break;
		}
		return super.onEvent(eventId, wParam, lParam, sender);
	}

	@Override
	public void setClip(int x, int y, int w, int h) {
		// Pending draws are flushed first so they use the old clip.
		graphics.presentDrawBuffer();

		x *= POWER;
		y *= POWER;
		w *= POWER;
		h *= POWER;
		// Screen内に補正
		if (x < 640 && (x+w) >= 640) {
			// For example, logical x 300 and w 30 become 600 and 60, ending at 660, so w is cut to
			// 40. Only a rectangle starting inside the screen is trimmed.
			w = 640 - x;
		}
		if (y < 960 && (y+h) >= 960) {
			h = 960 - y;
		}
		view.setScreenClip(x, y, w, h);
	}

	@Override
	public void drawString(Graphics g, String str, int x, int y, int anchor) {
		x *= POWER;
		y *= POWER;
		// x and y are doubled but font sizes are not, so positions are logical while glyphs are
		// measured in screen pixels.
		if( str==null || str.length()==0 ) return;

		int pointer = 0;
		int index = 0;
		char c = str.charAt(pointer);
		
		int iSrc_x, iSrc_y;
		int fontImageWidth = imageFont.getFontWidth();
		int fontImageHeight= imageFont.getFontHeight();
		int fontWidth = Math.round(fontImageWidth*fontScale);
		int fontHeight= Math.round(fontImageHeight*fontScale);

		int allWidth = 0;	
		// This first pass measures the whole width: control characters add nothing and half-size
		// characters add half a font width. The anchor flags then shift x and y once for the whole
		// string.
		while( c != 0 ){
			if( Character.isISOControl(c) ){ }
			else if( isHalfSizeChar(c) ) allWidth+=fontWidth/2;
			else allWidth+=fontWidth;
			pointer++;
			if( pointer>=str.length() ) break;
			c = str.charAt(pointer);			
		}

		if((anchor&Util.G_RIGHT)!=0) x -= allWidth;
		else if((anchor&Util.G_HCENTER)!=0) x -= allWidth/2;

		if((anchor&Util.G_BOTTOM)!=0) y -= fontHeight;		
		else if((anchor&Util.G_VCENTER)!=0) y -= fontHeight/2;

		pointer = 0;
		c = str.charAt(pointer);		
		while( c != 0 ){
			if( Character.isISOControl(c) ){ /* ignore char.*/ }
			else {
				int val = imageFont.getFontValue(c);
				// A zero value means the glyph is not in the font images. After flushing, if
				// appendChar adds it, the loop retries the same character without advancing.
				// Otherwise it is drawn from value 0, which is image 0, cell 0,0.
				if( val==0 ){
					g.presentDrawBuffer();
					if (imageFont.appendChar(g, c)) {
						continue;
					}
				}
				// val packs the image index in bits 16-31, the column in 8-15 and the row in 0-7.
				// The cell sizes turn column and row into source pixels.
				index = (val>>16)&0xFFFF;
				iSrc_x = ((val>>8)&0x00FF) * fontImageWidth;
				iSrc_y = ((val>>0)&0x00FF) * fontImageHeight;

				// fontWidth/fontHeight
				if ((x+fontWidth) >= 0 && x < 640 &&
					(y+fontHeight) >= 0 && y < 960) {
					// Glyphs wholly outside 640x960 are skipped, but x still advances.
					g.changeDrawMode(Graphics.DRAW_MODE_FONT);
					g.drawImageFont(imageFont.getImage(index), x, y,
							fontWidth, fontHeight,
							iSrc_x, iSrc_y, fontImageWidth, fontImageHeight,
							false, false
					);
				}
				if( isHalfSizeChar(c) ) x+=fontWidth/2;
				else x+=fontWidth;
			}
			pointer++;
			if( pointer>=str.length() ) return;
			c = str.charAt(pointer);			
		}
	}

	@Override
	public int drawWrapString(Graphics g, String str, int strlen, int x, int y, int w, int h, int anchor, int l_space, char r_code) {
		// Only w and h are doubled. x and y stay logical for drawString to double, while dx-x
		// measures the line in screen pixels.
		w *= POWER;
		h *= POWER;

		int dx = x;
		
		if( str==null || str.length()==0 ) return y;
		String rest = "";
		int charDrawNum = 0;
		int pointer = -1;
		int drawX = x;
		int drawY = y;

		char c;
		int fontImageWidth = imageFont.getFontWidth();
		int fontImageHeight= imageFont.getFontHeight();
		int fontWidth = Math.round(fontImageWidth*fontScale);
		int fontHeight= Math.round(fontImageHeight*fontScale);
		// Half of fontHeight is one glyph's height in logical units, since drawY is a logical y.
		int line_space = l_space + fontHeight/2;
		
		while( true ){
			if( charDrawNum>=strlen ) break;							// char num.
			if( drawY-y>h ) break;										// height.

			pointer++;
			if( pointer>=str.length() ) break;
			c = str.charAt(pointer);

			// r_code forces a line break: the pending text is drawn and the next line starts at x.
			if( c==r_code ){
				drawString(g, rest, drawX, drawY, anchor);
				rest = "";
				drawX = x;
				dx = x;
				drawY+=line_space;
				continue;
			}
			if( Character.isISOControl(c) ){ /* ignore char.*/ }
			else{ 
				if( isHalfSizeChar(c) ) dx+=fontWidth/2;
				else dx+=fontWidth;
				// Once the width reaches w, the text so far is drawn and c starts the next line.
				// '。' and '、' are exempt, so they stay at the end of the full line.
				if( dx-x>=w ){
					if (c != '。' && c != '、') {
						drawString(g, rest, drawX, drawY, anchor);
						rest = "";
						drawY+=line_space;
						drawX = x;
						if( isHalfSizeChar(c) ) dx=x+fontWidth/2;
						else dx=x+fontWidth;
					}
				}
				rest += c;
				charDrawNum++;
			}
		}
		if( !rest.equals("") ){ drawString(g,rest,drawX,drawY,anchor); }
		// Returns the y of the last line drawn, not the y below it.
		return drawY;
	}

	@Override
	public int getWrapStringHeight(String str, int strlen, int x, int y, int w, int h, int anchor, int l_space, char r_code) {
		w *= POWER;
		h *= POWER;

		int dx = x;
		
		if( str==null || str.length()==0 ) return y;
		int charDrawNum = 0;
		int pointer = -1;
		int drawY = y;

		char c;
		int fontImageWidth = imageFont.getFontWidth();
		int fontImageHeight= imageFont.getFontHeight();
		int fontWidth = Math.round(fontImageWidth*fontScale);
		int fontHeight= Math.round(fontImageHeight*fontScale);
		int line_space = l_space + fontHeight/2;
		
		while( true ){
			if( charDrawNum>=strlen ) break;							// char num.
			if( drawY-y>h ) break;										// height.

			pointer++;
			if( pointer>=str.length() ) break;
			c = str.charAt(pointer);

			if( c==r_code ){
				dx = x;
				drawY+=line_space;
				continue;
			}
			if( Character.isISOControl(c) ){ /* ignore char.*/ }
			else{ 
				if( isHalfSizeChar(c) ) dx+=fontWidth/2;
				else dx+=fontWidth;
				if( dx-x>=w ){
					if (c != '。' && c != '、') {
						drawY+=line_space;
						if( isHalfSizeChar(c) ) dx=x+fontWidth/2;
						else dx=x+fontWidth;
					}
				}
				charDrawNum++;
			}
		}
		// A partly filled last line adds one more line_space, so the result is the y just below
		// the text. After a trailing r_code, dx equals x and nothing is added.
		if( dx != x ){
			drawY += line_space;
		}

		return drawY;
	}
}
