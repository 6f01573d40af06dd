package com.pelreren.fw;

/**
 * フェーズクラス
 *
 */
public abstract class PhaseBase extends ComponentBase {
  /** コンポーネントの最大値 */
  private final static int COMPONENT_MAX = 20;

  /** コア */
  protected Core core;
  /** コンポーネントのリスト */
  private Component[] components;

  /** 次の移動先フェーズID */
  private int nextPhaseId;
  /** 次の移動先フェーズの値 */
  private int nextPhaseVal;
  /** フェーズの移動中フラグ */
  private boolean isChangePhase;
  /** 親フェーズ */
  private PhaseBase parent;
  /** 子フェーズ */
  private PhaseBase child;
  /** PC（現在のPhaseValue） */
  private int pc;
  /** 次のPC */
  private int nextPc;
  /** 処理ブレイクフラグ */
  private boolean isBreak;
  /** 初期化済みフラグ */
  private boolean isInit;

  /**
   * {@inheritDoc} <br>
   * フェーズのX座標は<b>(0)</b>です。
   * @return {@inheritDoc}
   */
  public int getX() { return 0; }

  /**
   * {@inheritDoc} <br>
   * フェーズのY座標は<b>(0)</b>です。
   * @return {@inheritDoc}
   */
  public int getY() { return 0; }

  /**
   * {@inheritDoc} <br>
   * フェーズの幅は<b>(320)</b>です。
   * @return {@inheritDoc}
   */
  public int getWidth() { return 320; }

  /**
   * {@inheritDoc} <br>
   * フェーズの高さは<b>(480)</b>です。
   * @return {@inheritDoc}
   */
  public int getHeight() { return 480; }

  /**
   * 子フェーズが存在するかを取得
   * @return 存在した場合はtrue （子フェーズは常に1つ）
   */
  public boolean hasChild() { return child != null; }

  /**
   * コンストラクタ
   */
  public PhaseBase() {
    // The constructor only resets state; components stay null until init(), so release() or
    // event() before init() would dereference a null array.
    Log.v("[PhaseBase::PhaseBase] ");
    nextPhaseId = 0;
    nextPhaseVal = 0;
    isChangePhase = false;

    parent = null;
    child = null;

    pc = 0;
    nextPc = 0;
    isBreak = true;

    isInit = false;
  }

  /**
   * 初期化処理
   * @param core コアクラス
   * @param phaseVal フェーズの指定値
   * @return 常にtrue （エラーなし）
   */
  public boolean init(Core core, int phaseVal) {
    Log.v("[PhaseBase::init] ");
    this.core = core;
    // Fixed 20 slots; add() silently drops a component when every slot is taken, and init()
    // discards any components added earlier.
    components = new Component[COMPONENT_MAX];
    for(int i=0; i<components.length; i++) {
      components[i] = null;
    }

    // onOpen runs before isInit is set, so proc() and draw() stay no-ops for anything onOpen
    // triggers, but components added inside onOpen are kept.
    onOpen(phaseVal);

    isInit = true;
    return true;
  }

  /**
   * 解放処理
   */
  public void release() {
    Log.v("[PhaseBase::release] ");
    // The child is released first so it is torn down before this phase's own components and
    // onClose.
    if(child != null) {
      child.release();
      child = null;
    }

    for(int i=0; i<components.length; i++) {
      if(components[i] != null) components[i].release();
    }
    onClose();

    isInit = false;
  }

  /**
   * 処理
   */
  public void proc() {
    if(!isInit) return;

    for(int i=0; i<components.length; i++) {
      if(components[i] != null) components[i].proc();
    }

    int cnt = 0;
    // One pass always runs; gotoPc stops after it, while joinPc makes onProc run again at once
    // with the new pc in the same frame. If onProc keeps calling joinPc the loop never ends; cnt
    // only counts passes and never bounds them.
    do {
      // Resetting to true each pass means onProc must call joinPc again on every pass to keep
      // looping.
      isBreak = true;

      pc = nextPc;
      onProc(pc);

      cnt++;
    }
    while(!isBreak);

    // Phase changes requested during onProc (usually by a child via changePhase) are applied here,
    // after the loop, so the old child is released before the new one is created.
    if(isChangePhase) {
      isChangePhase = false;
      if(child != null) {
        child.release();
        child = null;
      }

      core.printDebug();

      child = core.createPhase(nextPhaseId);
      // createPhase may return null, which leaves this phase with no child.
      if(child != null) {
        // parent is set before init so the new child can already call changePhase from onOpen.
        child.parent = this;
        child.init(core, nextPhaseVal);
      }
    }

    // The child runs in the same frame it was created, right after its init.
    if(child != null) {
      child.proc();
    }
  }

