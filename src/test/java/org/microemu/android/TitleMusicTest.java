/*
 * Waits up to 30 seconds after start for the title MIDI to be the started background music. It
 * then checks that this Player is a MidiAudioPlayer whose wrapped MediaPlayer is started and set
 * to loop, according to the Robolectric shadow.
 */
package org.microemu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import javax.microedition.media.MidiAudioPlayer;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.Level;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleMusicTest {

	@Test
	public void titleMusicPlaysInAMidiAudioPlayer() throws Exception {
		AppHost host = AppHost.start();
		host.waitFor(() -> "title.mid".equals(Level.bgmName) && Level.bgmPlayer != null
				&& Level.bgmPlayer.getState() == Player.STARTED, 30000);
		assertTrue(Level.bgmPlayer instanceof MidiAudioPlayer);
		MediaPlayer media = mediaPlayer(Level.bgmPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
		assertTrue(media.isLooping());
	}

	/**
	 * Pulls the wrapped MediaPlayer out of MidiAudioPlayer's private player field, because the
	 * shadow state can only be read from that object.
	 */
	private static MediaPlayer mediaPlayer(Player player) throws ReflectiveOperationException {
		Field field = MidiAudioPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(player);
	}
}
