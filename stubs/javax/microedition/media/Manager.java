// Stand-in for the MIDP 2.0 runtime class javax.microedition.media.Manager.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    private Manager() {
    }

    // Every content type goes to the project's MidiAudioPlayer: Android's MediaPlayer finds the format itself.
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new MediaException("no stream for " + type);
        }
        MidiAudioPlayer player = new MidiAudioPlayer();
        if (!player.open(stream, type)) {
            throw new MediaException("cannot open " + type);
        }
        return player;
    }
}