  /**
   * OSのメッセージ処理
   * @param eventId イベントID
   * @param wParam WParamとしてシステムから渡された値
   * @param lParam LParamとしてシステムから渡された値
   * @param sender 送信元 （ゲーム中では意味なし）
   */
  public boolean event(int eventId, int wParam, int lParam, Object sender) {
    // Dispatch order is child first, then components from the last slot to the first, then this
    // phase; the first true return consumes the event.
    if(child != null && child.event(eventId, wParam, lParam, sender)) return true;

    for(int i = components.length - 1; i >= 0; i--) {
      if(components[i] != null && components[i].event(eventId, wParam, lParam, sender)) {
        return true;
      }
    }

    short x, y;
    short mx, my;
    short dx, dy;
    int key;

    boolean is_exec = false;
    switch (eventId) {
    case 0x80000000: // タッチ開始
    case 0x80000001: // タッチ終了
      // wParam packs x in the low 16 bits and y in the high 16 bits, each a signed short, e.g.
      // 0x00640032 gives x=50, y=100 and 0xFFFF gives -1.
      x = (short) (wParam & 0xFFFF);
      y = (short) ((wParam >> 16) & 0xFFFF);
      if(eventId == 0x80000000) {
        is_exec = onTouchBegan(x, y);
      }
      else {
        is_exec = onTouchEnded(x, y);
      }
      break;
    case 0x80000002: // タップ
    case 0x80000003: // ダブルタップ
      x = (short) (wParam & 0xFFFF);
      y = (short) ((wParam >> 16) & 0xFFFF);
      if(eventId == 0x80000002) {
        is_exec = onTap(x, y);
      }
      else {
        is_exec = onDoubleTap(x, y);
      }
      break;
    case 0x80000004: // パン開始
    case 0x80000005: // パン移動
    case 0x80000006: // パン終了
      x = (short) (wParam & 0xFFFF);
      y = (short) ((wParam >> 16) & 0xFFFF);
      // For pan events lParam packs the move distance the same way as wParam packs the start
      // point.
      mx = (short) (lParam & 0xFFFF);
      my = (short) ((lParam >> 16) & 0xFFFF);
      is_exec = onPan(eventId, x, y, mx, my);
      break;
    case 0x80000009: // フリック
      x = (short) (wParam & 0xFFFF);
      y = (short) ((wParam >> 16) & 0xFFFF);
      dx = (short) (lParam & 0xFFFF);
      dy = (short) ((lParam >> 16) & 0xFFFF);
      is_exec = onFrick(x, y, dx, dy);
      // The four-argument onFrick returns false by default, so it falls back to the two-argument
      // form with velocities only.
      if(!is_exec) is_exec = onFrick(dx, dy);
      break;
    case 0x80000010: // キー押下
      // Key events are handled only when lParam is 0; other key events go to onEvent.
      if(lParam == 0) {
        key = wParam;
        is_exec = onKeyDown(key);
      }
      break;
    }

    // onEvent is the fallback for unhandled or unknown events; its default returns true, so a base
    // phase consumes every event that reaches it.
    if(!is_exec) {
      is_exec = onEvent(eventId, wParam, lParam);
    }

    return is_exec;
  }

  /**
   * 描画
   * @param g グラフィックオブジェクト
   */
  public void draw(Graphics g) {
    if(!isInit) return;

    // Layer order: this phase, then its components, then the child, then the overlay on top of
    // everything.
    onDraw(g, pc);

    for(int i=0; i<components.length; i++) {
      if(components[i] != null) components[i].draw(g);
    }

    if(child != null) child.draw(g);

    onDrawOverlay(g, pc);
  }

  /**
   * 一時停止 （子フェーズに対しても実行される）
   */
  public void suspend() {
    // Children are suspended before the parent and resumed before it, so the deepest phase is
    // always notified first.
    if(child != null) child.suspend();
    onSuspend();
  }

  /**
   * 再開 （子フェーズに対しても実行される）
   */
  public void resume() {
    if(child != null) child.resume();
    onResume();
  }

  /**
   * PCの取得
   * @return 現在のPC
   */
  protected int getPc() { return pc; }

  /**
   * PCの設定 （処理はループされない）
   * @param pc 変更するPC
   */
  protected void gotoPc(int pc) {
    nextPc = pc;
    isBreak = true;
  }

  /**
   * PCの設定 （処理はループされる）
   * @param pc 変更するPC
   */
  protected void joinPc(int pc) {
    nextPc = pc;
    isBreak = false;
  }

  /**
   * フェーズの切り替え （親フェーズから行う）
   * @param phaseId 新しく呼び出すフェーズID
   * @param phaseVal 開始フェーズ値
   */
  protected void entry(int phaseId, int phaseVal) {
    // Only a flag is set; the switch happens at the end of this phase's next proc().
    nextPhaseId = phaseId;
    isChangePhase = true;
    nextPhaseVal = phaseVal;
  }

