package com.bribetix.api;

/**
 * Carries the local audio stream to the network. The caller hands it to MyAudioApi.addAudioSender.
 */
public interface AudioSender {
    /**
     * Gets each encoded local frame, after the expansion's encodedAudioCallBack has seen the same
     * frame.
     */
    void pushEncodedAudioData(byte[] data);

    void sendNACKData(byte[] data, int len, long userid);

    void sendRTCPData(byte[] data, int len, long userid);

    void SetAudioFractionLoss(int fraction_loss);
}
