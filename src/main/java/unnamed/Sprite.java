package unnamed;

import javax.microedition.lcdui.Image;

/** Renderable entity with a position (x, y), an animation frame and an image. */
public class Sprite
{
    public  int   x;
    public  int   y;
    public  int   frameIndex;
    public  Image image;


    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }


    /**
     * Returns a fresh array on each call; writing to it does not move the sprite.
     */
    public final int[] getPosition()
    {
        return new int[] { this.x, this.y };
    }


    /**
     * xy needs at least two elements.
     */
    public final void setPosition(int[] xy)
    {
        this.x = xy[0];
        this.y = xy[1];
    }
}
