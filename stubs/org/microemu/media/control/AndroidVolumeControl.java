// Stand-in for the embedded emulator's class org.microemu.media.control.AndroidVolumeControl.
package org.microemu.media.control;

import android.content.Context;
import android.media.AudioManager;

import javax.microedition.media.control.VolumeControl;

import org.microemu.android.MicroEmulatorService;

// The level (0..100) is the volume of STREAM_MUSIC, which MidiAudioPlayer plays on, scaled to the
// stream's range: all players share it, and players hand out a new control on every call.
public class AndroidVolumeControl implements VolumeControl {

    public int setLevel(int level) {
        AudioManager audio = audio();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        level = Math.max(0, Math.min(100, level));
        int current = getLevel();
        // Rounds away from the current level, so a step of one still moves the stream a notch.
        if (level != current) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                    level < current ? level * max / 100 : (level * max + 99) / 100, 0);
        }
        return getLevel();
    }

    public int getLevel() {
        AudioManager audio = audio();
        return Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f
                / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    private static AudioManager audio() {
        return (AudioManager) MicroEmulatorService.context.getSystemService(Context.AUDIO_SERVICE);
    }
}
