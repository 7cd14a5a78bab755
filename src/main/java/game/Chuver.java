package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import unnamed.Billing;
import unnamed.ProgressSaver;
import unnamed.ResourceTranslator;
import unnamed.Translator;

/**
 * Application entry point that sets up saved progress, texts and the game screen.
 */
public class Chuver extends MIDlet {
	private GameScreen gameScreen;
	protected static String appName;
	protected static String appVersion;
	protected static String appVendor;
	private static Translator textLoader;
	// True until the full version is bought.
	protected boolean trialMode = true;
	protected ProgressSaver adScreen;

	protected void startApp() {
		try {
			// a non-zero result aborts the start
			if (ProgressSaver.initialize(this) != 0) {
				this.destroyApp(true);
				return;
			}
			this.adScreen = ProgressSaver.getCanvas();

			// The default language must be set as the base path before load, so texts come from
			// that language's files.
			String defaultLanguage = this.getAppProperty("Chuver-Lang-Default");
			textLoader = ResourceTranslator.getInstance();
			textLoader.setBasePath(defaultLanguage);
			textLoader.load(".txt");
			appName = this.getAppProperty("MIDlet-Name");
			appVersion = this.getAppProperty("MIDlet-Version");
			appVendor = this.getAppProperty("MIDlet-Vendor");
			this.gameScreen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(this.gameScreen);
		} catch (Throwable e) {
			// Without its texts or screen the game cannot go on: say why and leave.
			e.printStackTrace();
			this.notifyDestroyed();
		}

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		try {
			// Either may still be null if startup failed or aborted before the screen was built.
			if (this.gameScreen != null && this.gameScreen.settingsStore != null) {
				this.gameScreen.settingsStore.close();
			}
		} catch (RecordStoreException e) {
		}

		this.notifyDestroyed();
	}

	public void pauseApp() {
	}

	/**
	 * Asks the billing service for the full version: bought ends the trial and shows the main
	 * menu, anything else shows the buy prompt.
	 */
	protected void buyFullVersion() {
		if (Billing.buy()) {
			this.trialMode = false;
			this.gameScreen.setScreen(4);
		} else {
			this.gameScreen.setScreen(14);
		}
	}
}
