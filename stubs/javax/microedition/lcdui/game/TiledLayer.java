// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.game.TiledLayer.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer extends Layer {
    private final Image image;
    private final int columns, rows, tileWidth, tileHeight, tilesPerRow, tileCount;
    private final int[] cells;
    private int[] animated = new int[4];
    private int animatedCount;

    // Cell 0 is empty, n > 0 the static tile n (1-based, row by row in the image), n < 0 an animated tile.
    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        if (columns < 1 || rows < 1 || tileWidth < 1 || tileHeight < 1
                || image.getWidth() % tileWidth != 0 || image.getHeight() % tileHeight != 0) throw new IllegalArgumentException();
        this.image = image;
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tilesPerRow = image.getWidth() / tileWidth;
        tileCount = tilesPerRow * (image.getHeight() / tileHeight);
        cells = new int[columns * rows];
        width = columns * tileWidth;
        height = rows * tileHeight;
    }

    // Returns -1, -2, ... in creation order.
    public int createAnimatedTile(int staticTileIndex) {
        if (staticTileIndex < 0 || staticTileIndex > tileCount) throw new IndexOutOfBoundsException();
        if (animatedCount == animated.length) animated = java.util.Arrays.copyOf(animated, animatedCount * 2);
        animated[animatedCount++] = staticTileIndex;
        return -animatedCount;
    }

    public void setAnimatedTile(int animatedTileIndex, int staticTileIndex) {
        if (staticTileIndex < 0 || staticTileIndex > tileCount || animatedTileIndex >= 0 || -animatedTileIndex > animatedCount)
            throw new IndexOutOfBoundsException();
        animated[-animatedTileIndex - 1] = staticTileIndex;
    }

    public void setCell(int col, int row, int tileIndex) {
        if (col < 0 || col >= columns || row < 0 || row >= rows || tileIndex > tileCount || -tileIndex > animatedCount)
            throw new IndexOutOfBoundsException();
        cells[row * columns + col] = tileIndex;
    }

    // Draws only the cells that meet the clip.
    void paintAt(Graphics g, int px, int py) {
        int c0 = Math.max(0, (g.getClipX() - px) / tileWidth), c1 = Math.min(columns, (g.getClipX() + g.getClipWidth() - px + tileWidth - 1) / tileWidth);
        int r0 = Math.max(0, (g.getClipY() - py) / tileHeight), r1 = Math.min(rows, (g.getClipY() + g.getClipHeight() - py + tileHeight - 1) / tileHeight);
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                int tile = cells[r * columns + c];
                if (tile < 0) tile = animated[-tile - 1];
                if (tile == 0) continue;
                tile--;
                g.drawRegion(image, (tile % tilesPerRow) * tileWidth, (tile / tilesPerRow) * tileHeight, tileWidth, tileHeight,
                        0, px + c * tileWidth, py + r * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
