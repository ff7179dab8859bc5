package com.bribetix.library;

/**
 * Settings and counters shared by the whole SDK.
 */
public class GlobalConfig {
    /** startCapture calls not yet matched by a stopCapture. */
    public static int mAudioCapStartCount = 0;
}
