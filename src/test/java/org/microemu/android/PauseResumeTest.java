/*
 * Starts the app and waits up to 30 seconds for the title MIDI to be playing, then pauses and
 * resumes through the host's controller. After pause, the Player must be prefetched, its wrapped
 * MediaPlayer paused according to the Robolectric shadow, and the game layout empty. After resume,
 * both players must be started again, and the service's content view must be back as the layout's
 * only child.
 */
package org.microemu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.ViewGroup;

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
public class PauseResumeTest {

	@Test
	public void pauseStopsMusicAndRemovesGameViewResumeBringsThemBack() throws Exception {
		AppHost host = AppHost.start();
		host.waitFor(() -> "title.mid".equals(Level.bgmName) && Level.bgmPlayer != null
				&& Level.bgmPlayer.getState() == Player.STARTED, 30000);
		Player music = Level.bgmPlayer;
		MediaPlayer media = mediaPlayer(music);
		ViewGroup gameArea = (ViewGroup) host.activity.findViewById(R.id.gameLayout);
		assertEquals(1, gameArea.getChildCount());
		assertSame(host.service.getContentView(), gameArea.getChildAt(0));

		host.controller.pause();
		host.idle();
		assertEquals(Player.PREFETCHED, music.getState());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(media).getState());
		assertEquals(0, gameArea.getChildCount());

		host.controller.resume();
		host.idle();
		assertEquals(Player.STARTED, music.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());
		assertEquals(1, gameArea.getChildCount());
		assertSame(host.service.getContentView(), gameArea.getChildAt(0));
	}

	/**
	 * Reads MidiAudioPlayer's private player field by reflection, because the test needs the
	 * shadow of that exact MediaPlayer object; field.get throws if player is not a
	 * MidiAudioPlayer.
	 */
	private static MediaPlayer mediaPlayer(Player player) throws ReflectiveOperationException {
		Field field = MidiAudioPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(player);
	}
}
