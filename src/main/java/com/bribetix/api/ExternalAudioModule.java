/*
 * Plain holders with public fields and no behaviour: receive statistics per remote user, local
 * send statistics, echo-cancellation parameters and a capture error code, each filled in and read
 * by other code.
 */
package com.bribetix.api;

/**
 * The data the audio engine reports back.
 */
public class ExternalAudioModule {
    public static class AudioStatistics {
        public int lossRate;
        public int bufferDuration;
        public int decodedLength;
        public int fractionLost;
        public int cartonMs;
        public int cartonMsDiff;
        public int cartonCount;
        public int ssrc;
        public int recvLength;
        public int rttMs;
    }

    public static class LocalAudioStatistics {
        public int ssrc;
        public int fractionLost;
        public int rttMs;
        public int encodeDataSize;
    }

    public static class AecParams {
        public boolean valid;
        public String model;
        public int open_delay_estimate;
        public int delay_estimate;
        public int offset;
        public int pre_offset;
        public int voip_play;
        public int voip_record;
    }

    /**
     * A new instance has errorCode 0, and EnterConfApiImpl.reportAudioRecError only logs the code.
     */
    public static class RecordErrInfo {
        public int errorCode;
    }
}
