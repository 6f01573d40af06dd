/*
 * Runs as the application-wide phase and holds the state that every screen shares. onOpen builds a
 * DataCache and a ten-slot DataFrame, then loads the common image slice, the sound effects and the
 * save databases (each from its saved file when one exists, or else from a bundled default), and
 * enters the title phase. Other code reaches shared data through public methods: system flags,
 * story stage states, counters that unlock achievements, and ranking rows, each read or written by
 * row in a Db looked up through mDf.getId. Each counter change is saved at once, and each new
 * achievement is saved, shown as a fading banner and sent to AnalyticsManager when it has an event
 * name. onClose adds the session time to the play-time total before it releases the DataFrame.
 */
package com.pelreren.app;

import com.pelreren.app.component.KoikoiManager;
import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Db;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.AnalyticsManager;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.PhaseBase;
import com.pelreren.fw.Util;

/**
 * Extends PhaseBase and overrides its lifecycle hooks. The Db getters and setters below all depend
 * on mDf, so they are only usable between onOpen and the end of onClose.
 */
public class AppMain extends PhaseBase {

	/** ✖ ************　定　数　*************************/
	
	/** ✖　デバッグ */
	public static final boolean DEBUG_FLG = false;
	/** ✖　アプリバージョン */
	public static final String APP_VERSION = "Ver.1.0.0";
	/** ✖　アプリデバッグ */
	public static final boolean APP_DEBUG = false;
	
	/** ✖　記録ストアファイル名 */
	public static String RECORD_STORE_FILE_NAME	= "Koikoi_savedata";
	/** ✖　システム情報 */
	public static String SYSTEM_DATA				= "sys";
	/** ✖　ストーリーモード記録 */
	public static String STORY_RECORD			= "storyRec";
	/** ✖　実績記録 */
	public static String GAME_DATA_RECORD		= "gdRec";
	/** ✖　実績情報 */
	public static String GAME_DATA_RECORD_INFO	= "gdRecI";
	
	public static String CONTINUE_STORY	= "cs";
	public static String CONTINUE_FREE	= "cf";
	public static String CONTINUE_RANKING= "cr";
	/** ✖　ランキング情報 */
	public static String RANKING_RECORD	= "rr";
	

	/** ✖　リーダーボードID */
	public static final String LEADER_BOARD_ID = "KoikoiRanking";
	
	/** ✖　フェーズID */
	public static final int PHASE_END				= 0x00000000;	// アプリ終了
	/**
	 * Each phase has its own value; drawInfoChar switches on PHASE_MENU, PHASE_STAGESELECT and
	 * PHASE_RESULT to place the info character.
	 */
	public static final int PHASE_TITLE				= 0x01000000;	// タイトル
	public static final int PHASE_GAME				= 0x02000000;	// ゲーム
	public static final int PHASE_STAGESELECT		= 0x04000000;	// ストーリーモード：ステージ選択
	public static final int PHASE_RESULT			= 0x07000000;	// リザルト
	public static final int PHASE_TRIALEND			= 0x11000000;	// ゲームE終了
	public static final int PHASE_MENU				= 0x03000000;	// メニュー
	public static final int PHASE_HELP				= 0x05000000;	// ヘルプ
	public static final int PHASE_OPTION			= 0x06000000;	// オプション
	public static final int PHASE_CONFIG			= 0x09000000;	// 設定
	public static final int PHASE_RECORD			= 0x08000000;	// 実績
	public static final int PHASE_RANKING			= 0x10000000;	// ランキング
	public static final int PHASE_DEBUG				= 0x7f000000; 	// デバッグ
	
	/** ✖　色 */
	public static final int COLOR_MESSAGE	= 0x000000;
	
	/** ✖　メニューID */
	public static final int MENU_STORY		= 0;
	public static final int MENU_FREE		= 1;
	public static final int MENU_SETTING	= 2;
	public static final int MENU_MAX		= 3;
	
	/** ✖　ゲーム状態 */
	public static final int GAME_MODE_NONE	= -1;
	public static final int GAME_MODE_STORY	= 0;
	public static final int GAME_MODE_FREE	= 1;
	public static final int GAME_MODE_RANKING = 2;
	
	/** ✖　オプションメニューID */
	public static final int OPTION_MENU_HELP	= 0;
	public static final int OPTION_MENU_RECORD	= 1;
	public static final int OPTION_MENU_CONFIG	= 2;
	public static final int OPTION_MENU_CHARA	= 3;
	
	/** ✖　共通座標 */
	public static final int BACK_BUTTON_POS_X	= 0;
	public static final int BACK_BUTTON_POS_Y	= 0;
	public static final int BACK_BUTTON_WIDTH	= 32;
	public static final int BACK_BUTTON_HEIGHT	= 32;
	public static final int CLOSE_BUTTON_POS_X	= 288;
	public static final int CLOSE_BUTTON_POS_Y	= 0;
	public static final int CLOSE_BUTTON_WIDTH	= 32;
	public static final int CLOSE_BUTTON_HEIGHT	= 32;
	public static final int CAPTION_POS_X		= 160;
	public static final int CAPTION_POS_Y		= 10;
	
	/**  ✖共通音声ID */
	public static final int SND_BGM			= 0;
	/**
	 * SND_SE_BACK shares slot 3 with SND_SE_CANCEL, and SND_SE_ENTER shares slot 1 with
	 * SND_SE_PUSH, so they play whatever sound is open in those slots; onOpen opens slots 1 to 8
	 * only.
	 */
	public static final int SND_SE_PUSH		= 1;
	public static final int SND_SE_SELECT	= 2;
	public static final int SND_SE_CANCEL	= 3;
	public static final int SND_SE_BACK		= 3;
	public static final int SND_SE_HIT		= 4;
	public static final int SND_SE_INPUT	= 5;
	public static final int SND_SE_DELETE	= 6;
	public static final int SND_SE_COUNT	= 7;
	public static final int SND_SE_STANP	= 8;
	public static final int SND_SE_ENTER	= 1;
	public static final int SND_JNG_WIN		= 9;
	public static final int SND_JNG_LOSE	= 10;
	
