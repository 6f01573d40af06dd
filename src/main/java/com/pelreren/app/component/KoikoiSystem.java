/*
 * Runs one two-player koikoi hanafuda match as a state machine that onProc advances one step per
 * call for the current pc. The game moves through choosing the oya, dealing, playing turns, yaku
 * effects, the koikoi decision, agari and scoring. onEvent moves the pc when child components
 * report a selection, a dialog choice or a menu action. Seat 0 is played by KoikoiComputer and
 * seat 1 by the user. Card animations are polled through PC_CARD_MOVE, which resumes at a state
 * the caller stored with pushPc. The machine idles in PC_START_WAIT until gameStart is called, or
 * until deserialize restores a saved pc.
 */
package com.pelreren.app.component;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.DataInputStreamEx;
import com.pelreren.app.tools.DataOutputStreamEx;
import com.pelreren.app.tools.Db;
import com.pelreren.app.tools.Mover;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Component;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Log;
import com.pelreren.fw.Util;

import java.io.IOException;

public class KoikoiSystem extends Component {

    /**
     * onDraw compares pc numerically (pc >= PC_OYAGIME_INI), so every state from the oyagime phase
     * up, including the 0xE000 and 0xF000 subroutine states, counts as in game. Pre-game states
     * must stay below 16.
     */
    public final int PC_INIT_INI = 0;
    public final int PC_INIT = 1;
    public final int PC_START_WAIT = 2;
    public final int PC_OYAGIME_INI = 16;
    public final int PC_OYAGIME_MOVE = 17;
    public final int PC_OYAGIME_OPEN = 18;
    public final int PC_START_TUKI_INI = 26;
    public final int PC_START_TUKI_01 = 27;
    public final int PC_START_TUKI_02 = 28;
    public final int PC_START_TUKI_03 = 29;
    public final int PC_HAIFU_INI = 32;
    public final int PC_HAIFU_KO = 33;
    public final int PC_HAIFU_BA = 34;
    public final int PC_HAIFU_OYA = 35;
    public final int PC_HAIFU_TE_SETTING = 36;
    public final int PC_HAIFU_END = 37;
    public final int PC_HAIFU_CHECK = 38;
    public final int PC_START_TURN = 48;
    public final int PC_TE_SELECT_WAIT_INI = 64;
    public final int PC_TE_SELECT_WAIT = 65;
    public final int PC_TE_TO_BA_INI = 66;
    public final int PC_YAMA_TO_BA_INI = 81;
    public final int PC_YAMA_TO_BA_SELECT = 83;
    public final int PC_YAMA_TO_BA = 84;
    public final int PC_BA_TO_TORIFUDA_INI = 97;
    public final int PC_BA_TO_TORIFUDA = 98;
    public final int PC_YAKU_EFFECT_INI = 112;
    public final int PC_YAKU_EFFECT_00 = 113;
    public final int PC_YAKU_EFFECT_01 = 114;
    public final int PC_YAKU_EFFECT_02 = 115;
    public final int PC_YAKU_EFFECT_03 = 116;
    public final int PC_YAKU_EFFECT_04 = 117;
    public final int PC_YAKU_EFFECT_END = 126;
    public final int PC_YAKU_EFFECT_ANIME = 127;
    public final int PC_KOIKOI_CONFIRM_INI = 128;
    public final int PC_KOIKOI_CONFIRM = 129;
    public final int PC_KOIKOI_CONFIRM_SUBMIT = 130;
    public final int PC_AGARI_INI = 144;
    public final int PC_AGARI = 145;
    public final int PC_AGARI_END = 146;
    public final int PC_END_TURN = 224;
    public final int PC_END_GAME = 240;
    public final int PC_WIN_INI = 256;
    public final int PC_WIN = 257;
    public final int PC_LOSE_INI = 272;
    public final int PC_LOSE = 273;
    /**
     * These four states work as subroutines. A caller does pushPc(returnState) and then enters one
     * of them, and each finishes through gotoPc(popPc()).
     */
    public final int PC_FUDA_TO_BA_INI = 0xE000;
    public final int PC_FUDA_TO_BA_GET = 0xE100;
    public final int PC_FUDA_TO_BA = 0xE200;
    public final int PC_CARD_MOVE = 0xF000;

    /**
     * Each child component gets one of these ids through setEventId, and onEvent switches on it
     * first. wParam then carries the child's own event code.
     */
    public final int EVID_MENU = 0x10;
    public final int EVID_TEFUDA = 0x11;
    public final int EVID_BA = 0x12;
    public final int EVID_AGARI_WINDOW = 0x20;
    public final int EVID_UI = 0x21;
    public final int EVID_KOIKOI_CONFIRM = 0x30;

    /**
     * Slot indices into mDf. DF_MAX_NUM is passed to mDf.init as the slot count, so a new slot
     * must come before it and raise it.
     */
    public final int DF_IMG_START = 0;
    public final int DF_IMG_IF_00 = DF_IMG_START + 0;
    public final int DF_IMG_IF_01 = DF_IMG_START + 1;
    public final int DF_IMG_EFFECT_00 = DF_IMG_START + 2;
    public final int DF_IMG_EFFECT_02 = DF_IMG_START + 3;
    public final int DF_DB_CHARA_AI = DF_IMG_START + 4;
    public final int DF_DB_CARD_SCORE = DF_IMG_START + 5;
    public final int DF_MAX_NUM = DF_IMG_START + 6;

    private final int COMPONENT_POSX_MENU = 0;
    private final int COMPONENT_POSY_MENU = -367;
    /**
     * Codes this component passes to sendEvent to report outcomes and menu choices outward.
     */
    public static final int EVENT_WIN = 0;
    public static final int EVENT_LOSE = 1;
    public static final int EVENT_KOIKOI = 2;
    public static final int EVENT_AGARI = 3;
    public static final int EVENT_OPTION = 20;
    public static final int EVENT_SAVE = 21;
    public static final int EVENT_GIVEUP = 22;
    public static final int EVENT_CLOSE_MENU = 30;
    public static final int EVENT_TRIAL_END = 31;

