package com.bribetix.api;

/**
 * Told by the audio engine when capture fails.
 */
public interface ExternalAudioModuleCallback {
    /**
     * code is the error code of the failed capture.
     */
    void onError(int code);
}