	/** ✖　CP価格 */
	public static final int FREE_MODE_CP_PRICE	= 1;
	public static final int RANKING_MODE_CP_PRICE	= 3;
	public static final int CHALLENGE_MODE_CP_PRICE	= 1;
	
	/** ✖　ステージ状態 */
	public static final int STAGE_STATE_DISABLE	= 0;
	public static final int STAGE_STATE_ENABLE	= 1;
	public static final int STAGE_STATE_CLEAR	= 2;

	/** ✖　ゲーム記録最大数 */
	public static final int MAX_GAME_RECORD	= 49;
	
	/** ✖　ランキングのタイプ */
	public final static int RANKING_TYPE_TOTAL	= 0;
	public final static int RANKING_TYPE_MONTHLY= 1;
	public final static int RANKING_TYPE_DAYLY	= 2;

	/** ✖　ランキングデータ最大値 */
	public static final int MAX_RANKING_SCORE	= 99999999;

	/** ***********　変　数　*************************/
	
	public class FlowerParticl
	{
		/**
		 * Positions and velocities are fixed point with 3 fractional bits (value / 8 gives the
		 * pixel); kind is the animation id drawn from the common slice, and -1 marks a free slot.
		 */
		public int x;
		public int y;
		public int dx;
		public int dy;
		public int centerX;
		public int kind;
		
		/**
		 * New particles start free (kind -1) and are skipped by procFlowerParticl and
		 * drawFlowerParticl until a spawn fills them in.
		 */
		FlowerParticl() { init(); }
		void init() { x = 0; y = 0; dx = 0; dy = 0; centerX = 0; kind = -1; }
		
		/**
		 * Moves the particle one step. x is moved before dx is corrected, so the horizontal motion
		 * is a spring around centerX that keeps swinging. Example: centerX 800 and x 680 give dx 0
		 * then (800-680)/32 = 3; on the next step x is 683 and dx becomes 3 + 117/32 = 6.
		 */
		void update() {
			x += dx;
			// Integer division makes the pull zero when x is within 31 fixed units (under 4
			// pixels) of centerX, so small offsets get no correction.
			dx += (centerX - x) / 32;
			y += dy;
			// 座標は8倍の固定小数、画面下端(480)を越えたら消滅
			if (( y / 8 ) > 480)
			{
				// Marks the slot free once the particle is more than 480 pixels down. The particle
				// has no other way to become free apart from init.
				kind = -1;
			}
		}
	}
	
	/** ✖　データキャッシュ */
	private DataCache dataCache;
	
	/** ✖　アプリ起動時間 */
	private int mAppTime;
	
	/** ✖　花パーティクル */
	private FlowerParticl mFlowerParticls[];
	
	/**
	 * The DataFrame slot ids: image slices use slots 0 and 1, and Db tables use slots 2 to 8. Each
	 * id passes through mDf.getId before any DataCache lookup.
	 */
	private final int DF_START 			= 0;
	
	private final int DF_IMG_START 		= DF_START;
	
	private final int DF_IMG_IF			= DF_IMG_START;
	/** ✖　キャラクター情報 */
	private final int DF_IMG_INFO_CHAR	= 1;
	
	private final int DF_IMG_END		= 2;
	
	private final int DF_DB_START 		= DF_IMG_END;
	
	/** ✖　DBシステムデータ */
	private final int DF_DB_SYSTEM_DATA	= 2;
	/** ✖　DBストーリーモード記録 */
	private final int DF_DB_STORY_RCD	= 3;
	/** ✖　DB実績 */
	private final int DF_DB_GAME_RCD	= 4;
	/** ✖　DB実績情報 */
	private final int DF_DB_GAME_RCD_INFO= 5;
	/** ✖　DB実績データ */
	private final int DF_DB_GAME_RCD_DATA= 6;
	/** ✖　DBキャラクタデータ */
	private final int DF_DB_CH_DATA		= 7;
	/** ✖　DBランキング情報 */
	private final int DF_DB_RANKING_RCD	= 8;
	
	private final int DF_DB_END			= 9;
	
	/** ✖　データフレーム */
	private DataFrame		mDf;
	/**
	 * Must be greater than the highest slot id used (8), since mDf.init reserves this many slots.
	 */
	private final int DF_MAX_NUM		= 10;
	
	/** ✖　戻るボタンの表示 */
	private boolean bVisibleBackButton = false;
	
	/** ✖　実績解除時間 */
	private int recordInfoTimer = 0;
	/**
	 * Length of the achievement banner in onProc ticks: 90. onDrawOverlay derives both the
	 * slide-in and the fade-out from this value.
	 */
	private final int RECORD_INFO_TIME = 3 * 30;
	/**
	 * Index of the achievement whose name the banner shows. It changes only when a banner starts,
	 * so later unlocks during the same banner keep the first name.
	 */
	private int recordInfoIdx;
	private int recordInfoNum;
	/** ✖　実績解除メッセージ */
	private String unlockRecordInfo;
	
	/** ✖　選択されている表示画面のキャラクタID */
	private int mInfoCharId = -1;
	
	/** ✖　選択したキャラクタ */
	private int mSelectCharId = -1;
	
	/** メニュー・オプション選択 */
	public int gSelectMenu = MENU_STORY;
	public int gSelectOption= OPTION_MENU_HELP;
	
	/** ✖　ゲーム状態 */
	public int gGameMode = GAME_MODE_STORY;
	
	/** ✖　ランキング等得点 */
	public int gRankingScore;
	