    /**
     * In trial mode, PC_END_GAME stops scoring once manager.getKyoku() reaches
     * TRIAL_PLAY_PHASE_MAX - 1, which is 3.
     */
    public static final int TRIAL_PLAY_PHASE_MAX = 4;

    /**
     * Seat index 0 or 1 into tefuda, torifuda, bComputer and agariNum. The opponent is always 1 -
     * currentPlayer.
     */
    private int currentPlayer;

    private DataFrame mDf;
    private KoikoiMenu menu;
    private KoikoiManager manager;
    private KoikoiBa ba;
    private KoikoiCardHolder sysCards;
    /**
     * The card being played in this step, first from the hand and then the one drawn from the
     * yama. It is set to null once it lands.
     */
    private KoikoiCard currentCard;
    private KoikoiUI ui;
    private KoikoiComputer computer;
    /**
     * Captured cards for each seat. Index 0 is aligned to the top of the screen and index 1 to the
     * bottom.
     */
    private KoikoiTorifuda torifuda[];
    private KoikoiTefuda tefuda[];
    private KoikoiAgariWindow agariWindow;
    private KoikoiConfirm koikoiConfirm;

    /**
     * Countdown shared by several wait states. Each state loads it before it starts counting.
     */
    private int timer;
    /**
     * Agari count for each seat. It is saved by serialize, and a value of 0 for seat 0 at a win
     * unlocks record 15.
     */
    private int agariNum[];
    /**
     * Seat being dealt to. PC_HAIFU_KO and PC_HAIFU_OYA set it, and PC_HAIFU_TE_SETTING,
     * PC_HAIFU_BA and PC_HAIFU_CHECK read it.
     */
    private int haifuId;
    /**
     * Cards per dealing batch. At 4, two ko/field/oya rounds give 8 cards each to both hands and
     * the field.
     */
    private int haifuNum;
    /**
     * Yaku bitmask from calcYaku. PC_YAKU_EFFECT_01 clears one bit per effect pass until it is 0.
     */
    private int currentTurnYaku;

    /**
     * Anime index in the DF_IMG_EFFECT_00 slice that onDrawOverlay draws, where -1 draws nothing.
     * The sequence uses 0 as the intro, 3 plus the yaku number for each yaku, and 2 as the outro.
     */
    private int effectAnime;
    /**
     * Serves as the frame counter for yaku animations and also as the 0 to 255 fade level during
     * the month transition.
     */
    private int effectTimer;

    /**
     * True for seats the computer plays. onOpen sets only seat 0, and the waiting states call the
     * computer only for those seats.
     */
    private boolean bComputer[];

    /**
     * Only clears references; onOpen does the real setup. effectAnime starts at -1 so the overlay
     * draws no effect before the first yaku.
     */
    public KoikoiSystem() {
        mDf = null;
        menu = null;
        manager = null;
        ba = null;
        sysCards = null;
        currentCard = null;
        ui = null;
        computer = null;
        agariWindow = null;
        koikoiConfirm = null;
        effectAnime = -1;
    }

    @Override
    protected void onOpen() {
        // Assets are loaded into numbered slots here and later resolved to cache ids with
        // mDf.getId.
        mDf = new DataFrame(core, core.getApp().getDataCache());
        mDf.init(DF_MAX_NUM);

        // usePackFile picks the archive for the loadData calls that follow, so the slices must
        // load after the game pack and the DBs after the db pack.
        core.usePackFile("game.dcz");
        mDf.loadData(DF_IMG_IF_00, DataCache.TYPE_SLICE, "game_00");
        mDf.loadData(DF_IMG_IF_01, DataCache.TYPE_SLICE, "game_01");
        mDf.loadData(DF_IMG_EFFECT_00, DataCache.TYPE_SLICE, "game_if_effect00");
        mDf.loadData(DF_IMG_EFFECT_02, DataCache.TYPE_SLICE, "game_if_effect02");

        core.usePackFile("db.dcz");
        mDf.loadData(DF_DB_CHARA_AI, DataCache.TYPE_DB, "db_character_ai");
        mDf.loadData(DF_DB_CARD_SCORE, DataCache.TYPE_DB, "db_card_score");

        // The manager is built first because the computer and every child holder below are given
        // it. The holders are also registered back into it.
        manager = new KoikoiManager();
        manager.init(core);

        computer = new KoikoiComputer();
        computer.setManager(manager);
        computer.init();
        // setComputerAi reads the DB slots loaded above and writes into computer, so it must come
        // after both.
        setComputerAi(core.getApp().getSelectedCharId());

        // Seat 0 is computer controlled and seat 1 is not. This matches the top and bottom layouts
        // and the names set on ui below.
        bComputer = new boolean[2];
        bComputer[0] = true;
        bComputer[1] = false;

        ba = new KoikoiBa();
        add(ba);
        ba.setEventId(EVID_BA);
        ba.visible(true);
        ba.enable(true);
        ba.setManager(manager);
        ba.setPos(0, 112, 320, 224);
        manager.setBa(ba);

        tefuda = new KoikoiTefuda[2];
        for (int i = 0; i < 2; i++) {
            tefuda[i] = new KoikoiTefuda();
            add(tefuda[i]);
            tefuda[i].setEventId(EVID_TEFUDA);
            tefuda[i].visible(true);
            tefuda[i].enable(true);
            tefuda[i].setManager(manager);
            manager.setTefuda(i, tefuda[i]);
        }
        // Seat 0's hand sits at the top (y 31) and seat 1's at the bottom (y 332).
        // PC_HAIFU_TE_SETTING places seat 1 cards 20 pixels lower inside its hand.
        tefuda[0].setPos(0, 31, 320, 86);
        tefuda[1].setPos(0, 332, 320, 86);

        // A full-screen 320x480 holder for cards in flight between holders, such as dealt batches
        // and captured cards heading to a torifuda.
        sysCards = new KoikoiCardHolder();
        add(sysCards);
        sysCards.setManager(manager);
        sysCards.setPos(0, 0, 320, 480);
        sysCards.enable(true);
        sysCards.visible(true);

        ui = new KoikoiUI();
        ui.setManager(manager);
        ui.setEventId(EVID_UI);
        add(ui);
        ui.setPos(0, 0, 320, 480);
        ui.enable(true);
        ui.visible(true);
        // Seat 0 takes its name from column 0 of the character DB row for the selected character.
        ui.setPlayerName(0, core.getApp().getCharacterDb().getStr(core.getApp().getSelectedCharId(), 0));
        ui.setPlayerName(1, "プレイヤー");

        koikoiConfirm = new KoikoiConfirm();
        add(koikoiConfirm);
        koikoiConfirm.setEventId(EVID_KOIKOI_CONFIRM);

        agariWindow = new KoikoiAgariWindow();
        add(agariWindow);
        agariWindow.setPos(21, 100);
        agariWindow.setEventId(EVID_AGARI_WINDOW);

        torifuda = new KoikoiTorifuda[2];
        for (int i = 0; i < 2; i++) {
            torifuda[i] = new KoikoiTorifuda();
            add(torifuda[i]);
            torifuda[i].visible(true);
            torifuda[i].enable(true);
            torifuda[i].setManager(manager);
            manager.setTorifuda(i, torifuda[i]);
        }
        torifuda[0].setAlign(KoikoiTorifuda.ALIGN_TOP);
        torifuda[1].setAlign(KoikoiTorifuda.ALIGN_BOTTOM);

        menu = new KoikoiMenu();
        menu.setEventId(EVID_MENU);
        add(menu);
        menu.setPos(0, 0);

        // Both seats start with 20 points. PC_END_GAME moves a round's total from loser to winner,
        // and the match ends when a score reaches 0.
        manager.setScore(0, 20);
        manager.setScore(1, 20);

        this.agariNum = new int[2];
        this.agariNum[0] = 0;
        this.agariNum[1] = 0;

        haifuNum = 4;

        // Closes the menu, then starts the machine at PC_INIT_INI, which settles in PC_START_WAIT.
        sendEvent(EVENT_CLOSE_MENU);
        gotoPc(PC_INIT_INI);
    }

