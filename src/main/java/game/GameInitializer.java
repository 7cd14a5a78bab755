/*
 * Builds everything the game screen needs at start-up, then moves it to state 3. The run method
 * puts the screen in state 0, creates the 42-cell array and the cursor, and lays out the menu
 * labels. It then loads the board image and map, opens the music and sound players, fills every
 * cell and loads the texts, calling the screen's fade counter between steps. Touch screens get
 * image-backed buttons 32 pixels apart plus icon buttons and toggles. Other devices get text
 * labels 16 pixels apart and soft-key labels in the bottom corners.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.Actor;
import unnamed.Atlas;
import unnamed.Board;
import unnamed.Cell;
import unnamed.Label;
import unnamed.Rect;

/**
 * Holds only the screen it fills; all of its work happens in run.
 */
final class GameInitializer
        implements Runnable {
    private final GameScreen screen;

    GameInitializer(GameScreen mCanvas) {
        this.screen = mCanvas;
    }

    public final void run() {
        int y;
        int x;
        // State 0 is set before anything is built, and state 3 only at the very end of run.
        GameScreen.invokeSetState(this.screen, 0);
        // Room for the 6 rows of 7 columns filled further down; the cells themselves are created
        // only after the media has loaded.
        GameScreen.setTiles(this.screen, new Cell[42]);
        GameScreen.nextFadeCount(this.screen);
        GameScreen.setCursor(this.screen, new Actor(new Rect(Atlas.spriteRects[5]), 4));
        GameScreen.getCursor(this.screen).image = GameScreen.getSpriteSheet(this.screen);
        GameScreen.nextFadeCount(this.screen);
        // Touch layout: text starts two line heights below the vertical centre, indented by 4 plus
        // two line heights, and each row is 32 pixels lower. With line height 12 and centre 100, x
        // is 28 and the rows fall at y 124, 156, 188 and 220.
        if (GameScreen.hasPointer(this.screen)) {
            y = GameScreen.getCenterY(this.screen) + (GameScreen.getLineHeight(this.screen) << 1);
            x = 4 + (GameScreen.getLineHeight(this.screen) << 1);
            // Labels set at the same point share a row slot, so continue, play and language all
            // sit on the first row.
            GameScreen.setContinueButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getContinueButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getContinueButton(this.screen).setAlignment(20);
            GameScreen.getContinueButton(this.screen).setPosition(x, y);
            GameScreen.setPlayButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getPlayButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getPlayButton(this.screen).setAlignment(20);
            GameScreen.getPlayButton(this.screen).setPosition(x, y);
            GameScreen.setLanguageButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getLanguageButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getLanguageButton(this.screen).setAlignment(20);
            GameScreen.getLanguageButton(this.screen).setPosition(x, y);
            y += 32;
            GameScreen.setOptionsButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getOptionsButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getOptionsButton(this.screen).setAlignment(20);
            GameScreen.getOptionsButton(this.screen).setPosition(x, y);
            GameScreen.setMusicButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getMusicButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getMusicButton(this.screen).setAlignment(20);
            GameScreen.getMusicButton(this.screen).setPosition(x, y);
            y += 32;
            GameScreen.setSoundButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getSoundButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getSoundButton(this.screen).setAlignment(20);
            GameScreen.getSoundButton(this.screen).setPosition(x, y);
            GameScreen.setHelpButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getHelpButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getHelpButton(this.screen).setAlignment(20);
            GameScreen.getHelpButton(this.screen).setPosition(x, y);
            GameScreen.setMenuButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getMenuButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getMenuButton(this.screen).setAlignment(20);
            GameScreen.getMenuButton(this.screen).setPosition(x, y);
            y += 32;
            GameScreen.setAboutButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getAboutButton(this.screen).setImage(GameScreen.getSpriteSheet(this.screen), Atlas.spriteRects[15]);
            GameScreen.getAboutButton(this.screen).setAlignment(20);
            GameScreen.getAboutButton(this.screen).setPosition(x, y);
            // Back and pause share the top-left point 4,4.
            GameScreen.setBackButton(this.screen, new Label(new Rect(Atlas.spriteRects[14]), 1));
            GameScreen.getBackButton(this.screen).image = GameScreen.getSpriteSheet(this.screen);
            GameScreen.getBackButton(this.screen).setAlignment(20);
            GameScreen.getBackButton(this.screen).setPosition(4, 4);
            GameScreen.setPauseButton(this.screen, new Label(new Rect(Atlas.spriteRects[13]), 1));
            GameScreen.getPauseButton(this.screen).image = GameScreen.getSpriteSheet(this.screen);
            GameScreen.getPauseButton(this.screen).setAlignment(20);
            GameScreen.getPauseButton(this.screen).setPosition(4, 4);
            GameScreen.setExitButton(this.screen, new Label(new Rect(Atlas.spriteRects[0]), 1));
            // The label's width is read before it is placed, so the exit button ends 4 pixels from
            // the right edge.
            GameScreen.getExitButton(this.screen).setPosition(this.screen.getWidth() - GameScreen.getExitButton(this.screen).getWidth() - 4, 4);
            GameScreen.getExitButton(this.screen).image = GameScreen.getSpriteSheet(this.screen);
            GameScreen.getExitButton(this.screen).setAlignment(20);
            GameScreen.setMusicToggle(this.screen, new Label(new Rect(Atlas.spriteRects[2]), 2));
            // The music toggle sits 8 pixels in from the right, with its own height plus one line
            // height above the bottom.
            GameScreen.getMusicToggle(this.screen).setPosition(GameScreen.getScreenWidth(this.screen) - GameScreen.getMusicToggle(this.screen).getWidth() - 8,
                    GameScreen.getScreenHeight(this.screen) - GameScreen.getMusicToggle(this.screen).getHeight() - GameScreen.getLineHeight(this.screen));
            GameScreen.getMusicToggle(this.screen).image = GameScreen.getSpriteSheet(this.screen);
            GameScreen.getMusicToggle(this.screen).setAlignment(20);
            GameScreen.setSoundToggle(this.screen, new Label(new Rect(Atlas.spriteRects[3]), 2));
            GameScreen.getPauseButton(this.screen).image = GameScreen.getSpriteSheet(this.screen);
            // The sound toggle goes left of the music toggle with one line height between them.
            // With width 240, toggle width 24 and line height 12, the music toggle starts at 208
            // and this one at 240-48-12-8 = 172, ending at 196, which is 12 short of 208.
            GameScreen.getSoundToggle(this.screen).setPosition(GameScreen.getScreenWidth(this.screen) - (GameScreen.getSoundToggle(this.screen).getWidth() << 1) - GameScreen.getLineHeight(this.screen) - 8,
                    GameScreen.getScreenHeight(this.screen) - GameScreen.getSoundToggle(this.screen).getHeight() - GameScreen.getLineHeight(this.screen));
            GameScreen.getSoundToggle(this.screen).image = GameScreen.getSpriteSheet(this.screen);
            GameScreen.getSoundToggle(this.screen).setAlignment(20);
        } else {
            // Key layout: mode 1 uses a fixed x of 164 and a y of 80 plus two line heights; any
            // other mode uses x 80 and a y two line heights below the centre. Rows step 16 pixels,
            // and no label gets an image.
            y = GameScreen.getLayoutMode(this.screen) == 1 ? 80 + (GameScreen.getLineHeight(this.screen) << 1) : GameScreen.getCenterY(this.screen) + (GameScreen.getLineHeight(this.screen) << 1);
            x = GameScreen.getLayoutMode(this.screen) == 1 ? 164 : 80;
            GameScreen.setContinueButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getContinueButton(this.screen).setAlignment(20);
            GameScreen.getContinueButton(this.screen).setPosition(x, y);
            GameScreen.setPlayButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getPlayButton(this.screen).setAlignment(20);
            GameScreen.getPlayButton(this.screen).setPosition(x, y);
            GameScreen.setLanguageButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getLanguageButton(this.screen).setAlignment(20);
            GameScreen.getLanguageButton(this.screen).setPosition(x, y);
            y += 16;
            GameScreen.setOptionsButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getOptionsButton(this.screen).setAlignment(20);
            GameScreen.getOptionsButton(this.screen).setPosition(x, y);
            GameScreen.setMusicButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getMusicButton(this.screen).setAlignment(20);
            GameScreen.getMusicButton(this.screen).setPosition(x, y);
            y += 16;
            GameScreen.setSoundButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getSoundButton(this.screen).setAlignment(20);
            GameScreen.getSoundButton(this.screen).setPosition(x, y);
            GameScreen.setHelpButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getHelpButton(this.screen).setAlignment(20);
            GameScreen.getHelpButton(this.screen).setPosition(x, y);
            y += 16;
            GameScreen.setAboutButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getAboutButton(this.screen).setAlignment(20);
            GameScreen.getAboutButton(this.screen).setPosition(x, y);
            // Unlike the touch layout, about and menu each get a row of their own here.
            y += 16;
            GameScreen.setMenuButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getMenuButton(this.screen).setAlignment(20);
            GameScreen.getMenuButton(this.screen).setPosition(x, y);
            // Soft-key labels: back, start and pause share the bottom-left point, while exit and
            // change share the bottom-right, each 4 pixels in from the edges.
            GameScreen.setBackButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getBackButton(this.screen).setAlignment(36);
            GameScreen.getBackButton(this.screen).setPosition(4, GameScreen.getScreenHeight(this.screen) - 4);
            GameScreen.setStartButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getStartButton(this.screen).setAlignment(36);
            GameScreen.getStartButton(this.screen).setPosition(4, GameScreen.getScreenHeight(this.screen) - 4);
            GameScreen.setPauseButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getPauseButton(this.screen).setAlignment(36);
            GameScreen.getPauseButton(this.screen).setPosition(4, GameScreen.getScreenHeight(this.screen) - 4);
            GameScreen.setExitButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getExitButton(this.screen).setAlignment(40);
            GameScreen.getExitButton(this.screen).setPosition(GameScreen.getScreenWidth(this.screen) - 4, GameScreen.getScreenHeight(this.screen) - 4);
            GameScreen.setChangeButton(this.screen, new Label("", GameScreen.getFont(this.screen)));
            GameScreen.getChangeButton(this.screen).setAlignment(40);
            GameScreen.getChangeButton(this.screen).setPosition(GameScreen.getScreenWidth(this.screen) - 4, GameScreen.getScreenHeight(this.screen) - 4);
            // The selection index is reset before the menu buttons are updated, so the update sees
            // index 0.
            GameScreen.resetMenuIndex(this.screen, 0);
            GameScreen.callUpdateMenuButtons(this.screen);
        }
        GameScreen.nextFadeCount(this.screen);
        GameScreen.setBoard(this.screen, new Board());
        GameScreen.getBoard(this.screen).setStep(7);
        // Stays null if /c.png cannot be read, and the board then gets a null image along with the
        // UI rects.
        Image boardImage = null;

        try {
            boardImage = Image.createImage("/c.png");
        } catch (IOException e) {
        }

        GameScreen.getBoard(this.screen).setImages(boardImage, Atlas.uiRects);
        Runtime.getRuntime().gc();
        GameScreen.nextFadeCount(this.screen);
        // Players, stream and the media flag are cleared first, so a failure part-way leaves the
        // flag false even if some players were already created.
        GameScreen.setMenuMusic(this.screen, (Player) null);
        GameScreen.setMusicStream(this.screen, (InputStream) null);
        GameScreen.setMediaAvailable(this.screen, false);

        try {
            // The single stream field is reused for each resource in turn and ends up holding the
            // last one opened.
            GameScreen.setMusicStream(this.screen, this.getClass().getResourceAsStream("/m.mid"));
            GameScreen.setMenuMusic(this.screen, Manager.createPlayer(GameScreen.getMusicStream(this.screen), "audio/midi"));
            // A loop count of -1 makes the player repeat until stopped; realize and prefetch
            // acquire its resources now rather than on first start.
            GameScreen.getMenuMusic(this.screen).setLoopCount(-1);
            GameScreen.getMenuMusic(this.screen).realize();
            GameScreen.getMenuMusic(this.screen).prefetch();
            GameScreen.nextFadeCount(this.screen);
            GameScreen.setMusicStream(this.screen, this.getClass().getResourceAsStream("/w.wav"));
            GameScreen.setClickSound(this.screen, Manager.createPlayer(GameScreen.getMusicStream(this.screen), "audio/x-wav"));
            // Short effects are only realized, not prefetched.
            GameScreen.getClickSound(this.screen).realize();
            GameScreen.nextFadeCount(this.screen);
            GameScreen.setMusicStream(this.screen, this.getClass().getResourceAsStream("/p.wav"));
            GameScreen.setScoreSound(this.screen, Manager.createPlayer(GameScreen.getMusicStream(this.screen), "audio/x-wav"));
            GameScreen.getScoreSound(this.screen).realize();
            GameScreen.nextFadeCount(this.screen);
            int randomValue;
            // nextInt(2) yields 0 or 1, so the game track is /g0.mid or /g1.mid, picked at random
            // on each run.
            int track = (randomValue = GameScreen.getRandom(this.screen).nextInt(2)) == 2 ? 0 : randomValue;
            GameScreen.setMusicStream(this.screen, this.getClass().getResourceAsStream(new StringBuffer().append("/g").append(track).append(".mid").toString()));
            GameScreen.setGameMusic(this.screen, Manager.createPlayer(GameScreen.getMusicStream(this.screen), "audio/midi"));
            GameScreen.getGameMusic(this.screen).setLoopCount(-1);
            GameScreen.getGameMusic(this.screen).realize();
            GameScreen.getGameMusic(this.screen).prefetch();
            // Set only once all four players are ready.
            GameScreen.setMediaAvailable(this.screen, true);
            GameScreen.nextFadeCount(this.screen);
        } catch (IOException e) {
            // Both failure kinds make the same two flag calls and leave the media flag false, so
            // the toggles below show frame 1.
            GameScreen.stopMusicFlag(this.screen, false);
            GameScreen.clearSoundOn(this.screen, false);
        } catch (MediaException e) {
            GameScreen.stopMusicFlag(this.screen, false);
            GameScreen.clearSoundOn(this.screen, false);
        }

        if (GameScreen.hasPointer(this.screen)) {
            // Frame 0 is shown only when the option is on and media has loaded, frame 1 otherwise;
            // the toggles exist only in the touch layout, hence the same test as above.
            GameScreen.getMusicToggle(this.screen).setFrame(GameScreen.isMusicOn(this.screen) && GameScreen.isMediaAvailable(this.screen) ? 0 : 1);
            GameScreen.getSoundToggle(this.screen).setFrame(GameScreen.isSoundOn(this.screen) && GameScreen.isMediaAvailable(this.screen) ? 0 : 1);
        }

        // A single Rect is shared by all 42 cells.
        Rect rect = new Rect(Atlas.spriteRects[4]);
        int r = 6;

        // Fills from the last index down: row 5, column 6 gives 41 and row 0, column 0 gives 0, so
        // every slot is set.
        while (--r >= 0) {
            int col = 7;

            while (--col >= 0) {
                int tI = r * 7 + col;
                // Every cell starts at the board origin; BoardSetup later moves each one to
                // column*32, row*32.
                GameScreen.getTiles(this.screen)[tI] = new Cell(true, 3, GameScreen.getBoardX(this.screen), GameScreen.getBoardY(this.screen));
                (GameScreen.getTiles(this.screen)[tI]).image = GameScreen.getSpriteSheet(this.screen);
                (GameScreen.getTiles(this.screen)[tI]).rect = rect;
                // Advances the fade counter once per cell, 42 times in all.
                GameScreen.nextFadeCount(this.screen);
            }
        }

        GameScreen.nextFadeCount(this.screen);
        // The map is loaded before its size is read for the hover position.
        GameScreen.getBoard(this.screen).load("/m.txt");
        // Centres the board horizontally and aligns it to the bottom: a 240 by 320 screen with a
        // 224 by 192 board gives 8 and 128.
        GameScreen.setHoverX(this.screen, (GameScreen.getScreenWidth(this.screen) - GameScreen.getBoard(this.screen).getWidth()) / 2);
        GameScreen.setHoverY(this.screen, GameScreen.getScreenHeight(this.screen) - GameScreen.getBoard(this.screen).getHeight());
        GameScreen.nextFadeCount(this.screen);
        // Texts are loaded before the labels are refreshed, since every text label was created
        // with an empty string.
        this.screen.loadStrings();
        this.screen.refreshButtonLabels();
        Runtime.getRuntime().gc();
        // The fade counter is set to the fade step before state 3, whatever count the steps above
        // reached.
        GameScreen.setFadeCount(this.screen, GameScreen.getFadeStep(this.screen));
        GameScreen.invokeSetState(this.screen, 3);
    }
}
