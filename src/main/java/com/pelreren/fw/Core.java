/*
 * Singleton core of the game: init builds graphics, sound, record store, HTTP and the root
 * AppMain, and only then sets isInit, which every frame, draw, event and lifecycle call checks
 * first. Each onProc advances the frame counter and the key states, counts the fade down and runs
 * the app. onDraw then draws the app and a black fade overlay on top. onPause/onRestart and
 * onSuspend/onResume suspend and restore sound and app, and onResume rebuilds GL objects for a new
 * context. Images, sounds and packs sit in fixed slot arrays that callers address by index, and
 * getFile reads the record store before any pack.
 */
package com.pelreren.fw;

import android.app.Activity;
import android.view.KeyEvent;

import com.pelreren.app.AppMain;
import com.pelreren.app.PhaseFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * ゲームの中核です。GLView から呼ばれ、ルートフェーズ AppMain を動かし、
 * 画像・パック・セーブ・サウンドの窓口になります。
 * 論理画面は 320x480 で、描画は CoreEx が 640x960 に広げます。
 */
public abstract class Core {
	/**
	 * Callers index the image and sound slots from 0 to these counts minus one; a larger index
	 * makes the array access in open, close or play throw.
	 */
	private static final int IMAGE_MAX = 40;
	private static final int SOUND_MAX = 16;
	private static final int PACK_MAX = 4;
	private static final int SND_BGM = 0;
	private static final int TRACK_BGM = 0;
	private static final int TRACK_SE = 1;
	private static final int TRACK_JINGLE = 2;
	/** キー番号ごとの Android のキーコード（0: メニュー、1: 戻る） */
	private static final int[] KEY_CODES = { KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK };

	/**
	 * Created lazily as a CoreEx by getInstance, which is synchronized so concurrent first calls
	 * still share one instance.
	 */
	private static Core instance;

	public static synchronized Core getInstance() {
		if (instance == null) {
			instance = new CoreEx();
		}
		return instance;
	}

	/** フレームカウンタ（Slice のアニメのフレームに使う） */
	public int gCounter;

	protected Graphics graphics;
	protected GLView view;
	protected ImageFont imageFont;
	/**
	 * Reset to 1 in setupGl just before initImageFont, so each rebuilt font starts from the same
	 * scale.
	 */
	protected float fontScale = 1.0f;

	private Activity activity;
	private GL10 gl;
	private AppMain app;
	/**
	 * Set last in init and cleared first in release; while it is false, onProc, onDraw, onEvent
	 * and the lifecycle hooks return at once.
	 */
	private boolean isInit;
	/**
	 * Pairs onPause with onRestart: a second onPause, or an onRestart without a pause, does
	 * nothing.
	 */
	private boolean isSuspended;
	/**
	 * Set when the finish request is posted, so onProc posts it only once.
	 */
	private boolean isEnding;
	private Image[] images;
	private Sound[] sounds;
	private SoundManager soundManager;
	private RecordStore recordStore;
	private HttpConnection httpConnection;
	/**
	 * Pack name per slot, searched by getFile from slot 0 upward; null marks an unused slot.
	 */
	private String[] packs = new String[PACK_MAX];
	/**
	 * Indexed like KEY_CODES: keyHeld follows the latest down/up event, keyPressed latches any
	 * down since the last frame, and keyCount is what getKeyCount reports.
	 */
	private boolean[] keyHeld = new boolean[KEY_CODES.length];
	private boolean[] keyPressed = new boolean[KEY_CODES.length];
	private int[] keyCount = new int[KEY_CODES.length];
	/**
	 * transitionCount falls by one per onProc from transitionFrames to 0; onDraw turns their ratio
	 * into the overlay alpha.
	 */
	private int transitionFrames;
	private int transitionCount;

	protected Core() {
	}

	protected abstract void initImageFont(GL10 gl);

