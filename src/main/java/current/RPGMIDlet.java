/*
 * MIDlet entry point that publishes itself through a static instance field. On the first startApp
 * it fetches the Display and runs a TitleCanvas on a new thread.
 */
package current;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PartyManager;
import unnamed.DataCache;
import unnamed.TitleCanvas;

public class RPGMIDlet extends MIDlet {
    /**
     * Assigned in the constructor, so it refers to the most recently constructed MIDlet.
     */
    public static RPGMIDlet instance;

    public PartyManager partyManager;
    public DataCache dataLoader;

    public Display display;
    public TitleCanvas gameTask;

    public RPGMIDlet() {
        instance = this;
    }

    public final void startGameThread() {
        gameTask = new TitleCanvas();
        Thread thread = new Thread(gameTask);
        thread.start();
    }
    
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    @Override
    public void destroyApp(boolean unconditional) {
    }
    
    @Override
    public void pauseApp() {
    }

    @Override
    public void startApp() throws MIDletStateChangeException {
        // The null check makes this run once, so a later startApp after pauseApp starts no second
        // game thread.
        if (display == null) {
            display = Display.getDisplay(this);
            startGameThread();
        }
    }
}
