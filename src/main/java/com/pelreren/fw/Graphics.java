/*
 * Batches quads into direct int buffers in 16.16 fixed point and sends them to OpenGL ES 1.x as
 * triangle lists. Each draw call writes six vertices (two triangles) with positions, texture
 * coordinates and per-vertex colors. The batch is flushed when the texture or draw mode changes,
 * when it reaches DRAW_MAX quads, or at endDraw. Calls must come in order: init once, update with
 * the current GL, then beginDraw, drawing calls, endDraw. Blend and texture state is cached so
 * repeated values skip GL calls.
 */
package com.pelreren.fw;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Graphics {
	// 16.16 fixed point
	public static final int FIXED_HALF = 32768;
	public static final int FIXED_ONE = 65536;
	
	/**
	 * Mode of the current batch; presentDrawBuffer picks blend function and texture environment
	 * from it, and NONE leaves both unchanged.
	 */
	public static final int DRAW_MODE_NONE = 0;
	public static final int DRAW_MODE_FONT = 1;
	public static final int DRAW_MODE_IMAGE = 2;
	public static final int DRAW_MODE_POLY = 3;
	
	/**
	 * Scratch data for one quad: six x,y vertices (12 ints), six u,v pairs, and six RGBA colors
	 * (24 ints); mImageColors carries alpha in all four channels.
	 */
	private int[] mSquareVertices = new int[12];
	private int[] mTexCoords = new int[12];
	private int[] mSquareColors = new int[24];
	private int[] mImageColors = new int[24];
	
	private int mCurrentColorRed;
	private int mCurrentColorGreen;
	private int mCurrentColorBlue;
	private int mCurrentAlpha;
	
	private int mDrawMode;
	private int mBlendMode;
	private int mSrcBlend;
	private int mDstBlend;
	private static final int TEXTURE_NONE = 0; // 0は無効なテクスチャＩＤ
	/**
	 * GL texture name of the pending batch; a different texture forces a flush first.
	 */
	private int mTextureCache;
	/**
	 * Quads written since the last flush; each becomes six vertices in glDrawArrays.
	 */
	private int mDrawCnt;
	private final int DRAW_MAX = 1000;

	private ByteBuffer mVbb;
	private IntBuffer mVertexBuffer;
	private ByteBuffer mTbb;
	private IntBuffer mTextureBuffer;
	private ByteBuffer mCbb;
	private IntBuffer mColorBuffer;
	
	private GL10 mGl;

	public Graphics() {
		
	}
	
	/**
	 * Must run before drawing, since it allocates the batch buffers at ints per quad × 4 bytes ×
	 * DRAW_MAX, e.g. 12*4*1000 = 48000 bytes for positions; color starts white and alpha opaque.
	 */
	public boolean init() {
		setColor( 0x00FFFFFF );
		
		setAlpha( 0xFF );
		
		mVbb = ByteBuffer.allocateDirect( mSquareVertices.length * 4 * DRAW_MAX);
		mTbb = ByteBuffer.allocateDirect( mTexCoords.length * 4 * DRAW_MAX);
		mCbb = ByteBuffer.allocateDirect( mSquareColors.length * 4 * DRAW_MAX);
		
		// Native byte order lets GL read the ints as they were written.
		mVbb.order( ByteOrder.nativeOrder() );
		mTbb.order( ByteOrder.nativeOrder() );
		mCbb.order( ByteOrder.nativeOrder() );
		
		mVertexBuffer = mVbb.asIntBuffer();
		mTextureBuffer = mTbb.asIntBuffer();
		mColorBuffer = mCbb.asIntBuffer();

		// -1 matches no GL blend factor, so the first setBlendFunc always issues glBlendFunc.
		mBlendMode = -1;
		mSrcBlend = -1;
		mDstBlend = -1;

		mTextureCache = TEXTURE_NONE;
		
		mDrawCnt = 0;
		
		return true;
	}
	
	/**
	 * Stores the GL used by later flushes and forgets cached blend and texture, so the next flush
	 * reissues them.
	 */
	public void update( GL10 gl ) {
		mGl = gl;
		
		mBlendMode = -1;
		mSrcBlend = -1;
		mDstBlend = -1;

		mTextureCache = TEXTURE_NONE;
	}
	
	public GL10 getGl() {
		return mGl;
	}
	
	/**
	 * Takes 0xRRGGBB, ignoring the top byte, and writes each channel as fixed point into the RGB
	 * slots of all six vertices; 0xFF becomes 255*65536/255 = 65536 (1.0).
	 */
	public void setColor( int rgb ) {
		mCurrentColorRed = ( rgb >> 16 ) & 0xFF;
		mCurrentColorGreen = ( rgb >> 8 ) & 0xFF;
		mCurrentColorBlue = ( rgb >> 0 ) & 0xFF;
		
		mSquareColors[0]  = mSquareColors[4]  = mSquareColors[8]  = mSquareColors[12]  = mSquareColors[16]  = mSquareColors[20]  = mCurrentColorRed * FIXED_ONE / 255;
		mSquareColors[1]  = mSquareColors[5]  = mSquareColors[9]  = mSquareColors[13]  = mSquareColors[17]  = mSquareColors[21]  = mCurrentColorGreen * FIXED_ONE / 255;
		mSquareColors[2]  = mSquareColors[6]  = mSquareColors[10] = mSquareColors[14]  = mSquareColors[18]  = mSquareColors[22]  = mCurrentColorBlue * FIXED_ONE / 255;
	}
	
	/**
	 * Expects 0..255; 128 gives 128*65536/255 = 32896. Filling all four channels of mImageColors
	 * with alpha scales texel color by alpha too, matching the GL_ONE source blend of
	 * DRAW_MODE_IMAGE.
	 */
	public void setAlpha( int alpha ) {
		mCurrentAlpha = alpha;
		
		mSquareColors[3]  = mSquareColors[7]  = mSquareColors[11] = mSquareColors[15]  = mSquareColors[19]  = mSquareColors[23]  = mCurrentAlpha * FIXED_ONE / 255;
		
		
		mImageColors[0]  = mImageColors[4]  = mImageColors[8]  = mImageColors[12]  = mImageColors[16]  = mImageColors[20]  = mCurrentAlpha * FIXED_ONE / 255;
		mImageColors[1]  = mImageColors[5]  = mImageColors[9]  = mImageColors[13]  = mImageColors[17]  = mImageColors[21]  = mCurrentAlpha * FIXED_ONE / 255;
		mImageColors[2]  = mImageColors[6]  = mImageColors[10] = mImageColors[14]  = mImageColors[18]  = mImageColors[22]  = mCurrentAlpha * FIXED_ONE / 255;
		mImageColors[3]  = mImageColors[7]  = mImageColors[11] = mImageColors[15]  = mImageColors[19]  = mImageColors[23]  = mCurrentAlpha * FIXED_ONE / 255;
		
	}
	
	/**
	 * Drops any unflushed quads and resets the mode to NONE.
	 */
	public void beginDraw() {
		mDrawMode = DRAW_MODE_NONE;
		
		mVertexBuffer.clear();
		mTextureBuffer.clear();
		mColorBuffer.clear();

		mDrawCnt = 0;
	}
	
	/**
	 * Flushes pending quads under the old mode first, because a flush applies one mode to its
	 * whole batch.
	 */
	public void changeDrawMode( int newDrawMode ) {
		if ( newDrawMode != mDrawMode ) {
			presentDrawBuffer();
			mDrawMode = newDrawMode;
		}
	}
	
	public void endDraw() {
		presentDrawBuffer();
	}
	
	/**
	 * Appends one quad of dstW×dstH at (x,y) sampling the source rectangle in texel units; a null
	 * texture gives a flat quad. Colors follow mDrawMode at call time, so set the mode before
	 * drawing.
	 */
	public void drawImageEx( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
		int tex = ( texture != null ) ? texture.getTexture() : TEXTURE_NONE;
		// A batch binds only one texture, so a change flushes first.
		if ( mTextureCache != tex ) {
			presentDrawBuffer();
			mTextureCache = tex;
		}
		
		// Width and height of 1 keep the divisions below defined when there is no texture.
		final int IMAGE_WIDTH = 1;
		final int IMAGE_HEIGHT = 1;
		int imageWidth = IMAGE_WIDTH;
		int imageHeight = IMAGE_HEIGHT;
		if ( tex != TEXTURE_NONE ) {
			imageWidth = texture.getWidth();
			imageHeight = texture.getHeight();
		}
		
		// Positions in 16.16: x=10 gives 655360.
		int l = FIXED_ONE * x;
		int r = FIXED_ONE * ( x + dstW );
		int t = FIXED_ONE * y;
		int b = FIXED_ONE * ( y + dstH );
		
		// two triangles: (l,t)(r,t)(l,b) and (l,b)(r,t)(r,b)
		mSquareVertices[0] = mSquareVertices[4] = mSquareVertices[6] = l;
		mSquareVertices[2] = mSquareVertices[8] = mSquareVertices[10] = r;
		mSquareVertices[1] = mSquareVertices[3] = mSquareVertices[9] = t;
		mSquareVertices[5] = mSquareVertices[7] = mSquareVertices[11] = b;
		
		// Normalized to 0..1: srcX=16, srcW=32 on a 64-wide image gives u0=16384 (0.25) and
		// u1=49152 (0.75).
		int u0 = FIXED_ONE * srcX / imageWidth;
		int u1 = FIXED_ONE * ( srcX + srcW ) / imageWidth;
		int v0 = FIXED_ONE * srcY / imageHeight;
		int v1 = FIXED_ONE * ( srcY + srcH ) / imageHeight;
		
		// Flipping swaps the coordinate pair, not the vertices, so triangle winding stays the
		// same.
		mTexCoords[0] = mTexCoords[4] = mTexCoords[6] = flipHorizontally ? u1 : u0;
		mTexCoords[2] = mTexCoords[8] = mTexCoords[10] = flipHorizontally ? u0 : u1;
		mTexCoords[1] = mTexCoords[3] = mTexCoords[9] = flipVertically ? v1 : v0;
		mTexCoords[5] = mTexCoords[7] = mTexCoords[11] = flipVertically ? v0 : v1;
		
		mVertexBuffer.put( mSquareVertices );
		mTextureBuffer.put( mTexCoords );
		if ( mDrawMode == DRAW_MODE_IMAGE ) {
			mColorBuffer.put( mImageColors );
		} else {
			mColorBuffer.put( mSquareColors );
		}
		
		mDrawCnt++;
		
		// At DRAW_MAX quads the buffers are full, so the count is logged and the batch flushed
		// before another put.
		if ( mDrawCnt >= DRAW_MAX ) {
			Log.e( "[Graphics::drawImageEx] 描画量が範囲を超えています！ " + mDrawCnt );
			presentDrawBuffer();
		}
	}
	
	public void presentDrawBuffer() {
		// An empty batch touches no GL state.
		if ( mDrawCnt == 0 ) {
			return;
		}

		// Rewinds after the puts so each pointer starts at the first quad.
		mVertexBuffer.position( 0 );
		mTextureBuffer.position( 0 );
		mColorBuffer.position( 0 );

		mGl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		mGl.glVertexPointer( 2, GL10.GL_FIXED, 0, mVertexBuffer );

		mGl.glEnableClientState( GL10.GL_COLOR_ARRAY );
		mGl.glColorPointer( 4, GL10.GL_FIXED, 0, mColorBuffer );

		// Untextured batches disable the texcoord array and bind texture 0 so flat quads don't
		// sample a leftover texture.
		if ( mTextureCache != TEXTURE_NONE ) {
			mGl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			mGl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, mTextureBuffer );
			mGl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureCache );
		} else {
			mGl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			mGl.glBindTexture( GL10.GL_TEXTURE_2D, TEXTURE_NONE );
		}
		
		// FONT and POLY blend by source alpha; IMAGE adds source color as is, relying on
		// alpha-scaled colors.
		switch ( mDrawMode ) {
		case DRAW_MODE_FONT:
			setBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
			mGl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND );
			break;
		case DRAW_MODE_IMAGE:
			setBlendFunc( GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA );
			mGl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
			break;
		case DRAW_MODE_POLY:
			setBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
			mGl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
			break;
		default:
			break;
		}
		
		mGl.glLoadIdentity();
		// Six vertices per quad.
		mGl.glDrawArrays( GL10.GL_TRIANGLES, 0, mDrawCnt * 6 );

		// clear resets position to 0 and limit to capacity for the next batch.
		mVertexBuffer.clear();
		mTextureBuffer.clear();
		mColorBuffer.clear();

		mDrawCnt = 0;
	}

	public void drawImageFont( Image texture, int x, int y, int dstW, int dstH, int srcX, int srcY, int srcW, int srcH, boolean flipHorizontally, boolean flipVertically ) {
	}

	public void drawLine( int x1, int y1, int x2, int y2 ) {
	}

	/**
	 * Outlines via four drawLine calls, top, bottom, left, right, so its output is whatever
	 * drawLine produces, including subclass overrides.
	 */
	public void drawRect( int x, int y, int w, int h ) {
		drawLine( x, y, x + w, y );
		drawLine( x, y + h, x + w, y + h );
		drawLine( x, y, x, y + h );
		drawLine( x + w, y, x + w, y + h );
	}
	
	/**
	 * A null texture with a zero source rectangle yields a flat quad in the current color and
	 * alpha.
	 */
	public void fillRect( int x, int y, int w, int h ) {
		changeDrawMode( Graphics.DRAW_MODE_POLY );
		drawImageEx( null, x, y, w, h, 0, 0, 0, 0, false, false );
	}
	
	/**
	 * Skips glBlendFunc when the pair equals the last one sent; update clears this cache.
	 */
	public void setBlendFunc( int src, int dst ) {
		if ( mSrcBlend == src && mDstBlend == dst ) {
			return;
		}
		mGl.glBlendFunc( src, dst );
		mSrcBlend = src;
		mDstBlend = dst;
	}

}
