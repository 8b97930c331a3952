// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.Image.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public class Image {
    private final Bitmap bitmap;
    private final boolean mutable;

    private Image(Bitmap bitmap, boolean mutable) {
        this.bitmap = bitmap;
        this.mutable = mutable;
    }

    public static Image createImage(String name) throws IOException {
        InputStream in = MIDletBridge.getResourceAsStream(Image.class, name);
        if (in == null) throw new IOException("no resource " + name);
        try {
            return createImage(in);
        } finally {
            in.close();
        }
    }

    // A null stream decodes to nothing and gives IOException too.
    public static Image createImage(InputStream stream) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        // No null check is made here, unlike MIDP, which throws NullPointerException for a null
        // stream.
        Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
        if (decoded == null) throw new IOException("cannot decode image");
        if (decoded.getConfig() != Bitmap.Config.ARGB_8888) decoded = decoded.copy(Bitmap.Config.ARGB_8888, false);
        return new Image(decoded, false);
    }

    // Mutable, white and opaque.
    public static Image createImage(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        return new Image(b, true);
    }

    public Graphics getGraphics() {
        if (!mutable) throw new IllegalStateException();
        return new Graphics(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    // Non-premultiplied ARGB: transparent pixels have alpha 0, opaque white is -1.
    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    public android.graphics.Bitmap getBitmap() {
        return bitmap;
    }
}
