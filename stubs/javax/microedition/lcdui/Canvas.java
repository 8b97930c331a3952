// Stand-in for the MIDP 2.0 runtime class javax.microedition.lcdui.Canvas.
package javax.microedition.lcdui;

public abstract class Canvas extends Displayable {

    protected Canvas() {
    }

    // The stand-in shows no title, ticker or commands: a Canvas always covers the whole screen.
    public void setFullScreenMode(boolean mode) {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    // Runtime glue, not MIDP: AndroidInputMethod delivers the device's keys here on the UI thread.
    public void dispatchKeyPressed(int keyCode, boolean repeated) {
        if (repeated) {
            keyRepeated(keyCode);
        } else {
            keyPressed(keyCode);
        }
    }

    public void dispatchKeyReleased(int keyCode) {
    }
}
