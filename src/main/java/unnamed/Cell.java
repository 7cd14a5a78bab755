package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cell extends Sprite {
  public int targetFrame = 0;
  public boolean active = true;
  public boolean moving;
  private int threshold = 3;
  public Shot[] arms;
  
  public Rect sourceRect;
  private int cellWidth;
  private int cellHeight;
  
  public int timer;
  
  public int frame;
  
  public int baseX;
  public int baseY;
  
  public int state;
  
  /**
   * The four Shot slots start null and must be filled before hit() passes the threshold.
   */
  public Cell(boolean cpu, int otherScore, int offsetX, int offsetY) {
    baseX = offsetX;
    baseY = offsetY;
    arms = new Shot[4];
    cellWidth = 32;
    cellHeight = 32;
    sourceRect = new Rect(0,0,cellWidth,cellHeight);
  }
  
  public final void draw(Graphics g) {
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    
    g.setClip(baseX + x,baseY + y,cellWidth,cellHeight);
    // frame is also the hit count, so each hit counted by hit() shows the next 32-pixel frame.
    g.drawImage(image,baseX + x - sourceRect.x - (frame << 5),baseY + y - sourceRect.y,20);
    g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
  }
  
  /**
   * Each call counts one hit. On the fourth (4 > threshold 3), the cell bursts: marked moving,
   * state becomes 1, one shot is fired each way, and timer is set to 128. Calls after that do
   * nothing.
   */
  public final void hit() {
    if (!moving) {
      frame++;
      
      if (frame > threshold) {
        moving = true;
        state = 1;
        
        arms[0].visible = true;
        arms[1].visible = true;
        arms[2].visible = true;
        arms[3].visible = true;
        
        // one shot in each direction: up, right, down, left
        arms[0].direction = 0;
        arms[1].direction = 1;
        arms[2].direction = 2;
        arms[3].direction = 3;
        
        timer = 128;
      }
    }
  }
}
