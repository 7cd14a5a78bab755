package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A shot fired by its owning Cell. Positions are relative to the owner's base offset.
 */
public final class Shot extends Sprite {
  private Rect sourceRect;
  private int frameWidth;
  private int frameHeight;
  private int frames;
  
  private Cell owner;
  
  public int direction;
  
  public boolean visible;
  
  public Shot(Cell cell, int id, int direction) {
    owner = cell;
    frames = 4;
    
    this.direction = direction;
    
    frameWidth = 32;
    frameHeight = 32;
    sourceRect = new Rect(0,0,frameWidth,frameHeight);
    
    reset();
  }
  
  public final void setFrameSet(final Rect bitmapSize) {
    sourceRect = bitmapSize;
    // For example, a 28-pixel-wide strip with 4 frames gives 7-pixel frames.
    frameWidth = bitmapSize.width / frames;
    frameHeight = bitmapSize.height;
    
    reset();
  }
  
  public final void reset() {
    frameIndex = 0;
    // Offsetting by 12 roughly centers the 7-pixel shot in the owner's 32-pixel cell.
    x = owner.x + 12;
    y = owner.y + 12;
    visible = false;
  }
  
  public final void draw(Graphics g) {
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    
    g.setClip(owner.baseX + x,owner.baseY + y,7,7);
    // Frames step 7 pixels.
    g.drawImage(image,owner.baseX + x - sourceRect.x - frameIndex * 7,owner.baseY + y - sourceRect.y,20);
    g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
  }
  
  public final void update(final Cell[] cells) {
    if (visible) {
      frameIndex++;
      
      if (frameIndex >= frames) {
        frameIndex = 0;
      }
      
      // The shot stops once its far edge leaves the 224 by 192 field.
      if (x + 7 < 0 || y + 7 < 0 || x + 7 >= 224 || y + 7 >= 192) {
        visible = false;
      } else {
        // The owner is never hit. A hit clears visible but the loop goes on, so one shot can hit
        // several cells in the same update.
        for (int i = cells.length; --i >= 0; ) {
          if (cells[i] != owner && cells[i].active && !cells[i].moving) {
            Cell target = cells[i];
            int left = x;
            // The target's hitbox covers pixels 12 to 19 of its 32-pixel cell, edges included.
            int targetLeft = target.x + 12;
            int right = x + 7;
            int targetRight = target.x + 19;
            int top = y;
            int targetTop = target.y + 12;
            int bottom = y + 7;
            int targetBottom = target.y + 19;
            
            if (!(bottom < targetTop || top > targetBottom || right < targetLeft || left > targetRight)) {
              visible = false;
              cells[i].hit();
            }
          }
        }
        
        // The move comes after the hit test, so hits are checked at the position before the move.
        switch (direction) {
          case 0: { // up
            y -= 5;
            
            break;
          }
          
          case 1: { // right
            x += 5;
            
            break;
          }
          
          case 2: { // down
            y += 5;
            
            break;
          }
          
          case 3: { // left
            x -= 5;
            
            break;
          }
        }
      }
    }
  }
}
