/*
 * Drives the game on the keypad device through one emulator started once for the whole class,
 * pressing named device buttons and reading the game screen's fields by reflection. The tests run
 * in name order, and each one starts from the screen the previous test left. k01 asserts the
 * first-launch state and k05 ends by destroying the MIDlet, so reordering the tests or running one
 * alone breaks their state assertions.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Button;

/** The jobs on the keypad device, driven by its keys through the host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeypadJobsTest {
	/**
	 * Shared by every test, so all of them act on the same running game and record store.
	 */
	static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = Host.start("keypad");
	}

	/**
	 * A field that is not a Button fails here with ClassCastException.
	 */
	static boolean shown(String button) throws Exception {
		return ((Button) host.get(button)).isVisible();
	}

	/**
	 * A missing field makes Host.get throw NoSuchFieldException.
	 */
	static boolean on(String field) throws Exception {
		return ((Boolean) host.get(field)).booleanValue();
	}

	@Test
	public void k01_firstLaunchOptions() throws Exception {
		assertEquals(0, host.i("layoutMode"));
		assertEquals(1, host.state());
		assertTrue(shown("languageSelector"));
		host.press("SELECT");
		assertEquals(1, host.i("languageIndex"));
		host.press("SOFT2");
		host.press("SOFT2");
		assertEquals(0, host.i("languageIndex"));
		host.press("UP");
		assertEquals(2, host.i("menuIndex"));
		assertTrue(shown("soundToggle"));
		host.press("5");
		assertFalse(on("soundOn"));
		host.press("8");
		host.press("8");
		host.press("5");
		assertFalse(on("musicOn"));
		host.press("5");
		host.press("8");
		host.press("SELECT");
		assertTrue(on("soundOn"));
		host.press("SOFT1");
		assertEquals(2, host.state());
	}

	@Test
	public void k02_titleToMenu() throws Exception {
		host.waitState(3);
		host.press("5");
		assertEquals(4, host.state());
		assertEquals(0, host.i("menuIndex"));
	}

	@Test
	public void k02b_keyLatchActsOncePerPress() throws Exception {
		// The extra wait after the press checks that the index moved once per press, not once per
		// frame.
		host.press("DOWN");
		Thread.sleep(200);
		assertEquals(1, host.i("menuIndex"));
		host.press("UP");
		assertEquals(0, host.i("menuIndex"));
	}

	@Test
	public void k03_menuEntries() throws Exception {
		// From index 0, UP wraps to index 4, where the full-version entry is shown.
		host.press("UP");
		assertEquals(4, host.i("menuIndex"));
		assertTrue(shown("fullVersionButton"));
		host.press("DOWN");
		host.press("DOWN");
		assertEquals(1, host.i("menuIndex"));
		host.press("SOFT1");
		assertEquals(11, host.state());
		host.press("SOFT2");
		assertEquals(1, host.i("languageIndex"));
		assertEquals("Jugar", Host.get(host.get("startButton"), "text"));
		host.press("SOFT2");
		host.press("SOFT2");
		host.press("SOFT1");
		assertEquals(4, host.state());
		host.press("DOWN");
		host.press("DOWN");
		assertTrue(shown("helpButton"));
		host.press("5");
		assertEquals(5, host.state());
		host.press("SOFT1");
		assertEquals(4, host.state());
		host.press("8");
		host.press("8");
		host.press("8");
		host.press("SELECT");
		assertEquals(6, host.state());
		host.press("SOFT1");
		assertEquals(4, host.state());
	}

	@Test
	public void k04_playAndPause() throws Exception {
		host.press("SELECT");
		host.waitState(8);
		unnamed.Actor cursor = (unnamed.Actor) host.get("cursor");
		int x = cursor.x;
		int y = cursor.y;
		host.press("6");
		host.press("RIGHT");
		host.press("8");
		host.press("4");
		// 6 and RIGHT each move right, 8 moves down and 4 moves left, so the net move is one step
		// right and one step down.
		assertEquals(x + 1, cursor.x);
		assertEquals(y + 1, cursor.y);
		// The index assumes a 7-column grid. Frame 0 clears the cell's hit count, so one more hit
		// stays below Cell's threshold of 3.
		host.cells()[cursor.y * 7 + cursor.x].frame = 0;
		host.press("SELECT");
		assertEquals(9, host.i("movesLeft"));
		// Up from the top row and fire in the same frame: the cursor wraps to the bottom row first.
		while (cursor.y > 0) {
			host.press("UP");
		}
		// Row 5 is where the cursor lands after wrapping, so that cell is cleared before the UP
		// and SELECT go in together.
		host.cells()[5 * 7 + cursor.x].frame = 0;
		host.press("UP", "SELECT");
		assertEquals(5, cursor.y);
		assertEquals(8, host.i("movesLeft"));
		host.press("SOFT1");
		assertEquals(7, host.state());
		assertTrue(shown("continueButton"));
		host.press("5");
		assertEquals(8, host.state());
		host.press("SOFT1");
		host.press("DOWN");
		host.press("5");
		assertFalse(on("musicOn"));
		host.press("5");
		host.press("DOWN");
		host.press("DOWN");
		assertTrue(shown("helpButton"));
		host.press("5");
		assertEquals(5, host.state());
		host.press("SOFT1");
		assertEquals(7, host.state());
		host.press("UP");
		assertTrue(shown("menuButton"));
		host.press("5");
		assertEquals(4, host.state());
	}

	@Test
	public void k05_fullVersionAndExit() throws Exception {
		host.press("UP");
		host.press("5");
		assertEquals(14, host.state());
		host.press("SOFT1");
		// SOFT1 leaves this screen at state 14.
		assertEquals(14, host.state());
		host.press("SOFT2");
		// destroyed() is true once the MIDlet has no context, so no test can run on this host
		// after this one.
		assertTrue(host.destroyed());
	}
}
