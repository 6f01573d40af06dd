/*
 * Scrolls a viewport over contents larger than itself, with fling momentum, rubber-band dragging
 * and a fading scrollbar thumb. The position is kept as scrollX/scrollY in 0..max plus a temporary
 * drag offset. The getters report it relative to the maximum, so the starting state reads 0 and
 * scrolling away gives negative values. onPan and onFrick feed the drag offset and fling speed;
 * onProc applies and decays the speed each step and fades the thumb; onDraw turns the combined
 * position into thumb rectangles.
 */
package com.pelreren.app.component;

import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

public class Scroller extends Component {
	/*
	Fields
	 */
	private int scrollX = 0;
	private int scrollY = 0;
	
	private int maxScrollX = 0;
	private int maxScrollY = 0;
	
	private int contentsWidth = 0;
	private int contentsHeight = 0;

	private int dragX = 0;
	private int dragY = 0;

	private int speedX = 0;
	private int speedY = 0;
	
	private int alpha = 0;
	
	private boolean visibleHorizontalBar = true;
	private boolean visibleVerticalBar = true;

	private int horizontalBarOffset;
	private int verticalBarOffset;
	
	/*
	Implements
	 */
	protected void onOpen() {
		Log.i("[Scroller::onOpen]");
		visible(true);
        enable(true);
	}

	protected void onClose() {
		Log.i("[Scroller::onClose]");
	}

	/*
	Interfaces
	 */
	public void setContentsSize(int width, int height) {
		contentsWidth = width;
		contentsHeight = height;
		
		if(contentsWidth < getWidth()) contentsWidth = getWidth();
		if(contentsHeight < getHeight()) contentsHeight = getHeight();
		
		// Contents were raised to at least the view size above, so the maxima are never negative;
		// a zero maximum means that axis cannot scroll. Starting at the maximum makes
		// getScrollX/getScrollY return 0.
		maxScrollX = contentsWidth - getWidth();
		maxScrollY = contentsHeight - getHeight();
		scrollX = maxScrollX;
		scrollY = maxScrollY;
	}
	
	/**
	 * Adds a delta and clamps to 0..max; e.g. max 100, scrollY 90 and vy 30 give 100.
	 */
	public void addScroll(int vx, int vy) {
		scrollX += vx;
		scrollY += vy;
		
		if(scrollX < 0) scrollX = 0;
		if(scrollX >= maxScrollX) scrollX = maxScrollX;
		
		if(scrollY < 0) scrollY = 0;
		if(scrollY >= maxScrollY) scrollY = maxScrollY;
	}

	/**
	 * x and y are offsets from the maximum, matching the getters: with max 100, setScroll(0, -30)
	 * leaves scrollY at 70 and getScrollY returns -30.
	 */
	public void setScroll(int x, int y) {
		scrollX = maxScrollX;
		scrollY = maxScrollY;
		
		addScroll(x, y);
	}

	public boolean isScrollLeft() {
		return (scrollX + dragX) < maxScrollX;
	}
	
	public boolean isScrollRight() {
		return (scrollX + dragX) > 0;
	}
	
	public int getScrollX() {
		// Includes the live drag offset, so during a rubber-band drag the value can leave the
		// -max..0 range.
		return (scrollX + dragX) - maxScrollX;
	}
	
	public int getScrollY() {
		return (scrollY + dragY) - maxScrollY;
	}

	public int getContentsWidth() {
		return contentsWidth;
	}
	
	public int getContentsHeight() {
		return contentsHeight;
	}

	public void visibleScrollBar(boolean horizontalBar, boolean verticalBar) {
		visibleHorizontalBar = horizontalBar;
		visibleVerticalBar = verticalBar;
	}

	public void setScrollBarOffset(int horizontalBarOffset, int verticalBarOffset) {
		this.horizontalBarOffset = horizontalBarOffset;
		this.verticalBarOffset = verticalBarOffset;
	}

	/*
	Protected Methods
	 */

	protected void onProc(int pc) {
		if(speedX==0 && speedY==0) {
			if(dragX==0 && dragY==0) {
				if(alpha != 0) {
					// Integer decay, e.g. 128, 115, 103 and so on, reaching 0 once alpha is 1.
					alpha = alpha * 9 / 10;
					if(alpha < 0) alpha = 0;
				}
			} else {
				// Holds the thumb at partial opacity while a drag is in progress.
				alpha = 128;
			}
		} else {
			addScroll(speedX, speedY);
			// Java division truncates toward zero, so speed shrinks to 0 from either sign, e.g. 5,
			// 4, 3, 2, 1, 0.
			speedX = speedX * 4 / 5;
			speedY = speedY * 4 / 5;
		}
	}

