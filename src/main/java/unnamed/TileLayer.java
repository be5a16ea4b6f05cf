/*
 * Map layer data and its drawing: grid size, one byte of flags per tile used for movement
 * blocking, and one or more tile index arrays drawn from per-layer images. drawLayer copies a
 * block of tiles onto a drawing surface that wraps at wrapWidth and wrapHeight, through the static
 * shared graphics. sharedGraphics, images and imageCols must therefore be set before the first
 * draw.
 */
package unnamed;

public final class TileLayer
{
    public long lastUpdate;
    public long nextUpdate;
    public int primaryTileset;
    public int secondaryTileset;
    public int cols;
    public int rows;
    public int tileW;
    public int tileH;
    /**
     * Indexed row * cols + col, as Actor reads them.
     */
    public byte[] flags;
    /**
     * One array per drawn layer, each indexed row * cols + col; -1 means no tile.
     */
    public short[][] tiles;
    int layerId;
    Image2[] images;
    int[] imageCols;
    static Image2 tileImage;
    static TranslatedGraphics sharedGraphics;
    int wrapWidth;
    int wrapHeight;
    public int drawnLeft;
    public int drawnTop;
    public int drawnRight;
    public int drawnBottom;
    boolean dirty;
    public int batSet;

    public TileLayer(final int layerId) {
        this.lastUpdate = 0L;
        this.nextUpdate = 0L;
        this.layerId = layerId;
    }

    static void drawTile(final TranslatedGraphics g, final int srcX, final int srcY, final int imageWidth, final int imageHeight, final int dstX, final int dstY) {
        g.drawImageRegion(TileLayer.tileImage, srcX, srcY, imageWidth, imageHeight, false, false, dstX, dstY, 20);
    }

    void drawLayer(final int startCol, final int startRow, final int endCol, final int endRow) {
        // Destination positions use a fixed 16-pixel step (a shift by 4) and wrap modulo the
        // surface size, while the source rectangle size comes from tileW and tileH.
        final int startX = (startCol << 4) % this.wrapWidth;
        for (int layerIdx = 0; layerIdx < this.tiles.length; ++layerIdx) {
            for (int row = startRow; row <= endRow; ++row) {
                // Rows past the map are skipped, but columns are not checked, so endCol must stay
                // below cols.
                if (row < this.rows) {
                    int dstX = startX;
                    int dstY;
                    if ((dstY = (row << 4) % this.wrapHeight) >= this.wrapHeight) {
                        dstY -= this.wrapHeight;
                    }
                    for (int col = startCol; col <= endCol; ++col) {
                        final short tileValue = this.tiles[layerIdx][row * this.cols + col];
                        // Layer 19 clears each cell to white under its first layer, so empty tiles
                        // there show white.
                        if (this.layerId == 19 && layerIdx == 0) {
                            TileLayer.sharedGraphics.fillRectColored(dstX, dstY, this.tileW, this.tileH, 16777215);
                        }
                        if (tileValue != -1) {
                            // Bit 15 flips horizontally, bit 14 vertically, and the low 10 bits
                            // give the tile index; value 0x8005 with 8 tiles per image row reads
                            // source (80, 0) mirrored.
                            final boolean flipX = (tileValue & 0x8000) != 0x0;
                            final boolean flipY = (tileValue & 0x4000) != 0x0;
                            final short tileIndex = (short)(tileValue & 0x3FF);
                            final int srcX = tileIndex % this.imageCols[layerIdx] << 4;
                            final int srcY = tileIndex / this.imageCols[layerIdx] << 4;
                            TileLayer.sharedGraphics.drawImageRegion(this.images[layerIdx], srcX, srcY, this.tileW, this.tileH, flipX, flipY, dstX, dstY, 20);
                        }
                        // Wraps the destination column back to the left edge of the surface.
                        if ((dstX += this.tileW) >= this.wrapWidth) {
                            dstX -= this.wrapWidth;
                        }
                    }
                }
            }
        }
    }
}
