/*
 * A label that draws either an image frame or text, with an optional icon at the screen's left
 * edge. Text goes through a BitmapFont when one is given, picking glyph row 1 when highlighted, or
 * else through the platform font in blue or black. width and height follow the text and icon and
 * feed draw and contains.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Button extends Actor {
  private String text;
  private BitmapFont font;
  /**
   * Picks a 32-pixel column in both the image and the icon; draw never changes it.
   */
  private int frame;
  private int alignment;
  
  private Image iconImage;
  private Rect iconRect;
  
  private boolean highlighted;
  
  public Button(final String text, final BitmapFont font) {
    this.text = text;
    this.frame = 0;
    this.font = font;
    width = font.getStringWidth(text);
    // Four pixels of padding are added to the font's line height.
    height = font.getHeight() + 4;
    alignment = Graphics.HCENTER | Graphics.TOP;
    highlighted = false;
  }
  
  /**
   * Image buttons draw the inherited image only when it is set; otherwise the empty text is drawn.
   */
  public Button(Rect sourceRect, int frameCount) {
    super(sourceRect, frameCount);
    this.text = "";
    this.frame = 0;
    this.font = null;
    alignment = Graphics.HCENTER | Graphics.TOP;
    highlighted = false;
  }
  
  public final void setFrame(int frame) {
    this.frame = frame;
  }
  
  public final void setAlignment(int alignment) {
    this.alignment = alignment;
  }
  
  public final void setText(final String text) {
    this.text = text;
    
    // Without a font, width keeps its old value.
    if (font != null) {
      width = font.getStringWidth(text);
    }
  }
  
  public final void draw(Graphics g) {
    if (visible) {
      if (iconImage != null && iconRect != null) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // Centers the icon on a 12-pixel band. For example, a 20-pixel-high image is drawn
        // 4 pixels above y.
        int drawY = y - ((iconRect.height - 12) >> 1);
        
        // The icon clip starts at x 0, so the icon is pinned to the left edge rather than to the
        // button's x.
        g.setClip(0,drawY,iconRect.width,iconRect.height);
        // Frames sit 32 pixels apart in the image.
        g.drawImage(iconImage,-iconRect.x - (frame << 5),drawY - iconRect.y,Graphics.TOP | Graphics.LEFT);
        g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
      }
      
      // When an image is set, the text is not drawn.
      if (image != null) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        
        // The anchor moves a copy of the position, so the label stays where it was put, and the
        // image is then drawn from that top-left corner.
        int drawX = x;
        int drawY = y;
        
        // A 64-wide button anchored HCENTER starts drawing at x - 32.
        if ((alignment & Graphics.RIGHT) != 0) {
          drawX -= width;
        } else if ((alignment & Graphics.HCENTER) != 0) {
          drawX -= width >> 1;
        }
        
        if ((alignment & Graphics.BOTTOM) != 0) {
          drawY -= height;
        } else if ((alignment & Graphics.VCENTER) != 0) {
          drawY -= (height >> 1);
        }
        
        g.setClip(drawX,drawY,width,height);
        g.drawImage(image,drawX - sourceRect.x - (frame << 5),drawY - sourceRect.y,Graphics.TOP | Graphics.LEFT);
        g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
      } else if (text != null) {
        if (font != null) {
          // The font's row is shared state, so each draw sets it explicitly; row 1 is used only
          // when the font has a second row.
          if (highlighted && font.getRows() > 1) {
            font.setRow(1);
            font.drawText(g,text,x,y,alignment);
          } else {
            font.setRow(0);
            font.drawText(g,text,x,y,alignment);
          }
        } else {
          if (highlighted) {
            // Without a font, highlighting switches the platform text to blue 0x0066FF; otherwise
            // it is black.
            g.setColor(0x66ff);
          } else {
            g.setColor(0);
          }
          
          g.drawString(text,x,y,alignment);
        }
      }
    }
  }

  public final int getWidth() {
    return width;
  }
  
  public final int getHeight() {
    return height;
  }
  
  public final void setHighlighted(final boolean highlight) {
    highlighted = highlight;
  }
  
  public final boolean contains(int x, int y) {
    int hw = width;
    int hh = height;
    int ax = this.x;
    // Builds a box around the point and tests it against the button box at x, y. For width 40 and
    // point x 100, the box spans 82 to 122; touching edges count as inside.
    int bx = x + (4 - hw >> 1);
    int cx = this.x + hw;
    int dx = x + (4 + hw >> 1);
    int ay = this.y;
    int by = y + (4 - hh >> 1);
    int cy = this.y + hh;
    int dy = y + (4 + hh >> 1);
    
    if (cy < by) return false;
    if (ay > dy) return false;
    if (cx < bx) return false;
    if (ax > dx) return false;
    
    return true;
  }
  
  public final void setIcon(final Image icon, final int[] iconSource) {
    // iconSource needs at least four entries; each call adds another 32 to width.
    iconRect = new Rect(iconSource);
    iconImage = icon;
    // Makes room for the 32-pixel icon drawn by draw.
    width += 32;
  }
}
