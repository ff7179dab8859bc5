package com.bribetix.broadcast;

import android.content.Context;
import android.media.AudioManager;

/**
 * Follows the headsets and the audio focus for the audio module.
 */
public class HeadSetReceiver {
    /**
     * One shared listener, so abandonAudioFocus gives up the same registration that
     * requestAudioFocus made; focus changes are ignored.
     */
    private static final AudioManager.OnAudioFocusChangeListener sFocusListener = focusChange -> { };
    private static AudioManager sFocusManager = null;

    /**
     * VoIP plays through the speakerphone unless a wired or Bluetooth headset is on.
     */
    public static void autoSetHeadsetOn(AudioManager audioManager, boolean voip) {
        boolean headset = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()
                || audioManager.isBluetoothScoOn();
        // Outside VoIP the speakerphone is always turned off.
        audioManager.setSpeakerphoneOn(voip && !headset);
    }

    public static synchronized void requestAudioFocus(Context context) {
        // Kept so that abandonAudioFocus uses the same manager; a second request replaces it.
        sFocusManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Transient focus on the voice-call stream, as a call takes it.
        sFocusManager.requestAudioFocus(sFocusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Gives back the focus that requestAudioFocus took, if any.
     */
    public static synchronized void abandonAudioFocus() {
        if (sFocusManager != null) {
            sFocusManager.abandonAudioFocus(sFocusListener);
            sFocusManager = null;
        }
    }
}
