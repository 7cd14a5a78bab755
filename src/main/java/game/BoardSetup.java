/*
 * Resets the 6-by-7 grid of cells held by GameScreen for a new round, then puts the screen in
 * state 9. The run method works in phases and advances the screen's fade counter between them. It
 * first returns each present cell to its grid spot and resets or creates its shots, then updates
 * the level and cleared counts depending on whether the board was full, and respawns. It then
 * picks a type for each live cell and raises the high level to the cleared count when that is
 * larger.
 */
package game;

import unnamed.Atlas;
import unnamed.Rect;
import unnamed.Shot;

final class BoardSetup
  implements Runnable
{
	private final GameScreen screen;
	BoardSetup(GameScreen mCanvas) { this.screen = mCanvas; }

	public final void run() {
		GameScreen.nextFadeCount(this.screen);
    for(int r = 6; --r >= 0;) {
      for(int col = 7; --col >= 0;) {
        // Row-major index: row 2, column 1 gives 15, and that cell is placed at x 32, y 64.
        int tI =  r * 7 + col;
        if (GameScreen.getTiles(this.screen)[tI] != null) {
          GameScreen.getTiles(this.screen)[tI].alive = true;
          GameScreen.getTiles(this.screen)[tI].x = col * 32;
          GameScreen.getTiles(this.screen)[tI].y = r * 32;
          GameScreen.getTiles(this.screen)[tI].ticks = 0;
          GameScreen.getTiles(this.screen)[tI].state = 0;
          GameScreen.getTiles(this.screen)[tI].dead = false;

          // One Rect copy is made per cell and shared by every shot created for that cell.
          Rect rect = new Rect(Atlas.spriteRects[6]);
          for(int i = GameScreen.getTiles(this.screen)[tI].enemies.length; --i >= 0;) {
            if (GameScreen.getTiles(this.screen)[tI].enemies[i] != null) {
              GameScreen.getTiles(this.screen)[tI].enemies[i].reset();
            } else {
              GameScreen.getTiles(this.screen)[tI].enemies[i] = new Shot(GameScreen.getTiles(this.screen)[tI], 4, i);
              GameScreen.getTiles(this.screen)[tI].enemies[i].image = GameScreen.getTiles(this.screen)[tI].image;
              GameScreen.getTiles(this.screen)[tI].enemies[i].setSourceRect(rect);
            }
          }
        }
      }
    }

		GameScreen.nextFadeCount(this.screen);
    // When the board was not full, the level goes back to 10 and the cleared count to 1; otherwise
    // the cleared count advances.
    if(!GameScreen.isBoardFull(this.screen)) {
	  	GameScreen.resetLevel(this.screen, 10);
      GameScreen.resetCleared(this.screen, 1);
    } else {
      GameScreen.nextCleared(this.screen);
    }

    GameScreen.resetCombo(this.screen, 0);
    GameScreen.clearBoardFull(this.screen, false);
    GameScreen.respawnTileOuter(this.screen);
  	GameScreen.nextFadeCount(this.screen);
   	int tI;
    // Every slot must be filled by now, because alive is read with no null test.
    for(tI = (tI = GameScreen.getTiles(this.screen).length); --tI >= 0;) {
      if (GameScreen.getTiles(this.screen)[tI].alive)
        GameScreen.chooseTileType(this.screen, tI);
      
    }
		GameScreen.nextFadeCount(this.screen);
    GameScreen.setHighLevel(this.screen, GameScreen.getHighLevel(this.screen) < GameScreen.getCleared(this.screen)
        ? GameScreen.getCleared(this.screen) : GameScreen.getHighLevel(this.screen));
    
		GameScreen.setFadeCount(this.screen, GameScreen.getFadeStep(this.screen));
    GameScreen.invokeSetState(this.screen, 9);
  }
}
