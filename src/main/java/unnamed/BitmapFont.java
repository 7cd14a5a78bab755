/*
 * Draws monospaced text from one image that holds 128 glyph cells per row, with rows stacked
 * vertically, so a character code picks a cell and a row picks a variant. Construction derives
 * cell size and a baseline from the image. drawText clips to each cell and shifts the image so the
 * wanted glyph lands there. drawWrapped splits text into words with TextResource.split and feeds
 * lines to drawText. The selected row is shared state, so callers set it before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  private Image glyphImage;
  private int charWidth;
  private int lineHeight;
  private int baseline;
  private int row, rows;
  private int style;
  
  /**
   * Always builds style 8 with 2 rows. Style 8 has none of the bold, italic or underline bits
   * tested in drawText, so glyphs draw plain. Any load failure becomes an
   * IllegalArgumentException.
   */
  public static BitmapFont load(
    final String fileName,
    final int effects,
    final int minSize,
    final int maxSize
  ) {
    Image glyph = null;
    
    try {
      glyph = Image.createImage(fileName);
    } catch (Throwable e) {
      throw new IllegalArgumentException("Could not locate font: " + fileName + " : " + e);
    }
    
    return new BitmapFont(glyph,8,0,2);
  }
  
  private BitmapFont(Image glyph, int style, int height, int rows) {
    glyphImage = glyph;
    this.style = style;
    this.rows = rows;
    row = 0;
    
    try {
      // A 1024 by 40 image with 2 rows gives cells 8 wide and 20 high.
      lineHeight = glyphImage.getHeight() / this.rows;
      charWidth = glyphImage.getWidth() / 128;
      baseline = findBaseline();
    } catch (Throwable e) {
      throw new IllegalArgumentException("Specified font is invalid: " + e);
    }
  }

  /**
   * Scans the lower half of the first row, from lineHeight / 2 down, and picks the scanline with
   * the most non-background pixels; if none differ, lineHeight is returned.
   */
  private int findBaseline() {
    int result = lineHeight;
    int width = glyphImage.getWidth();
    int featureCount = 0;
    int[] scanline = new int[width];
    
    // The top-left pixel is taken as the background colour.
    glyphImage.getRGB(scanline,0,1,0,0,1,1);
    
    int background = scanline[0];
    
    for (int y = lineHeight / 2; y < lineHeight; y++) {
      int currentFeatures = 0;
      
      glyphImage.getRGB(scanline,0,width,0,y,width,1);
      
      for (int x = 0; x < width; x++) {
        if (scanline[x] != background) {
          currentFeatures++;
        }
      }
      
      // Strict comparison keeps the earliest line when counts tie.
      if (currentFeatures > featureCount) {
        featureCount = currentFeatures;
        result = y;
      }
    }
    
    return result;
  }
  
  public final int getRows() {
    return rows;
  }
  
  public final void setRow(int targetRow) {
    // A row is accepted while it lies wholly inside the image, its bottom at (targetRow + 1) *
    // lineHeight. Otherwise row 0 is used.
    if ((targetRow + 1) * lineHeight > glyphImage.getHeight()) {
      row = 0;
    } else {
      row = targetRow;
    }
  }
  
  public final void setStyle(int style) {
    this.style = style;
  }
  
  public final int getHeight() {
    return lineHeight;
  }
  
  public final int getStringWidth(final String content) {
    // Every character has the same width: "abc" with 8-pixel cells is 24.
    return content.length() * charWidth;
  }
  
  public final void drawText(
    Graphics g,
    final String content,
    int x,
    int y,
    int align
  ) {
    char[] text = content.toCharArray();
    int charCount = text.length;
    
    // RIGHT moves back the full width and HCENTER half of it; for 5 characters of 8 pixels,
    // HCENTER moves x back 20. LEFT, TOP and BASELINE leave the position.
    if ((align & Graphics.RIGHT) != 0) {
      x -= charCount * charWidth;
    } else if ((align & Graphics.HCENTER) != 0) {
      x -= (charCount * charWidth) >> 1;
    }
    
    if ((align & Graphics.BOTTOM) != 0) {
      y -= lineHeight;
    } else if ((align & Graphics.VCENTER) != 0) {
      y -= (lineHeight >> 1);
    }
    
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    
    for (int i = 0; i < charCount; i++) {
      int sx = x;
      int sy = y;
      int glyph = text[i];
      // Moving the image up by row * lineHeight brings the selected row into the clip.
      int sourceY = y - row * lineHeight;
      
      // Italic clips the top half and draws it one pixel right, then draws again unshifted, giving
      // a slant; bold adds a further offset copy in each part.
      if ((style & Font.STYLE_ITALIC) != 0) {
        g.setClip(sx + 1,sy,charWidth,lineHeight >> 1);
        g.drawImage(glyphImage,sx - charWidth * glyph + 1,sourceY,20);
        g.setClip(sx,sy + lineHeight >> 1,charWidth,lineHeight >> 1);
        g.drawImage(glyphImage,sx - charWidth * glyph,sourceY,20);
        
        if ((style & Font.STYLE_BOLD) != 0) {
          g.setClip(sx,sy,charWidth,lineHeight >> 1);
          g.drawImage(glyphImage,sx - charWidth * glyph + 2,sourceY,20);
          g.setClip(sx,sy + lineHeight >> 1,charWidth,lineHeight >> 1);
          g.drawImage(glyphImage,sx - charWidth * glyph + 1,sourceY,20);
        }
      } else {
        g.setClip(sx,sy,charWidth,lineHeight);
        // The image is moved left by charWidth * code: 'A' (65) with 8-pixel cells is drawn at x -
        // 520. Codes of 128 or more put the clip past the image, so nothing shows.
        g.drawImage(glyphImage,sx - charWidth * glyph,sourceY,20);
        
        if ((style & Font.STYLE_BOLD) != 0) {
          // Bold is a second copy one pixel right inside the same clip.
          g.drawImage(glyphImage,sx - charWidth * glyph + 1,sourceY,20);
        }
      }
      
      if ((style & Font.STYLE_UNDERLINED) != 0) {
        // The underline sits two pixels below the scanned baseline, in the current colour.
        g.drawLine(sx,sy + baseline + 2,sx + charWidth,sy + baseline + 2);
      }
      
      x += charWidth;
    }
    
    g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
  }
  
  /**
   * Greedy wrapping: words collect with trailing spaces, and when the next word would make the
   * line reach maxWidth the line is drawn and y moves down. With 8-pixel cells and maxWidth 80,
   * "hello world" flushes "hello", because "hello world" is 88. A first word already too wide
   * draws an empty line first, so y still advances.
   */
  public final int drawWrapped(
    Graphics g,
    final String content,
    int x,
    int y,
    int maxWidth,
    int alignment
  ) {
    String[] words = TextResource.split(content.trim(),' ');
    int total = words.length;
    String currentText = "";
    
    for (int i = 0; i < total; i++) {
      if (getStringWidth(currentText + words[i]) >= maxWidth) {
        drawText(g,currentText.trim(),x,y,alignment);
        currentText = "";
        y += lineHeight;
      }
      
      currentText = currentText + words[i] + ' ';
    }
    
    // The remainder is always drawn, so at least one line is used; the returned y lies below the
    // last line.
    drawText(g,currentText.trim(),x,y,alignment);
    y += lineHeight;
    
    return y;
  }
}
