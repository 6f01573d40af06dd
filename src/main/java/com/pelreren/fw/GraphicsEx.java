/*
 * Doubles logical coordinates before passing them to Graphics, except for font quads.
 */
package com.pelreren.fw;

public class GraphicsEx extends Graphics {
	private static final int POWER = 2;

	@Override
	public void drawImageEx( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
		// The source rectangle doubles too, so texels are addressed at twice the logical units;
		// (10,5) becomes (20,10).
		super.drawImageEx( texture, x * POWER, y * POWER, dstW * POWER, dstH * POWER, srcX * POWER, srcY * POWER, srcW * POWER, srcH * POWER, flipHorizontally, flipVertically );
	}

	@Override
	public void drawImageFont( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
		// Calls the base drawImageEx directly, bypassing the override above, so font quads keep
		// unscaled coordinates.
		super.drawImageEx( texture, x, y, dstW, dstH, srcX, srcY, srcW, srcH, flipHorizontally, flipVertically );
	}
	
	public void drawImage( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
	}
	
	@Override
	public void drawLine( int x1, int y1, int x2, int y2 ) {
		// Both endpoints double before the base drawLine.
		super.drawLine( x1 * POWER, y1 * POWER, x2 * POWER, y2 * POWER );
	}


}