	@Override
	protected void onOpen() {
		int i;
		
		// The cache has to exist before the DataFrame, because the DataFrame is built on
		// getDataCache() and loads every slot into it.
		dataCache = new DataCache(core, 5, 30, 5, 30, 0, 20);
		
		mDf = new DataFrame(core, getDataCache());
		// Reserves the slot table. Every loadData below writes into one of the DF_ slot ids.
		mDf.init(DF_MAX_NUM);
			
		/** ✖　共通イメージ */
		core.usePackFile("common.dcz");
		// usePackFile picks the archive that the next loadData calls read from, so it must run
		// before this load. The same holds for db.dcz below and chara.dcz in changeInfoChar.
		mDf.loadData(DF_IMG_IF, DataCache.TYPE_SLICE, "common_00");
		
		/** ----- 音声 ---------------------------------------- */
		core.openSound(SND_SE_PUSH, "push.mp3");
		core.openSound(SND_SE_SELECT, 		"se_select.mp3");
		core.openSound(SND_SE_CANCEL, 		"cancell.mp3"); 
		core.openSound(SND_SE_HIT, 		"hit.mp3"); 
		core.openSound(SND_SE_INPUT, 		"input.mp3");
		core.openSound(SND_SE_DELETE, 		"delete.mp3");
		core.openSound(SND_SE_COUNT, 		"count.mp3");
		core.openSound(SND_SE_STANP, 		"stanp.mp3");
		
		/** ✖　DB */
		core.usePackFile("db.dcz");
		// Each saved table is loaded from its own save name when "<name>.inf" exists. Otherwise
		// the bundled default table is loaded into the same slot, so later code always finds a Db
		// there.
		if (core.fileExists(SYSTEM_DATA + ".inf"))
		{
			Log.d(String.format("[AppMain.onOpen] システムの セーブデータがありました。ロードします"));
			mDf.loadData(DF_DB_SYSTEM_DATA, DataCache.TYPE_DB, SYSTEM_DATA);
		}
		else
		{
			Log.d(String.format("[AppMain.onOpen] システムの セーブデータがありませんでした。デフォルトをロードします"));
			mDf.loadData(DF_DB_SYSTEM_DATA, DataCache.TYPE_DB, "db_system_flg");
		}
		if (core.fileExists(STORY_RECORD + ".inf"))
		{
			Log.d(String.format("[AppMain.onOpen] ストーリーモードの セーブデータがありました。ロードします"));
			mDf.loadData(DF_DB_STORY_RCD, DataCache.TYPE_DB, STORY_RECORD);
		}
		else
		{
			Log.d(String.format("[AppMain.onOpen] ストーリーモードの セーブデータがありませんでした。デフォルトをロードします"));
			mDf.loadData(DF_DB_STORY_RCD, DataCache.TYPE_DB, "db_story_record");
		}
		if (core.fileExists(GAME_DATA_RECORD + ".inf"))
		{
			Log.d(String.format("[AppMain.onOpen] 実績の セーブデータがありました。ロードします"));
			mDf.loadData(DF_DB_GAME_RCD, DataCache.TYPE_DB, GAME_DATA_RECORD);
		}
		else
		{
			Log.d(String.format("[AppMain.onOpen] 実績の セーブデータがありませんでした。デフォルトをロードします"));
			mDf.loadData(DF_DB_GAME_RCD, DataCache.TYPE_DB, "db_game_record_record");
		}
		if (core.fileExists(GAME_DATA_RECORD_INFO + ".inf"))
		{
			Log.d(String.format("[AppMain.onOpen] 実績情報の セーブデータがありました。ロードします"));
			mDf.loadData(DF_DB_GAME_RCD_INFO, DataCache.TYPE_DB, GAME_DATA_RECORD_INFO);
		}
		else
		{
			Log.d(String.format("[AppMain.onOpen] 実績情報の セーブデータがありませんでした。デフォルトをロードします"));
			mDf.loadData(DF_DB_GAME_RCD_INFO, DataCache.TYPE_DB, "db_game_record_info");
		}
		if (core.fileExists(RANKING_RECORD + ".inf"))
		{
			Log.d(String.format("[AppMain.onOpen] ランキング情報の セーブデータがありました。ロードします"));
			mDf.loadData(DF_DB_RANKING_RCD, DataCache.TYPE_DB, RANKING_RECORD);
		}
		else
		{
			Log.d(String.format("[AppMain.onOpen] ランキング情報の セーブデータがありませんでした。デフォルトをロードします"));
			mDf.loadData(DF_DB_RANKING_RCD, DataCache.TYPE_DB, "db_ranking_record");
		}
		// The achievement names and the character table are always loaded from bundled defaults.
		// unlockGameRecord and changeInfoChar read their text from these.
		mDf.loadData(DF_DB_GAME_RCD_DATA, DataCache.TYPE_DB, "db_game_record");
		
		mDf.loadData(DF_DB_CH_DATA, DataCache.TYPE_DB, "db_character_data");
		
		/** ----- アプリ起動時間 ---------------------------------------- */
		mAppTime = Util.currentTimeMillis();
		
		/** ----- システムフラグ ---------------------------------------- */
		core.setSoundActive(getDataCache().getDb(mDf.getId(DF_DB_SYSTEM_DATA)).getInt(0, 0) == 0 ? true : false);
		
		// Runs only after every Db is loaded, and the sound switch has been read from system flag
		// row 0 (0 means sound on), so the title phase finds its data ready.
		entry(PHASE_TITLE);
		
		/** ---------------------------------------- */
		
		/** ✖　花パーティクル */
		mFlowerParticls = new FlowerParticl[20];
		for (i = 0; i < mFlowerParticls.length; i++)
		{
			// Twenty particle objects are made once and reused. initFlowerParticl and
			// procFlowerParticl depend on every element being non-null.
			mFlowerParticls[i] = new FlowerParticl();
		}
		
		/** ✖　アプリ起動回数計測 */
		addInvokeNum();
	}

	@Override
	protected void onClose() {
		int i;

		// Runs first, while mDf still holds the record-info Db it writes to. After the release
		// below, no Db lookup can work.
		updatePlayTime();
		
		/** ✖　花パーティクル */
		for (i = 0; i < mFlowerParticls.length; i++)
		{
			if (mFlowerParticls[i] != null)
			{
				mFlowerParticls[i] = null;
			}
		}
		
		/** ✖　システムを構成するリソースの開放 */
		core.closeSound(SND_SE_PUSH);
		core.closeSound(SND_SE_SELECT);
		core.closeSound(SND_SE_CANCEL); 
		core.closeSound(SND_SE_HIT);
		core.closeSound(SND_SE_INPUT);
		core.closeSound(SND_SE_DELETE);
		core.closeSound(SND_SE_COUNT);
		core.closeSound(SND_SE_STANP);
        /** ----- リソース ---------------------------------------- */
		/** ✖　データフレームの開放 */
		if (mDf != null)
		{
			// Releases every image and Db slot together. Setting mDf to null makes any later Db
			// access fail instead of using released data.
			mDf.release();
			mDf = null;
		}
	}

