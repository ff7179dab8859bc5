/*
 * Stand-in for the Java half of the SDK's native audio engine, which cannot be had here. It only
 * keeps the server's low-latency flag for the engine stand-in (ShadowMyAudioApi).
 */
package org.TTTRtc.voiceengine;

public class WebRtcAudioManager {
    /** Set from the server's device parameters: low latency stays off while it is true. */
    public static boolean serverForceDisableLowlatency = false;
}
