package com.pelreren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.pelreren.fw.GameHost;
import com.pelreren.fw.PhaseBase;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PhaseDebug, entered through PhaseFactory's PHASE_DEBUG from the running game: it opens, draws,
 * saves and reads back test.dat, a pan moves its box, a flick throws it, a tap reopens it.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPhaseTest {
	GameHost host;

	int boxX() {
		return (Integer) GameHost.get(PhaseDebug.class, host.phase(), "x");
	}

	/** Down at (x,y), the first scroll (pan start) to 10 further, then a fling ending at (x+dx, y+dy). */
	void drag(int x, int y, int dx, int dy, float velocity) {
		MotionEvent down = host.event(MotionEvent.ACTION_DOWN, x, y);
		host.view.onDown(down);
		// The first scroll starts the pan. Its 10-pixel move is part of the drag.
		host.view.onScroll(down, host.event(MotionEvent.ACTION_MOVE, x + 10, y + 10), -10, -10);
		// The fling ends the drag at (x+dx, y+dy). Velocity 0 adds no throw.
		host.view.onFling(down, host.event(MotionEvent.ACTION_UP, x + dx, y + dy), velocity, 0);
		host.frames(1);
	}

	@Test
	public void debugPhaseOpensSavesMovesAndReopens() throws Exception {
		host = new GameHost().start().until(PhaseTitle.class);
		// entry is not public, so it is called through reflection on the root phase.
		Method entry = PhaseBase.class.getDeclaredMethod("entry", int.class);
		entry.setAccessible(true);
		entry.invoke(host.core.getApp(), PhaseFactory.PHASE_DEBUG);
		host.until(PhaseDebug.class).frames(3);
		PhaseBase debug = host.phase();
		byte[] expect = new byte[13];
		// test.dat is expected to hold the bytes 0 to 12.
		for (int i = 0; i < 13; i++) expect[i] = (byte) i;
		assertArrayEquals(expect, host.core.loadRecord("test.dat"));

		drag(60, 60, 40, 30, 0); // outside the 64x64 box at (160,100): nothing moves
		assertEquals(160, boxX());
		// Example: (170,110) lies inside the box at (160,100), and a drag of 40,30 moves it to
		// (200,130).
		drag(170, 110, 40, 30, 0); // on the box: it follows the pan
		assertEquals(200, boxX());
		assertEquals(130, GameHost.get(PhaseDebug.class, debug, "y"));
		drag(210, 140, 40, 0, 3000); // a flick throws it further than the pan
		host.frames(20);
		assertTrue(boxX() > 260);

		host.tap(20, 400).frames(2);
		assertNotSame(debug, host.phase());
		assertTrue(host.phase() instanceof PhaseDebug);
		// A new PhaseDebug starts with the box back at x 160.
		assertEquals(160, boxX());
		host.close();
	}
}
