// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.game.Layer.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;

public abstract class Layer {
    int x, y, width, height;
    boolean visible = true;

    Layer() {
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    // Draws at the layer's position; hidden layers draw nothing.
    public void paint(Graphics g) {
        if (visible) paintAt(g, x, y);
    }

    // Draws the layer with its upper-left corner at (px, py) in g's coordinates.
    abstract void paintAt(Graphics g, int px, int py);
}
