/*
 * Animates an integer x/y position over frames. A caller either starts one move directly (linear,
 * quadratic B-spline or a horizontal shake), or fills a command list and calls startCommandMode.
 * It then calls update once per frame and reads getX/getY. update runs queued commands until one
 * starts a move, then advances that move each frame with eased progress from calcEasing. It snaps
 * to the destination when the move ends and resumes the command list if rows remain. All moves
 * share the frame, timer, timer2 and src/dst fields, so starting a new move replaces the one in
 * progress.
 */
package com.pelreren.app.tools;

import com.pelreren.fw.Util;

public class Mover {

	private int x, y;
	/**
	 * Captured from x/y when a move starts, and the curves interpolate from here.
	 */
	private int srcX, srcY;	// start position
	public final int STEP_NONE			= 1;
	public final int STEP_MOVE_BSPLINE	= 3;	// moving with B-Spline
	public final int STEP_MOVE_LINEAR	= 4;	// moving linear
	public final int STEP_MOVE_SHOOT	= 5;
	public final int STEP_MOVE_SIDEQUAKE= 6;	// moving with sidequake

	public final int STEP_COMMAND		= 255;	// use command list

	/**
	 * Current mode: STEP_NONE when idle, a STEP_MOVE_* value while a move runs, and STEP_COMMAND
	 * while the command list is being read.
	 */
	private int step;

	// move parameter
	private int dstX, dstY;
	/**
	 * Requested duration shifted left by 8 (256 units per frame). timer counts in the same units,
	 * so timer/frame is the eased progress.
	 */
	private int frame;
	private int timer;
	/**
	 * Whole frames elapsed since the move began, incremented once per update; the move ends when
	 * it reaches frame >> 8.
	 */
	private int timer2;

	// for B-Spline
	private int cpX, cpY;	// control point

	// command parameter
	private int command[][];
	/**
	 * While positive, each update only decrements it: a running move does not advance and command
	 * mode does not stop.
	 */
	private int delay;		// 0->no delay, n->frames to wait

	public final int FPS_RATE = 8;

	/**
	 * Indices into each command row: slot 0 holds the command code, slots 1 to 5 its arguments,
	 * and PARAM_MAX is the row length.
	 */
	public final int PARAM_COMMAND = 0;
	public final int PARAM_1 = 1;
	public final int PARAM_2 = 2;
	public final int PARAM_3 = 3;
	public final int PARAM_4 = 4;
	public final int PARAM_5 = 5;
	public final int PARAM_MAX = 6;

	// commands
	public final static int MOV_COMMAND_END			= -1;
	/**
	 * Codes stored at PARAM_COMMAND. MOV_COMMAND_END is also the fill value for fresh rows, and
	 * update skips it like any unknown code.
	 */
	public final static int MOV_COMMAND_SETPOS		= 1;
	public final static int MOV_COMMAND_DELAY		= 2;
	public final static int MOV_COMMAND_EASING		= 3;
	public final static int MOV_COMMAND_LINEAR		= 4;
	public final static int MOV_COMMAND_BSPLINE_OUT	= 5;
	public final static int MOV_COMMAND_BSPLINE_IN	= 6;
	public final static int MOV_COMMAND_BSPLINE		= 7;
	public final static int MOV_COMMAND_SIDEQUAKE	= 8;

	/**
	 * Read and write cursors: update consumes from commandIdxStart and appendCommand writes at
	 * commandIdxEnd. Both only grow until createCommandList resets them to 0, and equal cursors
	 * mean the list is used up.
	 */
	private int commandIdxStart;
	private int commandIdxEnd;

	private boolean isTrace;
	private String name;

	private int drag;
	private int easing;		// easing factor

	private int speed;

	// --- Table ------------------------------------------------------

	// easing effect
	public final int QUAKETBL_LENGTH = 2;
	/**
	 * Offsets added to srcX by the side-quake move: odd timer2 gives +3, even gives -3.
	 */
	public static int[] quaketbl = {-3,3};
	/**
	 * 101 entries, indexed by percent of elapsed time 0..100, rising from 0 to 4096 (the whole
	 * distance) in shrinking steps, so progress is fast first and slow at the end. calcEasing
	 * reads it directly or mirrored.
	 */
	public static int[] easingTbl ={ 0,
		122, 241, 358, 472, 584,  694,  801,  906, 1009, 1110,
	   1208,1305,1399,1491,1581, 1668, 1754, 1838, 1919, 1999,
	   2077,2152,2226,2298,2368, 2436, 2503, 2567, 2630, 2691,
	   2750,2808,2864,2918,2971, 3022, 3072, 3120, 3166, 3211,
	   3255,3297,3337,3377,3415, 3451, 3486, 3520, 3553, 3584,
	   3614,3643,3671,3697,3723, 3747, 3770, 3793, 3814, 3834,
	   3853,3871,3889,3905,3920, 3935, 3949, 3962, 3974, 3985,
	   3996,4006,4015,4024,4032, 4039, 4046, 4052, 4058, 4063,
	   4068,4072,4076,4079,4082, 4085, 4087, 4089, 4091, 4092,
	   4093,4094,4095,4095,4095, 4096, 4096, 4096, 4096, 4096
	};

// == Init / Release ============================================================================

