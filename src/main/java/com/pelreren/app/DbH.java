/*
 * Groups of integer index constants used to address table rows and columns, system flags, dialog
 * modes and strings. Each group keeps its own numbering, mostly starting at 0. The settings
 * screen, for example, reads the column indexes DB_OPTION_TITLE, DB_OPTION_TEXT and DB_OPTION_FLG
 * from the option table, and loops over rows up to DB_OPTION_MAX_PAGE. Several names carry the
 * same number, so changing one value without its twins makes them address different entries.
 */
package com.pelreren.app;

public class DbH {
	
//システム管理用

	//sys管理
	static public final int DB_SYSTEM_FLG_VALUE = 0;	//フラグ値
	
	/**
	 * Stage bounds 0 and 9 span ten stages when walked inclusively; STATE and VALUE1 to VALUE3
	 * below form a separate numbering from 0 to 3.
	 */
	static public final int DB_STORY_RECORD_STAGE_BEGIN = 0;
	static public final int DB_STORY_RECORD_STAGE_END = 9;
	static public final int DB_STORY_RECORD_STAGE_STATE = 0;	//進行状況
	static public final int DB_STORY_RECORD_VALUE1 = 1;			//値その１
	static public final int DB_STORY_RECORD_VALUE2 = 2;			//値その２
	static public final int DB_STORY_RECORD_VALUE3 = 3;			//値その３

	/**
	 * These are column indexes into the option table. PhaseConfig reads the title string, the help
	 * text string, and an int that it passes to getSystemFlg and setSystemFlg as the flag to
	 * toggle.
	 */
	static public final int DB_OPTION_TITLE = 0;				//タイトル
	static public final int DB_OPTION_TEXT = 1;					//説明文
	static public final int DB_OPTION_FLG = 2;					//リレーションシップ？
    /**
     * Used as an inclusive last row: PhaseConfig loops i from 0 to 2, so the option table must
     * provide three rows, and adding a row means raising this to the new last index, not to the
     * count.
     */
    static public final int DB_OPTION_MAX_PAGE = 2;				//全ページ数

	/**
	 * Flag indexes run without gaps from 0 to 11, with OPTION_3 to OPTION_9 as unnamed slots.
	 * PhaseConfig stores 0 or 1 into whichever index an option row names.
	 */
	static public final int DB_SYSTEM_FLG_SOUND = 0;			//サウンドモード
	static public final int DB_SYSTEM_FLG_HINT_TEFUDA = 1;		//手札ヒント 0:OFF 1:ON
	static public final int DB_SYSTEM_FLG_HINT_YAKU = 2;		//役ヒント 0:OFF 1:ON
	static public final int DB_SYSTEM_FLG_OPTION_3 = 3;
	static public final int DB_SYSTEM_FLG_OPTION_4 = 4;
	static public final int DB_SYSTEM_FLG_OPTION_5 = 5;
	static public final int DB_SYSTEM_FLG_OPTION_6 = 6;
	static public final int DB_SYSTEM_FLG_OPTION_7 = 7;
	static public final int DB_SYSTEM_FLG_OPTION_8 = 8;
	static public final int DB_SYSTEM_FLG_OPTION_9 = 9;
	static public final int DB_SYSTEM_FLG_EVALUATE = 10;
	static public final int DB_SYSTEM_FLG_LAST_SAVE = 11;

	/**
	 * VALUE and UNSENT_SCORE both equal 0 and address the same slot.
	 */
	static public final int DB_RANKING_RECORD_VALUE = 0;		//ランキング値
	static public final int DB_RANKING_RECORD_UNSENT_SCORE = 0;		//未送信
	/**
	 * Indexes 1 to 9 form three blocks of hiscore, rank and player count, for total, monthly and
	 * daily, starting at 1, 4 and 7; monthly rank is 4 + 1 = 5.
	 */
	static public final int DB_RANKING_RECORD_TOTAL_MY_HISCORE = 1;	//総合ランク自己ハイスコア
	static public final int DB_RANKING_RECORD_TOTAL_MY_RANK = 2;	//総合ランク自己順位
	static public final int DB_RANKING_RECORD_TOTAL_PLAYERS = 3;	//総合ランク参加人数
	static public final int DB_RANKING_RECORD_MONTHLY_MY_HISCORE = 4;	//月間ランク自己ハイスコア
	static public final int DB_RANKING_RECORD_MONTHLY_MY_RANK = 5;		//月一ランク自己順位
	static public final int DB_RANKING_RECORD_MONTHLY_PLAYERS = 6;		//月一ランク参加人数
	static public final int DB_RANKING_RECORD_DAYLY_MY_HISCORE = 7;		//毎日ランクのスコア
	static public final int DB_RANKING_RECORD_DAYLY_MY_RANK = 8;		//毎日ランクの順位
	static public final int DB_RANKING_RECORD_DAYLY_PLAYERS = 9;		//毎日ランクの参加人数

