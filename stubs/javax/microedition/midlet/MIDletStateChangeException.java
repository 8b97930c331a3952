// Stand-in for the MIDP 2.0 runtime class javax.microedition.midlet.MIDletStateChangeException.
package javax.microedition.midlet;

public class MIDletStateChangeException extends Exception {
}
