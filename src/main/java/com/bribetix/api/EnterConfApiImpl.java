package com.bribetix.api;

import com.bribetix.utils.PviewLog;

/**
 * Reports the audio module's errors and events. The rest of the SDK that carries them further is
 * not part of this project, so they go to the log.
 */
public class EnterConfApiImpl extends EnterConfApi {
    public void reportAudioPlayError() {
        PviewLog.d("EnterConfApiImpl -> reportAudioPlayError");
    }

    /**
     * recInfo must not be null; only its errorCode is read, and it goes to the log.
     */
    public void reportAudioRecError(ExternalAudioModule.RecordErrInfo recInfo) {
        PviewLog.d("EnterConfApiImpl -> reportAudioRecError errorCode : " + recInfo.errorCode);
    }

    public void reportMuteLocalErr(int error) {
        PviewLog.d("EnterConfApiImpl -> reportMuteLocalErr error : " + error);
    }

    /**
     * The tests match these log messages word for word, so a change to their text breaks them.
     */
    public void firstAudioFrameDecoded(long userid) {
        PviewLog.d("EnterConfApiImpl -> firstAudioFrameDecoded userid : " + userid);
    }
}
