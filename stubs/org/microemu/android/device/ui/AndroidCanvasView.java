// Stand-in for the embedded emulator's class org.microemu.android.device.ui.AndroidCanvasView (the game view).
package org.microemu.android.device.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.microemu.android.device.AndroidDeviceDisplay;
import org.microemu.android.util.AndroidRepaintListener;

// Shows the device screen scaled to fit its bounds, centred, keeping the aspect ratio.
public class AndroidCanvasView extends View implements AndroidRepaintListener {

    private final AndroidDeviceDisplay display;

    public AndroidCanvasView(Context context, AndroidDeviceDisplay display) {
        super(context);
        this.display = display;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap screen = display.getScreen();
        float scale = Math.min(getWidth() / (float) screen.getWidth(), getHeight() / (float) screen.getHeight());
        canvas.save();
        canvas.translate((getWidth() - screen.getWidth() * scale) / 2, (getHeight() - screen.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        synchronized (screen) {
            canvas.drawBitmap(screen, 0, 0, null);
        }
        canvas.restore();
    }

    // Nothing runs between flushes, so there is nothing to stop.
    public void onPause() {
    }

    public void onResume() {
        postInvalidate();
    }

    // From the game thread after each flush.
    public void flushGraphics() {
        postInvalidate();
    }
}