	public Mover() {
		init();
	}

	/**
	 * Clears position, mode, move and command state; srcX/srcY and timer2 are left for the move
	 * starters to set.
	 */
	public boolean init() {

		x = y = 0;

		step = STEP_NONE;
		dstX = dstY = 0;
		frame = 0;
		timer = 0;
		cpX = cpY = 0;

		delay = 0;
		easing = 0;

		command = null;
		commandIdxStart = commandIdxEnd = -1;

		isTrace = false;
		name = "";

		return true;
	}

	/**
	 * After this, appendCommand cannot be used until createCommandList runs again.
	 */
	public void release() {
		if (command != null) {
			for (int i=0; i<command.length; i++) {
				command[i] = null;
			}
			command = null;
		}
	}

	// commandNum ... max command number
	public void createCommandList(int commandNum) {
		// Because the cursors never move back, commandNum is the total number of appends allowed
		// until the next call, which also resets both cursors and any pending delay.
		command = new int[commandNum][];
		for (int i=0; i<commandNum; i++) {
			command[i] = new int[PARAM_MAX];
			command[i][PARAM_COMMAND] = MOV_COMMAND_END;
			command[i][PARAM_1] = -1;
			command[i][PARAM_2] = -1;
			command[i][PARAM_3] = -1;
			command[i][PARAM_4] = -1;
			command[i][PARAM_5] = -1;
		}

		commandIdxStart = 0;
		commandIdxEnd = 0;
		setDelay(0);
	}

	// set command
	public void appendCommand(int command, int param1) {
		// Shorter overloads pad the missing arguments with 0.
		appendCommand(command, param1, 0, 0, 0,0);
	}
	public void appendCommand(int command, int param1, int param2) {
		appendCommand(command, param1, param2, 0, 0,0);
	}
	public void appendCommand(int command, int param1, int param2, int param3) {
		appendCommand(command, param1, param2, param3, 0,0);
	}
	public void appendCommand(int command, int param1, int param2, int param3, int param4) {
		appendCommand(command, param1, param2, param3, param4,0);
	}
	/**
	 * Needs createCommandList first (command is null otherwise) and throws
	 * ArrayIndexOutOfBoundsException once commandNum rows have been written.
	 */
	public void appendCommand(int command, int param1, int param2, int param3, int param4, int param5) {
		this.command[commandIdxEnd][PARAM_COMMAND] = command;
		this.command[commandIdxEnd][PARAM_1] = param1;
		this.command[commandIdxEnd][PARAM_2] = param2;
		this.command[commandIdxEnd][PARAM_3] = param3;
		this.command[commandIdxEnd][PARAM_4] = param4;
		this.command[commandIdxEnd][PARAM_5] = param5;
		commandIdxEnd++;
	}

	/**
	 * Only switches mode, replacing any move in progress; the queued rows run on the next update.
	 */
	public void startCommandMode() {
		step = STEP_COMMAND;
	}

