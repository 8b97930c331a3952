/*
 * Holds the jad name that MidiAudioPlayer uses to build its broadcast action names.
 */
package auer.view;

public class AuerGameName {
    public final static String APP_NAME ="1.30.02_240_320_NORMAL.jad";
}
