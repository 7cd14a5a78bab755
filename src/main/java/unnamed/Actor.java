/*
 * An animated sprite placed on a grid of 32-pixel cells. Each visible draw advances the animation
 * every third call, wraps the grid position, then clips to one frame and shifts the strip image so
 * only that frame shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite {
  protected Rect sourceRect;
  public boolean visible;
  private int frameCount;
  protected int width;
  protected int height;
  private int ticksPerFrame = 3;
  private int tickCounter;
  
  public Actor(Rect sourceRect, int frameCount) {
    this.sourceRect = sourceRect;
    this.frameIndex = 0;
    this.frameCount = frameCount;
    this.visible = true;
    this.x = 0;
    this.y = 0;
    this.tickCounter = 0;
    
    // Frames lie side by side, so a 128-pixel-wide strip with 4 frames gives 32-pixel frames; a
    // frameCount of 0 throws ArithmeticException here.
    width = sourceRect.width / frameCount;
    height = sourceRect.height;
  }
  
  public Actor() {
    this.frameIndex = 0;
    this.frameCount = 1;
    this.visible = true;
    this.x = 0;
    this.y = 0;
    this.tickCounter = 0;
    this.width = 32;
    this.height = 32;
    this.sourceRect = new Rect(0,0,width,height);
  }
  
  public final void setVisible(boolean visible) {
    this.visible = visible;
  }
  
  public final boolean isVisible() {
    return visible;
  }
  
  public final void draw(Graphics g, int originX, int originY) {
    if (visible) {
      tickCounter++;
      
      // With ticksPerFrame at 3, the frame moves on every third visible draw and wraps to 0 after
      // the last one.
      if (tickCounter == ticksPerFrame) {
        if (frameCount > 0) {
          frameIndex++;
          
          if (frameIndex >= frameCount) {
            frameIndex = 0;
          }
        }
        
        tickCounter = 0;
      }
      
      // Off the left wraps to the last column and at or past the right wraps to 0, so x ends in 0
      // to 6 and y in 0 to 5.
      if (x < 0) {
        x = 6;
      }
      
      if (y < 0) {
        y = 5;
      }
      
      if (x >= 7) {
        x = 0;
      }
      
      if (y >= 6) {
        y = 0;
      }
      
      int savedClipX = g.getClipX();
      int savedClipY = g.getClipY();
      int savedClipWidth = g.getClipWidth();
      int savedClipHeight = g.getClipHeight();
      // Shifting by 5 multiplies by 32: column 3 starts 96 pixels right of originX.
      int drawX = originX + (x << 5);
      int drawY = originY + (y << 5);
      
      g.setClip(drawX,drawY,width,height);
      g.drawImage(image,drawX - sourceRect.x - (frameIndex << 5),drawY - sourceRect.y,20);
      // Restoring the saved clip keeps later drawing from being cut to this frame.
      g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
    }
  }
}
