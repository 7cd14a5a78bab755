/*
 * Plays the game as a touch player on a 240 x 320 screen. The tests run in name order, so each
 * starts where the one before left off. All of them share one host and the game's record store, in
 * which records 2 to 5 hold the high score, music, sound and language. The exit test checks those
 * records, and the next test restarts the game to see them come back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Billing;
import unnamed.Button;
import unnamed.Cell;
import unnamed.ProgressSaver;

/** The jobs on the touch device, in the order a player meets them, over one record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchJobsTest {
	static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = Host.start("touch");
	}

	static String record(int id) throws Exception {
		// Left open: the store is shared with the game, and closing it would close the game's.
		return new String(RecordStore.openRecordStore("chuver_db", false).getRecord(id));
	}

	static String text(String button) throws Exception {
		return (String) Host.get(host.get(button), "text");
	}

	@Test
	public void j01_start() throws Exception {
		// The ad screen exists from the MIDlet's start. The loading screen shows first, and the
		// 240 px width picks layout mode 2.
		assertSame(ProgressSaver.getCanvas(), host.midlet.adScreen);
		assertNotNull(host.midlet.adScreen);
		host.waitCurrent(host.screen);
		assertEquals("Loading...", host.get("loadingText"));
		assertEquals(240, host.i("screenWidth"));
		assertEquals(2, host.i("layoutMode"));
	}

	@Test
	public void j02_firstLaunch() throws Exception {
		// On first launch (state 1) the store already holds five records. Each toggle is written
		// at once, 0 for off, to record 3 (music) or record 4 (sound). Both are turned back on
		// before select moves to state 2.
		assertEquals(1, host.state());
		assertEquals(5, RecordStore.openRecordStore("chuver_db", false).getNumRecords());
		assertEquals("Music on", text("musicToggle"));
		host.tap("musicToggle");
		assertEquals("Music off", text("musicToggle"));
		assertEquals("0", record(3));
		host.tap("musicToggle");
		host.tap("soundToggle");
		assertEquals("0", record(4));
		host.tap("soundToggle");
		host.tap("selectButton");
		assertEquals(2, host.state());
	}

	@Test
	public void j03_splashLoadingTitle() throws Exception {
		// Splash (0), then title (3), by which time audio is ready and the board has 42 cells. A
		// tap on the title opens the menu.
		host.waitState(0);
		host.waitState(3);
		assertTrue(((Boolean) host.get("audioReady")).booleanValue());
		assertEquals(42, host.cells().length);
		host.tap(120, 160);
		assertEquals(4, host.state());
	}

	@Test
	public void j04_options() throws Exception {
		host.tap("optionsButton");
		assertEquals(11, host.state());
		// Each tap moves the language on from English to Spanish, then Portuguese, then back to
		// English. Button labels and the pause text change at once.
		host.tap("languageSelector");
		assertEquals("espanol", text("languageSelector"));
		assertEquals("Jugar", text("startButton"));
		host.tap("languageSelector");
		assertEquals("Jogar", text("startButton"));
		assertEquals("Em pausa", host.get("pausedText"));
		host.tap("languageSelector");
		assertEquals("Start", text("startButton"));
		host.tap("musicToggle");
		assertFalse(((Boolean) host.get("musicOn")).booleanValue());
		assertEquals("Music off", text("musicToggle"));
		host.tap("musicToggle");
		host.tap("soundToggle");
		assertEquals("Sound off", text("soundToggle"));
		host.tap("soundToggle");
		host.tap("backButton");
		assertEquals(4, host.state());
	}

	@Test
	public void j05_helpAndAbout() throws Exception {
		host.tap("helpButton");
		assertEquals(5, host.state());
		host.tap("backButton");
		assertEquals(4, host.state());
		host.tap("aboutButton");
		assertEquals(6, host.state());
		assertEquals("Chuver", Chuver.appName);
		assertEquals("Chuver developers", Chuver.appVendor);
		assertEquals("1.0.0", Chuver.appVersion);
		assertEquals("By ", host.get("appAuthor"));
		host.tap("backButton");
		assertEquals(4, host.state());
	}

	/** Taps the middle of a board cell: the board sits at (8, 64) on 240 x 320, 32 px a cell. */
	static void tapCell(int index) throws Exception {
		// For index 9, column 2 and row 1 give x = 8 + 64 + 16 = 88 and y = 64 + 32 + 16 = 112.
		host.tap(8 + (index % 7) * 32 + 16, 64 + (index / 7) * 32 + 16);
	}

	/** Taps the cell until it bursts. */
	static void burst(int index) throws Exception {
		Cell cell = host.cells()[index];
		while (!cell.moving) {
			tapCell(index);
		}
	}

	static void waitIdle() throws Exception {
		while (!((Boolean) host.call("allCellsIdle")).booleanValue()) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	@Test
	public void j06_play() throws Exception {
		host.tap("startButton");
		host.waitState(8);
		assertEquals(10, host.i("movesLeft"));
		assertEquals(1, host.i("level"));
		// Bursts the first live cell, which must spend a move. It then polls the background tiles
		// for up to 2 s until some tile's offset is non-zero.
		int index = 0;
		while (!host.cells()[index].active) {
			index++;
		}
		burst(index);
		assertTrue(host.i("movesLeft") < 10);
		Object[] tiles = (Object[]) Host.get(host.get("backgroundBoard"), "cells");
		int rippled = 0;
		for (long end = System.currentTimeMillis() + 2000; rippled == 0 && System.currentTimeMillis() < end;) {
			for (int t = 0; t < tiles.length; t++) {
				rippled += ((unnamed.Tile) tiles[t]).offset;
			}
		}
		assertTrue(rippled > 0);
		waitIdle();
		assertTrue(host.i("score") >= 5);
		// With one move left, a tap on a still cell spends it and ends the game (state 12). The
		// game-over tap returns to the menu, and hiScore holds the earlier score.
		host.set("movesLeft", Integer.valueOf(1));
		int index2 = 0;
		while (host.cells()[index2].moving) {
			index2++;
		}
		// One hit short of bursting, so no chain gives the move back.
		host.cells()[index2].frame = 0;
		tapCell(index2);
		host.waitState(12);
		host.tap(120, 160);
		assertEquals(4, host.state());
		assertTrue(host.i("hiScore") >= 5);
	}

	@Test
	public void j07_pause() throws Exception {
		host.tap("startButton");
		host.waitState(8);
		host.tap("pauseButton");
		assertEquals(7, host.state());
		host.tap("continueButton");
		assertEquals(8, host.state());
		// Losing the display pauses play just as the pause button does. From the pause screen the
		// music icon toggles music, and help returns there rather than to the menu.
		host.screen.hideNotify();
		assertEquals(7, host.state());
		host.tap("musicIcon");
		assertFalse(((Boolean) host.get("musicOn")).booleanValue());
		host.tap("musicIcon");
		host.tap("helpButton");
		assertEquals(5, host.state());
		host.tap("backButton");
		assertEquals(7, host.state());
		host.tap("menuButton");
		assertEquals(4, host.state());
	}

	@Test
	public void j08_trialAd() throws Exception {
		// With lastTickTime moved 121 s into the past, starting a game pauses it and shows the ad
		// screen.
		host.set("lastTickTime", Long.valueOf(System.currentTimeMillis() - 121000));
		host.tap("startButton");
		host.waitState(7);
		host.waitCurrent(host.midlet.adScreen);
		// Past the repaint that showing it brings, only the ad client's timer repaints it.
		Thread.sleep(300);
		final int[] repaints = new int[1];
		((org.microemu.app.ui.noui.NoUiDisplayComponent) Host.emulatorDisplay()).addDisplayRepaintListener(
				new org.microemu.app.ui.DisplayRepaintListener() {
					public void repaintInvoked(org.microemu.device.MutableImage image) {
						repaints[0]++;
					}
				});
		Thread.sleep(300);
		assertTrue(repaints[0] > 0);
		// Key -5 gives the display back to the paused game. Continuing play resets lastTickTime to
		// about now.
		Host.display().keyPressed(-5);
		host.waitCurrent(host.screen);
		assertEquals(7, host.state());
		host.tap("continueButton");
		assertEquals(8, host.state());
		assertTrue(System.currentTimeMillis() - ((Long) host.get("lastTickTime")).longValue() < 5000);
	}

	@Test
	public void j09_rotation() throws Exception {
		host.screen.sizeChanged(320, 240);
		assertTrue(((Boolean) host.get("suspended")).booleanValue());
		assertEquals(7, host.state());
		host.screen.sizeChanged(240, 320);
		assertFalse(((Boolean) host.get("suspended")).booleanValue());
		host.tap("menuButton");
		assertEquals(4, host.state());
	}

	@Test
	public void j11_exitWritesSettings() throws Exception {
		// Picks Spanish and turns sound off, then exits. The game drops its settings store and is
		// destroyed, leaving the high score, music 1, sound 0 and es in records 2 to 5.
		host.tap("optionsButton");
		host.tap("languageSelector");
		host.tap("soundToggle");
		host.tap("backButton");
		int hiScore = host.i("hiScore");
		host.tap("exitButton");
		assertNull(host.get("settingsStore"));
		assertTrue(host.destroyed());
		assertEquals("" + hiScore, record(2));
		assertEquals("1", record(3));
		assertEquals("0", record(4));
		assertEquals("es", record(5));
	}

	@Test
	public void j12_settingsComeBack() throws Exception {
		int hiScore = host.i("hiScore");
		int hiLevel = host.i("hiLevel");
		// A restart over the same store begins at state 2, not 1. It restores the high score, high
		// level, sound, music and Spanish (index 1).
		host = Host.restart();
		assertEquals(2, host.state());
		assertEquals(hiScore, host.i("hiScore"));
		assertEquals(hiLevel, host.i("hiLevel"));
		assertFalse(((Boolean) host.get("soundOn")).booleanValue());
		assertTrue(((Boolean) host.get("musicOn")).booleanValue());
		assertEquals(1, host.i("languageIndex"));
		assertEquals("En pausa", host.get("pausedText"));
		host.toMenu();
	}

	@Test
	public void j13_fullVersion() throws Exception {
		assertTrue(host.midlet.trialMode);
		// The entry's icon, in the sprite sheet's colour, at the left edge of its row.
		assertEquals(0x663399, Host.pixel(2, ((Button) host.get("fullVersionButton")).y));
		// In trial mode the other button keeps the full-version screen (14) open. Once Billing's
		// bought field is set, the same tap returns to the menu and ends trial mode.
		host.tap("fullVersionButton");
		assertEquals(14, host.state());
		host.tap("fullVersionAltButton");
		assertEquals(14, host.state());
		assertTrue(host.midlet.trialMode);
		Host.setStatic(Billing.class, "bought", Boolean.TRUE);
		host.tap("fullVersionAltButton");
		assertEquals(4, host.state());
		assertFalse(host.midlet.trialMode);
		Host.setStatic(Billing.class, "bought", Boolean.FALSE);
		host.tap("fullVersionButton");
		host.tap("exitButton");
		assertTrue(host.destroyed());
	}
}
