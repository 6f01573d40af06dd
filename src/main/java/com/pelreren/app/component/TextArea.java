/*
 * Shows a block of wrapped text inside a child Scroller that it creates on open and keeps sized to
 * its own bounds. setText measures the wrapped height and hands it to the scroller. onDraw then
 * draws the text, clipped to the component and shifted by the scroller's vertical offset.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

public class TextArea extends Component {

	/*
	Definitions
	 */
	// Process Steps
	public final int PC_START_INI = 0;

	// Data Frame
    private final int DF_START = 0;
    private final int DF_IMG_IF = DF_START + 0;
    private final int DF_MAX_NUM = DF_START + 1;

	/*
	Constructor
	 */
    public TextArea() {
        df = null;
        text = "";
        scroller = null;
    }

	/*
	Fields
	 */
	private DataFrame df;
	private String text;

	private Scroller scroller;

	/*
	Implements
	 */
	protected void onOpen() {
		Log.i("[onOpen]");
		// The scroller only exists from here on, so setText and onDraw need onOpen to have run
		// first.
		scroller = new Scroller();
		add(scroller);
		scroller.enable(true);
		scroller.visible(true);
		// Shifts the horizontal bar 20 pixels up from its default spot along the bottom edge.
		scroller.setScrollBarOffset(-20, 0);
        gotoPc(PC_START_INI);
	}

	protected void onClose() {
		Log.i("[onClose]");
        if (scroller != null) {
			scroller = null;
		}
		if (df != null) {
			df.release();
			df = null;
		}
	}

	public void setPos(int x, int y, int w, int h) {
		super.setPos(x, y, w, h);
		if (scroller != null) {
			// The scroller sits at the origin and fills this component.
			scroller.setPos(0, 0, w, h);
		}
	}

	/*
	Interfaces
	 */
	public Scroller getScroller() {
		return scroller;
	}

	public void show() {
		this.enable(true);
		this.visible(true);

		//Start
        joinPc(PC_START_INI);
	}
	
	public void hidden() {
		this.enable(false);
		this.visible(false);
	}

	public void setText(String text) {
		this.text = text;

		// テキスト のサイズ計算
		int textHeight = core.getWrapStringHeight(text, 0, 0, getWidth(), 0xFFFF, 17, 4, '\n');
		// Also resets the scroller to the top; the height is measured at the current width, so a
		// later resize does not re-measure.
		scroller.setContentsSize(getWidth(), textHeight);
	}
	
	/*
	Protected Methods
	 */

	protected void onProc(int pc) {
	}
	
	protected boolean onEvent(int eventId, int wParam, int lParam) {
		return false;
	}

	protected void onDraw(Graphics g, int pc, int ox, int oy) {
		int w = getWidth();
		int h = getHeight();

		g.setColor(0x000000);

		core.setClip(ox, oy, w, h);
		// getScrollY is 0 at the top and negative further down, so adding it moves the text
		// upward.
		core.drawWrapString(g, text, ox, oy + scroller.getScrollY(), w, 0x9999, 17, 4, '\n');
		core.clearClip();
	}
}
