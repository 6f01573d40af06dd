package com.pelreren.fw;

public class GraphicsEx extends Graphics {
	/**
	 * Draw and source coordinates are scaled by 2 for a double-resolution target.
	 */
	private static final int POWER = 2;

	@Override
	public void drawImageEx( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
		super.drawImageEx( texture, x * 2, y * 2, dstW * 2, dstH * 2, srcX * 2, srcY * 2, srcW * 2, srcH * 2, flipHorizontally, flipVertically );
	}

	@Override
	public void drawImageFont( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
		// Fonts skip the doubling, so glyph rectangles pass through unscaled.
		super.drawImageEx( texture, x, y, dstW, dstH, srcX, srcY, srcW, srcH, flipHorizontally, flipVertically );
	}
	
	public void drawImage( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
	}
	
	@Override
	public void drawLine( int x1, int y1, int x2, int y2 ) {
		super.drawLine( x1 * 2, y1 * 2, x2 * 2, y2 * 2 );
	}


}
