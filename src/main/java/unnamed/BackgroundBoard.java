/*
 * Draws a grid of 20-pixel tiles cut from one sheet into an off-screen image, and animates it by
 * changing per-cell state and redrawing. setImage must run before load. load reads the grid and
 * builds the cells, plus a separate sprite list for every cell whose type is 10 or more; those
 * cells drop to type 0 underneath. flash and update change cell levels and then copy into each
 * sprite the average level of its cell and the next cell. Both then call renderBoard, which
 * repaints cells and then sprites into the shared buffer that draw blits.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundBoard
{
    /**
     * Sheet that every tile and sprite is clipped from.
     */
    private Image        tileImage;
    /**
     * Source rectangles per type, set by setImage; load turns entry t into tileTypes[t], so there
     * must be an entry for every type.
     */
    private int[][]      tileMap;
    private Rect[]       tileTypes;
    /**
     * Span per type, read by load; each Tile gets its type's span, and cells that hand their type
     * to a sprite get type 0's span.
     */
    private int[]        tileSpans;
    /**
     * Board cells in row-major order: col = i % cols and row = i / cols.
     */
    private Tile[]       cells;
    private int          cols;
    private int          rows;
    /**
     * renderBoard's (n << 4) + (n << 2) also works out to n·20, matching this value.
     */
    private final int    tileSize = 20;
    /**
     * Off-screen image sized from cols and rows on the first render; later renders reuse it.
     */
    private Image        buffer;
    /**
     * Drives update's choice between lowering and rotating a cell, and flash's choice of
     * neighbour.
     */
    private final Random random = new Random(System.currentTimeMillis());
    /**
     * Blocks per row for flash; it stays 0 until setSpacing runs.
     */
    private int          period;
    /**
     * Overlay tiles for cells whose loaded type was 10 or more; their index holds the cell they
     * sit on.
     */
    private Tile[]       sprites;

    /**
     * Flipped by every update call, so update's body runs only on the second, fourth and later
     * even calls.
     */
    private boolean      running = false;


    public final void setImage(Image sheet, int[][] rects)
    {
        this.tileImage = sheet;
        this.tileMap   = rects;
    }


    public final int getWidth()
    {
        return this.cols * this.tileSize;
    }


    public final int getHeight()
    {
        return this.rows * this.tileSize;
    }


    public final void setSpacing(int span)
    {
        // period becomes 7 whatever span is passed; flash divides by it, so it must be nonzero.
        this.period = 7;
    }


    /**
     * Repaints the whole board on each call: clears it to black, draws every cell, then every
     * sprite on top, so sprites can overlap neighbouring cells.
     */
    private void renderBoard()
    {
        int col;
        int row;
        int px;
        int py;

        if (this.buffer == null)
        {
            this.buffer = Image.createImage(this.cols * this.tileSize, this.rows * this.tileSize);
        }

        Graphics g = this.buffer.getGraphics();
        int cellLen = this.cells.length;

        col = 0;
        row = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());

        for (int i = 0; i < cellLen; i++)
        {
            // px is col·20; cell 15 on a 14-column board is col 1, row 1, so it is drawn at (20,
            // 20).
            px = ((col << 4) + (col << 2));
            py = ((row << 4) + (row << 2));
            // The clip is the type's rect size, and drawing the sheet at px minus the rect origin
            // puts that rect at px, py (anchor 20 is TOP|LEFT).
            g.setClip(px, py, this.tileTypes[this.cells[i].type].width, this.tileTypes[this.cells[i].type].height);
            // Each offset step moves the source 20 pixels right, so offset 2 shows the frame 40
            // pixels right of the type's rect.
            int shiftPx = ((this.cells[i].offset << 4) + (this.cells[i].offset << 2));
            g.drawImage(this.tileImage, px - this.tileTypes[this.cells[i].type].x - shiftPx, py - this.tileTypes[this.cells[i].type].y, 20);
            col++;
            // Move to the next row after cols cells.
            if (col % this.cols == 0)
            {
                row++;
                col = 0;
            }
        }

        int spriteLen = this.sprites.length;

        for (int i = 0; i < spriteLen; i++)
        {
            // A sprite rect holds span frames side by side, so clipW is one frame: width 60 with
            // span 3 gives 20.
            int clipW  = this.tileTypes[this.sprites[i].type].width / Tile.spanOf(this.sprites[i]);
            int clipH  = this.tileTypes[this.sprites[i].type].height;
            int offX   = this.tileTypes[this.sprites[i].type].x;
            int offY   = this.tileTypes[this.sprites[i].type].y;
            col = this.sprites[i].index % this.cols;
            row = this.sprites[i].index / this.cols;
            px = ((col << 4) + (col << 2));
            // A sprite taller than a tile starts 20 pixels higher, so a 40-pixel sprite covers its
            // own cell and the one above.
            py = ((row << 4) + (row << 2)) - (clipH > this.tileSize ? this.tileSize : 0);
            g.setClip(px, py, clipW, clipH);
            // offset picks the frame: offset 1 shifts the source by one clipW.
            g.drawImage(this.tileImage, px - offX - this.sprites[i].offset * clipW, py - offY, 20);
        }
    }


    public final void draw(Graphics g, int x, int y)
    {
        // Renders lazily on first use; later changes call renderBoard themselves.
        if (this.buffer == null) this.renderBoard();
        g.drawImage(this.buffer, x, y, 20);
    }


    /**
     * Format: cols, rows, type count, one span per type, then one type per cell. The cell count
     * is whatever remains, not cols·rows. setImage must run first, with at least one rect per
     * type.
     */
    public final void load(String resource)
    {
        int idx = 0;
        TextResource parser = new TextResource();
        parser.loadResource(resource);
        // All numbers come as one comma-separated list, read in order through idx.
        int[] data = TextResource.parseInts(parser.getText(), ',');
        this.cols = data[idx++];
        this.rows = data[idx++];
        int types = data[idx++];
        this.tileTypes = new Rect[types];
        this.tileSpans = new int[types];

        for (int t = 0; t < types; t++)
        {
            this.tileSpans[t] = data[idx++];
            // Each Rect is built from tileMap[t], so setImage's rects must already be set.
            this.tileTypes[t] = new Rect(this.tileMap[t]);
        }

        int dataLen    = data.length - idx;
        int spriteCount = 0;
        // Every remaining value is one cell, and each must be below the type count because it
        // indexes tileSpans.
        this.cells     = new Tile[dataLen];

        for (int i = 0; i < dataLen; i++)
        {
            this.cells[i] = new Tile(this, data[idx], this.tileSpans[data[idx]]);
            // Sprite cells are counted first so the sprite array gets its exact size.
            if (data[idx] >= 10) spriteCount++;
            idx++;
        }

        this.sprites   = new Tile[spriteCount];
        int s = 0;

        for (int i = 0; i < dataLen; i++)
        {
            if (this.cells[i].type >= 10)
            {
                // The sprite takes the cell's type and span and keeps the cell index; the cell
                // then becomes type 0 with type 0's span, so a plain tile shows beneath.
                this.sprites[s] = new Tile(this, this.cells[i].type, this.tileSpans[this.cells[i].type]);
                this.sprites[s].index = i;
                Tile.setSpan(this.cells[i], this.tileSpans[0]);
                this.cells[i].type = 0;
                s++;
            }
        }
    }


    /**
     * Sets every sprite and cell to level -1 with timer 0, so update finds no countdown running,
     * then repaints.
     */
    public final void reset()
    {
        int spriteLen = this.sprites.length;

        for (int i = 0; i < spriteLen; i++)
        {
            this.sprites[i].setLevel(-1);
            this.sprites[i].timer = 0;
        }

        int cellLen = this.cells.length;

        for (int i = 0; i < cellLen; i++)
        {
            this.cells[i].setLevel(-1);
            this.cells[i].timer = 0;
        }

        this.renderBoard();
    }


    public final void update()
    {
        if (this.running)
        {
            int len    = this.cells.length;
            boolean dirty = false;

            for (int i = 0; i < len; i++)
            {
                // Only cells with a positive timer count down; the step that reaches 0 fires once,
                // after which the timer > 0 test skips the cell.
                if (this.cells[i].timer > 0 && --this.cells[i].timer <= 0)
                {
                    // nextInt(7) gives 0 to 6. The odd values 1, 3 and 5 (3 in 7) lower the level
                    // by 125; the even values 0, 2, 4 and 6 (4 in 7) rotate the cell.
                    if (this.random.nextInt(7) % 2 != 0)
                    {
                        this.cells[i].setLevel(Tile.levelOf(this.cells[i]) - 125);
                    }
                    else
                    {
                        this.cells[i].rotate();
                    }
                    dirty = true;
                }
            }

            // Sprites and the buffer change only when some cell fired.
            if (dirty)
            {
                int spriteLen = this.sprites.length;

                for (int s = 0; s < spriteLen; s++)
                {
                    int idx = this.sprites[s].index;
                    // A sprite needs its own cell and the next one, so a sprite on the last cell
                    // keeps its level. Since + binds before >>, the level is (a + b) / 2 rounded
                    // down: levels 200 and 75 give 137.
                    if (idx >= 0 && idx < len && idx + 1 >= 0 && idx + 1 < len)
                        this.sprites[s].setLevel(Tile.levelOf(this.cells[idx]) + Tile.levelOf(this.cells[idx + 1]) >> 1);
                }

                this.renderBoard();
            }
        }

        this.running = !this.running;
    }


    /**
     * Each pos picks a 2×2 block at row (pos / period)·2 and column (pos % period)·2. With period
     * 7 and cols 14, pos 9 gives idx 2·14 + 2·2 = 32. setSpacing must run first, because period 0
     * makes % throw ArithmeticException.
     */
    public final void flash(int pos)
    {
        int blockColumn = pos % this.period;
        int blockRow    = pos / this.period;
        int idx;
        int row = blockRow << 1;
        idx = row * this.cols + (blockColumn << 1);
        // the strongest bump goes to the chosen neighbour, even when it lies outside the board
        int target = idx;
        int len = this.cells.length;
        // 0 keeps the block's top-left cell; 1, 2 and 3 pick the cell to the right, below, and
        // below-right, and idx follows only when that cell is below len.
        int dir = this.random.nextInt(4);

        if (dir != 0)
        {
            if (dir == 1)
            {
                target = idx + 1;
                if (target < len) idx = target;
            }
            else if (dir == 2)
            {
                target = idx + this.cols;
                if (target < len) idx = target;
            }
            else if (dir == 3)
            {
                target = idx + this.cols + 1;
                if (target < len) idx = target;
            }
        }

        if (target >= 0 && target < len) this.cells[target].bump(1500);

        // A neighbour one column over that lands in the first or last column has wrapped across a
        // row, so idx is on the board's edge and that neighbour is left alone.
        int n = idx + 1;
        // Around idx, straight neighbours get 750 and diagonal ones 250. On a 14-column board with
        // idx 13, idx + 1 = 14 gives 14 % 14 = 0, so it is skipped.
        if (n >= 0 && n < len && n % this.cols != 0) this.cells[n].bump(750);
        n = idx + 1 + this.cols;
        if (n >= 0 && n < len && n % this.cols != 0) this.cells[n].bump(250);
        n = idx + this.cols;
        // Cells straight above and below need only the range check, because they never change
        // column.
        if (n >= 0 && n < len) this.cells[n].bump(750);
        n = idx - 1 + this.cols;
        if (n >= 0 && n < len && n % this.cols != this.cols - 1) this.cells[n].bump(250);
        n = idx - 1;
        // Left-side neighbours are skipped when they land in the last column: idx 14 on 14 columns
        // gives 13, and 13 % 14 = 13.
        if (n >= 0 && n < len && n % this.cols != this.cols - 1) this.cells[n].bump(750);
        n = idx - 1 - this.cols;
        if (n >= 0 && n < len && n % this.cols != this.cols - 1) this.cells[n].bump(250);
        n = idx - this.cols;
        if (n >= 0 && n < len) this.cells[n].bump(750);
        n = idx + 1 - this.cols;
        if (n >= 0 && n < len && n % this.cols != 0) this.cells[n].bump(250);

        int sLen = this.sprites.length;

        for (int i = 0; i < sLen; i++)
        {
            int si = this.sprites[i].index;
            // Uses the same averaging as update, so sprites track their two cells.
            if (si >= 0 && si < len && si + 1 >= 0 && si + 1 < len)
                this.sprites[i].setLevel(Tile.levelOf(this.cells[si]) + Tile.levelOf(this.cells[si + 1]) >> 1);
        }

        // Repaints at once, whereas update repaints only when a timer fired.
        this.renderBoard();
    }
}
