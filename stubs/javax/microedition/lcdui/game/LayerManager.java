// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.game.LayerManager.
package javax.microedition.lcdui.game;

import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;

public class LayerManager {
    // Index 0 is the top layer, painted last.
    private final ArrayList<Layer> layers = new ArrayList<>();
    private int viewX, viewY, viewWidth = Integer.MAX_VALUE, viewHeight = Integer.MAX_VALUE;

    public LayerManager() {
    }

    // Adds the layer at the bottom (removing it first if already present).
    public void append(Layer l) {
        layers.remove(l);
        layers.add(l);
    }

    public void setViewWindow(int x, int y, int width, int height) {
        if (width < 0 || height < 0) throw new IllegalArgumentException();
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    // The view window's origin goes to (x, y) and painting is clipped to the window; g's clip is restored afterwards.
    public void paint(Graphics g, int x, int y) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, viewWidth, viewHeight);
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (l.visible) l.paintAt(g, l.x - viewX + x, l.y - viewY + y);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