	@Override
	protected void onProc(int pc) {
		// Counts the banner down one tick per call, stopping at 0. A value of 0 also tells
		// unlockGameRecord that no banner is showing.
		if (recordInfoTimer > 0) recordInfoTimer--;
	}

	@Override
	protected boolean onEvent(int eventId, int wParam, int lParam) {
		return false;
	}

	@Override
	protected void onSuspend() {
		
	}

	@Override
	protected void onResume() {
		
	}

	@Override
	protected void onDraw(Graphics g, int pc) {
		
	}
	
	/** ✖　実績解除通知の表示 */
	@Override
	protected void onDrawOverlay(Graphics g, int pc) {
		if (recordInfoTimer != 0) {
			// For timer values of 50 and above, the bar rises from y 480, off screen at the moment
			// of unlock, to y 441. Below 50 it stays at y 440. Example: timer 70 gives 480 - 20 =
			// 460.
			int y_base = 480 - (recordInfoTimer < 50 ? 40 : RECORD_INFO_TIME - recordInfoTimer);
			// Stays opaque while the timer is above 30 ticks, then fades linearly. Example: timer
			// 15 gives 15*255/30 = 127.
			int alpha = recordInfoTimer > RECORD_INFO_TIME/3 ? 255 :
					(recordInfoTimer*255 / (RECORD_INFO_TIME/3));
			
			g.setColor(0xcc0066);
			// The bar is drawn at three quarters of the text alpha, so at most 192.
			g.setAlpha(alpha*192/255);
			g.fillRect(0, y_base, 320, 40);

			g.setColor(0xffffff);
			g.setAlpha(alpha);
			core.drawString(g, unlockRecordInfo, 320/2, y_base + 20, 68);
			// Alpha is reset so that later drawing in the same frame is not faded.
			g.setAlpha(255);
		}
	}
	
	/** ✖　データキャッシュ取得 */
	public DataCache getDataCache() { return dataCache; }
	
	/** ✖　戻るボタンの表示設定 */
	void visibleBackButton(boolean visible) {
		bVisibleBackButton = visible;
	}
	
	public boolean checkCloseButtonRange(int x, int y)
	{
		// Hits span x 288 to 320 and y 0 to 32, both ends inclusive. For example, (300,10) is
		// true, and (287,10) or (300,33) is false.
		if ((x >= CLOSE_BUTTON_POS_X && x <= 320) &&
			(y >= CLOSE_BUTTON_POS_Y && y <= CLOSE_BUTTON_HEIGHT))
		{
			return true;
		}
		return false;
	}
	
	public boolean checkBackButtonRange(int x, int y)
	{
		// Returns false for every coordinate.
		return false;
	}
	
	/** ✖　数字表示 */
	public void drawImageNum(Graphics g, Slice slice, int animeId, int num, int x, int y, int digit, int dstW, boolean zeroDraw) {
		// Draws num right to left, one slice frame per digit, with frame 10 used for the minus
		// sign. x is first moved to the rightmost digit cell, then each step draws num % 10 and
		// moves one dstW left. Example: num -42, digit 4, dstW 10, x 0 draws 2 at 30 and 4 at 20,
		// then stops because num is 0 and zeroDraw is false, and draws the minus at 10. With
		// zeroDraw true it fills all four cells with leading zeros and puts the minus at -10.
		boolean bMinus = false;
		if (num < 0)
		{
			bMinus = true;
		}
		if (bMinus)
		{
			num = -num;
		}
		x = x + dstW * (digit - 1);
		int i = 0;
		// A do-while ensures that num 0 still draws one "0", whatever zeroDraw is set to.
		do {
			i = num % 10;
			slice.drawAnime(g, animeId, x, y, i, false);
			x -= dstW; num /= 10; digit--;
		} while (digit != 0 && (num != 0 || zeroDraw));
		if (bMinus)
		{
			slice.drawAnime(g, animeId, x, y, 10, false);
		}
	}
	
	/** ✖　花パーティクル初期化 */
	public void initFlowerParticl() {
		int i;

		/** ----- 花 ---------------------------------------- */
		for (i = 0; i < mFlowerParticls.length; i++)
		{
			// Frees all twenty slots so that no flower is drawn until new ones spawn.
			mFlowerParticls[i].init();
		}
	}
	
	/** ✖　花パーティクル更新 */
	public void procFlowerParticl() {
		int i;
		
		/** ----- 花 ---------------------------------------- */
		for (i = 0; i < mFlowerParticls.length; i++)
		{
			// Only active slots are moved, and update may free a slot as soon as it falls below
			// the screen.
			if (mFlowerParticls[i].kind != -1)
			{
				mFlowerParticls[i].update();
			}
		}
		// Spawns happen only on calls where Util.getRand(80) returns 0. Each such call fills at
		// most one free slot, because of the break below, and does nothing when all twenty are
		// active.
		if (Util.getRand(80) == 0)
		{
			/** ✖　花パーティクルのセット */
			for (i = 0; i < mFlowerParticls.length; i++)
			{
				if (mFlowerParticls[i].kind == -1)
				{
					// centerX is a random pixel column scaled to fixed point. x starts
					// (getRand(20)+10) pixels left of it, so the spring pulls the flower rightward
					// first.
					mFlowerParticls[i].centerX = Util.getRand(320) * 8;
					mFlowerParticls[i].x = mFlowerParticls[i].centerX + (-(Util.getRand(20) + 10)	 * 8);
					// -160 in fixed point is 20 pixels above the top edge, so the flower drifts
					// into view.
					mFlowerParticls[i].y = -160;
					mFlowerParticls[i].dx = 0; 
					mFlowerParticls[i].dy = (Util.getRand(3) + 1) * 3;
					// Chooses animation 14 when getRand(4) returns 0, and 13 otherwise.
					if (Util.getRand(4) == 0)
					{
						mFlowerParticls[i].kind = 14;
					}
					else
					{
						mFlowerParticls[i].kind = 13;
					}
					break;
				}
			}
		}
	}
	