  /**
   * フェーズの切り替え （親フェーズから行う）
   * @param phaseId 新しく呼び出すフェーズID
   */
  protected void entry(int phaseId) {
    entry(phaseId, 0);
  }

  /**
   * フェーズの切り替え （子フェーズから行う）
   * @param phaseId 新しく呼び出すフェーズID
   * @param phaseVal 開始フェーズ値
   */
  protected void changePhase(int phaseId, int phaseVal) {
    // In a root phase with no parent this does nothing.
    if(parent != null) {
      parent.entry(phaseId, phaseVal);
    }
  }

  /**
   * フェーズの切り替え （子フェーズから行う）
   * @param phaseId 新しく呼び出すフェーズID
   */
  protected void changePhase(int phaseId) {
    changePhase(phaseId, 0);
  }

  /**
   * コンポーネントの追加
   * @param component コンポーネント
   */
  protected void add(Component component) {
    for(int i=0; i<components.length; i++) {
      if(components[i] == null) {
        components[i] = component;
        component.init(core, this);
        break;
      }
    }
  }

  /**
   * コンポーネントの削除
   * @param component コンポーネント
   */
  protected void remove(Component component) {
    for(int i=0; i<components.length; i++) {
      if(components[i] == component) {
        component.release();
        components[i] = null;
        break;
      }
    }
  }

  /**
   * 開始時処理
   * @param phaseVal フェーズの指定値
   */
  protected void onOpen(int phaseVal) { onOpen(); }
  /**
   * 開始時処理 （開始フェーズの値指定のない場合）
   */
  protected void onOpen() { }
  /**
   * 終了時処理
   */
  protected void onClose() { }
  /**
   * 処理
   */
  protected void onProc(int pc) { }
  /**
   * イベント処理
   * @param eventId イベントID
   * @param wParam WParamとしてシステムから渡された値
   * @param lParam LParamとしてシステムから渡された値
   * @return 処理を行った場合はtrue
   */
  protected boolean onEvent(int eventId, int wParam, int lParam) { return true; }
  /**
   * 描画処理
   * @param g グラフィックオブジェクト
   */
  protected void onDraw(Graphics g, int pc) { }
  /**
   * 描画処理 （子フェーズの描画後に実行）
   * @param g グラフィックオブジェクト
   */
  protected void onDrawOverlay(Graphics g, int pc) { }
  /**
   * 一時停止時処理
   */
  protected void onSuspend() { }
  /**
   * 再開時処理
   */
  protected void onResume() { }
  /**
   * タッチ開始時処理
   * @param x タッチのX座標
   * @param y タッチのY座標
   * @return 処理を行った場合はtrue
   */
  protected boolean onTouchBegan(int x, int y) { return true; }
  /**
   * タッチ終了時処理
   * @param x タッチのX座標
   * @param y タッチのY座標
   * @return 処理を行った場合はtrue
   */
  protected boolean onTouchEnded(int x, int y) { return true; }
  /**
   * タップ時処理
   * @param x タップのX座標
   * @param y タップのY座標
   * @return 処理を行った場合はtrue
   */
  protected boolean onTap(int x, int y) { return true; }
  /**
   * ダブルタップ時処理
   * @param x タップのX座標
   * @param y タップのY座標
   * @return 処理を行った場合はtrue
   */
  protected boolean onDoubleTap(int x, int y) { return true; }
  /**
   * パン時処理
   * @param state パンのステート
   * @param x パン開始のX座標 （現在ではない）
   * @param y パン開始のY座標 （現在ではない）
   * @param moveX パンによる移動距離X
   * @param moveY パンによる移動距離Y
   * @return 処理を行った場合はtrue
   */
  protected boolean onPan(int state, int x, int y, int moveX, int moveY) { return true; }
  /**
   * スワイプ時処理
   * @param direction 方向
   * @return 処理を行った場合はtrue
   */
  protected boolean onSwipe(int direction) { return true; }
  /**
   * フリック時処理
   * @param dx フリック時のX速度
   * @param dy フリック時のY速度
   * @return 処理を行った場合はtrue
   */
  protected boolean onFrick(int dx, int dy) { return true; }
  /**
   * フリック時処理
   * @param sx フリック開始時のX座標
   * @param sy フリック開始時のY座標
   * @param dx フリック時のX速度
   * @param dy フリック時のY速度
   * @return 処理を行った場合はtrue
   */
  protected boolean onFrick(int sx, int sy, int dx, int dy) { return false; }
  /**
   * ホットキー押下時処理
   * @param key 押されたキーの種類
   * @return 処理を行った場合はtrue
   */
  protected boolean onKeyDown(int key) { return false; }
}