	/**
	 * Call once per frame. Returns true while a move, delay or command list is active, and false
	 * when already idle or on the update that goes idle.
	 */
	public boolean update() {
		boolean flag = step != STEP_NONE;
		if (step != STEP_NONE) {

			if (step == STEP_COMMAND) {
				// command実行 / execute command
				boolean isNext = true;
				// Runs rows in order until one starts a move. SETPOS, EASING and DELAY only set
				// state and go on to the next row, while each move command ends the batch.
				// Example: SETPOS, EASING, LINEAR, LINEAR runs the first three now and leaves the
				// last until the first move finishes.
				while (isNext && commandIdxStart < commandIdxEnd) {
					switch (command[commandIdxStart][PARAM_COMMAND]) {
						case MOV_COMMAND_SETPOS:
							setPos(command[commandIdxStart][PARAM_1],command[commandIdxStart][PARAM_2]);
							break;
						case MOV_COMMAND_EASING:
							setEasing(command[commandIdxStart][PARAM_1]);
							break;
						case MOV_COMMAND_LINEAR:
							moveLinear(command[commandIdxStart][PARAM_1],command[commandIdxStart][PARAM_2],command[commandIdxStart][PARAM_3]);
							isNext = false;
							break;
						case MOV_COMMAND_BSPLINE_OUT:
							moveBSplineOut(command[commandIdxStart][PARAM_1],command[commandIdxStart][PARAM_2],command[commandIdxStart][PARAM_3]);
							isNext = false;
							break;
						case MOV_COMMAND_BSPLINE_IN:
							moveBSplineIn(command[commandIdxStart][PARAM_1],command[commandIdxStart][PARAM_2],command[commandIdxStart][PARAM_3]);
							isNext = false;
							break;
						case MOV_COMMAND_BSPLINE:
							moveBSpline(command[commandIdxStart][PARAM_1],command[commandIdxStart][PARAM_2],command[commandIdxStart][PARAM_3],command[commandIdxStart][PARAM_4],command[commandIdxStart][PARAM_5]);
							isNext = false;
							break;
						case MOV_COMMAND_SIDEQUAKE:
							moveSideQuake(command[commandIdxStart][PARAM_1]);
							isNext = false;
							break;
						// Does not end the batch; a move started later in the same batch then
						// waits this many updates before advancing.
						case MOV_COMMAND_DELAY:
							setDelay(command[commandIdxStart][PARAM_1]);
							break;
						default:
							// MOV_COMMAND_END
							break;
					}
					// Advanced for every row, so END and unknown codes are simply skipped.
					commandIdxStart++;
				}
			}
			if (delay > 0) {
				delay--;
			} else if (step == STEP_COMMAND) {
				// No move was started by the commands run: stop once the list is used up.
				if (commandIdxStart == commandIdxEnd) {
					step = STEP_NONE;
					return false;
				}
			} else {
				// add parameter for each frame
				timer2++;
				// calcEasing maps whole frames timer2 out of frame >> 8 onto 0..frame, giving
				// eased progress in the same 256-per-frame units as frame.
				timer = calcEasing(0, frame, timer2, frame >> 8, easing);

				// Ends when eased progress reaches the end or the requested frame count has
				// passed; moveLinear(..., 10) finishes on the 10th update. Position snaps exactly
				// to the destination, and command mode resumes if rows remain.
				if (timer >= frame || timer2 >= frame >> 8) {
					// finish
					step = STEP_NONE;
					x = dstX;
					y = dstY;

					if (commandIdxStart != commandIdxEnd) {
						step = STEP_COMMAND;
					}
				}

				// After a finish, step is NONE or COMMAND. COMMAND has no case, so flag stays true
				// and the next update reads the next row.
				switch (step) {
					case STEP_MOVE_LINEAR:		// linear
						// An axis already at its destination is left alone, so moving along one
						// axis does not touch the other.
						if (x != dstX) {
							x = moveLinearCalc(srcX, dstX, timer, frame);
						}
						if (y != dstY) {
							y = moveLinearCalc(srcY, dstY, timer, frame);
						}
						break;
					case STEP_MOVE_BSPLINE:		// B-Spline
						// Recomputed unless the axis already equals both the destination and the
						// control point.
						if (x != dstX || x != cpX) {
							x = moveBSplineCalc(srcX, cpX, dstX, timer, frame);
						}
						if (y != dstY || y != cpY) {
							y = moveBSplineCalc(srcY, cpY, dstY, timer, frame);
						}
						break;
					case STEP_MOVE_SIDEQUAKE:	// move with sidequake easing
						// Only x shakes. The finish restores x to the start, which moveSideQuake
						// saved as dstX.
						x = srcX + quaketbl[timer2 % QUAKETBL_LENGTH];
						break;
					case STEP_NONE:
						flag = false;
						break;
				}

				// 終了条件を満たしたので, とまる / finished, stop
				if (step == STEP_NONE) {
					return false;
				}
			}
		}
		return flag;
	}


