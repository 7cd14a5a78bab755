package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.Cell;

/**
 * Runs the game in MicroEmulator's headless host inside the test JVM, with the project's JAD
 * properties, an in-memory record store and one of the project's devices, and reads what the
 * game screen holds.
 */
final class Host {
	Chuver midlet;
	GameScreen screen;

	/** Starts the emulator with devices/NAME.xml and the game in it. */
	static Host start(String device) throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/Chuver.jad",
				"--classpath", "file:" + new File("").getAbsolutePath() + "/", "--device", "devices/" + device + ".xml",
				"game.Chuver"});
		return new Host();
	}

	Host() throws Exception {
		this.midlet = (Chuver) MIDletBridge.getCurrentMIDlet();
		this.screen = (GameScreen) get(this.midlet, "gameScreen");
	}

	/** Starts the game again in the same emulator, over the same record store. */
	static Host restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Host();
	}

	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static void setStatic(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	boolean destroyed() {
		return MIDletBridge.getMIDletContext(this.midlet) == null;
	}

	/** The host's own display component, which paints what is current. */
	static Object emulatorDisplay() throws Exception {
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		return ((org.microemu.EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
	}

	/** The colour the host's display shows at a point of the screen, after a few frames. */
	static int pixel(int x, int y) throws Exception {
		Thread.sleep(200);
		org.microemu.device.j2se.J2SEMutableImage image = (org.microemu.device.j2se.J2SEMutableImage)
				((org.microemu.app.ui.noui.NoUiDisplayComponent) emulatorDisplay()).getDisplayImage();
		return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
	}

	Object get(String name) throws Exception {
		return get(this.screen, name);
	}

	int i(String name) throws Exception {
		return ((Integer) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		set(this.screen, name, value);
	}

	Object call(String name) throws Exception {
		Method method = GameScreen.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(this.screen);
	}

	Cell[] cells() throws Exception {
		return (Cell[]) get("cells");
	}

	int state() throws Exception {
		return i("screenState");
	}

	/** Waits up to 15 s for the screen state. */
	void waitState(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + ", expected " + state);
			}
			Thread.sleep(10);
		}
	}

	/** Waits up to 5 s for the displayable to be the current one. */
	void waitCurrent(Object displayable) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; current() != displayable;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("current is " + current());
			}
			Thread.sleep(10);
		}
	}

	/** Presses the device's buttons of those names through the host, one right after another, then waits for the frames. */
	void press(String... names) throws Exception {
		for (String name : names) {
			display().keyPressed(keyCode(name));
		}
		Thread.sleep(200);
	}

	static int keyCode(String name) {
		java.util.Enumeration buttons = org.microemu.device.DeviceFactory.getDevice().getButtons().elements();
		while (buttons.hasMoreElements()) {
			org.microemu.device.j2se.J2SEButton button = (org.microemu.device.j2se.J2SEButton) buttons.nextElement();
			if (button.getName().equals(name)) {
				return button.getKeyCode();
			}
		}
		throw new AssertionError("no button " + name);
	}

	void tap(int x, int y) throws Exception {
		this.screen.pointerPressed(x, y);
		Thread.sleep(50);
	}

	/** Taps the middle of a button of the game screen. */
	void tap(String button) throws Exception {
		unnamed.Button b = (unnamed.Button) get(button);
		tap(b.x + b.getWidth() / 2, b.y + b.getHeight() / 2);
	}

	Object current() {
		return display().getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** From the title screen, first launch or not, on to the main menu. */
	void toMenu() throws Exception {
		if (state() == 1) {
			if (i("layoutMode") == 2) {
				tap("selectButton");
			} else {
				press("SOFT1");
			}
		}
		waitState(3);
		if (i("layoutMode") == 2) {
			tap(10, 10);
		} else {
			press("5");
		}
		waitState(4);
	}
}