	/** ✖　花パーティクル描画 */
	public void drawFlowerParticl(Graphics g) 
	{ 
		int i;
		DataCache dc = getDataCache();
		
		g.setAlpha(255);
		for (i = 0; i < mFlowerParticls.length; i++)
		{
			if (mFlowerParticls[i].kind != -1)
			{
				// Fixed-point coordinates are divided by 8 to give the pixel position, and
				// core.gCounter drives the animation frame.
				dc.getSlice(mDf.getId(DF_IMG_IF)).drawAnime(g, 
						mFlowerParticls[i].kind, 
						mFlowerParticls[i].x / 8, 
						mFlowerParticls[i].y / 8, core.gCounter, 0);
			}
		}
	}
	
	/** ✖　共通メッセージウィンドウ描画 */
	public void drawCommonMessageWindow(Graphics g, String str) {
		DataCache dc = getDataCache();
		// Frame 2 of the common slice is the window background. The text is wrapped into a 300x80
		// box starting at (10,380), with line breaks at '\n'.
		dc.getSlice(mDf.getId(DF_IMG_IF)).drawAnime(g, 2, 160, 410, core.gCounter, 0);
		g.setColor(COLOR_MESSAGE);
		core.drawWrapString(g,  str, 10, 380, 300, 80, 
				20, 4, '\n');
	}
	
	/** ✖　情報表示キャラ描画 */
	public void drawInfoChar(Graphics g, int phaseId) {
		// mInfoCharId stays -1 until changeInfoChar runs, so nothing is drawn before then. Phases
		// other than the three handled in the switch also draw nothing.
		if (mInfoCharId != -1)
		{
			DataCache dc = getDataCache();
			
			switch (phaseId)
			{
			case PHASE_MENU:
				dc.getSlice(mDf.getId(DF_IMG_INFO_CHAR)).drawAnime(g, 0, 260, 300, core.gCounter, 0);
				break;
			case PHASE_STAGESELECT:
				dc.getSlice(mDf.getId(DF_IMG_INFO_CHAR)).drawAnime(g, 0, 260, 360, core.gCounter, 0);
				break;
			case PHASE_RESULT:
				dc.getSlice(mDf.getId(DF_IMG_INFO_CHAR)).drawAnime(g, 1, 160, 300, core.gCounter, 0);
				break;
			}
		}
	}
	
	/** ✖　情報表示キャラ変更 */
	public void changeInfoChar() {
		int i;
		
		// Starts from character 0 even if stage 0 is disabled. Each enabled or cleared stage i
		// then replaces the choice when getRand(i + 1) returns 0, so later stages replace it less
		// often.
		mInfoCharId = 0;
		for (i = 0; i <= 9; i++)
		{
			if (getStageState(i) != STAGE_STATE_DISABLE &&
				Util.getRand(i + 1) == 0)
			{
				mInfoCharId = i;
			}
		}
		// Replaces the DF_IMG_INFO_CHAR slice with the one named in column 1 of the chosen row of
		// the character table.
		core.usePackFile("chara.dcz");
		mDf.loadData(DF_IMG_INFO_CHAR, DataCache.TYPE_SLICE, 
				getDataCache().getDb(mDf.getId(DF_DB_CH_DATA)).getStr(mInfoCharId, 1));
	}
	
	/** ✖　選択キャラID取得 */
	public int getSelectedCharId() { return mSelectCharId; }
	
	/** ✖　選択キャラID設定 */
	public void setSelectedCharId(int charId) { mSelectCharId = charId; }
	
	/** ✖　選択ランダムキャラ設定　*/
	public void setSelectedCharIdRandom() { 
		mSelectCharId = Util.getRand(10);
	}
	
	/** ✖　キャラクタDB取得　*/
	public Db getCharacterDb() {
		return getDataCache().getDb(mDf.getId(DF_DB_CH_DATA));
	}
	
	/** ✖　情報表示キャラID取得 */
	public int getInfoCharId() { return mInfoCharId; }
	
	/** ✖　システムフラグ取得 */
	public int getSystemFlg(int rcd) {
		return getDataCache().getDb(mDf.getId(DF_DB_SYSTEM_DATA)).getInt(rcd, 0);
	}
	
	/** ✖　システムフラグ保存 */
	public boolean setSystemFlg(int rcd, int value) {
		// Accepts rows 0 to 11 only. Out-of-range rows return false without changing anything.
		if (rcd >= 0 && 11 >= rcd)
		{
			Db db = getDataCache().getDb(mDf.getId(DF_DB_SYSTEM_DATA));
			db.setInt(rcd, 0, value);
			switch (rcd)
			{
			// Row 0 is also the live sound switch, applied at once: 0 turns sound on, and any
			// other value turns it off.
			case 0:
				core.setSoundActive(value == 0 ? true : false);
				break;
			}
			// The row is changed in memory even when the save fails. The caller then gets false,
			// but the value stays in effect for this session.
			if (db.save(SYSTEM_DATA)) return true;
		}
		return false;
	}
	
	/** ✖　ステージ状態取得 */
	public int getStageState(int stageNo) {
		return getDataCache().getDb(mDf.getId(DF_DB_STORY_RCD)).getInt(stageNo, 0);
	}
	