    @Override
    protected void onClose() {
        // Drops every reference. Only computer, manager and mDf get an explicit release call, with
        // computer released before manager.
        if (sysCards != null) {
            sysCards = null;
        }
        if (koikoiConfirm != null) {
            koikoiConfirm = null;
        }
        for (int i = 0; i < 2; i++) {
            torifuda[i] = null;
            tefuda[i] = null;
        }
        if (agariWindow != null) {
            agariWindow = null;
        }
        if (ba != null) {
            ba = null;
        }
        if (ui != null) {
            ui = null;
        }
        if (computer != null) {
            computer.release();
            computer = null;
        }
        if (manager != null) {
            manager.release();
            manager = null;
        }
        if (menu != null) {
            menu = null;
        }
        if (mDf != null) {
            mDf.release();
            mDf = null;
        }
    }

    /**
     * Writes pc, the current player and both agari counts, then the manager's state. deserialize
     * must read them back in exactly this order. An IOException is only logged, the manager part
     * is still written, and the result is always true. deserialize returns false when the stream
     * ends early or the manager part fails.
     */
    public boolean serialize(DataOutputStreamEx ds) {
        try {
            ds.writeInt(getPc());
            ds.writeInt(currentPlayer);
            for (int i = 0; i < 2; i++) {
                ds.writeInt(agariNum[i]);
            }
        } catch (IOException e) {
            Log.e("例外発生: KoikoiSystem.java serialize");
        }
        manager.serialize(ds);
        return true;
    }

    /**
     * Reads in the same order serialize writes. joinPc with the saved pc resumes the machine in
     * the state it was saved in.
     */
    public boolean deserialize(DataInputStreamEx ds) {
        boolean res = false;
        try {
            joinPc(ds.readInt());
            currentPlayer = ds.readInt();
            for (int i = 0; i < 2; i++) {
                agariNum[i] = ds.readInt();
            }
            res = manager.deserialize(ds);
        } catch (IOException e) {
            Log.e("例外発生: KoikoiSystem.java deserialize");
        }
        // Runs whether or not the read succeeded. It reapplies the AI tables and seat 0's name
        // from the currently selected character and turns the menu button on.
        setComputerAi(core.getApp().getSelectedCharId());
        ui.enableMenuButton(true);
        ui.setPlayerName(0, core.getApp().getCharacterDb().getStr(core.getApp().getSelectedCharId(), 0));
        return res;
    }

    /**
     * Seat 1 is the user's seat.
     */
    public int getPlayerScore() {
        return manager.getScore(1);
    }

    public void enableMenu(boolean param) {
        menu.enable(param);
    }

    public void closeMenu() {
        menu.closeMenu();
    }

    public void setCharaSlice(Slice s) {
        ui.setCharaSlice(s);
    }

    public void setTefudaHint(boolean param) {
        manager.setTefudaHint(param);
    }

    public void setYakuHint(boolean param) {
        manager.setYakuHint(param);
    }

