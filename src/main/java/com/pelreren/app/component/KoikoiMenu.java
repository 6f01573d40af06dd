/*
 * Provides the in-game menu as a 320×480 overlay that dims the screen and shows four buttons in a
 * 2×2 grid, plus one confirmation dialog. onOpen loads the icon slice and builds the children, and
 * onClose releases them. onEvent turns button presses into events for the parent: option and back
 * are sent at once, while save and give-up first open the dialog under their own ids and send
 * EVENT_SAVE or EVENT_GIVEUP only when it answers yes.
 */
package com.pelreren.app.component;

import com.pelreren.app.AppMain;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Mover;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

public class KoikoiMenu extends Component {

	/** イベントID イベントをMainに受け渡す */
	public static final int EVENT_OPEN = 0x0010;
	public static final int EVENT_CLOSE = 0x0011;
	public static final int EVENT_OPTION = 0x0012;
	public static final int EVENT_SAVE = 0x0013;
	public static final int EVENT_GIVEUP = 0x0014;
	public static final int EVENT_BACK = 0x0015;

	/** 内部EventID */
	public final int EVID_BUTTON = 0x0100;
	public final int EVID_DIALOG = 0x0200;
	
	/** ボタンの種類 */
	public final int BUTTON_OPTION = 0x00;
	public final int BUTTON_SAVE = 0x01;
	public final int BUTTON_GIVEUP = 0x02;
	public final int BUTTON_BACK = 0x03;
	public final int BUTTON_MAX = 0x04;

	/** リソース用定数 */
	private final int DF_IMG_START = 0;
	private final int DF_IMG_IF = 0;

	private final int DF_MAX_NUM = 2;

	/** ボタンのデフォルト位置 */
	private final int BUTTON_OFFSET_X = 15;
	private final int BUTTON_OFFSET_Y = 120;

	

	private int retPc;

	private DataFrame mDf = null;
	private Mover mover = null;
	private Button[] buttons;
	private Dialog dialog = null;
	

	protected void onOpen() {

		Log.i(String.format("[KoikoiMenu.onOpen]"));

		/* df */
		mDf = new DataFrame(core, core.getApp().getDataCache());
		mDf.init(DF_MAX_NUM);

		/* dcz */
		core.usePackFile("game.dcz");
		mDf.loadData(DF_IMG_IF, DataCache.TYPE_SLICE, "menu_icon");

		/* 表示、タップ等 */
		mover = new Mover();
		mover.init();

		
		/* ボタンの作成 (2×2) */
		buttons = new Button[BUTTON_MAX];
		
		/* ボタン */
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new Button();
			// Button i raises EVID_BUTTON + i, which onEvent matches as EVID_BUTTON + BUTTON_*.
			buttons[i].setEventId(EVID_BUTTON + i);
			buttons[i].setImage(
				core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_START)),
				i + 1, i + 5
			);
			// The column comes from i%2 and the row from i/2, 150 pixels apart: button 3
			// (BUTTON_BACK) sits at (165, 270).
			buttons[i].setPos(
				BUTTON_OFFSET_X + (i % 2) * 150, 
				BUTTON_OFFSET_Y + (i / 2) * 150, 
				130, 130, 
				17
			);
			add(buttons[i]);
		}

		/* ダイアログ */
		dialog = new Dialog();
		add(dialog);
		
	}

	protected void onClose() {
		Log.i(String.format("[KoikoiMenu.onClose]"));

		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].release();
				buttons[i] = null;
			}
		}
		
		/* ダイアログ */
		if (dialog != null) {
			dialog = null;
		}

		if (mover != null) {
			mover.release();
			mover = null;
		}		

		if (mDf != null) {
			mDf.release();
			mDf = null;
		}
	}

	public void setPos(int cx, int cy) {
		super.setPos(cx, cy, 320, 480);
	}

	protected void onProc(int pc) {

	}

	protected boolean onEvent(int eventId, int wParam, int lParam) {
		switch (eventId) {

			/* オプションボタン */
			case EVID_BUTTON + BUTTON_OPTION:
				sendEvent(EVENT_OPTION);
				break;

			/* 保存するボタン */
			case EVID_BUTTON + BUTTON_SAVE:
				// The dialog's event id records which action it confirms, and its answer comes
				// back as EVID_DIALOG + 1 or EVID_DIALOG + 2.
				dialog.setEventId(EVID_DIALOG + 1);
				dialog.setDialog(2);
				dialog.show();
				break;

			/* あきらめるボタン */
			case EVID_BUTTON + BUTTON_GIVEUP:
				dialog.setEventId(EVID_DIALOG + 2);
				// The dialog type depends on the game mode: 5 in free mode, 4 otherwise.
				if (core.getApp().gGameMode != AppMain.GAME_MODE_FREE) {
					dialog.setDialog(4);
				} else {
					dialog.setDialog(5);
				}
				dialog.show();
				break;

			/* 戻るボタン */
			case EVID_BUTTON + BUTTON_BACK:
				sendEvent(EVENT_BACK);
				break;
			case EVID_DIALOG + 1:
				// Only a yes answer sends the event; any other answer just ends the event here.
				if (wParam == Dialog.EVENT_BUTTON_YES) {
					sendEvent(EVENT_SAVE);
				}					
				break;
			case EVID_DIALOG + 2:
				if (wParam == Dialog.EVENT_BUTTON_YES) {
					sendEvent(EVENT_GIVEUP);
				}					
				break;
				
			default:
				// Ids not listed above return false, as not handled by this menu.
				return false;
		}

		return true;
	}

	/**
	 * メニューを表示する
	 */
	public void show() {
		visible(true);
		enable(true);
	}

	/**
	 * メニューを閉じる
	 */
	public void closeMenu() {
		visible(false);
		enable(false);
	}

	protected boolean onTap(int cx, int cy) {
		// Returns true for every tap, and handles none itself.
		return true;
	}

	protected void onDraw(Graphics g, int pc, int ax, int ay) {
		g.setColor(0x000000);
		// A black fill at alpha 192 dims what lies beneath. Alpha is then reset to 255 so the icon
		// drawn next is opaque, centered horizontally 50 pixels below the top.
		g.setAlpha(192);
		g.fillRect(ax, ay, getWidth(), getHeight());
		g.setAlpha(255);
		core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_START))
			.drawAnime(g, 0, ax + getWidth() / 2, ay + 50, 0, 0);
	}
}