	/**
	 * Negative gives a fast start and slow end, positive a slow start and fast end, zero is
	 * linear; only the sign matters. calcEasing reads it every update, so it also affects a
	 * running move.
	 */
	public void setEasing(int easing) {
		this.easing = easing;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	// -------------------------------------------------------------
	// set / get position
	// -------------------------------------------------------------

	public void setPos(int x, int y) {
		setX(x);
		setY(y);
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	// move position
	public void movePos(int x, int y) {
		setX(this.x+x);
		setY(this.y+y);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	// -------------------------------------------------------------
	// calculate position of next frame
	// -------------------------------------------------------------

	public void moveLinear(int dstX, int dstY, int frame) {
		// A zero duration jumps to the destination and leaves step unchanged, yet in command mode
		// it still ends the batch.
		if (frame == 0) {
			setPos(dstX, dstY);
		} else {
			this.dstX = dstX;
			this.dstY = dstY;
			this.frame = frame << 8;	// 256-fold value of final frame for easing
			timer = 0;
			timer2 = 0;
			step = STEP_MOVE_LINEAR;

			// The start point is the position at the moment of the call, so an earlier SETPOS in
			// the same batch takes effect.
			srcX = x;srcY = y;
		}
	}

	/**
	 * Control point at the destination, so the curve reduces to src·(1-t)² + dst·(1-(1-t)²): a
	 * straight path that starts fast and slows into the end.
	 */
	public void moveBSplineOut(int dstX, int dstY, int frame) {
		moveBSpline(dstX, dstY, frame, dstX, dstY);
	}
	
	/**
	 * Control point at the current position, so the position is src·(1-t²) + dst·t², which starts
	 * slowly and speeds up.
	 */
	public void moveBSplineIn(int dstX, int dstY, int frame) {
		moveBSpline(dstX, dstY, frame, x, y);
	}

	public void moveBSpline(int dstX, int dstY, int frame, int cpX, int cpY) {
		if (frame == 0) {
			setPos(dstX, dstY);
		} else {
			this.dstX = dstX;
			this.dstY = dstY;
			this.frame = frame<<8;
			timer = 0;
			timer2 = 0;
			step = STEP_MOVE_BSPLINE;

			srcX = x;
			srcY = y;

			this.cpX = cpX;
			this.cpY = cpY;
		}
	}

	/**
	 * Shakes x around the current position for frame frames. The destination is the current
	 * position, so the finish returns x there.
	 */
	public void moveSideQuake(int frame) {
		dstX = x;dstY = y;
		timer = 0;
		timer2 = 0;
		this.frame = frame << 8;
		step = STEP_MOVE_SIDEQUAKE;
		srcX = x;
		srcY = y;
	}


	// ====================== calculation ======================

	private int calcEasing(int src, int dst, int currentFrame, int maxFrame, int easing) {

		// per is currentFrame/maxFrame on the scale where 4096 is the whole. idx is that fraction
		// as a percent, 0..100, matching easingTbl's 101 entries.
		short per = Util.fx32ToFx16(Util.intToFx32(currentFrame) / maxFrame);
		int idx = Util.getFx32Whole((per * 100));

		int step;
		// Negative easing reads the table directly, positive mirrors it as 4096 - table[100 -
		// idx], and zero uses per unchanged. At half time (idx 50), negative gives 3584/4096,
		// about 0.875 of the distance, positive gives 512/4096 = 0.125, and zero gives 0.5.
		if (easing < 0) {
			step = easingTbl[idx];
		} else if (easing > 0) {
			idx = 100 - idx;
			step = 4096 - easingTbl[idx];
		} else {
			step = per;
		}

		// Scales the fraction onto src..dst. update passes 0 and frame, so a 10-frame move (frame
		// 2560) at 3584 gives 2240.
		return (Util.getFx32Whole(step * (dst-src))+src);
	}


	// -------------------------------------------------------------
	// 直線の動きの計算用
	// calculate next position for linear-moving
	// src ........ start pos / 出発地点
	// dst ........ destination pos / 最終的な移動先の座標
	// currentFrame ... current frame
	// maxFrame ...... max frame of destination move
	// -------------------------------------------------------------
	private int moveLinearCalc(int src, int dst, int currentFrame, int maxFrame) {

		// Only the ratio of the two frame values matters; update passes timer and frame, both 256
		// per frame. Example: src 0, dst 100, timer 1280, frame 2560 gives 50.
		int per = Util.intToFx32(currentFrame) / maxFrame;
		return Util.getFx32Whole(((dst-src)*per)+Util.intToFx32(src));
	}

	// -------------------------------------------------------------
	// B-スプライン曲線の動きの計算用
	// calculate next position for B-spline
	// src ........ 出発地点 / start point
	// contrl_p ... 支配点(制御点) / control point
	// dst ........ destination pos / 最終的な移動先の座標
	// currentFrame ... current frame
	// maxFrame ...... max frame of destination move
	// -------------------------------------------------------------
	private int moveBSplineCalc(int src, int contrl_p, int dst, int currentFrame, int maxFrame) {

		// t = currentFrame/maxFrame on the 4096 scale.
		short per = Util.fx32ToFx16((currentFrame <<12) / maxFrame);	// fx16

		int a = src;	// 出発 / start
		int b = contrl_p;	// 支配点(制御点) / control point
		int c = dst;	// destination / 終了
		// Quadratic Bezier: src·(1-t)² + control·2t(1-t) + dst·t², with each weight on the 4096
		// scale; t=0 gives src and t=1 gives dst.
		return (Util.getFx32Whole((a*Util.getFx16Mul((short)(4096 - per),(short)(4096 - per)) + b * Util.getFx16Mul((short)(2 * per),(short)(4096 - per)) + c * Util.getFx16Mul(per,per))));
	}
}
