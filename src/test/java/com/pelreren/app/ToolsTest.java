/*
 * Checks the game's data tools by driving their real classes. Db and Dbs read a packed table with
 * Shift_JIS strings, search it and write it back. Mover steps a queued command list, and
 * RecordStore keeps named records in one file that a second instance reopens. DataCache shares
 * slots among DataFrames by name and frees them on the last release. Slice reads slice, pattern
 * and anime tables and draws through a recording Graphics. The Db, DataCache and Slice tests start
 * a GameHost because they go through Core's records and pack files; the Mover and RecordStore
 * tests need no host.
 */
package com.pelreren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.app.tools.DataCache;
import com.pelreren.app.tools.DataFrame;
import com.pelreren.app.tools.Db;
import com.pelreren.app.tools.Dbs;
import com.pelreren.app.tools.Mover;
import com.pelreren.app.tools.Slice;
import com.pelreren.fw.Core;
import com.pelreren.fw.GameHost;
import com.pelreren.fw.Graphics;
import com.pelreren.fw.Image;
import com.pelreren.fw.RecordStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tools the game rests on, through the real classes: Db, RecordStore, DataCache, Slice. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Narrows each int to a byte, so table bytes can be written as unsigned literals such as 0xFE,
	 * which becomes -2.
	 */
	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	@Test
	public void dbLoadsAndSavesEveryFieldType() throws Exception {
		GameHost host = new GameHost().start();
		Core core = host.core;
		// 4 columns (SHORT, BYTE, STRING, INT) x 2 rows, little-endian, strings after the records
		byte[] head = bytes(4, 0, 2, 0, 0, 1, 2, 3, 0xFE, 0xFF, 200, 0xA0, 0x86, 1, 0, 44, 1, 7, 0xFB, 0xFF, 0xFF, 0xFF);
		// The strings are encoded in Shift_JIS, the encoding getStr is expected to decode, and are
		// appended after the fixed-size records.
		byte[] str = "花札\0\0".getBytes("SJIS");
		byte[] data = Arrays.copyOf(head, head.length + str.length);
		System.arraycopy(str, 0, data, head.length, str.length);
		assertTrue(core.saveRecord("t.inf", data));

		Db db = new Db(core, "t");
		assertEquals(2, db.count);
		assertEquals(-2, db.getInt(0, 0));
		assertEquals(200, db.getInt(0, 1));
		assertEquals("花札", db.getStr(0, 2));
		assertEquals(100000, db.getInt(0, 3));
		assertEquals(300, db.getInt(1, 0));
		assertNull(db.getStr(1, 2));
		assertEquals(-5, db.getInt(1, 3));
		assertEquals(-2, db.getInt(2, 0)); // rows wrap
		assertEquals(1, db.getInt(1, db.oid));
		// An unmodified Db serialises back to exactly the bytes it was loaded from.
		assertArrayEquals(data, db.getData());

		// Writes are checked where reads are not: a string into the SHORT column is refused, and
		// so is row 2, although reading row 2 wraps to row 0.
		assertFalse(db.setStr(0, 0, "x"));
		assertFalse(db.setInt(2, 0, 1));
		assertTrue(db.setStr(1, 2, "桜に幕"));
		assertTrue(db.setInt(1, 3, 99999999));
		// After the reload, the longer string and an int beyond 16 bits both survive, and the
		// untouched row 0 keeps its value.
		assertTrue(db.save("t2"));
		Db back = new Db(core, "t2");
		assertEquals("桜に幕", back.getStr(1, 2));
		assertEquals(99999999, back.getInt(1, 3));
		assertEquals(-2, back.getInt(0, 0));
		assertArrayEquals(db.getData(), core.getFile("t2.inf"));
		// A file that does not exist yields null rather than an exception.
		assertNull(core.getFile("none.inf"));
		host.close();
	}

	@Test
	public void dbSearchesPassEmptyStrings() {
		GameHost host = new GameHost().start();
		// one STRING column, 2 rows: "ab" and an empty string (read back as null)
		byte[] data = bytes(1, 0, 2, 0, 2, 'a', 'b', 0, 0);
		// Db and Dbs are built from the same in-memory bytes at offset 0. Each search must step
		// over the null second row without failing and still find "ab" only in row 0.
		Db db = new Db(host.core, data, 0);
		assertEquals(-1, db.strStr(0, 0, "x"));
		assertEquals(1, db.countStr(0, 0, "ab"));
		assertEquals(1, db.strNotStr(0, 0, "ab"));
		Dbs dbs = new Dbs(host.core, data, 0);
		assertNull(dbs.getStr(1, 0));
		assertEquals(-1, dbs.strStr(0, 0, "x"));
		assertEquals(1, dbs.countStr(0, 0, "ab"));
		assertEquals(1, dbs.strNotStr(0, 0, "ab"));
		host.close();
	}

	@Test
	public void moverRunsAListOfInstantCommands() {
		Mover m = new Mover();
		// Room is made for exactly the two commands appended next.
		m.createCommandList(2);
		m.appendCommand(Mover.MOV_COMMAND_SETPOS, 5, 7);
		m.appendCommand(Mover.MOV_COMMAND_DELAY, 1);
		m.startCommandMode();
		// SETPOS takes effect at once, and DELAY keeps the list running for one frame, so update
		// reports true once and then false.
		assertTrue(m.update()); // the delay frame
		assertFalse(m.update());
		assertEquals(5, m.getX());
		assertEquals(7, m.getY());
	}

	@Test
	public void recordStoreKeepsRecordsAcrossReinit() {
		String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rs").getPath();
		byte[] a = new byte[100], b = new byte[2500], c = new byte[1500];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
		for (int i = 0; i < c.length; i++) c[i] = (byte) (i * 3 + 1);
		RecordStore rs = new RecordStore();
		// init binds the store to a file path. The second RecordStore on the same path proves
		// records persist in the file, not in the instance.
		assertTrue(rs.init(file));
		assertTrue(rs.saveRecord("a", a));
		assertTrue(rs.saveRecord("b", b)); // 3 blocks after a's
		assertTrue(rs.deleteRecord("a"));
		assertFalse(rs.deleteRecord("a"));
		assertTrue(rs.saveRecord("c", c)); // a's freed block plus one after b: not contiguous
		assertFalse(rs.isRecord("a"));
		// A deleted record loads as null, unlike the empty record in the next test, which loads as
		// a zero-length array.
		assertNull(rs.loadRecord("a"));
		assertArrayEquals(b, rs.loadRecord("b"));
		assertArrayEquals(c, rs.loadRecord("c"));

		RecordStore again = new RecordStore();
		assertTrue(again.init(file));
		assertTrue(again.isRecord("b") && again.isRecord("c") && !again.isRecord("a"));
		assertArrayEquals(b, again.loadRecord("b"));
		assertArrayEquals(c, again.loadRecord("c"));
		// Shrinking b must leave c, which sits in the split allocation, unchanged.
		assertTrue(again.saveRecord("b", a)); // overwrite with a smaller record
		assertArrayEquals(a, again.loadRecord("b"));
		assertArrayEquals(c, again.loadRecord("c"));
	}

	@Test
	public void recordStoreSavesAnEmptyRecord() {
		String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rs0").getPath();
		byte[] x = new byte[2000];
		for (int i = 0; i < x.length; i++) x[i] = (byte) (i / 3);
		RecordStore rs = new RecordStore();
		assertTrue(rs.init(file));
		// Saving zero bytes still creates an entry, so isRecord is true and the record reloads as
		// an empty array after a reopen.
		assertTrue(rs.saveRecord("e", new byte[0]));
		assertTrue(rs.saveRecord("x", x)); // takes the first free slot and block
		assertTrue(rs.isRecord("e"));
		assertArrayEquals(new byte[0], rs.loadRecord("e"));
		assertTrue(rs.deleteRecord("e"));
		assertArrayEquals(x, rs.loadRecord("x"));
		assertTrue(rs.saveRecord("e", new byte[0]));
		RecordStore again = new RecordStore();
		assertTrue(again.init(file));
		assertArrayEquals(new byte[0], again.loadRecord("e"));
		assertArrayEquals(x, again.loadRecord("x"));
	}

	@Test
	public void recordStoreReportsAFailedWrite() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rsw");
		RecordStore rs = new RecordStore();
		assertTrue(rs.init(file.getPath()));
		// A directory now occupies the store's path, so the write cannot open the file and
		// saveRecord must report false rather than throw.
		assertTrue(file.delete() && file.mkdir()); // a folder where the store file was: it can't be opened
		assertFalse(rs.saveRecord("a", new byte[10]));
		assertTrue(file.delete());
		// On Linux, writes to /dev/full fail with no space left, so this link makes a write fail
		// partway instead of at open.
		java.nio.file.Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath()); // a full disk
		assertFalse(rs.saveRecord("a", new byte[10]));
	}

	@Test
	public void recordStoreKeepsARecordItHasNoRoomToReplace() {
		String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rsf").getPath();
		byte[] b = new byte[5 * 1024];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 3);
		RecordStore rs = new RecordStore();
		assertTrue(rs.init(file));
		assertTrue(rs.saveRecord("a", new byte[30 * 1024])); // of 37 blocks, 2 stay free after b
		assertTrue(rs.saveRecord("b", b));
		// A failed replacement must leave the old b intact both in memory and in the file, which
		// the reopen below confirms.
		assertFalse(rs.saveRecord("b", new byte[8 * 1024])); // 2 free + b's 5 < 8
		assertArrayEquals(b, rs.loadRecord("b"));
		RecordStore again = new RecordStore();
		assertTrue(again.init(file));
		assertArrayEquals(b, again.loadRecord("b"));
		byte[] c = new byte[7 * 1024];
		c[7 * 1024 - 1] = 9;
		assertTrue(again.saveRecord("b", c)); // 2 free + b's 5 is enough
		assertArrayEquals(c, again.loadRecord("b"));
	}

	@Test
	public void recordStoreRefusesANameTooLongForItsTable() {
		String file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rsn").getPath();
		RecordStore rs = new RecordStore();
		assertTrue(rs.init(file));
		assertTrue(rs.saveRecord("a", bytes(1, 2)));
		// An over-long name is refused outright rather than truncated, so it is not findable
		// afterwards.
		assertFalse(rs.saveRecord("seventeen-bytes.x", bytes(3))); // the name field holds 16 bytes
		assertFalse(rs.isRecord("seventeen-bytes.x"));
		assertTrue(rs.saveRecord("sixteen-bytes.xy", bytes(4, 5)));
		RecordStore again = new RecordStore();
		assertTrue(again.init(file));
		assertArrayEquals(bytes(1, 2), again.loadRecord("a"));
		assertArrayEquals(bytes(4, 5), again.loadRecord("sixteen-bytes.xy"));
	}

	@Test
	public void dataCacheCountsUsesAndReusesSlots() {
		GameHost host = new GameHost().start();
		Core core = host.core;
		// While slot 0 is held, getImage(0) reports 36, the value passed as the second argument;
		// once released, it reports -1.
		DataCache cache = new DataCache(core, 36, 2, 0, 0, 0, 2);
		DataFrame one = new DataFrame(core, cache), two = new DataFrame(core, cache);
		one.init(2);
		two.init(2);
		// usePackFile selects the archive that the following loadData calls read from, so it must
		// come before them.
		core.usePackFile("common.dcz");
		assertEquals(0, one.loadData(0, 1, "common_00"));
		assertEquals(0, two.loadData(0, 1, "common_00")); // the same name shares its slot
		// Slots are counted per user: the first release keeps the shared slice, and only the
		// second empties the slot and cacheTable.
		one.release();
		assertNotNull(cache.getSlice(0));
		assertEquals(36, cache.getImage(0));
		two.release();
		assertNull(cache.getSlice(0));
		assertEquals(-1, cache.getImage(0));
		assertTrue(cache.cacheTable.isEmpty());

		core.usePackFile("db.dcz");
		DataFrame dbs = new DataFrame(core, cache);
		dbs.init(3);
		assertEquals(0, dbs.loadData(0, 3, "db_dialog"));
		assertEquals(1, dbs.loadData(1, 3, "db_help"));
		assertEquals(-1, dbs.loadData(2, 3, "db_option")); // both db slots taken
		dbs.unloadData(0);
		assertEquals(0, dbs.loadData(2, 3, "db_option")); // the freed slot is reused
		assertEquals(3, cache.getDb(0).count);
		// An image name missing from the current pack gives -1 instead of a slot.
		assertEquals(-1, cache.useData(0, "no_such_image"));
		host.close();
	}

	@Test
	public void sliceReadsTablesAndWrapsFrames() {
		GameHost host = new GameHost().start();
		Core core = host.core;
		core.usePackFile("common.dcz");
		// openData binds the slice table to image 37, so that image must already be open; the
		// table is saved as "sl.bin" and opened as "sl".
		assertTrue(core.openImage(37, "common_00"));
		// slices (x8): (1,2,3,4), (0,0,255,1); pattern 0: slice 0 at (-5,300), slice 1 flipped at (10,-20);
		// pattern 1: slice 1 at (0,0); anime 0: patterns 1,0,1
		core.saveRecord("sl.bin", bytes(2, 1, 2, 3, 4, 0, 0, 255, 1,
				2, 2, 0, 0, 0xFB, 0xFF, 0x2C, 1, 1, 1, 10, 0, 0xEC, 0xFF, 1, 1, 0, 0, 0, 0, 0,
				1, 3, 1, 0, 1));
		Slice slice = new Slice(core);
		assertTrue(slice.openData(37, "sl"));
		assertFalse(slice.openData(37, "none"));
		// With the x8 scale, slice 0's y of 2 reads as 16, and slice 1's width of 255 reads as
		// 2040.
		assertEquals(16, slice.getY(0));
		assertEquals(2040, slice.getWidth(1));
		assertEquals(3, slice.getAnimeLength(0));

		List<String> draws = new ArrayList<>();
		// Each draw is recorded as text, so both the order and the scaled arguments can be
		// compared as strings.
		Graphics g = new Graphics() {
			@Override
			public void drawImageEx(Image t, int x, int y, int w, int h, int sx, int sy, int sw, int sh, boolean flipH, boolean flipV) {
				draws.add(x + "," + y + " " + sx + "," + sy + " " + w + "x" + h + (flipH ? " flip" : ""));
			}
		};
		// Frame 4 mod 3 is 1. Pattern 0 offsets are added to (100,100): slice 1 at (10,-20) lands
		// at 110,80, and slice 0 at (-5,300) lands at 95,400. Its source is 8,16 and its size is
		// 24x32, which is (1,2,3,4) times 8.
		slice.drawAnime(g, 0, 100, 100, 4, 0); // frame 4 of 3 is frame 1: pattern 0, last entry first
		assertEquals(Arrays.asList("110,80 0,0 2040x8 flip", "95,400 8,16 24x32"), draws);
		draws.clear();
		// Past its end, the non-looping call clamps frame 7 to the last frame, index 2, which is
		// pattern 1.
		slice.drawAnimeNoLoop(g, 0, 0, 0, 7, 0); // held on the last frame: pattern 1
		assertEquals(Arrays.asList("0,0 0,0 2040x8"), draws);
		host.close();
	}
}