	/**
	 * Values run TITLE 0, TEXT 1, PAGE 2, IMAGE 3, even though IMAGE is declared before PAGE.
	 */
	static public final int DB_HELP_TITLE = 0;					//ヘルパータイトル
	static public final int DB_HELP_TEXT = 1;					//ヘルパーテキスト
	static public final int DB_HELP_IMAGE = 3;					//ヘルパー画像
    static public final int DB_HELP_PAGE = 2;					//リレーションシップ？
    /**
     * MAX_PAGE is a count: PAGE1 to PAGE8 are 0 to 7, so a loop over pages stops below 8, unlike
     * DB_OPTION_MAX_PAGE, which is an inclusive last index.
     */
    static public final int DB_HELP_MAX_PAGE = 8;				//全ページ数
    static public final int DB_HELP_PAGE1 = 0;					//ページ１
    static public final int DB_HELP_PAGE2 = 1;					//ページ２
    static public final int DB_HELP_PAGE3 = 2;					//ページ３
    static public final int DB_HELP_PAGE4 = 3;					//ページ４
    static public final int DB_HELP_PAGE5 = 4;					//ページ５
    static public final int DB_HELP_PAGE6 = 5;					//ページ６
    static public final int DB_HELP_PAGE7 = 6;					//ページ７
    static public final int DB_HELP_PAGE8 = 7;					//ページ８
    

//ゲーム記録
    
	static public final int DB_GAME_RECORD_TITLE = 0;					//タイトル
	static public final int DB_GAME_RECORD_DESC = 1;					//説明
	static public final int DB_GAME_RECORD_TYPE = 2;					//種別

	//種別：info
	static public final int DB_GAME_RECORD_INFO_VALUE = 0;						//値（通算）
	/**
	 * Info indexes run without gaps from 0 to 7 (INFO_VALUE shares 0 with the invoke count), then
	 * jump to 19 for free-mode wins; 8 to 18 have no name.
	 */
	static public final int DB_GAME_RECORD_INFO_RECORD_GAME_INVOKE_NUM = 0;		//ゲーム起動回数
	static public final int DB_GAME_RECORD_INFO_RECORD_FREE_CLEAR = 1;			//フリーモードクリア
	static public final int DB_GAME_RECORD_INFO_RECORD_RANKING = 2;				//ランキング閲覧
	/**
	 * Play time is 3 as an info index but 37 as a record index below; the two numberings are
	 * separate.
	 */
	static public final int DB_GAME_RECORD_INFO_APP_PLAY_TIME = 3;				//プレイ累計時間
	static public final int DB_GAME_RECORD_INFO_RECORD_VIEW_10 = 4;
	static public final int DB_GAME_RECORD_INFO_OPTION_VIEW_10 = 5;
	static public final int DB_GAME_RECORD_INFO_HELP_SEE_ALL = 6;
	static public final int DB_GAME_RECORD_INFO_AGARI_NUM = 7;
	static public final int DB_GAME_RECORD_INFO_FREE_MODE_WIN_NUM = 19;			//フリーモード勝利数

