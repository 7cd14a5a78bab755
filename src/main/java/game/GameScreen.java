/*
 * Runs a puzzle game on a MIDP GameCanvas, with menus, options, help, a pause screen and a 7 by 6
 * board of cells. The constructor reads the stored settings and starts a thread on run. Each
 * frame, run handles latched keys, advances the logic of the current screenState, repaints through
 * renderFrame and sleeps to fill 41 ms. Keys reach run through keyPressed, which sets actionTimers
 * slots and inputPending, while taps are handled at once in pointerPressed, which shares a lock
 * with updateBlocks. Every screen change goes through setScreen, which records previousState for
 * back actions and starts or stops music.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import unnamed.Actor;
import unnamed.BackgroundBoard;
import unnamed.BitmapFont;
import unnamed.Button;
import unnamed.Cell;
import unnamed.Layout;
import unnamed.Rect;
import unnamed.ResourceTranslator;
import unnamed.SettingsStore;
import unnamed.Shot;
import unnamed.Translator;

final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Set when state 13 hands over to the pause screen. The next switch from pause to play (state
     * 8) restarts lastTickTime and clears this flag.
     */
    private boolean timeoutFlag;
    /**
     * Start of the 120000 ms window tested in state 9 when midlet.trialMode is set. It is reset at
     * each game over and when play resumes after state 13.
     */
    private long lastTickTime;
    /**
     * Taken from hasPointerEvents. It selects the touch layout (layoutMode 2, icon buttons, tap
     * handling) and makes keyPressed ignore every key.
     */
    private boolean pointerSupported;
    /**
     * Holds 42 cells stored row by row, with index = row * 7 + column. It stays null until the
     * splash update in run builds it, so board code must not run before then.
     */
    private Cell[] cells;
    /**
     * Board cursor for key play. x stays in 0..6 and y in 0..5 through the wrapping in run, and
     * pointerPressed sets it to the tapped cell.
     */
    private Actor cursor;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Top-left of the 224 x 192 board: 7 columns and 6 rows of 32 px cells centred on screen. On a
     * 240 x 320 screen it is (8, 64).
     */
    private int boardX;
    private int boardY;
    private Image spriteSheet;
    /**
     * Current state. 0 progress bar, 1 first-run options, 2 splash, 3 title, 4 main menu, 5 help,
     * 6 about, 7 pause, 8 play, 9 level start animation, 10 level end animation, 11 options, 12
     * final score, 13 trial time-out step, 14 buy screen.
     */
    private int screenState;
    /**
     * The state that was current before the last setScreen call. Back actions in help, about and
     * options return to it.
     */
    private int previousState;
    private Random random;
    private boolean running;
    /**
     * Key latches by slot: 0 up, 1 right, 2 down, 3 left, 4 fire, 6 and 7 the two soft keys.
     * keyPressed sets a slot to 1 and run pre-decrements it, so it reads 0 at most once.
     * Afterwards run sets every slot to -1. The initial zeros also decrement to -1, so an
     * unpressed slot never reads 0.
     */
    private int[] actionTimers;
    /**
     * Set by keyPressed whenever a slot is latched. run looks at the latches only in frames where
     * this is true.
     */
    private boolean inputPending;
    /**
     * Flipped on every play update while movesLeft is 3 or less. renderFrame hides the moves
     * counter whenever it is true, so the counter blinks.
     */
    private boolean blinkPhase;
    /**
     * Moves remaining. Each move costs one and every third chain link adds one. Reaching 0 with
     * the board idle ends the game through state 10.
     */
    private int movesLeft;
    /**
     * Links counted in the chain started by the current move. It is reset to 0 by each move and by
     * each startLevel.
     */
    private int chainCount;
    private int level;
    /**
     * Set by updateBlocks when every active cell is moving and the board is idle. While set it
     * blocks new moves and drives the clearing branch of state 10. It also makes startLevel
     * advance the level instead of starting over.
     */
    private boolean levelComplete;
    private Chuver midlet;
    private BackgroundBoard backgroundBoard;
    /**
     * Top-left where the background board is drawn: centred horizontally and resting on the bottom
     * edge. Set once the board has been loaded.
     */
    private int backgroundX;
    private int backgroundY;
    private Button startButton;
    private Button pauseButton;
    private Button exitButton;
    private Button helpButton;
    private Button aboutButton;
    private Button musicToggle;
    private Button soundToggle;
    private Button menuButton;
    private Button backButton;
    private Button continueButton;
    private Button selectButton;
    private Button languageButton;
    private Button optionsButton;
    private Button languageSelector;
    private Button musicIcon;
    private Button soundIcon;
    private Button fullVersionButton;
    private Button fullVersionAltButton;
    /**
     * Row highlighted by key navigation. It ranges over 0..2 on the options screens (1 and 11) and
     * 0..4 on the main menu and pause screens.
     */
    private int menuIndex;
    private int score;
    private int hiScore;
    private int hiLevel;
    /**
     * Points added for each chain link that doesn't grant an extra move.
     */
    private int pointsPerStep;
    protected SettingsStore settingsStore;
    /**
     * Record ids passed to SettingsStore.read and write. The five stored values use ids 1 to 5.
     */
    private int hiLevelKey;
    private int hiScoreKey;
    private int musicKey;
    private int soundKey;
    private int languageKey;
    private boolean musicOn;
    private boolean soundOn;
    /**
     * True only when all four players were created and realized in the splash update. Every player
     * call is guarded by it.
     */
    private boolean audioReady;
    private InputStream resourceStream;
    private Player menuMusicPlayer;
    private Player gameMusicPlayer;
    private Player winSoundPlayer;
    private Player pointSoundPlayer;
    /**
     * Loading progress for the state 0 bar, counted as steps done out of a total.
     */
    private int loadTotal;
    private int loadDone;
    private BitmapFont font;
    private BitmapFont boldFont;
    private int fontHeight;
    private Translator localizer;
    private String pausedText;
    private String levelLabel;
    private String scoreLabel;
    private String hiLevelLabel;
    private String hiScoreLabel;
    private String musicLabelPrefix;
    private String onText;
    private String offText;
    private String soundLabelPrefix;
    private String appName;
    private String appAuthor;
    private String appVersion;
    private String loadingText;
    private String optionsTitle;
    private String helpTitle;
    private String aboutTitle;
    private String mainMenuText;
    private String helpLine1;
    private String helpLine2;
    private String programmingCredit;
    private String gameDesignCredit;
    private String designerCredit;
    private String coDesignerCredit;
    private String graphicsCredit;
    private String artistCredit;
    private String musicCredit;
    private String composerCredit;
    private String supportText;
    private String urlText;
    private String continueText;
    private String orientationText;
    private String buyText;
    private String[] languageNames;
    private String[] languageCodes;
    /**
     * Index into languageNames and languageCodes, in the range 0..2.
     */
    private int languageIndex;
    /**
     * True when reading the stored settings failed and default records were added. The game then
     * opens on the first-run options screen instead of the splash.
     */
    private boolean firstRun;
    /**
     * Guard for the splash load and for startLevel. Callers clear it right before calling
     * startLevel so the guard lets the call through.
     */
    private boolean levelStarted;
    /**
     * Set while the canvas reports its size with width and height swapped. run then skips all
     * logic, and renderFrame shows only the orientation text.
     */
    private boolean suspended;
    /**
     * 2 for touch, 1 for landscape without touch, 0 for portrait without touch. The positions of
     * panels, lists and text depend on it.
     */
    private int layoutMode;

    /**
     * Loads the settings, picks the locale and layout, builds the first-run option buttons,
     * chooses the start state and starts the game thread. The thread starts last, so every field
     * set here is in place before run reads it.
     */
    public GameScreen(Chuver midlet) {
        super(false);
        this.hiLevelKey = 1;
        this.hiScoreKey = 2;
        this.musicKey = 3;
        this.soundKey = 4;
        this.languageKey = 5;
        this.pointsPerStep = 5;
        // Turned on before the screen size is read below, so the stored size covers the full
        // screen.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.settingsStore = new SettingsStore("chuver_db");
        // Defaults kept if reading the store fails: music and sound on, scores zero.
        String hiScoreValue = "0";
        String hiLevelValue = "0";
        String musicValue = "1";
        String soundValue = "1";
        String languageValue = "";

        // A failure to open is ignored. The reads below then decide between stored and default
        // values.
        try {
            this.settingsStore.open();
        } catch (RecordStoreException e) {
        }

        // If any read throws, all five records are appended with the values held so far, using
        // English as the language. firstRun then marks this as the first start.
        try {
            hiScoreValue = this.settingsStore.read(this.hiScoreKey);
            hiLevelValue = this.settingsStore.read(this.hiLevelKey);
            musicValue = this.settingsStore.read(this.musicKey);
            soundValue = this.settingsStore.read(this.soundKey);
            languageValue = this.settingsStore.read(this.languageKey);
            this.firstRun = false;
        } catch (RecordStoreException e) {
            // No stored settings yet: create the records with defaults.
            try {
                this.settingsStore.addRecord(hiScoreValue);
                this.settingsStore.addRecord(hiLevelValue);
                this.settingsStore.addRecord(musicValue);
                this.settingsStore.addRecord(soundValue);
                this.settingsStore.addRecord("en");
                this.firstRun = true;
            } catch (RecordStoreException e1) {
            }
        }

        // Stored text that isn't a number falls back to 0.
        try {
            this.hiScore = Integer.parseInt(hiScoreValue);
        } catch (NumberFormatException e) {
            this.hiScore = 0;
        }

        try {
            this.hiLevel = Integer.parseInt(hiLevelValue);
        } catch (NumberFormatException e) {
            this.hiLevel = 0;
        }

        // Only the exact text "1" enables music or sound. At this point screenState is 0 and
        // audioReady is false, so the setters only set the flag and write it back to the store.
        this.setMusicEnabled(musicValue.equals("1"));
        this.setSoundEnabled(soundValue.equals("1"));
        this.localizer = ResourceTranslator.getInstance();
        // The locale changes only when the current one doesn't begin with the stored code. For
        // example, a stored "es" with a current "es-MX" locale leaves it as is.
        if (!this.localizer.getLocale().toLowerCase().startsWith(languageValue.toLowerCase().trim())) {
            this.localizer.setLocale(languageValue);
        }

        this.localizer.load(".txt");
        String language;
        // The index follows the order of languageCodes. A locale starting with "es" gives 1, "pt"
        // gives 2, and any other gives 0.
        if ((language = this.localizer.getLocale().toLowerCase().trim()).startsWith("es")) {
            this.languageIndex = 1;
        } else if (language.startsWith("pt")) {
            this.languageIndex = 2;
        } else {
            this.languageIndex = 0;
        }

        // All slots start at 0, so their first decrement gives -1 and no action fires before a key
        // is latched.
        this.actionTimers = new int[8];
        this.font = BitmapFont.load("/f.png", 0, 8, 2);
        this.boldFont = BitmapFont.load("/fb.png", 0, 8, 2);
        this.fontHeight = this.font.getHeight();
        this.languageNames = new String[]{"english", "espanol", "portugues"};
        this.languageCodes = new String[]{"en", "es", "pt"};
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // On a 240 x 320 screen these give boardX 8 and boardY 64. On screens smaller than 224 x
        // 192 the values go negative.
        this.boardX = (this.screenWidth - 224) / 2;
        this.boardY = (this.screenHeight - 192) / 2;
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
        this.pointerSupported = this.hasPointerEvents();
        this.running = true;
        this.inputPending = false;
        // Touch wins over orientation. Only key devices choose between the landscape and portrait
        // layouts.
        if (this.pointerSupported) {
            this.layoutMode = 2;
        } else if (this.screenWidth > this.screenHeight) {
            this.layoutMode = 1;
        } else {
            this.layoutMode = 0;
        }

        // A failed load leaves spriteSheet null. Every sprite, icon and tile is drawn from it.
        try {
            this.spriteSheet = Image.createImage("/m.png");
        } catch (Exception e) {
        }

        // Seeded from the clock, so cell deals and the chosen game track differ between runs.
        this.random = new Random(System.currentTimeMillis());
        int buttonY;
        int buttonX;
        // Only the first-run options screen needs buttons this early; the rest are built by the
        // splash update in run. Touch layouts use 32 px rows with an icon behind each label; key
        // layouts use 16 px rows of plain text.
        if (this.firstRun) {
            if (this.pointerSupported) {
                buttonY = this.centerY + this.fontHeight;
                buttonX = 4 + this.fontHeight;
                this.languageSelector = new Button("", this.font);
                this.languageSelector.setAlignment(20);
                this.languageSelector.setPosition(buttonX, buttonY);
                this.languageSelector.setIcon(this.spriteSheet, Layout.frames[15]);
                buttonY += 32;
                this.musicToggle = new Button("", this.font);
                this.musicToggle.setAlignment(20);
                this.musicToggle.setPosition(buttonX, buttonY);
                this.musicToggle.setIcon(this.spriteSheet, Layout.frames[15]);
                buttonY += 32;
                this.soundToggle = new Button("", this.font);
                this.soundToggle.setAlignment(20);
                this.soundToggle.setPosition(buttonX, buttonY);
                this.soundToggle.setIcon(this.spriteSheet, Layout.frames[15]);
                buttonY += 32;
                this.selectButton = new Button("", this.font);
                this.selectButton.setAlignment(20);
                this.selectButton.setPosition(buttonX, buttonY);
                this.selectButton.setIcon(this.spriteSheet, Layout.frames[15]);
                // The label strings are still unset here, because loadStrings runs further below.
                // refreshButtonLabels, called after it, rewrites these texts.
                this.musicToggle.setText(this.musicLabelPrefix + (this.musicOn && this.audioReady ? this.onText : this.offText));
                this.soundToggle.setText(this.soundLabelPrefix + (this.soundOn && this.audioReady ? this.onText : this.offText));
            } else {
                // The landscape key layout puts the list at x 164, starting two lines below y 80.
                // Portrait puts it at x 80, two lines below the screen centre.
                buttonY = this.layoutMode == 1 ? 80 + (this.fontHeight << 1) : this.centerY + (this.fontHeight << 1);
                buttonX = this.layoutMode == 1 ? 164 : 80;
                this.languageSelector = new Button("", this.font);
                this.languageSelector.setAlignment(20);
                this.languageSelector.setPosition(buttonX, buttonY);
                buttonY += 16;
                this.musicToggle = new Button("", this.font);
                this.musicToggle.setAlignment(20);
                this.musicToggle.setPosition(buttonX, buttonY);
                buttonY += 16;
                this.soundToggle = new Button("", this.font);
                this.soundToggle.setAlignment(20);
                this.soundToggle.setPosition(buttonX, buttonY);
                this.selectButton = new Button("", this.font);
                // Select goes in the bottom-left corner and the language change label in the
                // bottom-right, each 4 px from the edges.
                this.selectButton.setAlignment(36);
                this.selectButton.setPosition(4, this.screenHeight - 4);
                this.languageButton = new Button("", this.font);
                this.languageButton.setAlignment(40);
                this.languageButton.setPosition(this.screenWidth - 4, this.screenHeight - 4);
                this.languageSelector.setText(this.languageNames[this.languageIndex]);
                this.musicToggle.setText(this.musicLabelPrefix + (this.musicOn && this.audioReady ? this.onText : this.offText));
                this.soundToggle.setText(this.soundLabelPrefix + (this.soundOn && this.audioReady ? this.onText : this.offText));
                // Row 0, the language selector, starts highlighted.
                this.menuIndex = 0;
                this.updateButtonVisibility();
            }

            // A first run stops on the options screen, and the left soft key or a tap on select
            // moves on to the splash. Otherwise the splash runs at once.
            this.setScreen(1);
        } else {
            this.setScreen(2);
        }

        // Strings must be loaded before refreshButtonLabels, which skips every button not yet
        // built.
        this.loadStrings();
        this.refreshButtonLabels();
        this.suspended = false;
        // The thread runs until exitGame clears running.
        new Thread(this).start();
    }

    /**
     * Reads every screen text from the localizer by key. It is called at construction, after the
     * splash load and after each language change. The two prefixes end in a space so that prefix
     * plus the on or off word reads as two words.
     */
    private void loadStrings() {
        this.pausedText = this.localizer.get("t.paused");
        this.levelLabel = this.localizer.get("t.level");
        this.scoreLabel = this.localizer.get("t.score");
        this.hiLevelLabel = this.localizer.get("t.hilevel");
        this.hiScoreLabel = this.localizer.get("t.hiscore");
        this.musicLabelPrefix = this.localizer.get("l.music") + " ";
        this.soundLabelPrefix = this.localizer.get("l.soundfx") + " ";
        this.onText = this.localizer.get("l.on");
        this.offText = this.localizer.get("l.off");
        this.appName = this.localizer.get("t.app_name");
        this.appAuthor = this.localizer.get("t.app_author") + " ";
        this.appVersion = this.localizer.get("t.app_version") + " ";
        this.loadingText = this.localizer.get("t.loading");
        this.optionsTitle = this.localizer.get("l.Options");
        this.orientationText = this.localizer.get("t.orientation");
        this.buyText = this.localizer.get("t.buy");
        this.mainMenuText = this.localizer.get("l.mainmenu");
        this.helpTitle = this.localizer.get("l.help");
        this.aboutTitle = this.localizer.get("l.about");
        // Touch and key devices get different help texts and different continue prompts.
        if (this.pointerSupported) {
            this.helpLine1 = this.localizer.get("t.help0");
            this.helpLine2 = this.localizer.get("t.help1");
            this.continueText = this.localizer.get("t.continue0");
        } else {
            this.helpLine1 = this.localizer.get("t.help2");
            this.helpLine2 = this.localizer.get("t.help3");
            this.continueText = this.localizer.get("t.continue1");
        }

        this.programmingCredit = this.localizer.get("t.programming");
        this.gameDesignCredit = this.localizer.get("t.gamedesign");
        this.designerCredit = this.localizer.get("t.credit_a");
        this.coDesignerCredit = this.localizer.get("t.credit_b");
        this.graphicsCredit = this.localizer.get("t.graphics");
        this.artistCredit = this.localizer.get("t.credit_c");
        this.musicCredit = this.localizer.get("t.music");
        this.composerCredit = this.localizer.get("t.credit_d");
        this.supportText = this.localizer.get("t.support");
        this.urlText = this.localizer.get("t.url");
    }

    /**
     * Re-applies localized text to each button that exists. The null checks let it run when only
     * the first-run buttons have been built.
     */
    private void refreshButtonLabels() {
        if (this.continueButton != null) {
            this.continueButton.setText(this.localizer.get("l.continue"));
        }

        if (this.startButton != null) {
            this.startButton.setText(this.localizer.get("l.start"));
        }

        if (this.helpButton != null) {
            this.helpButton.setText(this.localizer.get("l.help"));
        }

        if (this.menuButton != null) {
            this.menuButton.setText(this.localizer.get("l.menu"));
        }

        if (this.continueButton != null) {
            this.aboutButton.setText(this.localizer.get("l.about"));
        }

        if (this.backButton != null) {
            this.backButton.setText(this.localizer.get("l.back"));
        }

        if (this.pauseButton != null) {
            this.pauseButton.setText(this.localizer.get("l.pause"));
        }

        if (this.continueButton != null) {
            this.exitButton.setText(this.localizer.get("l.exit"));
        }

        if (this.optionsButton != null) {
            this.optionsButton.setText(this.localizer.get("l.options"));
        }

        if (this.languageButton != null) {
            this.languageButton.setText(this.localizer.get("l.change"));
        }

        if (this.fullVersionButton != null) {
            this.fullVersionButton.setText(this.localizer.get("l.full"));
        }

        if (this.fullVersionAltButton != null) {
            this.fullVersionAltButton.setText(this.localizer.get("l.full"));
        }

        if (this.languageSelector != null) {
            this.languageSelector.setText(this.languageNames[this.languageIndex]);
        }

        // On the first-run screen the select button reads as continue; on other screens it reads
        // as select.
        if (this.selectButton != null) {
            if (this.screenState == 1) {
                this.selectButton.setText(this.localizer.get("l.continue"));
            } else {
                this.selectButton.setText(this.localizer.get("l.select"));
            }
        }

        // On the first-run screen the music and sound labels follow the flags even though audio
        // isn't loaded yet. On every other screen they show off until audioReady is set.
        if (this.musicToggle != null) {
            this.musicToggle.setText(this.musicLabelPrefix + (this.musicOn && (this.audioReady || this.screenState == 1) ? this.onText : this.offText));
        }

        if (this.soundToggle != null) {
            this.soundToggle.setText(this.soundLabelPrefix + (this.soundOn && (this.audioReady || this.screenState == 1) ? this.onText : this.offText));
        }

    }

    // Fills the given area with the tile at frame 12 of the sprite sheet.
    private void drawTiledBackground(Graphics graphics, int frame, int width, int height) {
        // The caller's clip is saved so it can be restored after each tile has narrowed it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int[] tile = Layout.frames[12];
        int tileX = tile[0];
        int tileY = tile[1];
        int tileWidth = tile[2];
        int tileHeight = tile[3];
        int columns = width / tileWidth + width % tileWidth;
        int rows = height / tileHeight + height % tileHeight;

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                // Tiles start at (0, 0). Each is drawn by clipping to its cell and offsetting the
                // sheet by the tile's sheet position, as drawSprite does.
                int x = tileWidth * column;
                int y = tileHeight * row;
                graphics.setClip(x, y, tileWidth, tileHeight);
                graphics.drawImage(this.spriteSheet, x - tileX, y - tileY, 20);
            }
        }

        // Restoring the clip keeps later drawing from being cut to the last tile.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one Layout.frames entry {sheet x, sheet y, width, height} at (x, y) by clipping to it
     * and offsetting the whole sheet. Without RIGHT, HCENTER, BOTTOM or VCENTER in the anchor, the
     * frame's left and top sit at (x, y). A 40 px frame placed at x 120 with HCENTER lands at 100.
     * The caller's clip is restored.
     */
    private void drawSprite(Graphics graphics, int frame, int x, int y, int anchor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int[] bounds = Layout.frames[frame];
        int frameX = bounds[0];
        int frameY = bounds[1];
        int frameWidth = bounds[2];
        int frameHeight = bounds[3];
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // Halving rounds down, so a 31 px frame with HCENTER moves left by 15.
            x -= frameWidth >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight >> 1;
        }

        graphics.setClip(x, y, frameWidth, frameHeight);
        graphics.drawImage(this.spriteSheet, x - frameX, y - frameY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Layout 1 splits the screen into left and right halves; the other layouts split it top and
     * bottom. The title goes in the coloured half. States 0 and 1 get only the coloured half and
     * the title. boldFont is left plain.
     */
    private void drawPanel(Graphics graphics, String title) {
        // Height of art frame 8, used to place its top so the art rests near the bottom of its
        // panel.
        int artHeight = Layout.frames[8][3];
        graphics.setColor(8905212);
        this.boldFont.setStyle(Font.STYLE_BOLD);
        if (this.layoutMode == 1) {
            graphics.fillRect(0, 0, this.centerX, this.screenHeight);
            if (this.screenState != 1 && this.screenState != 0) {
                // The art is drawn only from the title screen on; states 0 and 1 show the bare
                // coloured panel.
                this.drawSprite(graphics, 8, -120, this.screenHeight - artHeight, 20);
                if (this.screenState == 7) {
                    // On the pause screen the tiles are drawn after the art, so they cover the
                    // coloured half.
                    this.drawTiledBackground(graphics, 12, this.centerX, this.screenHeight);
                }

                // The other half is filled white, covering any art that reaches into it.
                graphics.setColor(16777215);
                graphics.fillRect(this.centerX, 0, this.centerX, this.screenHeight);
            }

            // The title is drawn last so art and tiles never cover it.
            this.boldFont.drawWrapped(graphics, title, this.centerX - 4, 76, this.centerX - 4, 40);
        } else {
            graphics.fillRect(0, 0, this.screenWidth, this.centerY);
            if (this.screenState != 1 && this.screenState != 0) {
                this.drawSprite(graphics, 8, -64, this.centerY - artHeight + 32, 20);
                if (this.screenState == 7 || this.screenState == 6) {
                    // Portrait and touch layouts tile the panel on the about screen as well as on
                    // pause.
                    this.drawTiledBackground(graphics, 12, this.screenWidth, this.centerY);
                }

                graphics.setColor(16777215);
                graphics.fillRect(0, this.centerY, this.screenWidth, this.centerY);
            }

            this.boldFont.drawWrapped(graphics, title, 4, this.centerY - 4, this.screenWidth - 4, 36);
        }

        this.boldFont.setStyle(Font.STYLE_PLAIN);
    }

    /**
     * Repaints the whole screen each frame and is called only from run. While suspended it shows
     * only the orientation message on black. Otherwise it clears to white and draws the screen for
     * screenState; states without a case, such as 13, show just the white clear.
     */
    private void renderFrame(Graphics graphics) {
        if (this.suspended) {
            // The live size is used here instead of the stored one, because while suspended the
            // canvas has width and height swapped.
            int width = this.getWidth();
            int height = this.getHeight();
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            this.font.drawWrapped(graphics, this.orientationText, width / 2, height / 2, width, 3);
            return;
        }

        // The clip is reset first, since drawing in the last frame may have narrowed it.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        switch (this.screenState) {
            case 0: {
                // The integer division comes first. On a 240 px screen with loadTotal 16, each
                // step adds 15 px and 16 steps fill 240; a 230 px screen gives 14 per step and
                // stops at 224. loadTotal is always set to 16 or 4 before state 0 is entered, so
                // it isn't 0 here.
                long progress = this.screenWidth / this.loadTotal * this.loadDone;
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the screen.
                this.drawSprite(graphics, 9, this.centerX, this.centerY, 3);
                this.boldFont.setStyle(Font.STYLE_PLAIN);
                graphics.setColor(26367);
                graphics.fillRect(0, this.screenHeight - this.fontHeight, (int) progress, this.fontHeight);
                this.font.drawText(graphics, this.loadingText, 4, this.screenHeight - this.fontHeight, 36);
                break;
            }
            // First-run options screen. The language change button exists only in the key layout,
            // hence the check.
            case 1:
                this.drawPanel(graphics, this.optionsTitle);
                this.languageSelector.draw(graphics);
                this.musicToggle.draw(graphics);
                this.soundToggle.draw(graphics);
                this.selectButton.draw(graphics);
                if (!this.pointerSupported) {
                    this.languageButton.draw(graphics);
                }
                break;
            case 2:
                this.drawSprite(graphics, 9, this.centerX, this.centerY, 3);
                break;
            // Screens narrower than 320 px push the art 64 px off the left edge and centre the
            // title frame near the top. Wider screens draw both from the left edge.
            case 3: {
                graphics.setColor(8905212);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                int artHeight = Layout.frames[8][3];
                if (this.screenWidth < 320) {
                    this.drawSprite(graphics, 8, -64, this.screenHeight - artHeight, 20);
                    this.drawSprite(graphics, 10, this.centerX, 32, 17);
                } else {
                    this.drawSprite(graphics, 8, 0, this.screenHeight - artHeight + 32, 20);
                    this.drawSprite(graphics, 10, 4, 4, 20);
                }

                this.font.drawWrapped(graphics, this.continueText, this.centerX, this.screenHeight - this.fontHeight,
                        this.screenWidth - 4, 33);
                break;
            }
            // Touch layouts draw the music and sound icons, which exist only in that layout. Key
            // layouts draw the select label instead.
            case 4:
                this.drawPanel(graphics, this.mainMenuText);
                this.startButton.draw(graphics);
                this.optionsButton.draw(graphics);
                this.helpButton.draw(graphics);
                this.aboutButton.draw(graphics);
                this.exitButton.draw(graphics);
                this.fullVersionButton.draw(graphics);
                if (!this.pointerSupported) {
                    this.selectButton.draw(graphics);
                } else {
                    this.musicIcon.draw(graphics);
                    this.soundIcon.draw(graphics);
                }
                break;
            // The help text is placed according to the layout. Piece images are then cut straight
            // from the sprite sheet by clipping, with the caller's clip saved so it can be
            // restored afterwards.
            case 5: {
                this.drawPanel(graphics, this.helpTitle);
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int textX = this.layoutMode == 1 ? this.centerX + 80 : this.centerX;
                int textY = this.layoutMode == 1 ? 40 : this.centerY + 4;
                int textWidth = this.layoutMode == 1 ? this.centerX - 4 : this.screenWidth - 4;
                this.font.setStyle(Font.STYLE_BOLD);
                // The first icon row starts one line below the y that drawWrapped returns for the
                // first help text.
                int iconY = this.font.drawWrapped(graphics, this.helpLine1, textX, textY, textWidth, 17)
                        + this.fontHeight;
                int iconX = this.layoutMode == 1 ? this.centerX + this.fontHeight : (this.screenWidth - this.centerX) / 2;
                int firstIconX = iconX;
                // Four piece icons in a row.
                graphics.setClip(iconX, iconY, 30, 32);
                // Icon n sits at firstIconX + 30 * n on screen, with the sheet shifted by 32 * n,
                // so it shows the sheet area at x 32 * n, y 192. Each clip is 30 px wide, so the
                // last two columns of each 32 px sheet cell stay hidden.
                graphics.drawImage(this.spriteSheet, iconX, iconY - 192, 20);
                iconX += 30;
                graphics.setClip(iconX, iconY, 30, 32);
                graphics.drawImage(this.spriteSheet, iconX - 32, iconY - 192, 20);
                iconX += 30;
                graphics.setClip(iconX, iconY, 30, 32);
                graphics.drawImage(this.spriteSheet, iconX - 64, iconY - 192, 20);
                iconX += 30;
                graphics.setClip(iconX, iconY, 30, 32);
                graphics.drawImage(this.spriteSheet, iconX - 96, iconY - 192, 20);
                // The second text starts below the 32 px icons, plus one line.
                int secondTextY = iconY + (32 + this.fontHeight);
                int rowY = this.font.drawWrapped(graphics, this.helpLine2, textX, secondTextY, textWidth, 17)
                        + this.fontHeight + 4;
                // The second row shows two pieces 60 px apart, starting 15 px right of the first
                // icon, taken from sheet x 96 and x 128.
                int pieceX = firstIconX + 15;
                graphics.setClip(pieceX, rowY, 30, 32);
                graphics.drawImage(this.spriteSheet, pieceX - 96, rowY - 192, 20);
                pieceX += 60;
                graphics.setClip(pieceX, rowY, 30, 32);
                graphics.drawImage(this.spriteSheet, pieceX - 128, rowY - 192, 20);
                // Small markers above, below and beside the second piece.
                int markerX = pieceX + 11;
                int markerY = rowY - 8;
                graphics.setClip(markerX, markerY, 7, 7);
                // Each marker is a 7 x 7 patch clipped from sheet x 0, y 288, because the sheet's
                // left edge is placed at markerX. The upper marker sits 8 px above the piece and
                // the lower one 3 px below its 32 px height.
                graphics.drawImage(this.spriteSheet, markerX, markerY - 288, 20);
                markerY = rowY + 32 + 3;
                graphics.setClip(markerX, markerY, 7, 7);
                graphics.drawImage(this.spriteSheet, markerX, markerY - 288, 20);
                // The side markers sit 12 px down from the piece's top: one 11 px left of the
                // piece and one 7 px past its right edge.
                int sideY = rowY + 12;
                int sideX = pieceX - 11;
                graphics.setClip(sideX, sideY, 7, 7);
                graphics.drawImage(this.spriteSheet, sideX, sideY - 288, 20);
                sideX = pieceX + 30 + 7;
                graphics.setClip(sideX, sideY, 7, 7);
                graphics.drawImage(this.spriteSheet, sideX, sideY - 288, 20);
                this.font.setStyle(Font.STYLE_PLAIN);
                // The clip is restored before the back button is drawn, since the button could
                // fall outside the last marker's clip.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                this.backButton.draw(graphics);
                break;
            }
            case 6: {
                this.drawPanel(graphics, this.aboutTitle);
                int width = this.layoutMode == 1 ? this.centerX - 4 : this.screenWidth - 4;
                // In landscape the text column is centred on the right half, at three quarters of
                // the width. Other layouts centre it on the screen.
                int x = this.layoutMode == 1 ? this.centerX + (this.centerX >> 1) : this.centerX;
                int y = this.layoutMode == 1 ? 4 + this.fontHeight : 80 - this.boldFont.getHeight() - this.fontHeight;
                this.boldFont.setStyle(Font.STYLE_BOLD);
                this.font.setStyle(Font.STYLE_BOLD);
                // Each localized label is followed by the name, vendor or version held in Chuver.
                this.boldFont.drawWrapped(graphics, this.appName + Chuver.appName, x, y, width, 17);
                this.boldFont.setStyle(Font.STYLE_PLAIN);
                y += this.boldFont.getHeight();
                this.font.drawWrapped(graphics, this.appAuthor + Chuver.appVendor, x, y, width, 17);
                y += this.fontHeight + 4;
                this.font.drawText(graphics, this.appVersion + Chuver.appVersion, x, y, 17);
                if (this.layoutMode == 1) {
                    y += 32;
                } else {
                    // Landscape keeps stacking 32 px lower. Other layouts restart the credits one
                    // line under the centre, inside the white half.
                    y = this.centerY + this.fontHeight;
                }
                this.font.drawWrapped(graphics, this.programmingCredit, x, y, width, 17);
                y += this.fontHeight;
                this.font.setStyle(Font.STYLE_PLAIN);
                this.font.drawWrapped(graphics, this.designerCredit, x, y, width, 17);
                y += 16;
                this.font.setStyle(Font.STYLE_BOLD);
                this.font.drawWrapped(graphics, this.gameDesignCredit, x, y, width, 17);
                y += this.fontHeight;
                this.font.setStyle(Font.STYLE_PLAIN);
                this.font.drawWrapped(graphics, this.designerCredit, x, y, width, 17);
                y += this.fontHeight;
                this.font.drawWrapped(graphics, this.coDesignerCredit, x, y, width, 17);
                y += 16;
                this.font.setStyle(Font.STYLE_BOLD);
                this.font.drawWrapped(graphics, this.graphicsCredit, x, y, width, 17);
                y += this.fontHeight;
                this.font.setStyle(Font.STYLE_PLAIN);
                this.font.drawWrapped(graphics, this.artistCredit, x, y, width, 17);
                y += 16;
                this.font.setStyle(Font.STYLE_BOLD);
                this.font.drawWrapped(graphics, this.musicCredit, x, y, width, 17);
                y += this.fontHeight;
                this.font.setStyle(Font.STYLE_PLAIN);
                this.font.drawWrapped(graphics, this.composerCredit, x, y, width, 17);
                y += 16;
                this.font.setStyle(Font.STYLE_BOLD);
                this.font.drawWrapped(graphics, this.supportText, x, y, width, 17);
                y += this.fontHeight;
                this.font.setStyle(Font.STYLE_PLAIN);
                this.font.drawWrapped(graphics, this.urlText, x, y, width, 17);
                this.backButton.draw(graphics);
                break;
            }
            // Two columns, each half the screen wide, centred at one quarter and three quarters of
            // the width.
            case 7: {
                this.drawPanel(graphics, this.pausedText);
                int columnWidth = this.centerX;
                int x = this.centerX >> 1;
                // Touch layouts start the stats one line above y 80; key layouts start them 4 px
                // from the top.
                int y = this.pointerSupported ? 80 - this.fontHeight : 4;
                this.font.setStyle(Font.STYLE_BOLD);
                this.font.drawWrapped(graphics, this.levelLabel + "/" + this.hiLevelLabel, x, y,
                        columnWidth, 17);
                this.font.drawWrapped(graphics, this.scoreLabel + "/" + this.hiScoreLabel, this.centerX + x, y,
                        columnWidth, 17);
                y += this.fontHeight;
                this.font.drawWrapped(graphics, this.level + "/" + this.hiLevel, x, y, columnWidth, 17);
                // The best score shown is the larger of score and hiScore, because hiScore only
                // catches up when updateBlocks finds the board idle.
                this.font.drawWrapped(graphics,
                        this.score + "/" + (this.hiScore < this.score ? this.score : this.hiScore), this.centerX + x,
                        y, columnWidth, 17);
                this.font.setStyle(Font.STYLE_PLAIN);
                this.continueButton.draw(graphics);
                this.helpButton.draw(graphics);
                this.menuButton.draw(graphics);
                this.exitButton.draw(graphics);
                if (!this.pointerSupported) {
                    this.musicToggle.draw(graphics);
                    this.soundToggle.draw(graphics);
                    this.selectButton.draw(graphics);
                } else {
                    this.musicIcon.draw(graphics);
                    this.soundIcon.draw(graphics);
                }
                break;
            }
            // States 8, 9 and 10 share the board view. Cells are drawn from the last index down,
            // and each cell's arms are drawn right after it, but only while it is moving.
            case 8:
            case 9:
            case 10: {
                graphics.setColor(4315647);
                graphics.fillRect(0, 0, this.screenWidth, 90);
                graphics.setColor(0);
                this.drawSprite(graphics, 11, -45, 0, 20);
                this.drawSprite(graphics, 11, this.screenWidth - 45, 0, 20);
                this.backgroundBoard.draw(graphics, this.backgroundX, this.backgroundY);
                int index = this.cells.length;

                while (--index >= 0) {
                    if (this.cells[index].active) {
                        this.cells[index].draw(graphics);
                        if (this.cells[index].moving) {
                            if (this.cells[index].arms[0].visible) {
                                this.cells[index].arms[0].draw(graphics);
                            }

                            if (this.cells[index].arms[1].visible) {
                                this.cells[index].arms[1].draw(graphics);
                            }

                            if (this.cells[index].arms[2].visible) {
                                this.cells[index].arms[2].draw(graphics);
                            }

                            if (this.cells[index].arms[3].visible) {
                                this.cells[index].arms[3].draw(graphics);
                            }
                        }
                    }
                }

                // The cursor is drawn only for key play; on touch devices a tap picks the cell
                // directly.
                if (this.cursor.visible && !this.pointerSupported) {
                    this.cursor.draw(graphics, this.boardX, this.boardY);
                }

                // While blinkPhase is true, the moves icon and count are left out.
                if (!this.blinkPhase) {
                    this.drawSprite(graphics, 1, this.screenWidth - 2, 0, 24);
                    // The count is right-aligned 4 px left of the icon, which is anchored
                    // TOP|RIGHT 2 px from the right edge.
                    this.boldFont.drawText(graphics, "" + this.movesLeft,
                            this.screenWidth - Layout.frames[1][2] - 4, 4, 24);
                }

                // On touch devices the score goes to the bottom-left, because the pause button
                // takes the top-left at (4, 4).
                if (this.pointerSupported) {
                    this.boldFont.drawText(graphics, "" + this.score, 4, this.screenHeight - 4, 36);
                } else {
                    this.boldFont.drawText(graphics, "" + this.score, 4, 4, 20);
                }

                this.pauseButton.draw(graphics);
                break;
            }
            // Options screen reached from the menu or from pause. Back returns to previousState.
            case 11:
                this.drawPanel(graphics, this.optionsTitle);
                this.languageSelector.draw(graphics);
                this.musicToggle.draw(graphics);
                this.soundToggle.draw(graphics);
                this.backButton.draw(graphics);
                if (!this.pointerSupported) {
                    this.languageButton.draw(graphics);
                }
                break;
            // Narrow screens anchor the art VCENTER|LEFT at x -56; wider screens centre it.
            case 12: {
                if (this.screenWidth < 320) {
                    this.drawSprite(graphics, 7, -56, this.centerY, 6);
                } else {
                    this.drawSprite(graphics, 7, this.centerX, this.centerY, 3);
                }

                int columnWidth = this.centerX;
                int x = this.centerX >> 1;
                this.font.setStyle(Font.STYLE_BOLD);
                this.font.drawWrapped(graphics, this.levelLabel, x, 4, columnWidth, 17);
                this.font.drawWrapped(graphics, this.scoreLabel, this.centerX + x, 4, columnWidth, 17);
                int y = 4 + this.fontHeight;
                this.font.setStyle(Font.STYLE_PLAIN);
                this.font.drawWrapped(graphics, "" + this.level, x, y, columnWidth, 17);
                this.font.drawWrapped(graphics, "" + this.score, this.centerX + x, y, columnWidth, 17);
                this.font.drawWrapped(graphics, this.continueText, this.centerX, this.screenHeight - (this.fontHeight << 1),
                        this.screenWidth - 4, 33);
                break;
            }
            // Drawn on black like the orientation message, with the buy and exit buttons on top.
            case 14: {
                int width = this.getWidth();
                int height = this.getHeight();
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                this.font.drawWrapped(graphics, this.buyText, width / 2, height / 2, width, 3);
                this.fullVersionAltButton.draw(graphics);
                this.exitButton.draw(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the run, resets the background board and persists the high values.
     */
    private void resetScore() {
        this.score = 0;
        this.level = 1;
        this.backgroundBoard.reset();
        // Stores only the best score and level; the score of the current run isn't kept.
        this.saveProgress();
    }

    /**
     * Game loop on its own thread, running until running is cleared. While not suspended, a frame
     * first acts on latched keys by state, resets all latches and then advances the state's logic.
     * Every frame then repaints, flushes and sleeps to fill 41 ms.
     */
    public final void run() {
        Graphics graphics = this.getGraphics();
        this.levelStarted = false;
        // splashPhase 0 means the splash wait hasn't begun. splashEnd holds the 3000 ms length
        // until the first splash frame adds the start time to it.
        int splashPhase = 0;
        long splashEnd = 3000L;
        this.timeoutFlag = false;
        this.lastTickTime = System.currentTimeMillis();

        while (this.running) {
            long frameStart = System.currentTimeMillis();
            if (!this.suspended) {
                if (this.inputPending) {
                    // The flag is cleared before the keys are read, so a key that keyPressed
                    // latches while this frame runs sets it again for the next frame.
                    this.inputPending = false;
                    // Each case decrements only the slots it reads. In chains joined by && or ||,
                    // a later slot may not be decremented, which is harmless because every slot is
                    // reset after the switch.
                    switch (this.screenState) {
                        case 1:
                            // The row moves only when the key fired. Up from row 0 wraps to row 2,
                            // and down from row 2 wraps to row 0.
                            if (--this.actionTimers[0] == 0 && --this.menuIndex < 0) {
                                this.menuIndex = 2;
                            }

                            if (--this.actionTimers[2] == 0 && ++this.menuIndex > 2) {
                                this.menuIndex = 0;
                            }

                            // Visibility follows the new row before any action reads it.
                            this.updateButtonVisibility();
                            // On the options screens the right soft key or fire applies the
                            // highlighted row: 0 language, 1 music, 2 sound. The left soft key
                            // leaves the screen, here to the splash, which then loads everything.
                            if (--this.actionTimers[7] == 0 || --this.actionTimers[4] == 0) {
                                switch (this.menuIndex) {
                                    case 0:
                                        this.cycleLanguage();
                                        break;
                                    case 1:
                                        this.setMusicEnabled(!this.musicOn);
                                        break;
                                    case 2:
                                        this.setSoundEnabled(!this.soundOn);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (--this.actionTimers[6] == 0) {
                                this.setScreen(2);
                            }
                            break;
                        case 3:
                            if (--this.actionTimers[4] == 0) {
                                this.setScreen(4);
                            }
                            break;
                        case 4:
                            // Menu rows 0..4 are start, options, help, about and the full version.
                            if (--this.actionTimers[0] == 0 && --this.menuIndex < 0) {
                                this.menuIndex = 4;
                            }

                            if (--this.actionTimers[2] == 0 && ++this.menuIndex > 4) {
                                this.menuIndex = 0;
                            }

                            this.updateButtonVisibility();
                            // On the menu the soft key roles are swapped compared with the options
                            // screens: the left soft key selects and the right one exits the game.
                            if (--this.actionTimers[6] == 0 || --this.actionTimers[4] == 0) {
                                switch (this.menuIndex) {
                                    case 0:
                                        // Cleared so that startLevel's guard lets a new game
                                        // begin.
                                        this.levelStarted = false;
                                        this.startLevel();
                                        break;
                                    case 1:
                                        this.setScreen(11);
                                        break;
                                    case 2:
                                        this.setScreen(5);
                                        break;
                                    case 3:
                                        this.setScreen(6);
                                        break;
                                    case 4:
                                        this.midlet.buyFullVersion();
                                        break;
                                    default:
                                        break;
                                }
                            } else if (--this.actionTimers[7] == 0) {
                                this.exitGame();
                            }
                            break;
                        case 5:
                        case 6:
                            // Help and about return to the screen they were opened from.
                            if (--this.actionTimers[6] == 0) {
                                this.setScreen(this.previousState);
                            }
                            break;
                        case 7:
                            // Pause rows 0..4 are continue, music, sound, help and menu. The menu
                            // row returns to state 4, where setScreen zeroes level and score.
                            if (--this.actionTimers[0] == 0 && --this.menuIndex < 0) {
                                this.menuIndex = 4;
                            }

                            if (--this.actionTimers[2] == 0 && ++this.menuIndex > 4) {
                                this.menuIndex = 0;
                            }

                            this.updateButtonVisibility();
                            if (--this.actionTimers[6] == 0 || --this.actionTimers[4] == 0) {
                                switch (this.menuIndex) {
                                    case 0:
                                        this.setScreen(8);
                                        break;
                                    case 1:
                                        this.setMusicEnabled(!this.musicOn);
                                        break;
                                    case 2:
                                        this.setSoundEnabled(!this.soundOn);
                                        break;
                                    case 3:
                                        this.setScreen(5);
                                        break;
                                    case 4:
                                        this.setScreen(4);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (--this.actionTimers[7] == 0) {
                                this.exitGame();
                            }
                            break;
                        case 8:
                            // The left soft key pauses, and the break skips cursor moves and fire
                            // for this frame.
                            if (--this.actionTimers[6] == 0) {
                                this.setScreen(7);
                                break;
                            }

                            // The cursor wraps over the 7 x 6 board as it moves, so the index
                            // below stays on it even when fire comes in the same frame.
                            if (--this.actionTimers[3] == 0 && --this.cursor.x < 0) {
                                this.cursor.x = 6;
                            }

                            if (--this.actionTimers[1] == 0 && ++this.cursor.x > 6) {
                                this.cursor.x = 0;
                            }

                            if (--this.actionTimers[0] == 0 && --this.cursor.y < 0) {
                                this.cursor.y = 5;
                            }

                            if (--this.actionTimers[2] == 0 && ++this.cursor.y > 5) {
                                this.cursor.y = 0;
                            }

                            // The fire latch is read only while the level isn't cleared. A move
                            // then happens only when allCellsIdle finds no visible arm.
                            if (!this.levelComplete && (--this.actionTimers[4] == 0 && this.allCellsIdle())) {
                                // For example, the cursor at column 3, row 2 gives index 17.
                                int index = this.cursor.y * 7 + this.cursor.x;
                                // An empty slot is switched on with frame -1 before it is hit.
                                if (!this.cells[index].active) {
                                    this.cells[index].active = true;
                                    this.cells[index].frame = -1;
                                }

                                // A move costs one from movesLeft only on a cell that isn't
                                // already moving. It also resets chainCount, so updateBlocks
                                // counts the links of this move alone.
                                if (!this.cells[index].moving) {
                                    --this.movesLeft;
                                    this.chainCount = 0;
                                    this.cells[index].hit();
                                    this.playWinSound();
                                }
                            }
                            break;
                        case 11:
                            if (--this.actionTimers[0] == 0 && --this.menuIndex < 0) {
                                this.menuIndex = 2;
                            }

                            if (--this.actionTimers[2] == 0 && ++this.menuIndex > 2) {
                                this.menuIndex = 0;
                            }

                            this.updateButtonVisibility();
                            if (--this.actionTimers[7] == 0 || --this.actionTimers[4] == 0) {
                                switch (this.menuIndex) {
                                    case 0:
                                        this.cycleLanguage();
                                        break;
                                    case 1:
                                        this.setMusicEnabled(!this.musicOn);
                                        break;
                                    case 2:
                                        this.setSoundEnabled(!this.soundOn);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (--this.actionTimers[6] == 0) {
                                this.setScreen(this.previousState);
                            }
                            break;
                        case 12:
                            // Fire on the final score screen clears score and level, stores the
                            // best values and returns to the menu.
                            if (--this.actionTimers[4] == 0) {
                                this.resetScore();
                                this.setScreen(4);
                            }
                            break;
                        case 14:
                            // The left soft key buys the full version. The right soft key calls
                            // destroyApp directly rather than exitGame.
                            if (--this.actionTimers[6] == 0) {
                                this.midlet.buyFullVersion();
                            } else if (--this.actionTimers[7] == 0) {
                                try {
                                    this.midlet.destroyApp(true);
                                } catch (MIDletStateChangeException e) {
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // All eight slots go back to -1, so a slot fires again only after keyPressed
                    // sets it to 1 anew.
                    int timerCount = this.actionTimers.length;

                    for (int timer = 0; timer < timerCount; ++timer) {
                        this.actionTimers[timer] = -1;
                    }
                }

                // This logic runs every frame, whether or not input arrived.
                switch (this.screenState) {
                    case 2:
                        // Splash screen: wait three seconds, then load all resources once.
                        if (splashPhase == 0) {
                            splashPhase = 1;
                            // For example, a first splash frame at 10000 ms sets the deadline to
                            // 13000 ms; the load begins on the first frame after that.
                            splashEnd += frameStart;
                        } else if (splashEnd < frameStart) {
                            splashPhase = 0;
                            // The guard limits the load to one run. It also leaves levelStarted
                            // true, so startLevel needs it cleared first.
                            if (!this.levelStarted) {
                                this.levelStarted = true;
                                this.score = 0;
                                this.loadDone = 0;
                                // loadTotal is set before entering state 0 so the bar never
                                // divides by zero. The whole load runs within this single update,
                                // so the frame painted after it already shows the title.
                                this.loadTotal = 16;
                                this.setScreen(0);
                                // The cells themselves are filled in further below, after the
                                // buttons and audio.
                                this.cells = new Cell[42];
                                ++this.loadDone;
                                this.cursor = new Actor(new Rect(Layout.frames[5]), 4);
                                this.cursor.image = this.spriteSheet;
                                ++this.loadDone;
                                // Touch layout: icon buttons in 32 px rows, starting one line
                                // below the centre. Buttons of different screens share rows:
                                // continue, start and language in the first; options and music;
                                // sound and help; menu and about; and the two full-version buttons
                                // in the last. Only one screen's set is drawn at a time.
                                if (this.pointerSupported) {
                                    int buttonY = this.centerY + this.fontHeight;
                                    int buttonX = 4 + this.fontHeight;
                                    this.continueButton = new Button("", this.font);
                                    this.continueButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.continueButton.setAlignment(20);
                                    this.continueButton.setPosition(buttonX, buttonY);
                                    this.startButton = new Button("", this.font);
                                    this.startButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.startButton.setAlignment(20);
                                    this.startButton.setPosition(buttonX, buttonY);
                                    this.languageSelector = new Button("", this.font);
                                    this.languageSelector.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.languageSelector.setAlignment(20);
                                    this.languageSelector.setPosition(buttonX, buttonY);
                                    buttonY += 32;
                                    this.optionsButton = new Button("", this.font);
                                    this.optionsButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.optionsButton.setAlignment(20);
                                    this.optionsButton.setPosition(buttonX, buttonY);
                                    this.musicToggle = new Button("", this.font);
                                    this.musicToggle.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.musicToggle.setAlignment(20);
                                    this.musicToggle.setPosition(buttonX, buttonY);
                                    buttonY += 32;
                                    this.soundToggle = new Button("", this.font);
                                    this.soundToggle.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.soundToggle.setAlignment(20);
                                    this.soundToggle.setPosition(buttonX, buttonY);
                                    this.helpButton = new Button("", this.font);
                                    this.helpButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.helpButton.setAlignment(20);
                                    this.helpButton.setPosition(buttonX, buttonY);
                                    buttonY += 32;
                                    this.menuButton = new Button("", this.font);
                                    this.menuButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.menuButton.setAlignment(20);
                                    this.menuButton.setPosition(buttonX, buttonY);
                                    this.aboutButton = new Button("", this.font);
                                    this.aboutButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.aboutButton.setAlignment(20);
                                    this.aboutButton.setPosition(buttonX, buttonY);
                                    buttonY += 32;
                                    this.fullVersionButton = new Button("", this.font);
                                    this.fullVersionButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.fullVersionButton.setAlignment(20);
                                    this.fullVersionButton.setPosition(buttonX, buttonY);
                                    this.fullVersionAltButton = new Button("", this.font);
                                    this.fullVersionAltButton.setIcon(this.spriteSheet, Layout.frames[15]);
                                    this.fullVersionAltButton.setAlignment(20);
                                    this.fullVersionAltButton.setPosition(buttonX, buttonY);
                                    // Back and pause share the top-left corner at (4, 4), each
                                    // drawn from its own sheet frame.
                                    this.backButton = new Button(new Rect(Layout.frames[14]), 1);
                                    this.backButton.image = this.spriteSheet;
                                    this.backButton.setAlignment(20);
                                    this.backButton.setPosition(4, 4);
                                    this.pauseButton = new Button(new Rect(Layout.frames[13]), 1);
                                    this.pauseButton.image = this.spriteSheet;
                                    this.pauseButton.setAlignment(20);
                                    this.pauseButton.setPosition(4, 4);
                                    this.exitButton = new Button(new Rect(Layout.frames[0]), 1);
                                    // Exit sits at the top-right, 4 px in, placed using its own
                                    // width.
                                    this.exitButton.setPosition(this.getWidth() - this.exitButton.getWidth() - 4, 4);
                                    this.exitButton.image = this.spriteSheet;
                                    this.exitButton.setAlignment(20);
                                    this.musicIcon = new Button(new Rect(Layout.frames[2]), 2);
                                    // The music icon sits 8 px from the right edge and one line
                                    // above the bottom, with the sound icon to its left. For a 32
                                    // px icon on a 240 px screen with 10 px lines, music lands at
                                    // x 200 and sound at 240 - 64 - 10 - 8 = 158.
                                    this.musicIcon.setPosition(this.screenWidth - this.musicIcon.getWidth() - 8,
                                            this.screenHeight - this.musicIcon.getHeight() - this.fontHeight);
                                    this.musicIcon.image = this.spriteSheet;
                                    this.musicIcon.setAlignment(20);
                                    this.soundIcon = new Button(new Rect(Layout.frames[3]), 2);
                                    this.pauseButton.image = this.spriteSheet;
                                    this.soundIcon.setPosition(
                                            this.screenWidth - (this.soundIcon.getWidth() << 1) - this.fontHeight - 8,
                                            this.screenHeight - this.soundIcon.getHeight() - this.fontHeight);
                                    this.soundIcon.image = this.spriteSheet;
                                    this.soundIcon.setAlignment(20);
                                } else {
                                    // Key layout: plain text buttons in 16 px rows at the same
                                    // spots as the first-run list, sharing rows between screens as
                                    // in the touch layout. Back, select, the alternate
                                    // full-version button and pause share the bottom-left corner;
                                    // exit and language share the bottom-right.
                                    int buttonY = this.layoutMode == 1 ? 80 + (this.fontHeight << 1)
                                            : this.centerY + (this.fontHeight << 1);
                                    int buttonX = this.layoutMode == 1 ? 164 : 80;
                                    this.continueButton = new Button("", this.font);
                                    this.continueButton.setAlignment(20);
                                    this.continueButton.setPosition(buttonX, buttonY);
                                    this.startButton = new Button("", this.font);
                                    this.startButton.setAlignment(20);
                                    this.startButton.setPosition(buttonX, buttonY);
                                    this.languageSelector = new Button("", this.font);
                                    this.languageSelector.setAlignment(20);
                                    this.languageSelector.setPosition(buttonX, buttonY);
                                    buttonY += 16;
                                    this.optionsButton = new Button("", this.font);
                                    this.optionsButton.setAlignment(20);
                                    this.optionsButton.setPosition(buttonX, buttonY);
                                    this.musicToggle = new Button("", this.font);
                                    this.musicToggle.setAlignment(20);
                                    this.musicToggle.setPosition(buttonX, buttonY);
                                    buttonY += 16;
                                    this.soundToggle = new Button("", this.font);
                                    this.soundToggle.setAlignment(20);
                                    this.soundToggle.setPosition(buttonX, buttonY);
                                    this.helpButton = new Button("", this.font);
                                    this.helpButton.setAlignment(20);
                                    this.helpButton.setPosition(buttonX, buttonY);
                                    buttonY += 16;
                                    this.aboutButton = new Button("", this.font);
                                    this.aboutButton.setAlignment(20);
                                    this.aboutButton.setPosition(buttonX, buttonY);
                                    buttonY += 16;
                                    this.menuButton = new Button("", this.font);
                                    this.menuButton.setAlignment(20);
                                    this.menuButton.setPosition(buttonX, buttonY);
                                    this.fullVersionButton = new Button("", this.font);
                                    this.fullVersionButton.setAlignment(20);
                                    this.fullVersionButton.setPosition(buttonX, buttonY);
                                    this.backButton = new Button("", this.font);
                                    this.backButton.setAlignment(36);
                                    this.backButton.setPosition(4, this.screenHeight - 4);
                                    this.selectButton = new Button("", this.font);
                                    this.selectButton.setAlignment(36);
                                    this.selectButton.setPosition(4, this.screenHeight - 4);
                                    this.fullVersionAltButton = new Button("", this.font);
                                    this.fullVersionAltButton.setAlignment(36);
                                    this.fullVersionAltButton.setPosition(4, this.screenHeight - 4);
                                    this.pauseButton = new Button("", this.font);
                                    this.pauseButton.setAlignment(36);
                                    this.pauseButton.setPosition(4, this.screenHeight - 4);
                                    this.exitButton = new Button("", this.font);
                                    this.exitButton.setAlignment(40);
                                    this.exitButton.setPosition(this.screenWidth - 4, this.screenHeight - 4);
                                    this.languageButton = new Button("", this.font);
                                    this.languageButton.setAlignment(40);
                                    this.languageButton.setPosition(this.screenWidth - 4, this.screenHeight - 4);
                                    this.menuIndex = 0;
                                    this.updateButtonVisibility();
                                }

                                ++this.loadDone;
                                // A failed image load leaves the background board without an
                                // image.
                                this.backgroundBoard = new BackgroundBoard();
                                this.backgroundBoard.setSpacing(7);
                                Image image = null;

                                try {
                                    image = Image.createImage("/c.png");
                                } catch (IOException e) {
                                }

                                this.backgroundBoard.setImage(image, Layout.backgroundTiles);
                                // Garbage is collected between the large loads to free memory
                                // early.
                                Runtime.getRuntime().gc();
                                ++this.loadDone;
                                // Players are built one after another. An IOException or
                                // MediaException stops the chain, leaves audioReady false and
                                // turns music and sound off. Players built before the failure stay
                                // assigned.
                                this.menuMusicPlayer = null;
                                this.resourceStream = null;
                                this.audioReady = false;

                                try {
                                    this.resourceStream = this.getClass().getResourceAsStream("/m.mid");
                                    this.menuMusicPlayer = Manager.createPlayer(this.resourceStream, "audio/midi");
                                    this.menuMusicPlayer.setLoopCount(-1);
                                    this.menuMusicPlayer.realize();
                                    this.menuMusicPlayer.prefetch();
                                    ++this.loadDone;
                                    this.resourceStream = this.getClass().getResourceAsStream("/w.wav");
                                    this.winSoundPlayer = Manager.createPlayer(this.resourceStream, "audio/x-wav");
                                    this.winSoundPlayer.realize();
                                    ++this.loadDone;
                                    this.resourceStream = this.getClass().getResourceAsStream("/p.wav");
                                    this.pointSoundPlayer = Manager.createPlayer(this.resourceStream, "audio/x-wav");
                                    this.pointSoundPlayer.realize();
                                    ++this.loadDone;
                                    // The game track is /g0.mid or /g1.mid.
                                    int track = this.random.nextInt(2);
                                    this.resourceStream = this.getClass()
                                            .getResourceAsStream("/g" + track + ".mid");
                                    this.gameMusicPlayer = Manager.createPlayer(this.resourceStream, "audio/midi");
                                    this.gameMusicPlayer.setLoopCount(-1);
                                    this.gameMusicPlayer.realize();
                                    this.gameMusicPlayer.prefetch();
                                    this.audioReady = true;
                                    ++this.loadDone;
                                } catch (IOException e) {
                                    this.musicOn = false;
                                    this.soundOn = false;
                                } catch (MediaException e) {
                                    this.musicOn = false;
                                    this.soundOn = false;
                                }

                                // Frame 0 shows a feature as on and frame 1 as off.
                                if (this.pointerSupported) {
                                    this.musicIcon.setFrame(this.musicOn && this.audioReady ? 0 : 1);
                                    this.soundIcon.setFrame(this.soundOn && this.audioReady ? 0 : 1);
                                }

                                // All 42 cells share this one frame rectangle.
                                Rect armFrames = new Rect(Layout.frames[4]);
                                // 7 x 6 board, index = row * 7 + column.
                                int row = 6;
                                while (--row >= 0) {
                                    int column = 7;
                                    while (--column >= 0) {
                                        int index = row * 7 + column;
                                        this.cells[index] = new Cell(true, 3, this.boardX, this.boardY);
                                        this.cells[index].image = this.spriteSheet;
                                        this.cells[index].sourceRect = armFrames;
                                        // Each cell counts as a step, so loadDone passes loadTotal
                                        // here. It is set back to loadTotal once the load ends.
                                        ++this.loadDone;
                                    }
                                }

                                ++this.loadDone;
                                // Once the board's size is known, it is centred horizontally and
                                // rests on the bottom edge.
                                this.backgroundBoard.load("/m.txt");
                                this.backgroundX = (this.screenWidth - this.backgroundBoard.getWidth()) / 2;
                                this.backgroundY = this.screenHeight - this.backgroundBoard.getHeight();
                                ++this.loadDone;
                                // Now that every button exists, strings and labels are applied to
                                // all of them.
                                this.loadStrings();
                                this.refreshButtonLabels();
                                Runtime.getRuntime().gc();
                                // Entering the title starts the menu music through setScreen.
                                this.loadDone = this.loadTotal;
                                this.setScreen(3);
                            }
                        }
                        break;
                    // updateBlocks holds the same lock as pointerPressed, so taps don't change
                    // cells in the middle of the update.
                    case 8:
                        this.updateBlocks();
                        this.backgroundBoard.update();
                        break;
                    // Level start animation: each active cell's frame steps up by one per frame
                    // until it reaches targetFrame, and cells already there aren't counted. For
                    // example, targetFrame 3 takes three frames from 0.
                    case 9: {
                        int animating = 0;
                        int index = this.cells.length;

                        while (--index >= 0) {
                            if (this.cells[index].active && this.cells[index].frame != this.cells[index].targetFrame) {
                                if (++this.cells[index].frame >= this.cells[index].targetFrame) {
                                    this.cells[index].frame = this.cells[index].targetFrame;
                                }

                                ++animating;
                            }
                        }

                        // Once no cell is still stepping, trial mode with more than 120000 ms
                        // since lastTickTime diverts to state 13. Otherwise play begins.
                        if (animating == 0) {
                            if (System.currentTimeMillis() - this.lastTickTime > 120000L
                                    && this.midlet.trialMode) {
                                this.setScreen(13);
                            } else {
                                this.setScreen(8);
                            }
                        }
                        break;
                    }
                    // Level end: both the cleared branch and the out-of-moves branch step every
                    // active cell's frame until it switches off, then leave the state.
                    case 10: {
                        int animating = 0;
                        if (this.levelComplete) {
                            int index = this.cells.length;
                            while (--index >= 0) {
                                if (this.cells[index].active) {
                                    // A cleared cell switches off once its frame reaches 13. For
                                    // example, from frame 10 it counts 11, 12 and 13 and goes off
                                    // on the third frame.
                                    if (++this.cells[index].frame >= 13) {
                                        this.cells[index].active = false;
                                    }

                                    ++animating;
                                }
                            }

                            if (animating == 0) {
                                // levelComplete is still true at this point, so startLevel keeps
                                // movesLeft and moves on to the next level.
                                this.saveProgress();
                                this.levelStarted = false;
                                this.startLevel();
                            }
                            break;
                        }

                        if (this.movesLeft <= 0) {
                            int index = this.cells.length;
                            while (--index >= 0) {
                                if (this.cells[index].active) {
                                    // When the moves have run out, a cell switches off once its
                                    // frame passes 11.
                                    if (++this.cells[index].frame > 11) {
                                        this.cells[index].active = false;
                                    }

                                    ++animating;
                                }
                            }

                            if (animating == 0) {
                                // The trial clock restarts at each game over, before the final
                                // score is shown.
                                this.timeoutFlag = false;
                                this.lastTickTime = System.currentTimeMillis();
                                this.setScreen(12);
                            }
                        }
                        break;
                    }
                    case 13:
                        // Lasts a single update: it marks the time-out, moves to the pause screen
                        // and shows the midlet's ad screen, ignoring any failure.
                        try {
                            this.timeoutFlag = true;
                            this.setScreen(7);
                            this.midlet.adScreen.show();
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            }

            // Painting runs even while suspended, so the orientation message stays on screen.
            this.renderFrame(graphics);
            this.flushGraphics();
            long elapsed = System.currentTimeMillis() - frameStart;
            // For example, if update and paint took 15 ms the thread sleeps 26 ms; after a frame
            // longer than 41 ms the next one starts at once.
            if (elapsed < 41L) {
                try {
                    Thread.sleep(41L - elapsed);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes the best score and level, ignoring store failures. Music, sound and language are
     * written by their setters and by exitGame.
     */
    private void saveProgress() {
        try {
            this.settingsStore.write(this.hiScoreKey, "" + this.hiScore);
            this.settingsStore.write(this.hiLevelKey, "" + this.hiLevel);
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Hides every list button, then shows those belonging to row menuIndex. Buttons of different
     * screens share a row index, so row 0 shows start, continue and the language selector
     * together, and each screen draws only its own. Buttons outside the lists keep their
     * visibility, and the null checks let this run before the splash load.
     */
    private void updateButtonVisibility() {
        if (this.continueButton != null) {
            this.continueButton.setVisible(false);
        }

        if (this.startButton != null) {
            this.startButton.setVisible(false);
        }

        if (this.musicToggle != null) {
            this.musicToggle.setVisible(false);
        }

        if (this.helpButton != null) {
            this.helpButton.setVisible(false);
        }

        if (this.aboutButton != null) {
            this.aboutButton.setVisible(false);
        }

        if (this.menuButton != null) {
            this.menuButton.setVisible(false);
        }

        if (this.optionsButton != null) {
            this.optionsButton.setVisible(false);
        }

        if (this.languageSelector != null) {
            this.languageSelector.setVisible(false);
        }

        if (this.soundToggle != null) {
            this.soundToggle.setVisible(false);
        }

        if (this.fullVersionButton != null) {
            this.fullVersionButton.setVisible(false);
        }

        switch (this.menuIndex) {
            case 0:
                if (this.startButton != null) {
                    this.startButton.setVisible(true);
                }

                if (this.continueButton != null) {
                    this.continueButton.setVisible(true);
                }

                if (this.languageSelector != null) {
                    this.languageSelector.setVisible(true);
                }
                break;
            case 1:
                if (this.optionsButton != null) {
                    this.optionsButton.setVisible(true);
                }

                if (this.musicToggle != null) {
                    this.musicToggle.setVisible(true);
                }
                break;
            // On the main menu rows 2 and 3 are help and about; on the other screens they are
            // sound and help.
            case 2:
                if (this.screenState == 4) {
                    if (this.helpButton != null) {
                        this.helpButton.setVisible(true);
                    }
                } else if (this.soundToggle != null) {
                    this.soundToggle.setVisible(true);
                }
                break;
            case 3:
                if (this.screenState == 4) {
                    if (this.aboutButton != null) {
                        this.aboutButton.setVisible(true);
                    }
                } else if (this.helpButton != null) {
                    this.helpButton.setVisible(true);
                }
                break;
            case 4:
                if (this.menuButton != null) {
                    this.menuButton.setVisible(true);
                }

                if (this.fullVersionButton != null) {
                    this.fullVersionButton.setVisible(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Steps to the next language, wrapping from index 2 back to 0, then reloads the strings and
     * button labels. The choice reaches the store only through exitGame.
     */
    private void cycleLanguage() {
        if (++this.languageIndex >= this.languageCodes.length) {
            this.languageIndex = 0;
        }

        this.localizer.setLocale(this.languageCodes[this.languageIndex]);
        this.localizer.load(".txt");
        this.loadStrings();
        this.refreshButtonLabels();
        this.languageSelector.setText(this.languageNames[this.languageIndex]);
    }

    /**
     * Keys are ignored during loading and on touch devices. Codes -6 and -7 fill the same slots as
     * keys named SOFT1 and SOFT2.
     */
    protected final void keyPressed(int keyCode) {
        // Keys are taken only outside state 0, and only on devices without touch.
        if (this.screenState != 0 && !this.pointerSupported) {
            switch (keyCode) {
                case -7:
                    this.actionTimers[7] = 1;
                    this.inputPending = true;
                    return;
                case -6:
                    this.actionTimers[6] = 1;
                    this.inputPending = true;
                    return;
                // The number pad's 2, 4, 6 and 8 steer as up, left, right and down, and 5 acts as
                // fire.
                case KEY_NUM2:
                    this.actionTimers[0] = 1;
                    this.inputPending = true;
                    return;
                case KEY_NUM4:
                    this.actionTimers[3] = 1;
                    this.inputPending = true;
                    return;
                case KEY_NUM5:
                    this.actionTimers[4] = 1;
                    this.inputPending = true;
                    return;
                case KEY_NUM6:
                    this.actionTimers[1] = 1;
                    this.inputPending = true;
                    return;
                case KEY_NUM8:
                    this.actionTimers[2] = 1;
                    this.inputPending = true;
                    return;
                default:
                    // Named soft keys are matched by key name, ignoring case, before game actions
                    // are checked.
                    if (this.getKeyName(keyCode).toUpperCase().equals("SOFT1")) {
                        this.actionTimers[6] = 1;
                        this.inputPending = true;
                        return;
                    }

                    if (this.getKeyName(keyCode).toUpperCase().equals("SOFT2")) {
                        this.actionTimers[7] = 1;
                        this.inputPending = true;
                        return;
                    }

                    // Other keys go through the device's game action mapping. Unmapped keys return
                    // without setting a latch.
                    switch (this.getGameAction(keyCode)) {
                        case UP:
                            this.actionTimers[0] = 1;
                            this.inputPending = true;
                            return;
                        case LEFT:
                            this.actionTimers[3] = 1;
                            this.inputPending = true;
                            return;
                        case RIGHT:
                            this.actionTimers[1] = 1;
                            this.inputPending = true;
                            return;
                        case DOWN:
                            this.actionTimers[2] = 1;
                            this.inputPending = true;
                            return;
                        case FIRE:
                            this.actionTimers[4] = 1;
                            this.inputPending = true;
                            break;
                        default:
                            break;
                    }
                    return;
            }
        }

        // Reached only in state 0 or on touch devices. It clears inputPending and leaves the
        // latches as they are.
        this.inputPending = false;
    }

    /**
     * Advances play by one frame: it steps moving cells, their arms and the chain scoring, and
     * blinks the moves counter. Once the board is idle it decides whether the level is cleared or
     * the moves have run out. It does nothing while levelComplete is set, and shares its lock with
     * pointerPressed.
     */
    private synchronized void updateBlocks() {
        int length = this.cells.length;
        int movingCount = 0;
        int activeCount = 0;
        if (!this.levelComplete) {
            int index = length;

            while (--index >= 0) {
                if (this.cells[index].active) {
                    if (this.cells[index].moving) {
                        // At frame 11 the background board ripples at this cell's index.
                        if (this.cells[index].frame == 11) {
                            this.backgroundBoard.flash(index);
                        }

                        // Frames run up to 13 and then alternate between 12 and 13 for as long as
                        // the cell keeps moving.
                        if (this.cells[index].frame < 13) {
                            ++this.cells[index].frame;
                        } else {
                            this.cells[index].frame = 12;
                        }

                        // Each arm is given the whole cells array to update against.
                        if (this.cells[index].arms[0].visible) {
                            this.cells[index].arms[0].update(this.cells);
                        }

                        if (this.cells[index].arms[1].visible) {
                            this.cells[index].arms[1].update(this.cells);
                        }

                        if (this.cells[index].arms[2].visible) {
                            this.cells[index].arms[2].update(this.cells);
                        }

                        if (this.cells[index].arms[3].visible) {
                            this.cells[index].arms[3].update(this.cells);
                        }

                        // Each cell state reaching 0 is one link in the chain started by the last
                        // move.
                        if (--this.cells[index].state == 0) {
                            ++this.chainCount;
                            // Every third link in a chain grants an extra move instead of plain points.
                            if (this.chainCount != 3
                                    && (this.chainCount <= 3 || this.chainCount % 3 != 0 || this.movesLeft >= 99)) {
                                // Example with movesLeft 5: links 1 and 2 add 5 points each; link
                                // 3 adds a move and 14 points; links 4 and 5 add 5 each; link 6
                                // adds a move and 29. From 99 moves, later multiples of three give
                                // plain points instead, but link 3 still adds a move.
                                this.score += this.pointsPerStep;
                                if (this.audioReady && this.soundOn) {
                                    try {
                                        this.pointSoundPlayer.start();
                                    } catch (MediaException e) {
                                    }
                                }
                            } else {
                                // The bonus works out to 5 * chainCount - 1 points, computed with
                                // a shift and an add.
                                ++this.movesLeft;
                                this.score += (this.chainCount << 2) + this.chainCount - 1;
                            }
                        }

                        ++movingCount;
                        Cell cell;
                        // A moving cell's timer counts down each frame, and the cell switches off
                        // once it drops below 0.
                        if ((cell = this.cells[index]).active && --cell.timer < 0) {
                            cell.active = false;
                        }
                    }

                    ++activeCount;
                }
            }

            // With 3 or fewer moves left the counter is hidden on every second frame; above 3 it
            // stays shown.
            if (this.movesLeft <= 3) {
                this.blinkPhase = !this.blinkPhase;
            } else {
                this.blinkPhase = false;
            }

            // Once no arm is visible, the best score and level are updated so they can be stored
            // later.
            if (this.allCellsIdle()) {
                if (this.hiScore < this.score) {
                    this.hiScore = this.score;
                }

                if (this.hiLevel < this.level) {
                    this.hiLevel = this.level;
                }

                // When all active cells are moving, the level is cleared, with one bonus move if
                // any moves are left.
                if (movingCount == activeCount) {
                    this.levelComplete = true;
                    if (this.movesLeft > 0) {
                        ++this.movesLeft;
                    }
                }

                // Either ending goes to state 10, whose branch depends on levelComplete.
                if (this.movesLeft <= 0 || movingCount == activeCount) {
                    this.setScreen(10);
                }
            }
        }

    }

    /**
     * Sets up the board for a new game or the next level. It resets every cell and its four arms,
     * switches some cells off, deals a type to each remaining cell and moves to the level start
     * animation. The levelStarted guard stops repeated calls until a caller clears it.
     */
    private void startLevel() {
        if (this.levelStarted) {
            return;
        }

        this.levelStarted = true;
        this.loadDone = 0;
        this.loadTotal = 4;
        if (this.screenState == 4) {
            // Only a start from the menu shows the progress screen; a level change from state 10
            // goes straight to state 9.
            this.setScreen(0);
        }

        ++this.loadDone;
        int row = 6;

        while (--row >= 0) {
            int column = 7;

            while (--column >= 0) {
                // (row << 3) - row equals row * 7. For example, row 2 and column 3 give 16 - 2 + 3
                // = 17.
                int index = (row << 3) - row + column;
                if (this.cells[index] != null) {
                    this.cells[index].active = true;
                    // Positions are 32 px steps relative to the board origin.
                    this.cells[index].x = column << 5;
                    this.cells[index].y = row << 5;
                    Cell cell = this.cells[index];
                    cell.frame = 0;
                    cell.state = 0;
                    cell.moving = false;
                    // The arms of a cell share one frame rectangle. They are created on the first
                    // level and only reset afterwards.
                    Rect armFrames = new Rect(Layout.frames[6]);
                    int arm = cell.arms.length;

                    while (--arm >= 0) {
                        if (cell.arms[arm] != null) {
                            cell.arms[arm].reset();
                            continue;
                        }

                        cell.arms[arm] = new Shot(cell, 4, arm);
                        cell.arms[arm].image = cell.image;
                        cell.arms[arm].setFrameSet(armFrames);
                    }
                }
            }
        }

        ++this.loadDone;
        // A cleared level keeps the moves left and adds one to level. Otherwise the game restarts
        // at level 1 with 10 moves.
        if (!this.levelComplete) {
            this.movesLeft = 10;
            this.level = 1;
        } else {
            ++this.level;
        }

        this.chainCount = 0;
        this.levelComplete = false;
        // At least 9 of the 42 cells start each level switched off.
        this.deactivateRandomCells();
        ++this.loadDone;
        int index = this.cells.length;

        while (--index >= 0) {
            if (this.cells[index].active) {
                // Count the active cells of each type to keep the mix balanced.
                int count0 = 0;
                int count1 = 0;
                int count2 = 0;
                int count3 = 0;
                // The counts are rebuilt for each cell. Each choice therefore sees the types
                // already dealt to earlier cells in this pass, plus the old targetFrame of cells
                // not yet reached.
                int limit = this.level - 1;
                int other = this.cells.length;

                while (--other >= 0) {
                    if (this.cells[other] != null && this.cells[other].active) {
                        switch (this.cells[other].targetFrame) {
                            case 0:
                                ++count0;
                                break;
                            case 1:
                                ++count1;
                                break;
                            case 2:
                                ++count2;
                                break;
                            case 3:
                                ++count3;
                                break;
                            default:
                                break;
                        }
                    }
                }

                int type;
                // Types are 0..3. Type 0 is kept only while count0 is at most level - 6, so at
                // level 1 (limit 0) it always moves to type 1. From level 6 on, some type 0 cells
                // can stay.
                if ((type = Math.abs(this.random.nextInt() % 4)) == 0 && count0 > limit - 5) {
                    ++type;
                }

                // Types 1 and 2 move up once ten of them are present, so a type 1 may go on to
                // type 2 and then type 3.
                if (type == 1 && count1 >= 10) {
                    ++type;
                }

                if (type == 2 && count2 >= 10) {
                    ++type;
                }

                // A type 3 is re-rolled to 0..2 when type 3 cells already exist and count3 is
                // either above 5 or below limit - 5. A 0 from that roll becomes 1 or 2 under the
                // same type 0 test as above.
                if (type == 3 && (limit - 5 > count3 || count3 > 5) && count3 > 0
                        && (type = Math.abs(this.random.nextInt() % 3)) == 0 && count0 > limit - 5) {
                    type = Math.abs(this.random.nextInt() % 2) + 1;
                }

                // frame restarts at 0 so the state 9 animation counts up to the new type.
                this.cells[index].targetFrame = type;
                this.cells[index].frame = 0;
            }
        }

        ++this.loadDone;
        this.hiLevel = this.hiLevel < this.level ? this.level : this.hiLevel;
        this.loadDone = this.loadTotal;
        this.setScreen(9);
    }

    /**
     * Switches random cells off until at least 9 are off. Picks may repeat and cells already off
     * count, so the number of rounds varies. After startLevel has switched every cell on, it takes
     * at least 9 rounds.
     */
    private void deactivateRandomCells() {
        int inactiveCount;
        do {
            int length = this.cells.length;
            // The remainder lies in -41..41, and abs maps it into 0..41.
            int index = Math.abs(this.random.nextInt() % this.cells.length);
            inactiveCount = 0;
            this.cells[index].frame = 0;
            this.cells[index].active = false;
            int other = length;

            while (--other >= 0) {
                if (!this.cells[other].active) {
                    ++inactiveCount;
                }
            }
        } while (inactiveCount < 9);

    }

    /**
     * Returns true when no active moving cell has a visible arm. A moving cell whose arms are all
     * hidden counts as idle.
     */
    private boolean allCellsIdle() {
        int index = this.cells.length;

        while (--index >= 0) {
            if (this.cells[index].active && this.cells[index].moving) {
                if (this.cells[index].arms[0].visible) {
                    return false;
                }

                if (this.cells[index].arms[1].visible) {
                    return false;
                }

                if (this.cells[index].arms[2].visible) {
                    return false;
                }

                if (this.cells[index].arms[3].visible) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Called when the canvas is hidden: pauses play and stops the players on the menu-side
     * screens.
     */
    public final void hideNotify() {
        if (this.screenState == 8) {
            this.setScreen(7);
        }

        // If play was running, it has already become state 7 above, and setScreen stopped the game
        // music on that step.
        if ((this.screenState == 8 || this.screenState == 4 || this.screenState == 11
                || this.screenState == 5 || this.screenState == 6 || this.screenState == 3) && this.audioReady) {
            try {
                if (this.musicOn) {
                    if (this.menuMusicPlayer != null) {
                        this.menuMusicPlayer.stop();
                    }

                    if (this.gameMusicPlayer != null) {
                        this.gameMusicPlayer.stop();
                    }
                }

                if (this.soundOn) {
                    if (this.winSoundPlayer != null) {
                        this.winSoundPlayer.stop();
                    }

                    if (this.pointSoundPlayer != null) {
                        this.pointSoundPlayer.stop();
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Restarts only the menu music. This happens on the title or menu, or on options, help or
     * about when they were opened from the menu. Play stays paused until the player resumes it.
     */
    public final void showNotify() {
        if (this.audioReady && this.musicOn && (this.screenState == 4 || this.screenState == 3
                || (this.screenState == 11 || this.screenState == 5 || this.screenState == 6) && this.previousState == 4)) {
            try {
                if (this.menuMusicPlayer != null && this.musicOn && this.audioReady) {
                    this.menuMusicPlayer.start();
                }
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Stops the loop, stores all five settings, closes the store and the players, and destroys the
     * midlet. A failed write skips the remaining writes and the close. When called from run, the
     * loop still finishes its current frame.
     */
    private void exitGame() {
        this.running = false;

        try {
            this.settingsStore.write(this.hiScoreKey, "" + this.hiScore);
            this.settingsStore.write(this.hiLevelKey, "" + this.hiLevel);
            this.settingsStore.write(this.musicKey, this.musicOn ? "1" : "0");
            this.settingsStore.write(this.soundKey, this.soundOn ? "1" : "0");
            this.settingsStore.write(this.languageKey, this.languageCodes[this.languageIndex]);
            this.settingsStore.close();
        } catch (RecordStoreException e) {
        }

        // The store reference is dropped once the store has been closed.
        if (this.settingsStore != null) {
            this.settingsStore = null;
        }

        try {
            if (this.audioReady) {
                if (this.menuMusicPlayer != null) {
                    this.menuMusicPlayer.close();
                    this.menuMusicPlayer = null;
                }

                if (this.winSoundPlayer != null) {
                    this.winSoundPlayer.close();
                    this.winSoundPlayer = null;
                }

                if (this.pointSoundPlayer != null) {
                    this.pointSoundPlayer.close();
                    this.pointSoundPlayer = null;
                }

                if (this.gameMusicPlayer != null) {
                    this.gameMusicPlayer.close();
                    this.gameMusicPlayer = null;
                }
            }
        } catch (Exception e) {
        }

        try {
            this.midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
    }

    /**
     * Suspends when the new size is the stored size with its sides swapped, for example 320 x 240
     * against a stored 240 x 320. It resumes only at the exact stored size. Other sizes change
     * nothing, and the stored size is never updated.
     */
    public final void sizeChanged(int width, int height) {
        if (!this.suspended) {
            if (this.screenWidth == height && this.screenHeight == width) {
                // hideNotify pauses play and stops players, just as when the canvas is hidden.
                this.suspended = true;
                this.hideNotify();
            }
        } else if (this.screenWidth == width && this.screenHeight == height) {
            // Back at the stored size, showNotify restarts the menu music where it applies.
            this.suspended = false;
            this.showNotify();
        }

    }

    /**
     * Every state change goes through here. The old state becomes previousState; entering states
     * 3, 4, 7, 8 or 11 then adjusts rows, buttons and music. A MediaException ends the step
     * silently.
     */
    protected final void setScreen(int state) {
        // For example, going from menu to options and back leaves previousState at 11 once the
        // menu is shown again.
        this.previousState = this.screenState;
        this.screenState = state;

        try {
            switch (this.screenState) {
                case 3:
                    if (this.audioReady && this.musicOn) {
                        this.menuMusicPlayer.start();
                    }
                    break;
                case 4:
                    // Entering the menu zeroes level and score.
                    this.level = 0;
                    this.score = 0;
                    if (!this.pointerSupported) {
                        this.menuIndex = 0;
                        this.updateButtonVisibility();
                    }

                    // helpButton copies soundToggle's visibility because the two share a list
                    // slot. This code, and the music and background calls below, need the objects
                    // built by the splash load.
                    this.helpButton.setVisible(this.soundToggle.isVisible());
                    // Music started on the title keeps playing into the menu; coming from any
                    // other state, it is started here.
                    if (this.audioReady && this.musicOn && this.previousState != 3) {
                        this.menuMusicPlayer.start();
                    }

                    // Leaving a game for the menu resets the background board.
                    if (this.previousState == 7) {
                        this.backgroundBoard.reset();
                    }
                    break;
                case 7:
                    // Key layouts reset the pause list to row 0. Touch layouts copy visibility
                    // between buttons that share rows.
                    if (!this.pointerSupported) {
                        this.menuIndex = 0;
                        this.helpButton.setVisible(this.aboutButton.isVisible());
                        this.updateButtonVisibility();
                    } else {
                        this.helpButton.setVisible(this.optionsButton.isVisible());
                        this.continueButton.setVisible(this.startButton.isVisible());
                    }

                    if (this.audioReady && this.musicOn) {
                        this.gameMusicPlayer.stop();
                    }
                    break;
                case 8:
                    // Resuming after a trial time-out restarts the trial window.
                    if (this.previousState == 7 && this.timeoutFlag) {
                        this.lastTickTime = System.currentTimeMillis();
                        this.timeoutFlag = false;
                    }

                    if (this.audioReady && this.musicOn) {
                        // From pause, the game music restarts only with more than 3 moves left.
                        // This matches playWinSound, which stops the music at 3 moves or fewer.
                        if (this.previousState == 7) {
                            if (this.movesLeft <= 3) {
                                this.gameMusicPlayer.stop();
                            } else {
                                this.gameMusicPlayer.start();
                            }
                            break;
                        }

                        // Coming from the level start animation, the menu music gives way to the
                        // game track.
                        this.menuMusicPlayer.stop();
                        this.gameMusicPlayer.start();
                    }
                    break;
                case 11:
                    if (!this.pointerSupported) {
                        this.menuIndex = 0;
                        this.updateButtonVisibility();
                    }
                    break;
                default:
                    break;
            }
        } catch (MediaException e) {
        }

    }

    /**
     * Sets the flag, updates the labels and the icon, starts or stops the players and stores the
     * new value. In state 1, before audio is loaded, only the flag, the label and the store
     * change.
     */
    private void setMusicEnabled(boolean enabled) {
        this.musicOn = enabled;
        // The first-run screen gets its label here, because audioReady is still false there and
        // the block below is skipped.
        if (this.screenState == 1) {
            this.musicToggle.setText(this.musicLabelPrefix + (this.musicOn ? this.onText : this.offText));
        }

        try {
            if (this.audioReady) {
                if (this.musicOn) {
                    // Menu music starts when the menu is the current or the previous screen, for
                    // example when toggled on the options screen opened from the menu.
                    if (this.previousState == 4 || this.screenState == 4) {
                        this.menuMusicPlayer.start();
                    }
                } else {
                    // Turning music off stops both tracks.
                    this.menuMusicPlayer.stop();
                    this.gameMusicPlayer.stop();
                }

                // The icons exist only in the touch layout.
                if (this.pointerSupported) {
                    this.musicIcon.setFrame(this.musicOn ? 0 : 1);
                }

                this.musicToggle.setText(this.musicLabelPrefix + (this.musicOn ? this.onText : this.offText));
            }
        } catch (MediaException e) {
        }

        // Stored on every toggle, even before audio is ready.
        try {
            this.settingsStore.write(this.musicKey, this.musicOn ? "1" : "0");
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Works like setMusicEnabled, but for sound effects.
     */
    private void setSoundEnabled(boolean enabled) {
        this.soundOn = enabled;
        if (this.screenState == 1) {
            this.soundToggle.setText(this.soundLabelPrefix + (this.soundOn ? this.onText : this.offText));
        }

        try {
            if (this.audioReady) {
                if (!this.soundOn) {
                    this.winSoundPlayer.stop();
                    this.pointSoundPlayer.stop();
                } else {
                    // Turning sound on plays the point sound once as a sample.
                    this.pointSoundPlayer.start();
                }

                if (this.pointerSupported) {
                    this.soundIcon.setFrame(this.soundOn ? 0 : 1);
                }

                this.soundToggle.setText(this.soundLabelPrefix + (this.soundOn ? this.onText : this.offText));
            }
        } catch (MediaException e) {
        }

        try {
            this.settingsStore.write(this.soundKey, "" + (this.soundOn ? "1" : "0"));
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Plays on every move when sound is on. At 3 moves or fewer it also stops the game music.
     */
    private void playWinSound() {
        if (this.audioReady && this.soundOn) {
            try {
                this.winSoundPlayer.start();
                if (this.movesLeft <= 3) {
                    this.gameMusicPlayer.stop();
                }
            } catch (MediaException e) {
            }

        }
    }

    /**
     * Tap handling mirrors the key handling in run. Each state tests only the buttons it draws,
     * and the first match wins. Taps come on the event thread and hold the same lock as
     * updateBlocks, so a move never lands in the middle of a frame's update.
     */
    protected final synchronized void pointerPressed(int x, int y) {
        switch (this.screenState) {
            case 1:
                // First-run options: select goes on to the splash load.
                if (this.selectButton.contains(x, y)) {
                    this.setScreen(2);
                } else if (this.soundToggle.contains(x, y)) {
                    this.setSoundEnabled(!this.soundOn);
                } else if (this.musicToggle.contains(x, y)) {
                    this.setMusicEnabled(!this.musicOn);
                } else if (this.languageSelector.contains(x, y)) {
                    this.cycleLanguage();
                }
                break;
            case 3:
            case 12:
                // Any tap on the title or final score screen opens the menu.
                this.setScreen(4);
                break;
            case 4:
                // The tests run in a fixed order, and the first hit wins.
                if (this.fullVersionButton.contains(x, y)) {
                    this.midlet.buyFullVersion();
                } else if (this.aboutButton.contains(x, y)) {
                    this.setScreen(6);
                } else if (this.helpButton.contains(x, y)) {
                    this.setScreen(5);
                } else if (this.optionsButton.contains(x, y)) {
                    this.setScreen(11);
                } else if (this.startButton.contains(x, y)) {
                    this.levelStarted = false;
                    this.startLevel();
                } else if (this.exitButton.contains(x, y)) {
                    this.exitGame();
                } else if (this.soundIcon.contains(x, y)) {
                    this.setSoundEnabled(!this.soundOn);
                } else if (this.musicIcon.contains(x, y)) {
                    this.setMusicEnabled(!this.musicOn);
                }
                break;
            case 5:
            case 6:
                // Back returns to the screen that opened help or about.
                if (this.backButton.contains(x, y)) {
                    this.setScreen(this.previousState);
                }
                break;
            case 7:
                // Continue resumes play through setScreen(8), which restarts the game music only
                // when more than 3 moves remain.
                if (this.continueButton.contains(x, y)) {
                    this.setScreen(8);
                } else if (this.helpButton.contains(x, y)) {
                    this.setScreen(5);
                } else if (this.menuButton.contains(x, y)) {
                    this.setScreen(4);
                } else if (this.soundIcon.contains(x, y)) {
                    this.setSoundEnabled(!this.soundOn);
                } else if (this.musicIcon.contains(x, y)) {
                    this.setMusicEnabled(!this.musicOn);
                } else if (this.exitButton.contains(x, y)) {
                    this.exitGame();
                }
                break;
            case 8:
                // A tap on the pause button pauses; any other tap from the board origin onward may
                // pick a cell.
                if (this.pauseButton.contains(x, y)) {
                    this.setScreen(7);
                } else if (x >= this.boardX && y >= this.boardY) {
                    // Dividing by 32 is done with a shift. For example, boardX 8 and a tap at x
                    // 110 give column 102 >> 5 = 3.
                    int column = (x - this.boardX) >> 5;
                    int row = (y - this.boardY) >> 5;
                    // Taps past the right or bottom edge of the 7 x 6 grid fail this test and are
                    // ignored.
                    if (column >= 0 && column < 7 && row >= 0 && row < 6) {
                        this.cursor.x = column;
                        this.cursor.y = row;
                        // The same move rules apply as for fire in run: no move while the level is
                        // cleared or an arm is visible.
                        if (!this.levelComplete && this.allCellsIdle()) {
                            int index = this.cursor.y * 7 + this.cursor.x;
                            if (!this.cells[index].active) {
                                this.cells[index].active = true;
                                this.cells[index].frame = -1;
                            }

                            if (!this.cells[index].moving) {
                                --this.movesLeft;
                                this.chainCount = 0;
                                this.cells[index].hit();
                                this.playWinSound();
                            }
                        }
                    }
                }
                break;
            case 11:
                // Options screen: the same toggles as the first-run screen, with back returning to
                // previousState.
                if (this.soundToggle.contains(x, y)) {
                    this.setSoundEnabled(!this.soundOn);
                } else if (this.musicToggle.contains(x, y)) {
                    this.setMusicEnabled(!this.musicOn);
                } else if (this.languageSelector.contains(x, y)) {
                    this.cycleLanguage();
                } else if (this.backButton.contains(x, y)) {
                    this.setScreen(this.previousState);
                }
                break;
            case 14:
                // Buy screen: the full-version button buys, and exit calls destroyApp directly
                // rather than exitGame.
                if (this.fullVersionAltButton.contains(x, y)) {
                    this.midlet.buyFullVersion();
                } else if (this.exitButton.contains(x, y)) {
                    try {
                        this.midlet.destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                    }
                }
                break;
            default:
                break;
        }

    }
}
