package unnamed;

public final class Rect {
  public int x = 0;
  public int y = 0;
  public int width;
  public int height;
  
  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
  
  /**
   * Expects at least four entries in the order x, y, width, height, as in the Layout tables.
   */
  public Rect(int[] initializer) {
    x = initializer[0];
    y = initializer[1];
    width = initializer[2];
    height = initializer[3];
  }
}