	/** ✖　ステージクリア状態記録 */
	public void clearStage(int stageNo) {
		// Stages are 0 to 9. Re-clearing a cleared stage changes nothing and saves nothing.
		if (stageNo >= 0 && 9 >= stageNo)
		{
			if (getStageState(stageNo) < STAGE_STATE_CLEAR)
			{
				Db db = getDataCache().getDb(mDf.getId(DF_DB_STORY_RCD));
				db.setInt(stageNo, 0, STAGE_STATE_CLEAR);
				Log.d(String.format("[AppMain.clearStage] ステージ：%d は 状態：%d になりました", 
						stageNo, STAGE_STATE_CLEAR));
				
				/** ✖　実績解除処理 */
				core.getApp().unlockGameRecord(stageNo + 5);
				
				/** ✖　次のステージを選択可能に */
				if (stageNo + 1 <= 9 &&
					getStageState(stageNo + 1) == STAGE_STATE_DISABLE)
				{
					// The next stage is only raised from disabled. A stage that is already enabled
					// or cleared is not downgraded to enabled.
					db.setInt(stageNo + 1, 0, STAGE_STATE_ENABLE);
					Log.d(String.format("[AppMain.clearStage] ステージ：%d は 状態：%d になりました", 
							stageNo + 1, STAGE_STATE_ENABLE));
				}
				// Saves once, after both the cleared stage and the next stage are set.
				db.save(STORY_RECORD);
			}
		}
	}
	
