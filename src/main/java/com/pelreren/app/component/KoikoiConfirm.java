/*
 * Shows a dialog offering koikoi or agari plus a check toggle. onOpen loads the slice image and
 * creates three buttons whose event ids are EVID_BUTTON plus their index, so the koikoi and agari
 * buttons raise EVENT_KOIKOI and EVENT_AGARI directly. show starts a fade-in through PC_OPEN_INI
 * and PC_OPEN; a koikoi or agari press while in PC_IDLE forwards the event with sendEvent and
 * starts a fade-out through PC_CLOSE_INI and PC_CLOSE, which ends by hiding and disabling the
 * component. alpha, stepped by onProc, sets the dimmed backdrop drawn in onDraw.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

public class KoikoiConfirm extends Component {
	public static final int EVID_BUTTON = 0x100;
	/**
	 * These equal EVID_BUTTON + BUTTON_KOIKOI and + BUTTON_AGARI, so a button press arrives here
	 * under the same id.
	 */
	public static final int EVENT_KOIKOI = EVID_BUTTON + 0x00;
	public static final int EVENT_AGARI = EVID_BUTTON + 0x01;
	private final int PC_OPEN_INI = 0;
	private final int PC_OPEN = 1;
	private final int PC_IDLE = 16;
	private final int PC_CLOSE_INI = 32;
	private final int PC_CLOSE = 33;
	private Button[] buttons;
	private int alpha;
	public static final int BUTTON_KOIKOI = 0;
	public static final int BUTTON_AGARI = 1;
	public static final int BUTTON_CHECK = 2;
	public static final int BUTTON_MAX = 3;
	private final int DF_IMG_START = 0;
	private final int DF_IMG_IF = DF_IMG_START + 0;
	private final int DF_MAX_NUM = 2;
	private DataFrame mDf = null;
	private boolean bCheckMode = false;

	public KoikoiConfirm() {
		
	}

	/**
	 * 初期化処理 
	 */
	@Override
	protected void onOpen() {
		
		Log.i(String.format("[KoikoiConfirm.onOpen]"));
		
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);
		
		core.usePackFile("game.dcz");
		mDf.loadData(DF_IMG_START, DataCache.TYPE_SLICE, "game_00");
				
		buttons = new Button[BUTTON_MAX];
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new Button();
			buttons[i].setEventId(EVID_BUTTON + i);
			add(buttons[i]);
		}
		buttons[BUTTON_KOIKOI].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 14, 15);
		buttons[BUTTON_KOIKOI].setPos(0, 170, 104, 104, 17);
		buttons[BUTTON_AGARI].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 16, 17);
		buttons[BUTTON_AGARI].setPos(208, 170, 104, 104, 17);
		buttons[BUTTON_CHECK].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 18, 18);
		buttons[BUTTON_CHECK].setPos(140, 188, 30, 60, 17);
		
		// onOpen ends idle with alpha still at its default of 0 until show starts the fade-in.
		gotoPc(PC_IDLE);
	}

	/**
	 * 解放処理
	 */
	@Override
	protected void onClose() {
		Log.i(String.format("[KoikoiConfirm.onClose]"));
		for (int i=0; i<buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].release();
				buttons[i] = null;
			}
		}
		if (mDf != null) {
			mDf.release();
			mDf = null;
		}
	}

	/**
	 * 処理
	 */
	@Override
	protected void onProc(int pc) {
		switch (pc) {
		case PC_OPEN_INI:
			alpha = 0;
			gotoPc(PC_OPEN);
			break;
		case PC_OPEN:
			// Steps 32 per call: after 8 steps alpha reaches 256, is clamped to 255 and the state
			// goes idle.
			alpha += 32;
			if (alpha >= 0xFF) {
				alpha = 0xFF;
				gotoPc(PC_IDLE);
			}
			break;
		case PC_IDLE:
			break;
		case PC_CLOSE_INI:
			alpha = 0xFF;
			gotoPc(PC_CLOSE);
			break;
		case PC_CLOSE:
			// From 255 it falls by 32 to -1 after 8 steps, then clamps to 0, returns to idle and
			// hides and disables the dialog.
			alpha -= 32;
			if (alpha < 0) {
				alpha = 0;
				gotoPc(PC_IDLE);
				visible(false);
				enable(false);
			}
			break;
		}
	}

	/**
	 * イベント処理
	 */
	@Override
	protected boolean onEvent(int eventId, int wParam, int lParam) {
		boolean bHandled = false;
		switch (eventId) {
		case EVENT_KOIKOI:
			// Accepted only while idle, so presses during a fade are consumed but ignored; the
			// event is forwarded before the fade-out begins.
			if (getPc() == PC_IDLE){
				sendEvent(EVENT_KOIKOI);
				joinPc(PC_CLOSE_INI);
			}
			bHandled = true;
			break;
		case EVENT_AGARI:
			if (getPc() == PC_IDLE){
				sendEvent(EVENT_AGARI);
				joinPc(PC_CLOSE_INI);
			}
			bHandled = true;
			break;
		// The check button toggles check mode, which hides the koikoi and agari buttons.
		case EVID_BUTTON + BUTTON_CHECK:
			if (getPc() == PC_IDLE){
				bCheckMode = !bCheckMode;
				if (bCheckMode) {
					// Image slices 19 and 18 mark the two toggle states of the check button.
					buttons[BUTTON_CHECK].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 19, 19);
				} else {
					buttons[BUTTON_CHECK].setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF)), 18, 18);
				}
				buttons[BUTTON_AGARI].enable(!bCheckMode);
				buttons[BUTTON_AGARI].visible(!bCheckMode);
				buttons[BUTTON_KOIKOI].enable(!bCheckMode);
				buttons[BUTTON_KOIKOI].visible(!bCheckMode);
			}
			bHandled = true;
			break;
		}
		return bHandled;
	}

	/**
	 * 表示開始
	 */
	public void show() {
		setPos(0, 0, 320, 480);
		joinPc(PC_OPEN_INI);
		visible(true);
		enable(true);
	}

	@Override
	protected boolean onTap(int x, int y) {
		return  ! bCheckMode;
	}

	/**
	 * 描画処理（背景）
	 */
	@Override
	protected void onDraw(Graphics g, int pc, int ox, int oy) {
		g.setAlpha(alpha);
		if ( ! bCheckMode){
			g.setColor(0x000000);
			// Backdrop reaches about half opacity at full fade, e.g. alpha 255 gives 128 and alpha
			// 128 gives 64.
			g.setAlpha(alpha * 128 / 255);
			g.fillRect(ox, oy, getWidth(), getHeight());
			// After the fill alpha is reset to 255; in check mode no backdrop is drawn and alpha
			// stays at the fade value.
			g.setAlpha(255);
		}
	}

	/**
	 * 描画処理（前景）
	 */
	@Override
	protected void onDrawOverlay(Graphics g, int pc, int ox, int oy) {
		// Overlay drawing always starts from full opacity.
		g.setAlpha(255);
	}

}
