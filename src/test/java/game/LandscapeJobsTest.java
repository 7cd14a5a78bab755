/*
 * Drives the landscape layout by keys alone. From the menu, DOWN twice then 5 opens state 5, and
 * DOWN three times then 5 opens state 6. SOFT1 leaves each of those screens, and 5 then starts
 * play.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The keypad landscape layout (mode 1): its screens draw and take keys, and it rotates. */
public class LandscapeJobsTest {
	@Test
	public void landscapeScreensAndRotation() throws Exception {
		Host host = Host.start("landscape");
		assertEquals(1, host.i("layoutMode"));
		assertEquals(164, ((unnamed.Button) host.get("musicToggle")).x);
		host.toMenu();
		host.press("DOWN");
		host.press("DOWN");
		host.press("5");
		assertEquals(5, host.state());
		host.press("SOFT1");
		host.press("DOWN");
		host.press("DOWN");
		host.press("DOWN");
		host.press("5");
		assertEquals(6, host.state());
		host.press("SOFT1");
		host.press("5");
		host.waitState(8);
		// Turning to portrait suspends play onto the pause screen. Turning back clears the flag
		// but stays on state 7 until 5 resumes.
		host.screen.sizeChanged(240, 320);
		assertTrue(((Boolean) host.get("suspended")).booleanValue());
		assertEquals(7, host.state());
		host.screen.sizeChanged(320, 240);
		assertFalse(((Boolean) host.get("suspended")).booleanValue());
		host.press("5");
		assertEquals(8, host.state());
	}
}
