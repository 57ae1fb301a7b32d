/*
 * Cuts source images into tile-sized pieces and creates an ItemSprite for every map cell that is
 * not empty. loadFrames builds file names from tileCounts and hands them to loadImages. loadImages
 * loads those files from the pack and slices each one into tiles, or keeps the images whole when
 * type is 2. buildCells then turns tileIndices into pixel rectangles and registers one entity per
 * cell with GameScene. The tile sizes, grid bounds, tileIndices and flags must be set before
 * loadFrames runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class SpriteSheet
{
    public short      frameCount;
    public short[]    tileCounts;
    private int[][]   cells;
    public Image[]    images;
    public byte       type;
    public byte       encoding;
    public short      startRow;
    public short      startCol;
    public short      rowCount;
    public short      colCount;
    public short      tileWidth;
    public short      tileHeight;
    public byte[][]   flags;
    public int[][]    tileIndices;

    public SpriteSheet(TileMap tilemap)
    {
        this.type = 0;
        this.encoding = 0;
        this.frameCount = 0;
        this.tileCounts = null;
        this.startRow = 0;
        this.startCol = 0;
        this.rowCount = 0;
        this.colCount = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.flags = null;
        this.tileIndices = null;
        this.images = null;
    }

    /**
     * Each record is [k, x, y, image width, image height, flag]. y uses row+1, so it is the cell's
     * bottom edge: with startRow 0, row 2 and tileHeight 16, y is 48.
     */
    private void buildCells()
    {
        this.cells = null;
        Vector vector = new Vector(10, 5);
        for (int i = 0; i <= this.rowCount - 1; i++)
        {
            for (int j = 0; j <= this.colCount - 1; j++)
            {
                // A value of -1 marks an empty cell; it produces no record.
                if (this.tileIndices[i][j] == -1)
                {
                    continue;
                }
                int k = findFrameIndex(this.tileIndices[i][j]);
                vector.addElement(new int[] {
                    k, (j + this.startCol) * this.tileWidth, (i + this.startRow + 1) * this.tileHeight, this.images[k].getWidth(), this.images[k].getHeight(), this.flags[i][j]
                });
            }

        }

        // When every cell is empty, cells stays null and no entity is added.
        if (vector.isEmpty())
        {
            return;
        }
        this.cells = new int[vector.size()][];
        vector.copyInto(this.cells);
        for (int i = 0; i < this.cells.length; i++)
        {
            GameScene.addEntity(new ItemSprite(null, null, this.cells[i], this.images));
        }

    }

    /**
     * Type 2 keeps the whole image. Otherwise a 64x32 image with 16x16 tiles gives 2 rows by 4
     * columns. Slicing happens only if tileCounts[0] is 8, and tiles are stored row by row.
     */
    public final void splitImage(Image img)
    {
        if (this.type == 2)
        {
            this.images = new Image[1];
            this.images[0] = img;
            return;
        }
        int i = img.getHeight() / this.tileHeight;
        int j = img.getWidth() / this.tileWidth;
        if (i * j != this.tileCounts[0])
        {
            return;
        }
        this.images = new Image[this.tileCounts[0]];
        for (int k = 0; k < i; k++)
            for (int l = 0; l < j; l++)
                this.images[k * j + l] = Image.createImage(img, l * this.tileWidth, k * this.tileHeight, this.tileWidth, this.tileHeight, 0);
    }

    private void loadImages(String packPath, String imgs[])
    {
        Image img[] = new Image[imgs.length];
        for (int i = 0; i < imgs.length; i++)
            img[i] = ImageUtil.loadPackedImage(packPath, imgs[i]);

        // Type 2 copies the loaded images unchanged. Other types are sliced only when the number
        // of files equals frameCount; otherwise images is left as it was.
        if (type == 2)
        {
            images = new Image[img.length];
            for (int i = 0; i < images.length; i++)
                images[i] = img[i];

        } else
        if (img.length == frameCount)
        {
            int j = 0;
            int k = 0;
            for (int i = 0; i < frameCount; i++)
                j += tileCounts[i];

            images = new Image[j];
            for (int i = 0; i < frameCount; i++)
            {
                int rows = img[i].getHeight() / tileHeight;
                int cols = img[i].getWidth() / tileWidth;
                // If a frame's grid does not match its count, the loop stops early and later slots
                // stay null.
                if (rows * cols != tileCounts[i])
                    return;
                for (int row = 0; row < rows; row++)
                {
                    for (int col = 0; col < cols; col++)
                    {
                        images[k] = Image.createImage(img[i], col * tileWidth, row * tileHeight, tileWidth, tileHeight, 0);
                        k++;
                    }

                }

            }

        }
    }

    /**
     * tileCounts {8,4} gives the names "8.png" and "4.png".
     */
    public final void loadFrames(String packPath)
    {
        String names[] = new String[tileCounts.length];
        for (int i = 0; i < names.length; i++)
            names[i] = new StringBuffer().append(tileCounts[i]).append(".png").toString();

        loadImages(packPath, names);
        buildCells();
    }

    /**
     * Returns the position of the first matching count; any value that does not match falls back
     * to 0.
     */
    private int findFrameIndex(int i)
    {
        for (int j = 0; j < tileCounts.length; j++)
        {
            if (i == tileCounts[j])
                return j;
        }

        return 0;
    }
}
