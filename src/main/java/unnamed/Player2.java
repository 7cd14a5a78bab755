package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite {
  public int score = 0;
  public boolean alive = true;
  public boolean dead;
  private int threshold = 3;
  public Enemy[] enemies;
  
  public Rect sourceRect;
  private int cellWidth;
  private int cellHeight;
  
  public int timer;
  
  public int ticks;
  
  public int baseX;
  public int baseY;
  
  public int state;
  
  /**
   * The four Enemy slots start null and must be filled before die() passes the threshold.
   */
  public Player2(boolean cpu, int otherScore, int offsetX, int offsetY) {
    baseX = offsetX;
    baseY = offsetY;
    enemies = new Enemy[4];
    cellWidth = 32;
    cellHeight = 32;
    sourceRect = new Rect(0,0,cellWidth,cellHeight);
  }
  
  public final void paint(Graphics g) {
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    
    g.setClip(baseX + x,baseY + y,cellWidth,cellHeight);
    // ticks is also the frame index, so each hit counted by die() shows the next 32-pixel frame.
    g.drawImage(image,baseX + x - sourceRect.x - (ticks << 5),baseY + y - sourceRect.y,20);
    g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
  }
  
  /**
   * Each call adds one tick. On the fourth call (4 > threshold 3), the player is marked dead,
   * state becomes 1, one shot is fired each way, and timer is set to 128. Calls after that do
   * nothing.
   */
  public final void die() {
    if (!dead) {
      ticks++;
      
      if (ticks > threshold) {
        dead = true;
        state = 1;
        
        enemies[0].active = true;
        enemies[1].active = true;
        enemies[2].active = true;
        enemies[3].active = true;
        
        // one shot in each direction: up, right, down, left
        enemies[0].direction = 0;
        enemies[1].direction = 1;
        enemies[2].direction = 2;
        enemies[3].direction = 3;
        
        timer = 128;
      }
    }
  }
}
