/*
 * Stand-in for the Java half of the SDK's native audio engine, which cannot be had here. It
 * records nothing: it keeps the capture state that the engine stand-in (ShadowMyAudioApi) starts
 * and stops, and the source a recording takes.
 */
package org.TTTRtc.voiceengine;

import android.media.MediaRecorder.AudioSource;

import com.bribetix.api.ExternalAudioModule;

public class WebRtcAudioRecord {
    public static int capturedDataSize = 0;
    public static boolean isCapturing = false;
    public static boolean serverForceDisableBuiltInAgc = false;
    public static boolean serverForceDisableBuiltInNs = false;

    private static boolean forceUseMic = false;
    private static boolean forceDisableUseVoip = false;
    private static int audioSource = AudioSource.VOICE_COMMUNICATION;
    private static ExternalAudioModule.RecordErrInfo recInfo = new ExternalAudioModule.RecordErrInfo();

    public static void setForceUseMic(boolean force) {
        forceUseMic = force;
    }

    public static void setForceDisableUseVoip(boolean disable) {
        forceDisableUseVoip = disable;
    }

    private static int wantedSource() {
        return forceUseMic || forceDisableUseVoip ? AudioSource.MIC : AudioSource.VOICE_COMMUNICATION;
    }

    /** Called by the engine: a new recording from the wanted source, unless one runs. */
    public static void startRecording() {
        if (isCapturing)
            return;
        audioSource = wantedSource();
        recInfo = new ExternalAudioModule.RecordErrInfo();
        isCapturing = true;
    }

    public static void stopRecording() {
        isCapturing = false;
    }

    public static boolean needRestartCapture() {
        return isCapturing && audioSource != wantedSource();
    }

    /** 1 when recording for voice communication, 0 from the plain mic. */
    public static int recordMode() {
        return audioSource == AudioSource.VOICE_COMMUNICATION ? 1 : 0;
    }

    public static ExternalAudioModule.RecordErrInfo getRecinfo() {
        return recInfo;
    }
}