	//種別：クリア記録
	static public final int DB_GAME_RECORD_RECORD_CLEAR_FLG = 0;			//ステージクリアチェックフラグ
	/**
	 * Record indexes are sparse: clear flag 0, challenge clear 5, hand records 15 to 25, free
	 * clear 26, level clears 42 to 44, and view, help and killer records 46 to 49.
	 */
	static public final int DB_GAME_RECORD_RECORD_CHALLENGE_CLEAR = 5;		//チャレンジクリア
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_PERFECT = 15;		//Perfectゲーム
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_GOKOU = 16;		//五光
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_SIKOU = 17;		//四光
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_AMESIKOU = 18;	//雨四光
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_SANNKOU = 19;		//三光
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_TUKIMI = 20;		//月見
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_HANAMI = 21;		//花見
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_AOTAN = 22;		//青短
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_AKATAN = 23;		//赤短
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_FULL_BA = 24;
	static public final int DB_GAME_RECORD_RECORD_GAME_RECORD_KO = 25;			//子
	static public final int DB_GAME_RECORD_RECORD_FREE_CLEAR = 26;				//フリーモードクリア
	static public final int DB_GAME_RECORD_RECORD_FREE_LV7_CLEAR = 42;			//フリーモードLV7クリア
	static public final int DB_GAME_RECORD_RECORD_FREE_LV8_CLEAR = 43;			//フリーモードLV8クリア
	static public final int DB_GAME_RECORD_RECORD_FREE_LV9_CLEAR = 44;			//フリーモードLV9クリア
	/**
	 * TANE_KILLER is 49 and KASU_KILLER is 48, declared in the reverse of their value order.
	 */
	static public final int DB_GAME_RECORD_RECORD_TANE_KILLER = 49;				//タネ殺し
	static public final int DB_GAME_RECORD_RECORD_KASU_KILLER = 48;				//カス殺し
	static public final int DB_GAME_RECORD_RECORD_OPTION_VIEW_10 = 46;
	static public final int DB_GAME_RECORD_RECORD_HELP_SEE_ALL = 47;

	//種別：別名
	static public final int DB_GAME_RECORD_RECORD_RECORD_RANKING = 31;
	/**
	 * This group repeats values from the record group under other names, and adds RANKING 31,
	 * APP_PLAY_TIME 37 and RECORD_VIEW_10 45, which appear only here; a renumbering must update
	 * every name sharing a number.
	 */
	static public final int DB_GAME_RECORD_RECORD_RECORD_VIEW_10 = 45;
	static public final int DB_GAME_RECORD_RECORD_RECORD_FREE_CLEAR = 26;
	static public final int DB_GAME_RECORD_RECORD_RECORD_CHALLENGE_CLEAR = 5;
	/**
	 * The invoke count maps to record index 0, the same number as CLEAR_FLG.
	 */
	static public final int DB_GAME_RECORD_RECORD_RECORD_GAME_INVOKE_NUM = 0;
	static public final int DB_GAME_RECORD_RECORD_GAME_INVOKE_NUM = 0;
	static public final int DB_GAME_RECORD_APP_PLAY_TIME = 37;
	static public final int DB_GAME_RECORD_RECORD_APP_PLAY_TIME = 37;
	static public final int DB_GAME_RECORD_RECORD_RANKING = 31;
	static public final int DB_GAME_RECORD_RECORD_VIEW_10 = 45;
	static public final int DB_GAME_RECORD_OPTION_VIEW_10 = 46;
	static public final int DB_GAME_RECORD_HELP_SEE_ALL = 47;
	static public final int DB_GAME_RECORD_KASU_KILLER = 48;
	static public final int DB_GAME_RECORD_TANE_KILLER = 49;
	/**
	 * Values 15 to 25 repeat the GAME_RECORD entries above without the extra RECORD_ prefix.
	 */
	static public final int DB_GAME_RECORD_GAME_RECORD_PERFECT = 15;
	static public final int DB_GAME_RECORD_GAME_RECORD_GOKOU = 16;
	static public final int DB_GAME_RECORD_GAME_RECORD_SIKOU = 17;
	static public final int DB_GAME_RECORD_GAME_RECORD_AMESIKOU = 18;
	static public final int DB_GAME_RECORD_GAME_RECORD_SANNKOU = 19;
	static public final int DB_GAME_RECORD_GAME_RECORD_TUKIMI = 20;
	static public final int DB_GAME_RECORD_GAME_RECORD_HANAMI = 21;
	static public final int DB_GAME_RECORD_GAME_RECORD_AOTAN = 22;
	static public final int DB_GAME_RECORD_GAME_RECORD_AKATAN = 23;
	static public final int DB_GAME_RECORD_GAME_RECORD_FULL_BA = 24;
	static public final int DB_GAME_RECORD_GAME_RECORD_KO = 25;
	/**
	 * Values 1 to 4, 6 to 14, 27 to 30, 32 to 36 and 38 to 41 have no record name in this class.
	 */
	static public final int DB_GAME_RECORD_FREE_LV7_CLEAR = 42;
	static public final int DB_GAME_RECORD_FREE_LV8_CLEAR = 43;
	static public final int DB_GAME_RECORD_FREE_LV9_CLEAR = 44;


