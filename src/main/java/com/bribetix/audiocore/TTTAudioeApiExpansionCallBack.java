package com.bribetix.audiocore;

/**
 * Lets the rest of the SDK follow the audio engine: start, capture, PCM and encoded frames.
 */
public interface TTTAudioeApiExpansionCallBack {
    void handleMessageAudioInit();

    /**
     * true when capture starts, and false when the last matching stopCapture ends it.
     */
    void handleMessageAudioCapture(boolean start);

    void onRecordPCMDataProccessed(byte[] data, int offset, int sizeInBytes, int samplingFreq, boolean isStereo);

    void onPlaybackPCMData(byte[] data, int offset, int sizeInBytes, int samplingFreq, boolean isStereo);

    /**
     * Called with each encoded frame before the AudioSenders get it.
     */
    void encodedAudioCallBack(byte[] data);

    void notifyAudioplayFinish(int trackId);
}
