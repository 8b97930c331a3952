// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.Font.
package javax.microedition.lcdui;

import android.graphics.Paint;

public final class Font {
    public static final int SIZE_SMALL = 8, SIZE_MEDIUM = 0;

    // Text sizes in px for small and medium: about 14 and 15 px high.
    private static final float SMALL_PX = 11, MEDIUM_PX = 12;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Font(int size) {
        paint.setTextSize(size == SIZE_SMALL ? SMALL_PX : MEDIUM_PX);
    }

    /**
     * Face and style are ignored, and any size other than SIZE_SMALL gives medium, unlike MIDP,
     * which honours all three values.
     */
    public static Font getFont(int face, int style, int size) {
        return new Font(size);
    }

    public static Font getDefaultFont() {
        return new Font(SIZE_MEDIUM);
    }

    public int getHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        return fm.descent - fm.ascent + fm.leading;
    }

    public int stringWidth(String str) {
        return Math.round(paint.measureText(str));
    }

    public int charWidth(char ch) {
        return stringWidth(String.valueOf(ch));
    }
}