	/** 半角幅（全角の半分）で進む文字かどうか */
	protected boolean isHalfSizeChar(char c) {
		// Printable ASCII (0x20..0x7E) and the halfwidth forms U+FF61..U+FF9F advance half width;
		// every other char advances full width.
		return (c >= 0x20 && c <= 0x7E) || (c >= 0xFF61 && c <= 0xFF9F);
	}

	//////////////////////////////////////////
	// lifecycle (GLView)
	//////////////////////////////////////////

	public synchronized void init(Activity activity, GLView view) {
		Log.v("[Core::init]");
		this.activity = activity;
		this.view = view;
		// graphics must exist before setupGl, which hands it the GL and builds the font.
		graphics = new GraphicsEx();
		graphics.init();
		setupGl();
		images = new Image[IMAGE_MAX];
		sounds = new Sound[SOUND_MAX];
		soundManager = new SoundManager();
		soundManager.init(this);
		recordStore = new RecordStore();
		// Save records live in one file under the app's private files directory.
		recordStore.init(activity.getFilesDir() + "/" + AppMain.RECORD_STORE_FILE_NAME);
		httpConnection = new HttpConnection();
		httpConnection.setContext(activity);
		gCounter = 0;
		transitionCount = 0;
		isSuspended = false;
		isEnding = false;
		// AppMain is created after every service, so its init can already read files and open
		// sounds; isInit is set only after it returns.
		app = new AppMain();
		app.init(this, 0);
		isInit = true;
	}

	public boolean isInit() {
		return isInit;
	}

	/** 現在の GL コンテキストに描画の状態とフォントを作り直す */
	private void setupGl() {
		// The GL is fetched from the view on each call, because onResume runs this again with a
		// new context.
		gl = view.getGL();
		graphics.update(gl);
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glClearColor(0, 0, 0, 1);
		fontScale = 1.0f;
		initImageFont(gl);
	}

	/** 新しいスレッド（新しい GL コンテキスト）で再開する */
	public synchronized void onResume() {
		Log.v("[Core::onResume]");
		if (!isInit) return;
		gl = view.getGL();
		// resume() は古いテクスチャ番号を削除せずに忘れる。フォントの古い番号は何も作られる前に
		// 削除し（まだ使われていない番号だけが削除される）、画像を作り直してからフォントを作る。
		imageFont.release();
		for (Image image : images) {
			if (image != null) {
				// Each image is given the new GL before resume, so it rebuilds against the current
				// context.
				image.setGl(gl);
				image.resume();
			}
		}
		setupGl();
		soundManager.resume();
	}

	/** 描画スレッドの終了時（GL コンテキストが破棄される前） */
	public void onSuspend() {
		Log.v("[Core::onSuspend]");
		if (!isInit) return;
		// Only sound is suspended here; the app is left running, and onResume later resumes the
		// sound.
		soundManager.suspend();
	}

	/** アクティビティの一時停止 */
	public void onPause() {
		Log.v("[Core::onPause]");
		if (!isInit || isSuspended) return;
		isSuspended = true;
		soundManager.suspend();
		// Sound stops before the app is told to suspend; onRestart resumes them in the opposite
		// order.
		app.suspend();
	}

	/** アクティビティの再開 */
	public synchronized void onRestart() {
		Log.v("[Core::onRestart]");
		if (!isInit || !isSuspended) return;
		isSuspended = false;
		app.resume();
		soundManager.resume();
	}

	public synchronized void release() {
		Log.v("[Core::release]");
		if (!isInit) return;
		// Cleared before anything is freed, so frame, draw and event calls made during teardown
		// return early.
		isInit = false;
		// The app is released first, then every sound slot and the manager, every image slot, the
		// font, the record store and the pack names.
		app.release();
		for (int i = 0; i < sounds.length; i++) {
			closeSound(i);
		}
		soundManager.release();
		for (int i = 0; i < images.length; i++) {
			closeImage(i);
		}
		if (imageFont != null) {
			imageFont.release();
			imageFont = null;
		}
		recordStore.release();
		for (int i = 0; i < packs.length; i++) {
			packs[i] = null;
		}
	}

