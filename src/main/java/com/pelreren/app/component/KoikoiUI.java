/*
 * Draws the fixed game screen frame: the drawn card, the top and bottom player panels with name,
 * score and dealer mark, and a menu button. setManager must be called before the first onDraw,
 * which reads the scores and the dealer id from the manager. setPlayerName, setCharaSlice and
 * setUiCard fill in optional parts, and parts left unset are skipped or drawn as blank. The menu
 * button starts hidden and disabled until enableMenuButton(true) is called, and its press is
 * passed to the parent as EVENT_MENU.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;

//-----
// ゲーム画面UI
//-----
public class KoikoiUI extends Component
{
	// 定数
	public static final int EVENT_MENU		= 0x0000; // インゲームメニューを出す
	
	private final int DF_IMG_START			= 0;
	private final int DF_IMG_IF_00			= DF_IMG_START + 0;
	private final int DF_IMG_IF_01			= DF_IMG_START + 1;
	private final int DF_IMG_CH				= DF_IMG_START + 2;
	/**
	 * The slot count given to mDf.init.
	 */
	private final int DF_MAX_NUM			= DF_IMG_START + 3;
	
	private final int EVID_BUTTON_MENU		= 0;
	
	// 変数
	private DataFrame		mDf;
	/**
	 * It is a child component, so its press reaches onEvent here with the id EVENT_MENU.
	 */
	private Button			menuButton;
	private KoikoiCard		uiCard;
	/**
	 * While null, the character picture is not drawn.
	 */
	private Slice			charaSlice;
	/**
	 * Index 0 is the top panel and index 1 the bottom panel.
	 */
	private String			playersName[];
	private KoikoiManager	manager;
	
//--------------------------------------------------------
// 初期化
//--------------------------------------------------------
protected void onOpen()
{
	Log.i(String.format("[KoikoiUI.onOpen]"));
	// 画像の読み込み
	mDf = new DataFrame(core, core.getApp().getDataCache());
	mDf.init(DF_MAX_NUM);
	core.usePackFile("game.dcz");
	mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "game_00");
	mDf.loadData(DF_IMG_IF_01, DataCache.TYPE_SLICE, "game_01");
	
	// メニューボタンの作成・配置
	menuButton = new Button();
	// Reusing EVENT_MENU as the button id lets onEvent forward it unchanged.
	menuButton.setEventId(EVENT_MENU);
	// Placed at y 417, the same row as the lower panel drawn in onDraw.
	menuButton.setPos(0, 417, 64, 32, 17);
	menuButton.setImage(core.getApp().getDataCache().getSlice(mDf.getId(DF_IMG_IF_00)), 5, 6);
	this.add(menuButton);
	menuButton.visible(false);
	menuButton.enable(false);
	
	// プレイヤー名
	playersName    = new String[2];
	// Empty strings give drawString a value to draw before any name is set.
	playersName[0] = "";
	playersName[1] = "";	
}

//--------------------------------------------------------
// 解放
//--------------------------------------------------------
protected void onClose()
{
	Log.i(String.format("[KoikoiUI.onClose]"));
	if (menuButton != null)
	{
		menuButton = null;
	}
	if (mDf != null)
	{
		mDf.release();
		mDf = null;
	}
}

//--------------------------------------------------------
// マネージャをセットする
// <args: manager KoikoiManagerインスタンス
//--------------------------------------------------------
public void setManager( KoikoiManager manager )
{
	this.manager = manager;
}

//--------------------------------------------------------
// プレイヤー名をセットする
// <args: idx  プレイヤーインデックス
// <args: name セットするプレイヤー名
//--------------------------------------------------------
public void setPlayerName( int idx, String name )
{
	// Only indexes 0 and 1 exist; any other index throws ArrayIndexOutOfBoundsException.
	playersName[idx] = name;
}

//--------------------------------------------------------
// メニューボタンの有効・無効を切り替える
// <args: enable 有効にするかどうか
//--------------------------------------------------------
public void enableMenuButton( boolean enable )
{
	// Visibility and input are switched together, so a hidden button can never be pressed.
	menuButton.visible(enable);
	menuButton.enable(enable);
}

//--------------------------------------------------------
// キャラスライスを設定する
// <args: slice キャラスライス
//--------------------------------------------------------
public void setCharaSlice( Slice slice )
{
	charaSlice = slice;
}

//--------------------------------------------------------
// カードを設定する
// <args: card 絵札
//--------------------------------------------------------
public void setUiCard( KoikoiCard card )
{
	uiCard = card;
}

//-----------------------------------------------
// 処理
//-----------------------------------------------
protected void onProc( int pc )
{
}

//-----------------------------------------------
// イベント処理
//-----------------------------------------------
protected boolean onEvent( int eventId, int wParam, int lParam )
{
	boolean flag = false;
	
	switch (eventId)
	{
		case EVENT_MENU:
		{
			// The press is re-sent to this component's parent under the same id; the method still
			// returns false.
			sendEvent(EVENT_MENU);
		}
		break;
	}
	return flag;
}

//-----------------------------------------------
// 描画
//-----------------------------------------------
protected void onDraw( Graphics g, int pc, int ox, int oy )
{
	DataCache dc	= core.getApp().getDataCache();
	Slice se00		= dc.getSlice(mDf.getId(DF_IMG_IF_00));
	
	// 絵札
	if (uiCard != null &&
		uiCard.isVisible())
	{
		// Drawn first so the panels drawn later sit on top; the mover coordinates are used as they
		// are, without ox and oy.
		manager.drawCard(g, uiCard.getMover().getX(), uiCard.getMover().getY(), KoikoiManager.CARD_SIZE_LARGE, uiCard);
	}
	
	// 上段のパネル
	se00.drawAnime(g, 4, 0, 32, core.gCounter, false);
	
	// 上段の装飾
	se00.drawAnime(g, 11, 64, 32, core.gCounter, false);
	
	// キャラ画像
	if (charaSlice != null)
	{
		charaSlice.drawAnime(g, 3, 0, 32, core.gCounter, false);
	}
	
	// Sets colour 0 before each name is drawn.
	g.setColor(0);
	core.drawString(g, playersName[0], 106, 48, 20);
	// The number is drawn at x 260 and the point label at x 290, for player 0's score.
	core.getApp().drawImageNum(g, se00, 7, manager.getScore(0), 260, 38, 2, 12, false);
	se00.drawAnime(g, 8, 290, 38, core.gCounter, false); // 「点」
	
	// 下段のパネル
	se00.drawAnime(g, 4, 0, 417, core.gCounter, false);
	
	// 下段の装飾
	se00.drawAnime(g, 11, 64, 417, core.gCounter, false);
	
	g.setColor(0);
	core.drawString(g, playersName[1], 106, 433, 20);
	core.getApp().drawImageNum(g, se00, 7, manager.getScore(1), 260, 423, 2, 12, false);
	se00.drawAnime(g, 8, 290, 423, core.gCounter, false); // 「点」
	
	// 親かどうかを調べる
	if (manager.getOyaId() == 0)
	{
		// The dealer mark is drawn next to the top panel for id 0 or the bottom panel for id 1;
		// any other id draws no mark.
		se00.drawAnime(g, 12, 74, 36, core.gCounter, false);
	}
	else if (manager.getOyaId() == 1)
	{
		se00.drawAnime(g, 12, 74, 421, core.gCounter, false);
	}
}
}
