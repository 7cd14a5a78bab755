package unnamed;

/**
 * One tile of the background board. Its ripple level picks the frame drawn from the type's strip:
 * frame 0 is still, and higher levels show frames further along, up to the last at 1500.
 */
public final class Tile
{
    public int          type;
    public int          index;
    public int          offset;
    public int          timer;
    private int         span;
    private int         level;
    // Updates between two steps of a ripple.
    private static final int STEP = 2;


    public Tile(BackgroundBoard board, int type, int span)
    {
        this.type = type;
        this.span = span;
    }


    public static int spanOf(Tile tile)
    {
        return tile.span;
    }


    public static int levelOf(Tile tile)
    {
        return tile.level;
    }


    public static void setSpan(Tile tile, int span)
    {
        tile.span = span;
    }


    public final void setLevel(int level)
    {
        this.level = level;

        if (level <= 0 || this.span <= 1)
        {
            this.offset = 0;
        }
        else
        {
            // Rounded up, so any level above 0 moves off the still frame.
            this.offset = Math.min(this.span - 1, (level * (this.span - 1) + 1499) / 1500);
        }

        if (level > 0)
        {
            this.timer = STEP;
        }
    }


    public final void rotate()
    {
        if (this.level > 0)
        {
            if (this.span > 1)
            {
                this.offset = this.offset % (this.span - 1) + 1;
            }

            this.timer = STEP;
        }
    }


    public final void bump(int amount)
    {
        this.setLevel((this.level < 0 ? 0 : this.level) + amount);
    }
}