	//////////////////////////////////////////
	// frame
	//////////////////////////////////////////

	public void onProc() {
		if (!isInit) return;
		// The mask keeps the counter non-negative: after Integer.MAX_VALUE the sum overflows to
		// Integer.MIN_VALUE and the mask turns it into 0.
		gCounter = (gCounter + 1) & Integer.MAX_VALUE;
		for (int i = 0; i < keyCount.length; i++) {
			// A held key counts 1, 2, 3 … per frame; on release it reads -1 for one frame, then 0.
			// A down and an up between two frames still gives 1 through keyPressed, then -1.
			if (keyPressed[i] || keyHeld[i]) {
				keyCount[i] = (keyCount[i] > 0) ? keyCount[i] + 1 : 1;
			} else {
				keyCount[i] = (keyCount[i] > 0) ? -1 : 0;
			}
			// The latch is cleared each frame, so a press counts once even if it was released
			// before this frame.
			keyPressed[i] = false;
		}
		if (transitionCount > 0) transitionCount--;

		app.proc();

		// ルートの子がいなくなったらアプリ終了（PhaseTitle の終了ダイアログなど）
		if (!app.hasChild() && !isEnding) {
			isEnding = true;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.finish();
				}
			});
		}
	}

	public void onDraw() {
		if (!isInit) return;
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		graphics.beginDraw();
		clearClip();
		graphics.setColor(0xFFFFFF);
		graphics.setAlpha(255);
		app.draw(graphics);
		if (transitionCount > 0) {
			graphics.setColor(0);
			// The overlay fades linearly: with 30 frames and 15 left, the alpha is 255 * 15 / 30 =
			// 127.
			graphics.setAlpha(255 * transitionCount / transitionFrames);
			// Covers the whole 320x480 logical screen; the color is reset to white afterwards so
			// later draws are not tinted.
			graphics.fillRect(0, 0, 320, 480);
			graphics.setColor(0xFFFFFF);
		}
		graphics.setAlpha(255);
		graphics.endDraw();
	}

	/** 画面切り替え効果（種類 0: 黒からのフェードイン） */
	public void setTransition(int type, int frames) {
		// Restarts the fade at full black. With 0 frames the count is 0 and onDraw never draws the
		// overlay, so it never divides by zero.
		transitionFrames = frames;
		transitionCount = frames;
	}

	/** キーの状態: 0 離している、1 押した最初のフレーム、n 押し続け、-1 離した直後のフレーム */
	public int getKeyCount(int key) {
		// An index outside the key table reads as 0, the same as a released key.
		return (key >= 0 && key < keyCount.length) ? keyCount[key] : 0;
	}

	public boolean onEvent(int eventId, int wParam, int lParam, Object sender) {
		if (!isInit) return false;
		// For this event id, wParam is taken as an Android key code and lParam as the key action.
		if (eventId == -2147483632) {
			int key = -1;
			for (int i = 0; i < KEY_CODES.length; i++) {
				if (KEY_CODES[i] == wParam) key = i;
			}
			// Keys missing from KEY_CODES return false without reaching the app.
			if (key < 0) return false;
			boolean down = (lParam == KeyEvent.ACTION_DOWN);
			// A repeated down while the key is still held is reported as handled but not passed
			// on, so the app sees only the first down.
			if (down && keyHeld[key]) return true;
			keyHeld[key] = down;
			if (down) keyPressed[key] = true;
			// The app receives the key index (0 menu, 1 back) instead of the key code, and the key
			// counts as handled whatever the app returns.
			app.event(eventId, key, lParam, sender);
			return true;
		}
		return app.event(eventId, wParam, lParam, sender);
	}

	public AppMain getApp() {
		return app;
	}

	public PhaseBase createPhase(int id) {
		return PhaseFactory.createPhase(id);
	}

	public void printDebug() {
		if (app != null && app.getDataCache() != null) app.getDataCache().printDebug();
	}

	//////////////////////////////////////////
	// drawing
	//////////////////////////////////////////

	public void drawImage(Graphics g, int img, int x, int y) {
		Image image = getImage(img);
		if (image == null) return;
		// Draws the whole image at half its width and height, anchored at the top left.
		drawImage(g, img, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2, Util.G_LT, 0);
	}

	public void drawImage(Graphics g, int img, int x, int y, int sx, int sy, int w, int h) {
		drawImage(g, img, x, y, sx, sy, w, h, Util.G_LT, 0);
	}

	/** anchor: 0x20 右、0x40 左右中央、2 下、4 上下中央。trans 1 は左右反転 */
	public void drawImage(Graphics g, int img, int x, int y, int sx, int sy, int w, int h, int anchor, int trans) {
		Image image = getImage(img);
		if (image == null) return;
		// Right wins over horizontal center, and bottom over vertical center: with the right
		// anchor, x 100 and w 40, drawing starts at x 60.
		if ((anchor & Util.G_RIGHT) != 0) x -= w;
		else if ((anchor & Util.G_HCENTER) != 0) x -= w / 2;
		if ((anchor & Util.G_BOTTOM) != 0) y -= h;
		else if ((anchor & Util.G_VCENTER) != 0) y -= h / 2;
		g.changeDrawMode(Graphics.DRAW_MODE_IMAGE);
		// Destination and source rectangles have the same size, so nothing is scaled; only trans 1
		// mirrors, and any other value draws as is.
		g.drawImageEx(image, x, y, w, h, sx, sy, w, h, trans == 1, false);
	}

	private Image getImage(int img) {
		// A slot out of range, an empty slot or a call before init gives null, and the draw is
		// skipped.
		return (images != null && img >= 0 && img < images.length) ? images[img] : null;
	}

	public abstract void drawString(Graphics g, String s, int x, int y, int anchor);

	public abstract int drawWrapString(Graphics g, String s, int strlen, int x, int y, int w, int h, int anchor, int lineSpace, char newline);

	public int drawWrapString(Graphics g, String s, int x, int y, int w, int h, int anchor, int lineSpace, char newline) {
		// A null string is passed on with length 0.
		return drawWrapString(g, s, s == null ? 0 : s.length(), x, y, w, h, anchor, lineSpace, newline);
	}

	public abstract int getWrapStringHeight(String s, int strlen, int x, int y, int w, int h, int anchor, int lineSpace, char newline);

	public int getWrapStringHeight(String s, int x, int y, int w, int h, int anchor, int lineSpace, char newline) {
		return getWrapStringHeight(s, s == null ? 0 : s.length(), x, y, w, h, anchor, lineSpace, newline);
	}

	public abstract void setClip(int x, int y, int w, int h);

	public void clearClip() {
		graphics.presentDrawBuffer();
		graphics.getGl().glDisable(GL10.GL_SCISSOR_TEST);
	}

	//////////////////////////////////////////
	// images
	//////////////////////////////////////////

	public boolean openImage(int slot, String name) {
		// The slot is emptied first, so a failed load leaves it empty rather than holding the old
		// image.
		closeImage(slot);
		byte[] data = getFile(name);
		if (data == null) {
			Log.w("[Core::openImage] " + name + " が見つかりません。");
			return false;
		}
		Image image = new Image();
		image.setGl(gl);
		// The image is stored only after initWithData succeeds.
		if (!image.initWithData(data)) return false;
		images[slot] = image;
		return true;
	}

	public void closeImage(int slot) {
		if (images[slot] != null) {
			images[slot].release();
			images[slot] = null;
		}
	}

	//////////////////////////////////////////
	// packs and records
	//////////////////////////////////////////

	/** 以後の読み込みに使うパックを選ぶ */
	public void usePackFile(String pack) {
		openPackFile(0, pack);
	}

	public void openPackFile(int slot, String pack) {
		// The slot index must be below PACK_MAX (4).
		packs[slot] = pack;
	}

	public void closePackFile(int slot) {
		packs[slot] = null;
	}

	/** セーブレコードがあればそれを、なければ現在のパック、次に開いている他のパックの中身を返す */
	public byte[] getFile(String name) {
		// With packs[0] = "a" and no saved record "b.png", the asset "a/b.png" is read; a later
		// slot is tried only if that read fails.
		byte[] data = recordStore.loadRecord(name);
		for (int i = 0; data == null && i < packs.length; i++) {
			if (packs[i] != null) data = readAsset(packs[i] + "/" + name);
		}
		return data;
	}

	private byte[] readAsset(String path) {
		try {
			InputStream is = activity.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toByteArray();
		} catch (IOException e) {
			// An asset that cannot be opened gives null, so getFile moves on to the next pack.
			return null;
		}
	}

	public boolean fileExists(String name) {
		// Only the record store is checked; files that exist only in packs return false.
		return recordStore.isRecord(name);
	}

	public boolean saveRecord(String name, byte[] data) {
		return recordStore.saveRecord(name, data);
	}

	public byte[] loadRecord(String name) {
		return recordStore.loadRecord(name);
	}

	public boolean deleteRecord(String name) {
		return recordStore.deleteRecord(name);
	}

	//////////////////////////////////////////
	// sound (track 0: BGM, 1: SE, 2: jingle)
	//////////////////////////////////////////

	/** id 0 は BGM（ストリーム）、それ以外は効果音（SoundPool） */
	public void openSound(int id, String asset) {
		closeSound(id);
		Sound s = new Sound();
		// On failure the slot stays empty, because it was closed first, and later plays of that id
		// do nothing.
		boolean ok = (id == SND_BGM) ? s.initWithAsset(activity, asset) : s.initWithAssetToSoundPool(activity, asset);
		if (ok) sounds[id] = s;
		else Log.w("[Core::openSound] " + asset + " が開けません。");
	}

	public void closeSound(int id) {
		if (sounds[id] != null) {
			sounds[id].release();
			sounds[id] = null;
		}
	}

	public void playSound(int id, int track, boolean loop) {
		if (sounds[id] != null) {
			// Playback goes through the manager on the given track; an empty slot is ignored
			// silently.
			soundManager.playSound(track, loop ? SoundManager.PLAY_LOOP : SoundManager.PLAY_NORMAL, sounds[id]);
		}
	}

	public void playSe(int id) {
		playSound(id, TRACK_SE, false);
	}

	public void playBgm(int id) {
		playSound(id, TRACK_BGM, true);
	}

	public void stopBgm() {
		soundManager.stopSound(TRACK_BGM);
	}

	public void playJingle(int id) {
		// The BGM is stopped and is not restarted here; the caller has to call playBgm again.
		stopBgm();
		playSound(id, TRACK_JINGLE, false);
	}

	public void setSoundActive(boolean on) {
		// The flag is inverted: active true turns silent mode off.
		soundManager.setSilentMode(!on);
	}

	//////////////////////////////////////////
	// platform
	//////////////////////////////////////////

	public GLView getView() {
		return view;
	}

	public void webTo(String url) {
		view.webTo(url);
	}

	public void openTextBox(String text) {
		view.showTextInputDialog(text);
	}

	public String getTextBoxString() {
		return view.getTextInput();
	}

	public HttpConnection getHttpConnection() {
		return httpConnection;
	}

	/** 月額会員でなければ体験版（ゲームのアクティビティに渡された MEMBER） */
	public boolean isTrial() {
		// A missing MEMBER extra also counts as a trial.
		return !activity.getIntent().getBooleanExtra("MEMBER", false);
	}
}