	//キャラクターデータ
	static public final int DB_CHARACTER_DATA_STAGE_BEGIN = 0;
	static public final int DB_CHARACTER_DATA_STAGE_END = 9;
	/**
	 * Field indexes run without gaps from 0 to 19, from the name through the trial stage-select
	 * text.
	 */
	static public final int DB_CHARACTER_DATA_NAME = 0;
	static public final int DB_CHARACTER_DATA_IMAGE_FILE_NAME = 1;
	static public final int DB_CHARACTER_DATA_IMAGE_FILE_NAME_SELECT = 2;
	static public final int DB_CHARACTER_DATA_TEXT_MENU_STORY = 3;
	static public final int DB_CHARACTER_DATA_TEXT_MENU_FREE = 4;
	static public final int DB_CHARACTER_DATA_TEXT_MENU_VS = 5;
	static public final int DB_CHARACTER_DATA_TEXT_MENU_RANKING = 6;
	static public final int DB_CHARACTER_DATA_TEXT_MENU_OPTION = 7;
	static public final int DB_CHARACTER_DATA_TEXT_SELECT = 8;
	static public final int DB_CHARACTER_DATA_TEXT_INFO = 9;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_START_STORY = 10;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_END_WIN_STORY = 11;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_END_LOSE_STORY = 12;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_START_FREE = 13;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_END_WIN_FREE = 14;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_END_LOSE_FREE = 15;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_KOIKOI_ME = 16;
	static public final int DB_CHARACTER_DATA_TEXT_GAME_AGARI_ME = 17;
	static public final int DB_CHARACTER_DATA_TEXT_MENU_TRIAL_STORY = 18;
	static public final int DB_CHARACTER_DATA_TEXT_STAGE_SELECT_TRIAL = 19;

	/**
	 * AI stage bounds mirror the character data bounds of 0 to 9; the four AI parameters are
	 * indexes 0 to 3.
	 */
	static public final int DB_CHARACTER_AI_STAGE_BEGIN = 0;
	static public final int DB_CHARACTER_AI_STAGE_END = 9;
	static public final int DB_CHARACTER_AI_FUDA_SCORE = 0;
	static public final int DB_CHARACTER_AI_FOOL_RATE = 1;
	static public final int DB_CHARACTER_AI_KOIKOI_RATE = 2;
	static public final int DB_CHARACTER_AI_AGARI_SCORE = 3;

	static public final int DB_DIALOG_TITLE = 0;
	static public final int DB_DIALOG_TEXT = 1;
	static public final int DB_DIALOG_MODE = 2;

    //ダイアログモード
    static public final int DB_DIALOG_APP_EXIT = 0;						//ゲーム終了？　[終了]画面へ？
    static public final int DB_DIALOG_CONTINUE = 1;
    /**
     * DEFAULT and GAME_EXIT_FREE both equal 3, so a switch over dialog modes cannot list both as
     * case labels, and a mode of 3 cannot tell them apart.
     */
    static public final int DB_DIALOG_DEFAULT = 3;						//確定？
    static public final int DB_DIALOG_GAME_EXIT_STORY = 2;				//（ストーリー）ゲーム終了？　　がゲーム選択を離れてメニュー画面へ戻るとき
    static public final int DB_DIALOG_GAME_EXIT_FREE = 3;				//（フリー）ゲーム終了？　　がゲーム選択を離れてメニュー画面へ戻るとき
    static public final int DB_DIALOG_GAME_GIVEUP_STORY = 4;			//（ストーリー）負けを認めるかい？　ダイアログ
    static public final int DB_DIALOG_GAME_GIVEUP_FREE = 5;				//（フリー）負けを認めるかい？　ダイアログ
    static public final int DB_DIALOG_GAME_CONTINUE = 6;
    static public final int DB_DIALOG_SEND_SCORE_OK = 7;
    static public final int DB_DIALOG_NETWORK_ERROR = 8;
    static public final int DB_DIALOG_FREE_MODE_TRIAL = 9;
    static public final int DB_DIALOG_TRIAL_SITE_INFO = 10;
    static public final int DB_DIALOG_EVALUATE = 11;

