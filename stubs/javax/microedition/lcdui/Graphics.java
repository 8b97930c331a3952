// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.Graphics.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class Graphics {
    public static final int HCENTER = 1, LEFT = 4, TOP = 16;

    private final Canvas canvas;
    private final Paint fill = new Paint();
    private final Paint text = new Paint();
    private final Matrix matrix = new Matrix();
    private final Rect src = new Rect(), dst = new Rect();
    private Font font;
    private int color;
    private int clipX, clipY, clipW, clipH;

    // Draws into target (mutable, ARGB_8888); the clip starts as the whole bitmap.
    public Graphics(Bitmap target) {
        canvas = new Canvas(target);
        fill.setStyle(Paint.Style.FILL);
        setFont(Font.getDefaultFont());
        setColor(0);
        setClip(0, 0, target.getWidth(), target.getHeight());
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        fill.setColor(0xFF000000 | color);
        text.setColor(0xFF000000 | color);
    }

    public void setColor(int red, int green, int blue) {
        if (((red | green | blue) & ~0xFF) != 0) throw new IllegalArgumentException();
        setColor((red << 16) | (green << 8) | blue);
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        font = f == null ? Font.getDefaultFont() : f;
        text.set(font.paint);
        text.setColor(0xFF000000 | color);
    }

    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = Math.max(0, width);
        clipH = Math.max(0, height);
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
    }

    public void clipRect(int x, int y, int width, int height) {
        int x1 = Math.max(x, clipX), y1 = Math.max(y, clipY);
        int x2 = (int) Math.min((long) x + width, clipX + clipW), y2 = (int) Math.min((long) y + height, clipY + clipH);
        setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width > 0 && height > 0) canvas.drawRect(x, y, x + width, y + height, fill);
    }

    // The outline covers width + 1 by height + 1 pixels.
    public void drawRect(int x, int y, int width, int height) {
        if (width < 0 || height < 0) return;
        canvas.drawRect(x, y, x + width + 1, y + 1, fill);
        canvas.drawRect(x, y + height, x + width + 1, y + height + 1, fill);
        canvas.drawRect(x, y, x + 1, y + height + 1, fill);
        canvas.drawRect(x + width, y, x + width + 1, y + height + 1, fill);
    }

    public void drawString(String str, int x, int y, int anchor) {
        // Only HCENTER moves the text; RIGHT, BOTTOM and BASELINE are drawn as TOP|LEFT and no
        // anchor is rejected. MIDP places text by each anchor and throws IllegalArgumentException
        // for an invalid one.
        if (anchor == 0) anchor = TOP | LEFT;
        if ((anchor & HCENTER) != 0) x -= font.stringWidth(str) / 2;
        Paint.FontMetricsInt fm = font.paint.getFontMetricsInt();
        canvas.drawText(str, x, y - fm.ascent, text);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
        drawString(str.substring(offset, offset + len), x, y, anchor);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        drawString(String.valueOf(character), x, y, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        drawString(new String(data, offset, length), x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    // transform takes the Sprite.TRANS_* values; used by the lcdui.game layers.
    public void drawRegion(Image img, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        // Only HCENTER shifts the image, and the source region is not checked against the image.
        // MIDP honours the RIGHT, VCENTER and BOTTOM anchors and throws IllegalArgumentException
        // for a region outside the image.
        if (anchor == 0) anchor = TOP | LEFT;
        boolean swap = transform >= 4;
        int w = swap ? height : width;
        if ((anchor & HCENTER) != 0) x -= w / 2;
        src.set(xSrc, ySrc, xSrc + width, ySrc + height);
        if (transform == 0) {
            dst.set(x, y, x + width, y + height);
            canvas.drawBitmap(img.getBitmap(), src, dst, null);
            return;
        }
        // (u, v) in the region: a = u or width - u (mirrored), b = v or height - v; (a, b) or (b, a) when rotated by 90/270.
        float sa = (transform & 2) != 0 ? -1 : 1, ca = (transform & 2) != 0 ? width : 0;
        float sb = (transform & 1) != 0 ? -1 : 1, cb = (transform & 1) != 0 ? height : 0;
        if (swap) matrix.setValues(new float[] {0, sb, cb + x, sa, 0, ca + y, 0, 0, 1});
        else matrix.setValues(new float[] {sa, 0, ca + x, 0, sb, cb + y, 0, 0, 1});
        dst.set(0, 0, width, height);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(img.getBitmap(), src, dst, null);
        canvas.restore();
    }

    // Pixel (i, j) of the area is rgbData[offset + i + j * scanlength]; scanlength may be 0 or 1.
    public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) return;
        int[] pixels = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = rgbData[offset + i + j * scanlength];
                pixels[j * width + i] = processAlpha ? p : p | 0xFF000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, x, y, null);
        bitmap.recycle();
    }
}
