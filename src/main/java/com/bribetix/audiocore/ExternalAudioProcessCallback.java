package com.bribetix.audiocore;

/**
 * Receives captured and playback PCM frames while record or play mixing is on.
 */
public interface ExternalAudioProcessCallback {
    /**
     * data is the engine's whole buffer; only sizeInBytes bytes from offset are the frame.
     */
    void onRecordPCMData(byte[] data, int offset, int sizeInBytes, int samplingFreq, boolean isStereo);

    void onPlaybackPCMData(byte[] data, int offset, int sizeInBytes, int samplingFreq, boolean isStereo);
}