	/**
	 * TYPE_n equals 12 × (n − 1), for example TYPE_10 = 108; the SCORE offsets 0 to 3 all stay
	 * below that stride of 12.
	 */
	static public final int DB_CARD_SCORE_TYPE_1 = 0;
	static public final int DB_CARD_SCORE_TYPE_2 = 12;
	static public final int DB_CARD_SCORE_TYPE_3 = 24;
	static public final int DB_CARD_SCORE_TYPE_4 = 36;
	static public final int DB_CARD_SCORE_TYPE_5 = 48;
	static public final int DB_CARD_SCORE_TYPE_6 = 60;
	static public final int DB_CARD_SCORE_TYPE_7 = 72;
	static public final int DB_CARD_SCORE_TYPE_8 = 84;
	static public final int DB_CARD_SCORE_TYPE_9 = 96;
	static public final int DB_CARD_SCORE_TYPE_10 = 108;
	static public final int DB_CARD_SCORE_SCORE_1 = 0;
	static public final int DB_CARD_SCORE_SCORE_2 = 1;
	static public final int DB_CARD_SCORE_SCORE_3 = 2;
	static public final int DB_CARD_SCORE_SCORE_4 = 3;

	/**
	 * The message indexes below share one running numbering from 0 to 25 across groups, with each
	 * DEFAULT marking a group's first index: menu 0, mode 4, challenge 8, free 13, option 23.
	 */
	static public final int DB_STRING_STRING = 0;
	//メニューの文字列
	static public final int DB_STRING_MENU_DEFAULT = 0;
	static public final int DB_STRING_MENU_PLAY = 1;
	static public final int DB_STRING_MENU_RECORD = 2;
	static public final int DB_STRING_MENU_OPTION = 3;
	//モードセレクト
	static public final int DB_STRING_MODE_DEFAULT = 4;
	static public final int DB_STRING_MODE_CHALLENGE = 5;
	static public final int DB_STRING_MODE_FREE = 6;
	static public final int DB_STRING_MODE_RANKING = 7;
	//チャレンジセレクト
	static public final int DB_STRING_CHALLENGE_DEFAULT = 8;
	static public final int DB_STRING_CHALLENGE_PLAY_FIRST = 9;
	static public final int DB_STRING_CHALLENGE_NEW = 10;
	static public final int DB_STRING_CHALLENGE_RECHALLENGE = 11;
	static public final int DB_STRING_CHALLENGE_DISABLE = 12;

	/**
	 * The free group runs from 13 to 21: three difficulties, three clear messages, then the update
	 * and failure messages.
	 */
	static public final int DB_STRING_FREE_DEFAULT = 13;
	static public final int DB_STRING_FREE_EASY = 14;
	static public final int DB_STRING_FREE_NORMAL = 15;
	static public final int DB_STRING_FREE_HARD = 16;
	static public final int DB_STRING_FREE_EASY_CLEAR = 17;
	static public final int DB_STRING_FREE_NORMAL_CLEAR = 18;
	static public final int DB_STRING_FREE_HARD_CLEAR = 19;
	static public final int DB_STRING_FREE_TIME_UPDATE = 20;
	static public final int DB_STRING_FREE_FAILED = 21;

	/**
	 * RANKING_CLEAR 22 sits between the free and option groups with no DEFAULT of its own.
	 */
	static public final int DB_STRING_RANKING_CLEAR = 22;
	static public final int DB_STRING_OPTION_DEFAULT = 23;
	static public final int DB_STRING_OPTION_HELP = 24;
	static public final int DB_STRING_OPTION_SETTING = 25;
}
