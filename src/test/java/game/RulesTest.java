/*
 * Checks single game rules inside a running game on the touch layout, and the helpers the game
 * uses for the background, settings, texts and text parsing. Game-rule tests go through quiet(),
 * which parks the game on state 7 and clears every cell. Each test then builds its own board and
 * runs updates by hand through updateBlocks. One host serves every test, so a test that changes
 * shared state puts it back, as the translator test does by reloading English.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BackgroundBoard;
import unnamed.Cell;
import unnamed.Layout;
import unnamed.NamedValue;
import unnamed.ResourceTranslator;
import unnamed.SettingsStore;
import unnamed.Shot;
import unnamed.TextResource;
import unnamed.Tile;
import unnamed.Translator;

/** The rules the jobs rest on, run in the game as the host holds it. */
public class RulesTest {
	static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = Host.start("touch");
		host.toMenu();
	}

	/** In a game, with the loop held on the pause screen so the test alone moves the cells. */
	static Cell[] quiet() throws Exception {
		// Enters a game only when not already paused. From state 12 a mid-screen tap leaves for
		// the menu, and from the menu (4) the start button begins play. Once in play (8), the
		// state is forced to 7, then the test waits 100 ms before touching the cells.
		if (host.state() != 7) {
			if (host.state() == 12) {
				host.tap(120, 160);
			}
			if (host.state() == 4) {
				host.tap("startButton");
			}
			host.waitState(8);
			host.set("screenState", Integer.valueOf(7));
			Thread.sleep(100);
		}
		Cell[] cells = host.cells();
		// Each cell ends inactive, still, at frame 0, with state and timer 0 and its four shots
		// reset, so nothing left from an earlier test can burst.
		for (int i = 0; i < cells.length; i++) {
			cells[i].active = false;
			cells[i].moving = false;
			cells[i].frame = 0;
			cells[i].state = 0;
			cells[i].timer = 0;
			for (int arm = 0; arm < 4; arm++) {
				cells[i].arms[arm].reset();
			}
		}
		return cells;
	}

	static void set(int chain, int moves, int score) throws Exception {
		host.set("chainCount", Integer.valueOf(chain));
		host.set("movesLeft", Integer.valueOf(moves));
		host.set("score", Integer.valueOf(score));
	}

	/** One chain link: the bursting cell's state runs out on this update. */
	static void link(Cell cell) throws Exception {
		// The caller makes the cell moving with timer 128. State 1 then lets this one updateBlocks
		// call end the burst and score the link against chainCount.
		cell.state = 1;
		host.call("updateBlocks");
	}

	@Test
	public void chainLinksScoreAndGiveMovesBack() throws Exception {
		// Cell 0 stays live and still so the level is not cleared, and cell 1 bursts. Chain 0
		// scores 5 and gives no move back. Chain 2 scores 14 and 5 moves become 6. Chain 5 scores
		// 29 and 50 moves become 51.
		Cell[] cells = quiet();
		cells[0].active = true;
		cells[1].active = true;
		cells[1].moving = true;
		cells[1].timer = 128;
		set(0, 5, 0);
		link(cells[1]);
		assertEquals(5, host.i("score"));
		assertEquals(5, host.i("movesLeft"));
		set(2, 5, 0);
		link(cells[1]);
		assertEquals(14, host.i("score"));
		assertEquals(6, host.i("movesLeft"));
		set(5, 50, 0);
		link(cells[1]);
		assertEquals(29, host.i("score"));
		assertEquals(51, host.i("movesLeft"));
		set(5, 99, 0);
		// With moves already at 99, the same chain-5 link adds no move and scores only 5. The game
		// stays on state 7 throughout.
		link(cells[1]);
		assertEquals(5, host.i("score"));
		assertEquals(99, host.i("movesLeft"));
		assertEquals(7, host.state());
	}

	@Test
	public void levelClearAddsAMoveAndGoesOn() throws Exception {
		Cell[] cells = quiet();
		int level = host.i("level");
		// Cell 3 is the only live cell, so its burst clears the board. The state passes through 10
		// to 9, the level rises by one, and the 4 moves left become 5.
		cells[3].active = true;
		cells[3].moving = true;
		cells[3].timer = 128;
		set(0, 4, 0);
		host.call("updateBlocks");
		assertEquals(10, host.state());
		host.waitState(9);
		assertEquals(level + 1, host.i("level"));
		assertEquals(5, host.i("movesLeft"));
	}

	@Test
	public void outOfMovesEndsTheGame() throws Exception {
		Cell[] cells = quiet();
		// One live, still cell and no moves left: the update ends the game through state 10 to 12.
		// A mid-screen tap then returns to the menu.
		cells[0].active = true;
		set(0, 0, 0);
		host.call("updateBlocks");
		assertEquals(10, host.state());
		host.waitState(12);
		host.tap(120, 160);
		assertEquals(4, host.state());
	}

	@Test
	public void startLevelEmptiesNineCellsAndNoTypeZeroBeforeLevelSix() throws Exception {
		// Each of ten rounds marks level 4 complete and calls startLevel. That must give level 5,
		// exactly nine empty cells, and a target frame from 1 to 3 on every live cell.
		for (int round = 0; round < 10; round++) {
			Cell[] cells = quiet();
			host.set("levelComplete", Boolean.TRUE);
			host.set("levelStarted", Boolean.FALSE);
			host.set("level", Integer.valueOf(4));
			host.call("startLevel");
			assertEquals(5, host.i("level"));
			int empty = 0;
			for (int i = 0; i < cells.length; i++) {
				if (!cells[i].active) {
					empty++;
				} else {
					assertTrue(cells[i].targetFrame >= 1 && cells[i].targetFrame <= 3);
				}
			}
			assertEquals(9, empty);
		}
	}

	@Test
	public void tapOutsideTheGridDoesNothing() throws Exception {
		quiet()[0].active = true;
		host.set("screenState", Integer.valueOf(8));
		int moves = host.i("movesLeft");
		unnamed.Actor cursor = (unnamed.Actor) host.get("cursor");
		cursor.x = 2;
		cursor.y = 3;
		// The grid spans x 8 to 232 and y 64 to 256, which is 7 columns and 6 rows of 32 px. These
		// taps fall just left, below and right of it. Neither movesLeft nor the cursor at (2, 3)
		// may change.
		host.tap(5, 100);
		host.tap(100, 64 + 192 + 4);
		host.tap(8 + 224 + 4, 100);
		assertEquals(moves, host.i("movesLeft"));
		assertEquals(2, cursor.x);
		assertEquals(3, cursor.y);
	}

	@Test
	public void shotsBurstOnlyOtherLiveCells() throws Exception {
		Cell[] cells = quiet();
		for (int i = 0; i < 4; i++) {
			cells[i].active = true;
			cells[i].frame = 3;
		}
		// Cells 0 to 3 share row 0 at frame 3. Cell 1 is emptied, and cell 2 is already bursting.
		// Hitting cell 0 must pass cell 1 without reviving it or changing its frame, and must
		// still burst cell 3.
		cells[1].active = false;
		cells[2].moving = true;
		cells[2].timer = 1000;
		// Out of every shot's way, so the level is not cleared.
		cells[41].active = true;
		set(0, 5, 0);
		cells[0].hit();
		for (int i = 0; i < 300 && !((Boolean) host.call("allCellsIdle")).booleanValue(); i++) {
			host.call("updateBlocks");
		}
		assertFalse(cells[1].active);
		assertEquals(3, cells[1].frame);
		assertTrue(cells[3].moving);
		assertEquals(7, host.state());
	}

	@Test
	public void aCellBurstsOnItsFourthHit() {
		// Three hits leave the cell still with its shots hidden. The fourth starts the burst with
		// state 1 and timer 128, and shows all four shots, each aimed in the direction of its own
		// index.
		Cell cell = new Cell(true, 3, 0, 0);
		for (int arm = 0; arm < 4; arm++) {
			cell.arms[arm] = new Shot(cell, 4, arm);
		}
		cell.hit();
		cell.hit();
		cell.hit();
		assertFalse(cell.moving);
		assertFalse(cell.arms[0].visible);
		cell.hit();
		assertTrue(cell.moving);
		assertEquals(1, cell.state);
		assertEquals(128, cell.timer);
		for (int arm = 0; arm < 4; arm++) {
			assertTrue(cell.arms[arm].visible);
			assertEquals(arm, cell.arms[arm].direction);
		}
	}

	@Test
	public void groundFlashStaysInBoundsAndDecaysToStill() throws Exception {
		BackgroundBoard ground = new BackgroundBoard();
		ground.setSpacing(7);
		ground.setImage(Image.createImage("/c.png"), Layout.backgroundTiles);
		ground.load("/m.txt");
		// There are 14 tiles to a row, so tile row * 14 starts a row and row * 14 + 13 ends it.
		// Flashing board cell 0 must leave each row's last tile still, and cell 6 each row's
		// first.
		assertEquals(280, ground.getWidth());
		Tile[] tiles = (Tile[]) Host.get(ground, "cells");
		// A burst on the board's left or right edge ripples no tile on the other edge.
		for (int i = 0; i < 20; i++) {
			ground.flash(0);
		}
		for (int row = 0; row < 4; row++) {
			assertEquals(0, tiles[row * 14 + 13].offset);
		}
		ground.reset();
		for (int i = 0; i < 20; i++) {
			ground.flash(6);
		}
		for (int row = 0; row < 4; row++) {
			assertEquals(0, tiles[row * 14].offset);
		}
		// Cells 0, 6, 35 and 41 are the corners of the 7 by 6 board. Flashing them must ripple
		// tiles 0 and 167, and 5000 updates must return every tile's offset and timer to 0.
		for (int i = 0; i < 20; i++) {
			ground.flash(0);
			ground.flash(6);
			ground.flash(35);
			ground.flash(41);
		}
		assertTrue(tiles[0].offset > 0 && tiles[167].offset > 0);
		for (int i = 0; i < 5000; i++) {
			ground.update();
		}
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(0, tiles[i].offset);
			assertEquals(0, tiles[i].timer);
		}
	}

	@Test
	public void settingsStoreOnAFreshAndAWrittenStore() throws Exception {
		// Reading record 1 throws on a fresh store. Reading record 2 also throws after an empty
		// string was added to it.
		SettingsStore store = new SettingsStore("rules_db");
		store.open();
		try {
			store.read(1);
			fail("a fresh store holds no record");
		} catch (RecordStoreException expected) {
		}
		store.addRecord("7");
		store.addRecord("");
		store.write(1, "8");
		assertEquals("8", store.read(1));
		try {
			store.read(2);
			fail("an empty string is never written");
		} catch (RecordStoreException expected) {
		}
		store.close();
		// Each store opens under its own name, whatever stores are made after it.
		SettingsStore first = new SettingsStore("rules_first");
		new SettingsStore("rules_second");
		first.open();
		first.addRecord("1");
		first.close();
		assertEquals(1, RecordStore.openRecordStore("rules_first", false).getNumRecords());
	}

	@Test
	public void translatorFallsBackToTheDefaultLanguageAndIgnoresCase() {
		// The translator is one shared instance. es-ES finds Spanish, an unknown locale falls back
		// to English, keys match in any case, and an unknown key comes back as itself.
		Translator texts = ResourceTranslator.getInstance();
		texts.setLocale("es-ES");
		texts.load(".txt");
		assertEquals("Jugar", texts.get("l.start"));
		texts.setLocale("xx");
		texts.load(".txt");
		assertEquals("Start", texts.get("L.START"));
		assertEquals("no.such.key", texts.get("no.such.key"));
		texts.setLocale("en");
		texts.load(".txt");
	}

	@Test
	public void textResourceSplitsParsesNumbersAndPairs() {
		// split trims each part and keeps empty fields, and empty input gives one empty field.
		// parseInts turns a non-number or an empty field into 0.
		assertArrayEquals(new String[] {"a", "b"}, TextResource.split("a, b", ','));
		assertArrayEquals(new String[] {"1", "", "3"}, TextResource.split("1,,3", ','));
		assertArrayEquals(new String[] {""}, TextResource.split("", ','));
		assertArrayEquals(new int[] {1, 0, 0, 4}, TextResource.parseInts("1, x,, 4", ','));
		// parsePairs gives one pair per line, including blank lines, and trims and lowercases
		// names. A line without the separator gets an empty name and the whole line as its value.
		Vector pairs = TextResource.parsePairs("a = 1\nB = two words\nplain", '=');
		assertEquals(3, pairs.size());
		assertEquals("a", ((NamedValue) pairs.elementAt(0)).getLowerName());
		assertEquals("b", ((NamedValue) pairs.elementAt(1)).getLowerName());
		assertEquals("two words", ((NamedValue) pairs.elementAt(1)).getValue());
		assertEquals("", ((NamedValue) pairs.elementAt(2)).getLowerName());
		assertEquals("plain", ((NamedValue) pairs.elementAt(2)).getValue());
		pairs = TextResource.parsePairs("key=1\n\n=2", '=');
		assertEquals(3, pairs.size());
		assertEquals("key", ((NamedValue) pairs.elementAt(0)).getLowerName());
		assertEquals("", ((NamedValue) pairs.elementAt(2)).getLowerName());
		assertEquals("2", ((NamedValue) pairs.elementAt(2)).getValue());
	}
}
