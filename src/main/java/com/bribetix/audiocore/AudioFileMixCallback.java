/*
 * Callback interface for a background music file's decoding and playout: end of file, its
 * duration, seconds played, playout errors and buffering start and end.
 */
package com.bribetix.audiocore;

/**
 * Hears the background music file (the reserved track -1).
 */
public interface AudioFileMixCallback {
    enum AudioFileMixStatus {
        AudioFileMixStatus_eof
    }

    void OnAudioDecoderStatus(AudioFileMixStatus status);

    void OnReportFileDuration(int duration);

    void OnReportPlayoutSeconds(int seconds);

    void OnReportPlayoutError();

    void OnBufferingBegin();

    void OnBufferingEnd();
}
