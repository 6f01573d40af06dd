/*
 * Base for a tree of UI nodes, each running a small program-counter state machine. init prepares
 * ten child slots and a ten-deep pc stack, then calls onOpen. After that, proc, event and draw
 * reach the children first (draw paints its own body before them) and then the node's own hooks.
 * proc and event run only while the node is initialised and enabled; draw runs only while it is
 * initialised and visible. Positions are relative to the parent, and a node's screen origin adds
 * the parent's getX/getY. Subclasses override the on* hooks; add and remove init and release
 * children.
 */
package com.pelreren.fw;

public abstract class Component extends ComponentBase {
	
	protected Core core = null;
	protected ComponentBase parent = null;
	protected Component components[];

	/**
	 * Sent as the event code by sendEvent; it stays -1 until setEventId is called.
	 */
	private int eventId = -1;

	private int posX = 0;
	private int posY = 0;
	private int width = 0;
	private int height = 0;
    @Override
	public int getHeight(){
    	return height;
    }
	@Override
	public int getWidth(){
    	return width;
    }
    @Override
	public int getX(){
    	return posX;
    }
    @Override
	public int getY(){
    	return posY;
    }
	/**
	 * Both flags start false, so a new component neither draws nor handles proc/event until
	 * visible(true) and enable(true) are called.
	 */
	private boolean bVisible = false;
	public void visible(boolean v){ bVisible = v; }
	public boolean isVisible(){ return bVisible; }
	private boolean bEnable = false;
	public void enable(boolean v){ bEnable = v; }
	public boolean isEnable(){ return bEnable; }

	//////////////////////////////////////////
	//
	// system
	//
	//////////////////////////////////////////

	
	
	
	public void setEventId(int id){ eventId = id; }

	/**
	 * The child array is rebuilt here, so any earlier children are dropped. isInit is set only
	 * after onOpen returns, so proc, event and draw still return early during onOpen.
	 */
	public boolean init(Core core, ComponentBase parent){
		Log.i("[Component::init] ");
		this.core = core;
		this.parent = parent;

		// constract components.
		components = new Component[10];
		for(int i=0; i<components.length; i++){
			components[i] = null;
		}

		// set pcStack.
		pcStack = new int[10];
		// The stack holds ten entries; a push past that throws ArrayIndexOutOfBoundsException.
		pcStackIdx = 0;

		onOpen();
		isInit = true;
		return true;
	}

	public void release(){
		Log.i("[Component::release] ");

		for( int i=0; i<components.length; i++ ){
			if(components[i]!=null) components[i].release();
		}

		// Children are released before onClose runs. Their slots are left non-null.
		onClose();
		isInit = false;
	}

	public void proc(){
		if(!isInit) return;
		if(!isEnable()) return;

		for( int i=0; i<components.length; i++ ){
			if(components[i]!=null) components[i].proc();
		}

		int repeatCnt = 0;

		// Each pass sets isBreak, copies nextPc into pc and calls onProc. The loop repeats in the
		// same frame only if onProc called joinPc; gotoPc, or no call at all, ends it. Example:
		// onProc(0) calls joinPc(5), so onProc(5) runs now; onProc(5) calls gotoPc(7), so state 7
		// runs on the next proc.
		do {
			isBreak = true;
			pc = nextPc;
			onProc(pc);
			repeatCnt++;
		} while (!isBreak);
	}
	
	public void setPos(int x, int y, int w, int h){
		posX = x;
		posY = y;
		width = w;
		height = h;
	}

