// Stand-in for the MIDP 2.0 runtime class javax.microedition.io.ConnectionNotFoundException.
package javax.microedition.io;

import java.io.IOException;

public class ConnectionNotFoundException extends IOException {
}