	/** ✖　アプリ起動回数を取得 */
	public int getInvokeNum() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(0, 0);
	}
	
	/** ✖　アプリ起動回数セット */
	public void addInvokeNum() {
		// Record-info rows used in this class: 0 launches, 2 ranking plays, 3 play time, 4 record
		// views, 5 option views, 6 help-page mask, 7 plus the yaku id for yaku counts, and 19
		// free-mode wins.
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(0, 0, getInvokeNum() + 1);
		saveGameRecordInfo();
		Log.d(String.format("[AppMain.addInvokeNum] アプリ起動回数：%d", getInvokeNum()));
		
		int n = getInvokeNum();
		// Each threshold reached unlocks records 0 to 4 in order. Every call re-checks all of
		// them, and unlockGameRecord ignores those already unlocked. Example: 120 launches reaches
		// 10, 50 and 100, so records 0, 1 and 2 are unlocked.
		int[] rt = {10, 50, 100, 300, 500};
		for (int i = 0; i < rt.length; i++) {
			if (n >= rt[i]) {
				unlockGameRecord(0 + i); // 0～4
			}
		}
	}
	
	/** ✖　アプリ起動累積時間を取得 */
	public int getPlayTime() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(3, 0);
	}
	
	/** ✖　アプリ起動累積時間の更新 */
	public void updatePlayTime() {
		// Time elapsed since mAppTime. mAppTime is reset just below so the next call adds only the
		// time since this one.
		int t = Util.currentTimeMillis() - mAppTime;
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(3, 0, getPlayTime() + t);
		saveGameRecordInfo();
		Log.d(String.format("[AppMain.updatePlayTime] アプリ起動累積時間：%d", Util.getMinuteFromTime(getPlayTime())));
		mAppTime = Util.currentTimeMillis();

		t = getPlayTime();
		// The thresholds are 1, 3, 6, 12 and 24 hours in milliseconds, unlocking records 37 to 41.
		// The comparison is strict, so exactly one hour does not unlock record 37.
		int[] rt = {60*60*1000, 3*60*60*1000, 6*60*60*1000, 12*60*60*1000, 24*60*60*1000};
		for (int i = 0; i < rt.length; i++) {
			if (t > rt[i]) {
				unlockGameRecord(37 + i); // 37～41
			}
		}
	}
	
	/** ✖　実績画面閲覧回数の取得 */
	public int getViewRecordNum() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(4, 0);
	}
	
	/** ✖　実績画面閲覧回数の更新 */
	public void addViewRecordNum() {
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(4, 0, getViewRecordNum() + 1);
		saveGameRecordInfo();
		Log.d(String.format("[AppMain.addViewRecordNum] 実績画面閲覧回数：%d", getViewRecordNum()));
		// The >= check re-requests record 45 on every view from the tenth on, and unlockGameRecord
		// ignores the repeats.
		if (getViewRecordNum() >= 10) {
			unlockGameRecord(45);
		}
	}
	
	/** ✖　設定画面閲覧回数の取得 */
	public int getViewOptionNum() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(5, 0);
	}
	
	/** ✖　設定画面閲覧回数の更新 */
	public void addViewOptionNum() {
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(5, 0, getViewOptionNum() + 1);
		saveGameRecordInfo();
		Log.d(String.format("[AppMain.addViewOptionNum] 設定画面閲覧回数：%d", getViewOptionNum()));
		if (getViewOptionNum() >= 10) {
			unlockGameRecord(46);
		}
	}
	
	/** ✖　ヘルプ閲覧ページ取得 */
	public int getSeeHelpNum() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(6, 0);
	}
	
	/** ✖　ヘルプ閲覧ページの更新 */
	public void addSeeHelpNum(int page) {
		int seePage = getSeeHelpNum();
		// Row 6 is a mask with one bit per help page, so viewing a page again leaves the stored
		// value unchanged.
		seePage = Util.bitOn(seePage, page);
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(6, 0, seePage);
		saveGameRecordInfo();
		
		int maxPage = 0;
		String str = "";
		// Builds the full mask for pages 0 to 8 with Util.bitOn. The same loop lists the pages
		// seen so far for the debug log.
		for (int i = 0; i <= 8; i++) {
			maxPage = Util.bitOn(maxPage, i);
			if (Util.isBitOn(seePage, i)) str = String.format("%s %d, ", str, i);
		}
		
		Log.d(String.format("[AppMain.addSeeHelpNum] ヘルプ画面閲覧ページ：%s / %d", str,  maxPage));

		// Record 47 unlocks only when the stored mask equals that full nine-page mask.
		if (getSeeHelpNum() == maxPage) {
			unlockGameRecord(47);
		}
	}
	
	/** ✖　あがり役回数の更新 */
	public void addAgariYakuNum(int yakuId) {
		Db db = getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO));
		int n = db.getInt(yakuId + 7, 0) + 1;
		db.setInt(yakuId + 7, 0, n);
		saveGameRecordInfo();
		
		if (n >= 10) {
			int recordId = -1;
			// Only the eight yaku in this switch have an achievement. Any other yakuId is still
			// counted in its row, but recordId stays -1 and nothing is unlocked.
			switch(yakuId) {
			case KoikoiManager.YAKU_GOKOU: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_GOKOU; break;	// 五光を10回
			case KoikoiManager.YAKU_SIKOU: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_SIKOU; break;	// 四光を10回
			case KoikoiManager.YAKU_AMESIKOU: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_AMESIKOU; break;	// 雨四光を10回
			case KoikoiManager.YAKU_SANNKOU: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_SANNKOU; break;	// 三光を10回
			case KoikoiManager.YAKU_AKATAN: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_AKATAN; break;	// 赤短を10回
			case KoikoiManager.YAKU_AOTAN: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_AOTAN; break;	// 青短を10回
			case KoikoiManager.YAKU_HANAMI: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_HANAMI; break;	// 花見酒を10回
			case KoikoiManager.YAKU_TUKIMI: recordId = DbH.DB_GAME_RECORD_RECORD_GAME_RECORD_TUKIMI; break;	// 月見酒を10回
			}
			if (recordId != -1) {
				unlockGameRecord(recordId);
			}
		}
	}
	
	/** ✖　自由対戦勝利回数の更新 */
	public void addFreeModeWinNum() {
		int n = getFreeModeWinNum() + 1;
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(19, 0, n);
		saveGameRecordInfo();
		
		// Free-mode win thresholds unlock records 26 to 30. Example: the first win unlocks 26, and
		// the 50th unlocks 26 to 28 (26 and 27 are already held).
		int[] rt = {1, 30, 50, 100, 300};
		for (int i = 0; i < rt.length; i++) {
			if (n >= rt[i]) {
				unlockGameRecord(26 + i);
			}
		}
	}
	
	/** ✖　自由対戦勝利回数の取得 */
	public int getFreeModeWinNum() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(19, 0);
	}
	
	/** ✖　ランキング対戦回数の更新 */
	public void addRankingModePlayNum() {
		int n = getRankingModePlayNum() + 1;
		getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).setInt(2, 0, n);
		saveGameRecordInfo();
		
		// Ranking play thresholds unlock records 31 to 36. These ids have no case in the analytics
		// switch of unlockGameRecord.
		int[] rt = {1, 5, 10, 25, 50, 100};
		for (int i = 0; i < rt.length; i++) {
			if (n >= rt[i]) {
				unlockGameRecord(31 + i);
			}
		}
	}
	
	/** ✖　ランキング対戦回数の取得 */
	public int getRankingModePlayNum() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).getInt(2, 0);
	}
	
	/** ✖　実績情報保存 */
	public boolean saveGameRecordInfo() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_INFO)).save(GAME_DATA_RECORD_INFO);		
	} 
	
	/** ✖　実績取得 */
	public int getGameRedord(int idx) {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD)).getInt(idx, 0);
	}
	
	/** ✖　実績解除 */
	public void unlockGameRecord(int idx) {
		// Valid indices are 0 to 49 inclusive, MAX_GAME_RECORD included. Any other index is
		// ignored. A record already set to 1 only logs, so it never shows a banner or sends an
		// event again.
		if (idx >= 0 && MAX_GAME_RECORD >= idx) {
			if (getGameRedord(idx) == 1)
			{
				Log.d(String.format("[AppMain.unlockGameRecord] 既に解放されています %d", idx));
			}
			else
			{
				getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD)).setInt(idx, 0, 1);
				Log.d(String.format("[AppMain.unlockGameRecord] 実績解放 %d", idx));
				
				// A timer of 0 means no banner is showing, so a new one starts for this record
				// with the full RECORD_INFO_TIME.
				if (recordInfoTimer == 0)
				{
					recordInfoNum = 0;
					recordInfoTimer = RECORD_INFO_TIME;
					recordInfoIdx = idx;
					unlockRecordInfo = String.format("%sを達成！", 
							getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_DATA)).getStr(recordInfoIdx, 0));
				}
				else
				{
					// During a running banner, the timer is not restarted. The message becomes the
					// first record's name followed by "and others", since recordInfoIdx is
					// unchanged.
					recordInfoNum++;
					unlockRecordInfo = String.format("%s 他を達成！", 
							getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD_DATA)).getStr(recordInfoIdx, 0));
				}
				// Saved at each unlock, so an achievement persists even if the app is closed
				// before onClose.
				saveGameRedord();

				String trackEventName = "";
				switch (idx) {
				case 0:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [こいこいビギナー]達成時");
					trackEventName = "200_koikoi_beginner";
					break;
				case 1:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [こいこい好き]達成時");
					trackEventName = "201_koikoi_suki";
					break;
				case 2:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [こいこい大好き]達成時");
					trackEventName = "202_koikoi_daisuki";
					break;
				case 3:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [こいこいマスター]達成時");
					trackEventName = "203_koikoi_master";
					break;
				case 4:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [こいこいの神様]達成時");
					trackEventName = "204_koikoi_god";
					break;
				case 5:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [初勝利]達成時");
					trackEventName = "205_1win";
					break;
				case 6:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [2勝目]達成時");
					trackEventName = "206_2wins";
					break;
				case 7:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [3勝目]達成時");
					trackEventName = "207_3wins";
					break;
				case 8:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [4勝目]達成時");
					trackEventName = "208_4wins";
					break;
				case 9:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [5勝目]達成時");
					trackEventName = "209_5wins";
					break;
				case 10:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [6勝目]達成時");
					trackEventName = "210_6wins";
					break;
				case 11:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [7勝目]達成時");
					trackEventName = "211_7wins";
					break;
				case 12:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [8勝目]達成時");
					trackEventName = "212_8wins";
					break;
				case 13:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [9勝目]達成時");
					trackEventName = "213_9wins";
					break;
				case 14:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [全勝]達成時");
					trackEventName = "214_all_wins";
					break;
				case 15:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [完封勝ち]達成時");
					trackEventName = "215_perfect_game";
					break;
				case 16:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [五光マニア]達成時");
					trackEventName = "216_goko_mania";
					break;
				case 17:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [四光マニア]達成時");
					trackEventName = "217_shiko_mania";
					break;
				case 18:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [雨マニア]達成時");
					trackEventName = "218_ame_mania";
					break;
				case 19:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [三光マニア]達成時");
					trackEventName = "219_sanko_mania";
					break;
				case 20:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [月見マニア]達成時");
					trackEventName = "220_tsukimi_mania";
					break;
				case 21:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [花見マニア]達成時");
					trackEventName = "221_hanami_mania";
					break;
				case 22:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [青札マニア]達成時");
					trackEventName = "222_aofuda_mania";
					break;
				case 23:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [赤札マニア]達成時");
					trackEventName = "223_akafuda_mania";
					break;
				case 24:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [泥仕合]達成時");
					trackEventName = "224_dorojiai";
					break;
				case 25:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [大勝]達成時");
					trackEventName = "225_oogachi";
					break;
				case 26:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [自由対戦ニューカマー]達成時");
					trackEventName = "226_freemode_newcomer";
					break;
				case 27:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [自由対戦大好き]達成時");
					trackEventName = "227_freemode_daisuki";
					break;
				case 28:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [自由対戦マニア]達成時");
					trackEventName = "228_freemode_mania";
					break;
				case 29:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [自由対戦マスター]達成時");
					trackEventName = "229_freemode_master";
					break;
				case 30:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [自由対戦の神様]達成時");
					trackEventName = "230_freemode_god";
					break;
				case 37:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [１時間プレイ！]達成時");
					trackEventName = "231_1hour_play";
					break;
				case 38:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [３時間プレイ！]達成時");
					trackEventName = "232_3hours_play";
					break;
				case 39:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [６時間プレイ！]達成時");
					trackEventName = "233_6hours_play";
					break;
				case 40:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [半日プレイ！]達成時");
					trackEventName = "234_half_day_play";
					break;
				case 41:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [丸１日プレイ！]達成時");
					trackEventName = "235_1day_play";
					break;
				case 42:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [天才プレイヤー]達成時");
					trackEventName = "236_tensai_player";
					break;
				case 43:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [敏腕スケルトンプレイヤー]達成時");
					trackEventName = "237_binwan_player";
					break;
				case 44:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [凄腕スケルトンプレイヤー]達成時");
					trackEventName = "238_sugoude_player";
					break;
				case 45:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [気になる実績]達成時");
					trackEventName = "239_kininaru_jisseki";
					break;
				case 46:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [設定マニア]達成時");
					trackEventName = "240_setting_mania";
					break;
				case 47:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [真面目プレイヤー]達成時");
					trackEventName = "241_majime_player";
					break;
				case 48:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [かすキラー]達成時");
					trackEventName = "242_kasu_killer";
					break;
				case 49:
					Log.v("[PhaseTrialEnd::onEvent] sendEvent [たねキラー]達成時");
					trackEventName = "243_tane_killer";
					break;
				}
				// Indices with no case, which are 31 to 36, keep an empty name and send no
				// analytics event.
				if(!trackEventName.equals("")) {
					AnalyticsManager.getInstance().trackEvent(trackEventName);
				}
			}
		}
	}
	
	/** ✖　実績保存 */
	public boolean saveGameRedord() {
		return getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD)).save(GAME_DATA_RECORD);		
	}
	
	/** ✖　実績デバッグ表示 */
	public void debugPrintGameRecord() {
		// The loop bound is inclusive, to match the 0 to MAX_GAME_RECORD range accepted by
		// unlockGameRecord.
		for (int i = 0; i <= MAX_GAME_RECORD; i++) {
			int fg = getDataCache().getDb(mDf.getId(DF_DB_GAME_RCD)).getInt(i + 0, 0);
			
			Log.d(String.format("[AppMain.debugPrint] 実績 %d = %d", i, fg));
		}
	}
	
	/** ✖　ランキング情報保存 */
	public boolean saveRankingRecord() {
		return getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).save(RANKING_RECORD);		
	}
	
	/** ✖　未送信サーバスコア取得 */
	public int getUnsentScore() {
		// Row 0 of the ranking table holds the pending score. The ranking figures start at row 1.
		return getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).getInt(0, 0);
	}
	
	/** ✖　未送信サーバスコア設定 */
	public boolean setUnsentScore(int score) {
		getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).setInt(0, 0, score);
		return saveRankingRecord();
	}
	
	/** ✖　ランキングデータセット */
	public boolean setRankingData(int[] rankingData) {
		for (int i = 0; i < rankingData.length; i++)
		{
			// Element i goes to row i + 1. The getters below read three rows per ranking type
			// (high score, rank, players) starting at row 1 + 3 * type. So the array is expected
			// in the order total, then monthly, then daily.
			getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).setInt(i + 1, 0, rankingData[i]);
		}
		return saveRankingRecord();
	}
	
	/** ✖　ランキングハイスコアデータ取得 */
	public int getRankingHiscore(int rankingType) {
		// Type 0 and any unknown type read the total row 1. Monthly reads 4 and daily reads 7, the
		// same offsets used in setRankingData.
		int l = 1;
		switch(rankingType)
		{
		case RANKING_TYPE_MONTHLY:	l = 4; break;
		case RANKING_TYPE_DAYLY:	l = 7; break;
		}
		return getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).getInt(l, 0);
	}
	/** ✖　ランキング順位データ取得 */
	public int getRankingRank(int rankingType) {
		// Rank rows are 2, 5 and 8, one after each high-score row. Unknown types fall back to the
		// total row.
		int l = 2;
		switch(rankingType)
		{
		case RANKING_TYPE_MONTHLY: l = 5; break;
		case RANKING_TYPE_DAYLY:	l = 8; break;
		}
		return getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).getInt(l, 0);
	}
	/** ✖　ランキングプレイ人数データ取得 */
	public int getRankingPlayers(int rankingType) {
		// Player-count rows are 3, 6 and 9, which close each three-row group. Unknown types fall
		// back to the total row.
		int l = 3;
		switch(rankingType)
		{
		case RANKING_TYPE_MONTHLY: l = 6; break;
		case RANKING_TYPE_DAYLY: l = 9; break;
		}
		return getDataCache().getDb(mDf.getId(DF_DB_RANKING_RCD)).getInt(l, 0);
	}
}