	@Override
	public boolean event(int event, int param1, int param2, Object obj){
		if(!isInit) return false;
		if(!isEnable()) return false;

		// Children are offered the event from the highest slot down, which draw paints last. The
		// first child to return true stops dispatch.
		for( int i=components.length-1; i>=0; i-- ){
			if( components[i]!=null &&
				components[i].event(event, param1, param2, obj) ){
				return true;
			}
		}

		boolean ret = false;

		int screen_x = (parent!=null) ? (posX+parent.getX()) : posX;
		int screen_y = (parent!=null) ? (posY+parent.getY()) : posY;

		int x;
		int y;
		int mx;
		int my;
		int dx;
		int dy;

		switch(event){
			// Motion event
			case -2147483648:
			case -2147483647:{
				// param1 packs x in the low 16 bits and y in the high 16, each sign-extended by
				// the short cast. For example, 0x00C80064 gives x 100 and y 200.
				x = (short)(0xffff & (param1));
				y = (short)(0xffff & (param1>>16));

				// The hit test includes both edges, so a point at screen_x+width still counts.
				// Handlers receive coordinates relative to the component's origin.
				if(x>=screen_x && y>=screen_y && x<=screen_x+width && y<=screen_y+height) {
					ret = (event==-2147483648)
							? onTouchBegan(x-screen_x, y-screen_y)
							: onTouchEnded(x-screen_x, y-screen_y);
				}
			} break;

			// Motion event
			case -2147483646:
			case -2147483645:{
				x = (short)(0xffff & (param1));
				y = (short)(0xffff & (param1>>16));

				if(x>=screen_x && y>=screen_y && x<=screen_x+width && y<=screen_y+height) {
					ret = (event==-2147483646)
							? onTap(x-screen_x, y-screen_y)
							: onDoubleTap(x-screen_x, y-screen_y);
				}
			} break;

            // Flick event.
            case -2147483639:{
				x = (short)(0xffff & (param1));
				y = (short)(0xffff & (param1>>16));
				dx = (short)(0xffff & (param2));
				dy = (short)(0xffff & (param2>>16));

				if(x>=screen_x && y>=screen_y && x<=screen_x+width && y<=screen_y+height) {
					// try the positional handler first, then the delta-only one
					ret = onFrick(x-screen_x, y-screen_y, dx, dy);
					if(!ret) ret = onFrick(dx, dy);
				}
			} break;

			// Swipe events.
            case -2147483641:
            case -2147483640:{
				// Swipe codes skip the hit test, so any enabled component whose children did not
				// consume the swipe gets onSwipe(0) wherever it is.
				ret = onSwipe(0);
			} break;

            // Pan events.
            case -2147483644:
            case -2147483643:
            case -2147483642:{
				x = (short)(0xffff & (param1));
				y = (short)(0xffff & (param1>>16));
				mx = (short)(0xffff & (param2));
				my = (short)(0xffff & (param2>>16));

				if(x>=screen_x && y>=screen_y && x<=screen_x+width && y<=screen_y+height) {
					// The raw event code is passed as state, so onPan can tell the three pan codes
					// apart.
					ret = onPan(event, x-screen_x, y-screen_y, mx, my);
				}
			} break;
		}

		// onEvent is the fallback for gesture codes no handler accepted and for every other code,
		// including those children send through sendEvent.
		return ret ? true : onEvent(event, param1, param2);
	}

	public boolean sendEvent(int param){
		// Passes eventId as the code, param as param1 and this as obj. Without a parent it returns
		// false.
		return (parent!=null) ? parent.event(eventId, param, 0, this) : false;
	}

	public void draw(Graphics g){
		if(!isInit) return;
		if(!isVisible()) return;

		int ox = (parent==null) ? posX : posX + parent.getX();
		int oy = (parent==null) ? posY : posY + parent.getY();

		// The body is drawn, then the children, then the overlay, so the overlay lands on top of
		// the children.
		onDraw(g, pc, ox, oy);
		for( int i=0; i<components.length; i++ ){
			if(components[i]!=null) components[i].draw(g);
		}
		onDrawOverlay(g, pc, ox, oy);
	}

	/////////////////////////////////////////
	//
	// process control
	//
	/////////////////////////////////////////

	private boolean isInit;
	private boolean isBreak;
	private int pc;
	private int nextPc;
	private int[] pcStack;
	private int pcStackIdx;

	protected int getPc(){
		return pc;
	}

	/**
	 * The new state waits for the next proc call; joinPc instead makes the current proc loop run
	 * it at once.
	 */
	protected void gotoPc(int pc){
		nextPc = pc;
		isBreak = true;
	}

	protected void joinPc(int pc){
		nextPc = pc;
		isBreak = false;
	}

	protected void pushPc(int pc){
		pcStack[pcStackIdx] = pc;
		pcStackIdx++;
	}

	/**
	 * Must pair with an earlier pushPc; the stack is last-in, first-out.
	 */
	protected int popPc(){
		pcStackIdx--;
		return pcStack[pcStackIdx];
	}

	/**
	 * Takes the first empty slot and inits the child with this as its parent. If all ten slots are
	 * full, the component is neither stored nor initialised.
	 */
	protected void add(Component component){
		for( int i=0; i<components.length; i++ ){
			if(components[i]==null){
				components[i] = component;
				components[i].init(core, this);
				break;
			}
		}
	}

	/**
	 * Matches by identity, then releases and clears only the first matching slot. A component that
	 * is not present is ignored.
	 */
	protected void remove(Component component){
		for( int i=0; i<components.length; i++ ){
			if(components[i]==component){
				components[i].release();
				components[i] = null;
				break;
			}
		}
	}


	/////////////////////////////////////////
	//
	// override
	//
	/////////////////////////////////////////
	protected abstract void onOpen();
	protected abstract void onClose();
	protected void onProc(int pc){}
	protected boolean onEvent(int event, int param1, int param2){ return false; }
	protected void onDraw(Graphics g, int pc, int ox, int oy){}
	protected void onDrawOverlay(Graphics g, int pc, int ox, int oy){}

	protected void onSuspend(){}
	protected void onResume(){}

	////////////////////////////////////////
	
	protected boolean onTouchBegan(int x, int y){ return false; }
	protected boolean onTouchEnded(int x, int y){ return false; }

	protected boolean onTap(int x, int y){ return false; }
	protected boolean onDoubleTap(int x, int y){ return false; }
	protected boolean onPan(int state, int x, int y, int mx, int my){ return false; }
	protected boolean onSwipe(int direction){ return false; }
    protected boolean onFrick(int dx, int dy){ return false; }
    protected boolean onFrick(int x, int y, int dx, int dy){ return false; }

}
