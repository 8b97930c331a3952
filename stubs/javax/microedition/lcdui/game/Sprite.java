// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.game.Sprite.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public static final int TRANS_NONE = 0, TRANS_MIRROR_ROT180 = 1, TRANS_MIRROR = 2, TRANS_ROT180 = 3,
            TRANS_MIRROR_ROT270 = 4, TRANS_ROT90 = 5, TRANS_ROT270 = 6, TRANS_MIRROR_ROT90 = 7;

    private Image image;
    private int frameWidth, frameHeight, columns, frameCount;
    private int[] sequence;
    private boolean customSequence;
    private int index, refX, refY, transform;

    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        setImage(image, frameWidth, frameHeight);
    }

    // Frames are the frameWidth x frameHeight cells of img, numbered row by row. With fewer frames than
    // before, the frame sequence reverts to the default and the current frame to 0.
    public void setImage(Image img, int fw, int fh) {
        if (fw < 1 || fh < 1 || img.getWidth() % fw != 0 || img.getHeight() % fh != 0) throw new IllegalArgumentException();
        int rx = x + refInFrame(true), ry = y + refInFrame(false);
        int count = (img.getWidth() / fw) * (img.getHeight() / fh);
        if (count < frameCount) {
            customSequence = false;
            index = 0;
        }
        image = img;
        frameWidth = fw;
        frameHeight = fh;
        columns = img.getWidth() / fw;
        frameCount = count;
        if (!customSequence) {
            sequence = new int[count];
            for (int i = 0; i < count; i++) sequence[i] = i;
        }
        place(rx, ry);
    }

    public void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }

    public void setFrameSequence(int[] seq) {
        index = 0;
        customSequence = true;
        if (seq.length < 1) throw new IllegalArgumentException();
        for (int f : seq) if (f < 0 || f >= frameCount) throw new ArrayIndexOutOfBoundsException();
        sequence = seq.clone();
    }

    // Index into the frame sequence.
    public final int getFrame() {
        return index;
    }

    public void setFrame(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= sequence.length) throw new IndexOutOfBoundsException();
        index = sequenceIndex;
    }

    public void nextFrame() {
        index = (index + 1) % sequence.length;
    }

    // The reference pixel stays where it is on screen; width and height become the transformed ones.
    public void setTransform(int t) {
        if (t < 0 || t > 7) throw new IllegalArgumentException();
        int rx = x + refInFrame(true), ry = y + refInFrame(false);
        transform = t;
        place(rx, ry);
    }

    // Sizes the layer for the current transform and moves it so the reference pixel is at (rx, ry).
    private void place(int rx, int ry) {
        width = transform < 4 ? frameWidth : frameHeight;
        height = transform < 4 ? frameHeight : frameWidth;
        x = rx - refInFrame(true);
        y = ry - refInFrame(false);
    }

    // Where the reference pixel lies in the transformed frame (same mapping as Graphics.drawRegion).
    private int refInFrame(boolean wantX) {
        int a = (transform & 2) != 0 ? frameWidth - 1 - refX : refX;
        int b = (transform & 1) != 0 ? frameHeight - 1 - refY : refY;
        return (transform < 4) == wantX ? a : b;
    }

    void paintAt(Graphics g, int px, int py) {
        int frame = sequence[index];
        g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight, frameWidth, frameHeight,
                transform, px, py, Graphics.TOP | Graphics.LEFT);
    }
}