    /**
     * chId only gates the call: -1 skips it, and any other value loads the row of
     * getSelectedCharId. Column 0 of that AI row is a starting row in the card score DB, and 12
     * rows from it (months) times 4 columns give each card's score. For example, offset 24 reads
     * rows 24 to 35. Columns 1 to 3 of the AI row feed the fool rate, koikoi rate and agari
     * border.
     */
    public void setComputerAi(int chId) {
        if (chId != -1) {
            int chIdx = core.getApp().getSelectedCharId();
            Db dbAi = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_CHARA_AI));
            Db dbScore = core.getApp().getDataCache().getDb(mDf.getId(DF_DB_CARD_SCORE));
            int dbAiOfs = dbAi.getInt(chIdx, 0);
            for (int m = 0; m < 12; m++) {
                for (int i = 0; i < 4; i++) {
                    int v = dbScore.getInt(dbAiOfs + m, i);
                    computer.setCardScore(m, i, v);
                }
            }
            computer.setFoolRate(dbAi.getInt(chIdx, 1));
            computer.setKoikoiRate(dbAi.getInt(chIdx, 2));
            computer.setAgariBorder(dbAi.getInt(chIdx, 3));
        }
    }

    /**
     * Leaves the PC_START_WAIT idle and starts choosing the oya.
     */
    public void gameStart() {
        joinPc(PC_OYAGIME_INI);
    }

    @Override
    protected void onProc(int pc) {

        switch (pc) {
            case PC_INIT_INI:
                gotoPc(PC_INIT);
                break;

            case PC_INIT:
                // gameStart() が呼ばれるまで待つ。
                joinPc(PC_START_WAIT);
                break;

            case PC_START_WAIT:
                break;

            // Shuffles, then slides two face-down cards from the yama over 20 frames, one to the
            // top side (y 88) and one to the bottom side (y 288).
            case PC_OYAGIME_INI:
                manager.reset();
                manager.shuffleYama();

                torifuda[0].reset();
                torifuda[1].reset();
                tefuda[0].reset();
                tefuda[1].reset();
                ba.reset();
                sysCards.reset();

                sysCards.getCards()[0] = manager.getCardFromYama();
                sysCards.getCards()[1] = manager.getCardFromYama();
                sysCards.getCards()[0].visible();
                sysCards.getCards()[1].visible();
                sysCards.getCards()[0].close();
                sysCards.getCards()[1].close();
                sysCards.getCards()[0].getMover().moveLinear(139, 88, 20);
                sysCards.getCards()[1].getMover().moveLinear(139, 288, 20);

                sysCards.getCards()[0].getMover().setEasing(-1);
                sysCards.getCards()[1].getMover().setEasing(-1);

                joinPc(PC_OYAGIME_MOVE);
                break;

            // Polled each call. Once moveCard reports false the deal is treated as finished and a
            // 40-frame reveal countdown starts.
            case PC_OYAGIME_MOVE:
                if (manager.moveCard() == false) {
                    timer = 40;
                    gotoPc(PC_OYAGIME_OPEN);
                }
                break;

            // With timer starting at 40, the top card flips at 30, the bottom one at 20, and the
            // decision comes at 0. The lower month becomes oya and card 0 belongs to seat 0, so
            // months 3 against 7 make the computer oya.
            case PC_OYAGIME_OPEN:
                // wait.
                timer--;
                if (timer == 30) {
                    sysCards.getCards()[0].open();
                }
                if (timer == 20) {
                    sysCards.getCards()[1].open();
                }
                if (timer <= 0) {
                    if (sysCards.getCards()[0].getMonth() == sysCards.getCards()[1].getMonth()) {
                        // やり直し
                        gotoPc(PC_OYAGIME_INI);
                    } else if (sysCards.getCards()[0].getMonth() < sysCards.getCards()[1].getMonth()) {
                        // CPU、親
                        manager.setOyaId(0);
                        joinPc(PC_START_TUKI_INI);

                    } else {
                        // 自分、親
                        manager.setOyaId(1);
                        joinPc(PC_START_TUKI_INI);
                    }
                }
                break;

            // Clears every holder for a new month. setKoiId(-1) means no one has called koikoi yet
            // this round.
            case PC_START_TUKI_INI:
                sysCards.reset();
                torifuda[0].reset();
                torifuda[1].reset();
                tefuda[0].reset();
                tefuda[1].reset();
                ba.reset();
                sysCards.reset();

                effectTimer = 0;
                manager.setKoiId(-1);

                joinPc(PC_START_TUKI_01);
                break;

            // Fades in by 10 per call: after 26 calls the value reaches 260, is clamped to 255,
            // and a 20-count hold starts.
            case PC_START_TUKI_01:
                // 少しずつ白くする
                effectTimer += 10;
                if (effectTimer > 0xFF) {
                    effectTimer = 0xFF;
                    timer = 20;
                    gotoPc(PC_START_TUKI_02);
                }
                break;

            // The post-decrement check with timer 20 tests 20 down to -1, so the state changes on
            // the 22nd call.
            case PC_START_TUKI_02:
                if (timer-- < 0) {
                    gotoPc(PC_START_TUKI_03);
                }
                break;

            // Fades out by 10 per call from 255; the 26th call goes to -5, clamps to 0 and starts
            // dealing.
            case PC_START_TUKI_03:
                // 元に戻す
                effectTimer -= 10;
                if (effectTimer < 0) {
                    effectTimer = 0;
                    gotoPc(PC_HAIFU_INI);
                }
                break;

            // Also the restart point when the dealt field shows four cards of one month, so each
            // redeal reshuffles from scratch.
            case PC_HAIFU_INI:
                manager.reset();
                manager.shuffleYama();

                torifuda[0].reset();
                torifuda[1].reset();
                tefuda[0].reset();
                tefuda[1].reset();
                ba.reset();
                sysCards.reset();

                for (int i = 0; i < 12 * 4; i++) {
                }

                joinPc(PC_HAIFU_KO);
                break;

            // Each dealing round goes ko hand, then field, then oya hand, then PC_HAIFU_CHECK.
            // Each batch flies through sysCards and PC_CARD_MOVE before the next state takes it.
            case PC_HAIFU_KO:
                // 子の手札に配る。
                haifuId = manager.getKoId();
                pushPc(PC_HAIFU_BA);
                joinPc(PC_HAIFU_TE_SETTING);
                break;

            // Moves the ko batch that just landed into its hand. It then draws face-up field cards
            // aimed at the next free BA_CARD_POS slots, ba.getCardNum() + i; with 4 already on the
            // field that is slots 4 to 7.
            case PC_HAIFU_BA:
                for (int i = 0; i < haifuNum; i++) {
                    tefuda[haifuId].addCard(sysCards.getCards()[i]);
                }
                sysCards.reset();

                // 事前に山からカードを引いておく。
                for (int i = 0; i < haifuNum; i++) {
                    KoikoiCard card = manager.getCardFromYama();
                    card.visible();
                    card.open();
                    card.getMover().setEasing(-1);
                    card.getMover().moveLinear(
                            ba.getX() + KoikoiManager.BA_CARD_POS[ba.getCardNum() + i][0],
                            ba.getY() + KoikoiManager.BA_CARD_POS[ba.getCardNum() + i][1], 10);
                    sysCards.getCards()[i] = card;
                }

                pushPc(PC_HAIFU_OYA);
                joinPc(PC_CARD_MOVE);
                break;

            // Lands the field batch, then deals the same count to the oya.
            case PC_HAIFU_OYA:
                for (int i = 0; i < haifuNum; i++) {
                    ba.addCard(sysCards.getCards()[i]);
                }
                sysCards.reset();

                // 親の手札に配る。
                haifuId = manager.getOyaId();

                pushPc(PC_HAIFU_CHECK);
                joinPc(PC_HAIFU_TE_SETTING);
                break;

            // Cards are laid 40 pixels apart after the cards already held. With 4 in hand, the
            // second batch targets x offsets 160, 200, 240 and 280.
            case PC_HAIFU_TE_SETTING:
                // とりあえず配る。
                KoikoiTefuda te = tefuda[haifuId];
                for (int i = 0; i < haifuNum; i++) {
                    KoikoiCard card = manager.getCardFromYama();
                    card.visible();
                    card.close();
                    card.getMover().setEasing(-1);
                    int dstX = te.getX() + (te.getCardNum() + i) * 40;
                    int dstY = te.getY() + (haifuId == 0 ? 0 : 20);
                    card.getMover().moveLinear(dstX, dstY, 10);
                    sysCards.getCards()[i] = card;
                }
                joinPc(PC_CARD_MOVE);
                break;

            // The oya moves first. Only hands of seats not played by the computer are turned face
            // up.
            case PC_HAIFU_END:
                currentPlayer = manager.getOyaId();
                for (int i = 0; i < 2; i++) {
                    if (bComputer[i] == false) {
                        tefuda[i].setCardOpen();
                    }
                }
                joinPc(PC_START_TURN);
                break;

            // Lands the oya batch. Any getYamaResult() value other than 24 loops back for another
            // dealing round.
            case PC_HAIFU_CHECK:
                for (int i = 0; i < haifuNum; i++) {
                    tefuda[haifuId].addCard(sysCards.getCards()[i]);
                }
                sysCards.reset();

                // 8枚目配布したのでチェック
                if (manager.getYamaResult() == 24)
                {
                    boolean bCheck = false;
                    // Months are numbered 1 to 12 here. Four of one month on the field sends the
                    // deal back to PC_HAIFU_INI.
                    for (int i = 1; i <= 12; i++) {
                        if (ba.countCardOfMonth(i) >= 4) {
                            bCheck = true;
                        }
                    }
                    if (bCheck) {
                        // カードが同じ月の4枚場に出ている場合はやり直し
                        gotoPc(PC_HAIFU_INI);
                    } else {
                        gotoPc(PC_HAIFU_END);
                    }
                } else {
                    gotoPc(PC_HAIFU_KO);
                }
                break;

            case PC_START_TURN:
                ba.sort();
                joinPc(PC_TE_SELECT_WAIT_INI);
                break;

            // Lets the current seat pick a hand card. The menu button is enabled only on the
            // user's turn.
            case PC_TE_SELECT_WAIT_INI:
                tefuda[currentPlayer].selectable(true);
                if (bComputer[currentPlayer]) {
                    ui.enableMenuButton(false);
                } else {
                    ui.enableMenuButton(true);
                }
                joinPc(PC_TE_SELECT_WAIT);
                break;

            // Idle wait state. For a computer seat, onSelectTefuda runs on every call. onEvent
            // leaves this state when the field reports EVENT_SELECTED.
            case PC_TE_SELECT_WAIT:
                if (bComputer[currentPlayer]) {
                    computer.onSelectTefuda(currentPlayer);
                }
                break;

            // Takes the chosen card out of the hand, flips it face up at the hand's origin, and
            // runs the fuda-to-field subroutine. Drawing from the yama comes next.
            case PC_TE_TO_BA_INI: {
                ui.enableMenuButton(false);

                KoikoiCard card = tefuda[currentPlayer].getCards()[tefuda[currentPlayer].getSelectedIdx()];
                tefuda[currentPlayer].selectable(false);
                tefuda[currentPlayer].removeCard(card);
                card.getMover().movePos(tefuda[currentPlayer].getX(), tefuda[currentPlayer].getY());
                card.open();

                currentCard = card;
                ui.setUiCard(currentCard);
                pushPc(PC_YAMA_TO_BA_INI);
                joinPc(PC_FUDA_TO_BA_INI);
            }
            break;

            // The number of field cards matching the drawn card's month picks the path. With 0,
            // nothing is selected and the card takes an empty slot. With 1 or 3, the first match
            // is selected, and with 3 the subroutine takes all three. With 2, a choice is needed
            // in PC_YAMA_TO_BA_SELECT. onEvent also accepts EVENT_SELECTED while pc is still
            // PC_YAMA_TO_BA_INI.
            case PC_YAMA_TO_BA_INI: {
                KoikoiCard card = manager.getCardFromYama();
                int num = ba.countCardOfMonth(card.getMonth());
                card.visible();
                currentCard = card;
                ui.setUiCard(currentCard);

                ba.selectable(true, card.getMonth());
                if (num == 0) {
                    ba.performSelect(-1);
                    currentCard.getMover().setDelay(10);
                } else if (num == 1 || num == 3) {
                    int idx = -1;
                    for (int i = 0; i < ba.getCards().length; i++) {
                        if (ba.getCards()[i] != null
                                && ba.getCards()[i].getMonth() == card.getMonth()) {
                            idx = i;
                            break;
                        }
                    }
                    ba.performSelect(idx);
                    currentCard.getMover().setDelay(10);
                } else {
                    joinPc(PC_YAMA_TO_BA_SELECT);
                }
            }
            break;

            // The computer picks on every call. The user picks by tapping the field, which onEvent
            // turns into PC_YAMA_TO_BA.
            case PC_YAMA_TO_BA_SELECT:
                if (bComputer[currentPlayer]) {
                    computer.onSelectBafuda(currentCard, currentPlayer);
                }
                break;

            // Places the drawn card, then moves everything caught this turn to the torifuda.
            case PC_YAMA_TO_BA:
                pushPc(PC_BA_TO_TORIFUDA_INI);
                joinPc(PC_FUDA_TO_BA_INI);
                break;

            // Every card in sysCards slides to x 160, off screen at y -60 for seat 0 or y 540 for
            // seat 1.
            case PC_BA_TO_TORIFUDA_INI:
                for (int i = 0; i < sysCards.getCards().length; i++) {
                    KoikoiCard card = sysCards.getCards()[i];
                    if (card != null) {
                        int dstY = currentPlayer == 0 ? -60 : 480 + 60;
                        card.getMover().moveLinear(160, dstY, 10);
                    }
                }
                pushPc(PC_BA_TO_TORIFUDA);
                gotoPc(PC_CARD_MOVE);
                break;

            // Both torifuda recompute their yaku against each other, but only the current seat's
            // result decides whether effects play.
            case PC_BA_TO_TORIFUDA:
                for (int i = 0; i < sysCards.getCards().length; i++) {
                    KoikoiCard card = sysCards.getCards()[i];
                    if (card != null) {
                        torifuda[currentPlayer].addCard(card);
                    }
                }
                sysCards.reset();

                currentTurnYaku = torifuda[currentPlayer].calcYaku(torifuda[1 - currentPlayer]);
                torifuda[1 - currentPlayer].calcYaku(torifuda[currentPlayer]);

                if (currentTurnYaku != 0) {
                    joinPc(PC_YAKU_EFFECT_INI);
                } else {
                    joinPc(PC_END_TURN);
                }
                break;

            // Each pass plays sound 4 and the intro anime. It then plays the anime for the lowest
            // set yaku bit, holds, and plays the outro. For mask 0b101, the first pass shows yaku
            // 0 (anime 3) and the second shows yaku 2 (anime 5).
            case PC_YAKU_EFFECT_INI:
                core.playSe(4);
                effectTimer = 0;
                joinPc(PC_YAKU_EFFECT_00);
                break;

            case PC_YAKU_EFFECT_00:
                effectAnime = 0;
                pushPc(PC_YAKU_EFFECT_01);
                effectTimer = 0;
                gotoPc(PC_YAKU_EFFECT_ANIME);
                break;

            case PC_YAKU_EFFECT_01:
                for (int i = 0; i < KoikoiManager.YAKU_MAX; i++) {
                    if (Util.isBitOn(currentTurnYaku, i)) {
                        effectAnime = i + 3;
                        currentTurnYaku = Util.bitOff(currentTurnYaku, i);
                        Log.d(String.format("[KoikoiSystem.onProc.PC_YAKU_EFFECT_01] %d", i));
                        break;
                    }
                }
                pushPc(PC_YAKU_EFFECT_02);
                effectTimer = 0;
                gotoPc(PC_YAKU_EFFECT_ANIME);
                break;

            case PC_YAKU_EFFECT_02:
                timer = 30;
                joinPc(PC_YAKU_EFFECT_03);
                break;

            // With timer at 30 this holds for 32 calls.
            case PC_YAKU_EFFECT_03:
                if (timer-- < 0) {
                    joinPc(PC_YAKU_EFFECT_04);
                }
                break;

            case PC_YAKU_EFFECT_04:
                effectAnime = 2;
                pushPc(PC_YAKU_EFFECT_END);
                effectTimer = 0;
                gotoPc(PC_YAKU_EFFECT_ANIME);
                break;

            // Advances effectTimer once per call up to the anime's length in the slice, then
            // returns to the state pushed before entry.
            case PC_YAKU_EFFECT_ANIME: {
                DataCache dc = core.getApp().getDataCache();
                if (effectTimer < dc.getSlice(mDf.getId(DF_IMG_EFFECT_00)).getAnimeLength(effectAnime)) {
                    effectTimer++;
                } else {
                    gotoPc(popPc());
                }
            }
            break;

            // Loops back to the full effect sequence while bits remain, then goes to the koikoi
            // decision.
            case PC_YAKU_EFFECT_END:
                effectAnime = -1;

                // まだ他の役が残っているのでもう一度エフェクト再生
                if (currentTurnYaku != 0) {
                    gotoPc(PC_YAKU_EFFECT_INI);
                } else {
                    gotoPc(PC_KOIKOI_CONFIRM_INI);
                }
                break;

            // A computer seat ends the round when its hand is empty or onJudgeKoikoi returns
            // false, and otherwise calls koikoi. A user seat with cards left gets the dialog and
            // waits for EVID_KOIKOI_CONFIRM.
            case PC_KOIKOI_CONFIRM_INI:
                if (bComputer[currentPlayer]) {
                    if (tefuda[currentPlayer].getCardNum() == 0 || computer.onJudgeKoikoi(currentPlayer) == false) {
                        sendEvent(EVENT_AGARI);
                        gotoPc(PC_AGARI_INI);
                    } else {
                        // ここでコイコイのイベントを発生させる。
                        sendEvent(EVENT_KOIKOI);
                        gotoPc(PC_KOIKOI_CONFIRM_SUBMIT);
                    }

                } else {
                    if (tefuda[currentPlayer].getCardNum() == 0) {
                        // 手札が残っていないので強制的にアガリ
                        gotoPc(PC_AGARI_INI);
                    } else {
                        // ここでコイコイ画面Open
                        koikoiConfirm.show();
                        gotoPc(PC_KOIKOI_CONFIRM);
                    }
                }
                break;

            // Waits for the dialog. onDraw also skips the board graphic in this state.
            case PC_KOIKOI_CONFIRM:
                break;

            // Records who called koikoi. When the hands run out, PC_END_TURN hands agari to this
            // seat.
            case PC_KOIKOI_CONFIRM_SUBMIT:
                manager.setKoiId(currentPlayer);
                joinPc(PC_END_TURN);
                break;

            // Lists every yaku with a positive result in the window and counts them for the user's
            // seat only. PC_AGARI then waits for the window's close event.
            case PC_AGARI_INI:
                agariWindow.show();
                agariWindow.setWindowType(1 - currentPlayer);
                agariNum[currentPlayer]++;

                // ここにはコイコイを選択したケースも来る可能性がある。
                for (int i = 0; i < KoikoiManager.YAKU_MAX; i++) {
                    int result = manager.checkYaku(i, torifuda[currentPlayer], torifuda[1 - currentPlayer]);
                    if (result > 0) {
                        agariWindow.setYaku(i, result);
                        if (bComputer[currentPlayer] == false) {
                            core.getApp().addAgariYakuNum(i);
                        }
                    }
                }

                joinPc(PC_AGARI);
                break;

            // The round's winner becomes oya for the next round.
            case PC_AGARI_END:
                manager.setOyaId(currentPlayer);
                joinPc(PC_END_GAME);
                break;

            // Switches seats. If the new seat's hand is empty, a koikoi caller goes to agari;
            // otherwise scoring runs for the seat now in currentPlayer.
            case PC_END_TURN:
                currentPlayer = 1 - currentPlayer;
                if (tefuda[currentPlayer].getCardNum() == 0) {
                    if (manager.getKoiId() != -1) {
                        currentPlayer = manager.getKoiId();
                        joinPc(PC_AGARI_INI);

                    } else {
                        gotoPc(PC_END_GAME);
                    }

                } else {
                    gotoPc(PC_START_TURN);
                }
                break;

            // In trial mode this sends EVENT_TRIAL_END and leaves pc unchanged without scoring.
            case PC_END_GAME: {
                // 体験版終了チェック
                if (core.isTrial() && manager.getKyoku() >= TRIAL_PLAY_PHASE_MAX - 1) {
                    sendEvent(EVENT_TRIAL_END);
                    break;
                }

                // The sum of positive yaku results is zero-sum: totals of 5 and 1 make 6, so the
                // opponent loses 6 and this seat gains 6.
                int total = 0;
                // 得点を計算する。
                for (int i = 0; i < KoikoiManager.YAKU_MAX; i++) {
                    int result = manager.checkYaku(i, torifuda[currentPlayer], torifuda[1 - currentPlayer]);
                    if (result > 0) {
                        total += result;
                    }
                }

                // caution! 2人で同じ得点を得た時にも引き分けはない。
                manager.addScore(1 - currentPlayer, -total);
                manager.addScore(currentPlayer, total);

                // Game records unlock only for the user's seat, for a round total of 20 or more, a
                // kasu result of 4 or more, or a tane result of 3 or more.
                if (bComputer[currentPlayer] == false) {
                    if (total >= 20) {
                        core.getApp().unlockGameRecord(25);
                    }
                    if (manager.checkYaku(KoikoiManager.YAKU_KASU, torifuda[currentPlayer], torifuda[1 - currentPlayer]) >= 4) {
                        core.getApp().unlockGameRecord(48);
                    }
                    if (manager.checkYaku(KoikoiManager.YAKU_TANE, torifuda[currentPlayer], torifuda[1 - currentPlayer]) >= 3) {
                        core.getApp().unlockGameRecord(49);
                    }
                }

                // 得点が無くなったやつの負け。
                if (manager.getScore(1 - currentPlayer) <= 0) {
                    manager.setScore(1 - currentPlayer, 0);
                    if (currentPlayer == 1) {
                        gotoPc(PC_WIN_INI);
                    } else {
                        gotoPc(PC_LOSE_INI);
                    }
                } else {

                    agariWindow.clearYaku();

                    // Rounds continue while kyoku is below 11. After that, equal scores count as a
                    // loss for the user.
                    if (manager.getKyoku() < 11) {
                        manager.setKyoku(manager.getKyoku() + 1);
                        gotoPc(PC_START_TUKI_INI);
                    } else {
                        if (manager.getScore(0) >= manager.getScore(1)) {
                            gotoPc(PC_LOSE_INI);
                        } else {
                            gotoPc(PC_WIN_INI);
                        }
                    }
                }
            }
            break;

            // Unlocks record 15 when the computer seat never made agari.
            case PC_WIN_INI: {
                sendEvent(EVENT_WIN);
                if (agariNum[0] == 0) {
                    core.getApp().unlockGameRecord(15);
                }
                joinPc(PC_WIN);
            }
            break;

            case PC_LOSE_INI: {
                sendEvent(EVENT_LOSE);
                joinPc(PC_LOSE);
            }
            break;

            // With a field card selected, the played card captures: all three same-month cards
            // when the field holds three, otherwise the selected one. The captured cards and
            // currentCard gather in sysCards, and the card flies near the captured card's position
            // with a random offset. With no selection, the card goes to slot getEmptyIdx() and
            // PC_FUDA_TO_BA adds it to the field.
            case PC_FUDA_TO_BA_INI: {
                /*
                 * 選択状態を解除
                 */
                int selectedIdx = ba.getSelectedIdx();
                ba.selectable(false, -1);
                if (selectedIdx != -1) {
                    // Read before removeCard, so the target stays where the captured card sat.
                    Mover dstMv = ba.getCards()[selectedIdx].getMover();
                    if (ba.countCardOfMonth(currentCard.getMonth()) == 3) {
                        //場に同じ月のカードが3枚ある場合は全て取る
                        for (int i = 0; i < ba.getCards().length; i++) {
                            if (ba.getCards()[i] != null && ba.getCards()[i].getMonth() == currentCard.getMonth()) {
                                KoikoiCard card = ba.getCards()[i];
                                ba.removeCard(card);
                                card.getMover().movePos(ba.getX(), ba.getY());
                                sysCards.addCard(card);
                            }
                        }
                    } else {
                        //現在場に出しているカードから1枚選択されている場合
                        KoikoiCard card = ba.getCards()[selectedIdx];
                        ba.removeCard(card);
                        card.getMover().movePos(ba.getX(), ba.getY());
                        sysCards.addCard(card);
                    }
                    currentCard.getMover().setEasing(-1);
                    Mover mover = currentCard.getMover();
                    mover.moveLinear(dstMv.getX() + Util.getRand(10) + (Util.getRand(2) == 0 ? 1 : -1) * 10,
                            dstMv.getY() + Util.getRand(10) + (Util.getRand(2) == 0 ? 1 : -1) * 10, 10);
                    sysCards.addCard(currentCard);

                    pushPc(PC_FUDA_TO_BA_GET);
                    joinPc(PC_CARD_MOVE);
                } else {
                    int n = ba.getEmptyIdx();
                    currentCard.getMover().setEasing(-1);
                    currentCard.getMover().moveLinear(ba.getX() + KoikoiManager.BA_CARD_POS[n][0],
                            ba.getY() + KoikoiManager.BA_CARD_POS[n][1], 10);
                    sysCards.addCard(currentCard);
                    pushPc(PC_FUDA_TO_BA);
                    joinPc(PC_CARD_MOVE);
                }
            }
            break;

            // After a capture, currentCard stays in sysCards so PC_BA_TO_TORIFUDA moves it with
            // its catch; only the UI reference is cleared.
            case PC_FUDA_TO_BA_GET:
                core.playSe(6);
                currentCard = null;
                ui.setUiCard(currentCard);
                gotoPc(popPc());
                break;

            // After a plain placement, the card joins the field and leaves sysCards, so it is not
            // sent to a torifuda. Twelve or more field cards unlocks record 24.
            case PC_FUDA_TO_BA:
                core.playSe(6);
                ba.addCard(currentCard);
                sysCards.removeCard(currentCard);
                currentCard = null;
                ui.setUiCard(currentCard);
                if (ba.getCardNum() >= 12) {
                    core.getApp().unlockGameRecord(24);
                }
                gotoPc(popPc());
                break;

            // Polls the card animations and, when moveCard reports false, returns to the state
            // pushed by the caller.
            case PC_CARD_MOVE:
                if (manager.moveCard() == false) {
                    gotoPc(popPc());
                }
                break;

            case PC_LOSE:
            case PC_WIN:
                break;

            default:
                break;
        }
    }

    /**
     * Dispatches on the child id, then on wParam, and often on the current pc, so an event that
     * arrives in another state is ignored. Only menu events return true.
     */
    @Override
    protected boolean onEvent(int eventId, int wParam, int lParam) {
        switch (eventId) {
            case EVID_BA:
                switch (wParam) {
                    case KoikoiBa.EVENT_SELECTED:
                        switch (getPc()) {
                            case PC_TE_SELECT_WAIT:
                                // 手札から台の選択まで完了した。
                                joinPc(PC_TE_TO_BA_INI);
                                break;

                            case PC_YAMA_TO_BA_SELECT:
                            case PC_YAMA_TO_BA_INI:
                                // 山札から台の選択まで完了した。
                                joinPc(PC_YAMA_TO_BA);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case EVID_TEFUDA:
                switch (wParam) {
                    // While the user changes the hand selection, field cards of the selected month
                    // are made selectable. Index -1 clears this.
                    case KoikoiTefuda.EVENT_CHANGE_SELECTED: {
                        int selectedIdx = tefuda[currentPlayer].getSelectedIdx();
                        if (selectedIdx != -1) {
                            int selectedMonth = tefuda[currentPlayer].getCards()[selectedIdx].getMonth();
                            ba.selectable(true, selectedMonth);
                        } else {
                            ba.selectable(false, -1);
                        }
                    }
                    break;

                    default:
                        break;
                }
                break;

            case EVID_AGARI_WINDOW:
                switch (wParam) {
                    // Closing the agari window ends the round through PC_AGARI_END.
                    case KoikoiAgariWindow.EVENT_CLOSE:
                        joinPc(PC_AGARI_END);
                        break;

                    default:
                        break;
                }
                break;

            case EVID_UI:
                switch (wParam) {
                    case KoikoiUI.EVENT_MENU:
                        menu.show();
                        break;

                    default:
                        break;
                }
                break;

            case EVID_MENU:
                switch (wParam) {
                    case KoikoiMenu.EVENT_SAVE:
                        sendEvent(EVENT_SAVE);
                        break;

                    case KoikoiMenu.EVENT_OPTION:
                        sendEvent(EVENT_OPTION);
                        break;

                    case KoikoiMenu.EVENT_BACK:
                        sendEvent(EVENT_CLOSE_MENU);
                        menu.closeMenu();
                        break;

                    case KoikoiMenu.EVENT_GIVEUP:
                        sendEvent(EVENT_GIVEUP);
                        break;

                    default:
                        break;
                }
                // メニューのイベントは常に処理済みとする
                return true;

            case EVID_KOIKOI_CONFIRM:
                // Dialog answers count only while the machine waits in PC_KOIKOI_CONFIRM.
                switch (getPc()) {
                    case PC_KOIKOI_CONFIRM:
                        switch (wParam) {
                            case KoikoiConfirm.EVENT_KOIKOI:
                                joinPc(PC_KOIKOI_CONFIRM_SUBMIT);
                                break;

                            case KoikoiConfirm.EVENT_AGARI:
                                joinPc(PC_AGARI_INI);
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Returns true for every tap regardless of position; onFrick below returns false for every
     * flick.
     */
    @Override
    protected boolean onTap(int x, int y) {
        return true;
    }

    @Override
    protected boolean onFrick(int x, int y, int dx, int dy) {
        return false;
    }

    /**
     * Draws anime 1 of the interface slice at 139,188, driven by core.gCounter, in every in-game
     * state except the koikoi dialog.
     */
    @Override
    protected void onDraw(Graphics g, int pc, int ox, int oy) {
        DataCache dc = core.getApp().getDataCache();
        if (pc >= PC_OYAGIME_INI && pc != PC_KOIKOI_CONFIRM) {
            dc.getSlice(mDf.getId(DF_IMG_IF_00)).drawAnime(g, 1, 139, 188, core.gCounter, 0);
        }
    }

    /**
     * Draws the yaku effect whenever effectAnime is set. During the month transition it also fades
     * a white fill at half the fade level (at most 127) and the month title at the full level,
     * using the frame for manager.getKyoku().
     */
    @Override
    protected void onDrawOverlay(Graphics g, int pc, int ox, int oy) {
        DataCache dc = core.getApp().getDataCache();
        if (effectAnime != -1) {
            dc.getSlice(mDf.getId(DF_IMG_EFFECT_00)).drawAnimeNoLoop(g, effectAnime, 160, 240, effectTimer, 0);
        }
        switch (pc) {
            case PC_START_TUKI_01:
            case PC_START_TUKI_02:
            case PC_START_TUKI_03:
                g.setAlpha(effectTimer / 2);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 320, 480);
                g.setAlpha(effectTimer);
                dc.getSlice(mDf.getId(DF_IMG_EFFECT_02)).drawAnimeNoLoop(g, 0, 160, 270, manager.getKyoku(), 0);
                g.setAlpha(255);
                break;

            default:
                break;
        }
    }
}
