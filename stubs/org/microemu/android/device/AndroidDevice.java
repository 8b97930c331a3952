// Stand-in for the embedded emulator's class org.microemu.android.device.AndroidDevice (screen, game view and vibrator).
package org.microemu.android.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.microemu.android.MicroEmulatorService;
import org.microemu.android.device.ui.AndroidCanvasView;
import org.microemu.device.EmulatorContext;

public class AndroidDevice {

    private final EmulatorContext emulatorContext;

    private final MicroEmulatorService service;

    // The game view, made on the UI thread when a Canvas first becomes current.
    private volatile AndroidCanvasView view;

    public AndroidDevice(EmulatorContext emulatorContext, MicroEmulatorService service) {
        this.emulatorContext = emulatorContext;
        this.service = service;
    }

    public AndroidDeviceDisplay getDeviceDisplay() {
        return (AndroidDeviceDisplay) emulatorContext.getDeviceDisplay();
    }

    // From any thread: hands the game view to the service on the UI thread.
    public void showGameView() {
        service.post(() -> {
            if (view == null) {
                view = new AndroidCanvasView(service, getDeviceDisplay());
            }
            service.setContentView(view);
        });
    }

    // Copies a region of the canvas buffer to the same place on the screen, then asks the view (if any) to repaint.
    public void flushGraphics(Bitmap buffer, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        buffer.getPixels(pixels, 0, width, x, y, width, height);
        Bitmap screen = getDeviceDisplay().getScreen();
        synchronized (screen) {
            screen.setPixels(pixels, 0, width, x, y, width, height);
        }
        AndroidCanvasView view = this.view;
        if (view != null) {
            view.flushGraphics();
        }
    }

    // Display.vibrate: 0 stops; false when the device has no vibrator.
    public boolean vibrate(int duration) {
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        if (!vibrator.hasVibrator()) {
            return false;
        }
        if (duration == 0) {
            vibrator.cancel();
        } else {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        return true;
    }
}