	protected boolean onPan(int state, int x, int y, int moveX, int moveY) {
		// Motion on an axis with no scroll range is ignored.
		if(maxScrollX == 0) moveX = 0;
		if(maxScrollY == 0) moveY = 0;
		
		switch(state) {
		case -2147483644:
			// Applies any remaining fling speed at once and stops the fling, then takes
			// moveX/moveY as the drag offset.
			addScroll(speedX, speedY);
			speedX = 0;
			speedY = 0;
			dragX = moveX;
			dragY = moveY;
			break;
		case -2147483643:
			// moveX/moveY replace the drag offset rather than adding to it, so they act as totals
			// since the pan began.
			dragX = moveX;
			dragY = moveY;
			break;
		case -2147483642:
			// Commits the drag into the clamped scroll position and clears the offset.
			addScroll(moveX, moveY);
			dragX = 0;
			dragY = 0;
			break;
		}
		
		// Halves any overshoot past either end: with max 100, scrollX 90 and dragX 30 the combined
		// 120 overshoots by 20, so dragX becomes 20 and the view shows 110.
		if((scrollX + dragX) >= maxScrollX) dragX -= (scrollX + dragX - maxScrollX) / 2;
		if((scrollX + dragX) < 0) dragX -= (scrollX + dragX) / 2;
		if((scrollY + dragY) >= maxScrollY) dragY -= (scrollY + dragY - maxScrollY) / 2;
		if((scrollY + dragY) < 0) dragY -= (scrollY + dragY) / 2;
		
		return true;
	}
	
	protected boolean onFrick(int dx, int dy) {
		// Only stores the speed; onProc applies it on later steps.
		speedX = dx;
		speedY = dy;
		return true;
	}
	
	protected void onDraw(Graphics g, int pc, int ox, int oy) {
		int w = getWidth();
		int h = getHeight();

		int bar_x, bar_y, bar_w, bar_h;
		int item_width, item_height;
		int ratio = 256;
		bar_h = 5;
		
		//Horizontal
		if(visibleHorizontalBar) {
			if(contentsWidth > getWidth()) {
				// Fixed-point scale where 256 means 1: w 100 and contents 400 give ratio 64 and a
				// 25-pixel thumb.
				ratio = w * ratio / contentsWidth;
				item_width = w * ratio / 256;

				// The thumb's left edge counts back from the right: at scrollX 300 (the maximum)
				// bar_x is 75 and bar_w = 100 - 75 - 25 = 0, so the thumb sits at the left; at
				// scrollX 0 it sits at 75. bar_y holds the thumb width here.
				bar_x = (scrollX + dragX)*ratio/256;
				bar_y = item_width;
				bar_w = w - bar_x - bar_y;

				core.setClip(ox, oy, w, h);
				// The thumb uses the fading alpha; alpha goes back to 255 afterwards so later
				// drawing is opaque.
				g.setAlpha(alpha);
				g.setColor(0x999999);
				g.fillRect(ox +bar_w, oy + h - bar_h - 1 + horizontalBarOffset, bar_y, bar_h);
				g.setAlpha(255);
				core.clearClip();
			}
		}
		
		//Vertical
		if(visibleVerticalBar) {
			if(contentsHeight > getHeight()) {
				// The horizontal branch may have changed ratio, so it is reset to 256 before
				// rescaling.
				ratio = 256;
				
				ratio = h * ratio / contentsHeight;
				item_height = h * ratio / 256;
				
				bar_y = (scrollY + dragY)*ratio/256;
				// Mirrors the horizontal case, so the thumb is at the top when scrollY is at its
				// maximum.
				bar_y = h - bar_y - item_height;
				
				core.setClip(ox, oy, w, h);
				g.setAlpha(alpha);
				g.setColor(0x999999);
				g.fillRect(ox + w - bar_h - 1 + verticalBarOffset, oy + bar_y, bar_h, item_height);
				g.setAlpha(255);
				core.clearClip();
			}
		}
	}
}
