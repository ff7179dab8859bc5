/*
 * Wraps a native audio engine in a single shared instance. Most public commands are packed into
 * numbered messages and posted to one background looper thread, whose handler calls the matching
 * private native method in the order the messages were posted. Some getters and setters call
 * native code directly on the caller's thread. The native side calls back into the private On*,
 * EncodedAudio and SetAudioFractionLoss methods, which pass PCM from two direct buffers to the
 * registered callbacks, fill statistics objects, and send encoded, NACK and RTCP data to each
 * weakly held AudioSender. getInstance queues initialization first, and file-mixing events are
 * forwarded only for track id -1.
 */
package com.bribetix.audiocore;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.bribetix.api.AudioSender;
import com.bribetix.api.EnterConfApi;
import com.bribetix.api.EnterConfApiImpl;
import com.bribetix.api.ExternalAudioModule;
import com.bribetix.api.ExternalAudioModuleCallback;
import com.bribetix.audiocore.utils.AssertUtils;
import com.bribetix.broadcast.HeadSetReceiver;
import com.bribetix.library.GlobalConfig;
import com.bribetix.utils.PviewLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.TTTRtc.voiceengine.WebRtcAudioManager;
import org.TTTRtc.voiceengine.WebRtcAudioRecord;

/**
 * The native engine reaches this class through the instance passed to Initialize, and calls its
 * private callback methods by name, so renaming or changing the signature of any On* method breaks
 * those calls.
 */
public class MyAudioApi implements ExternalAudioModuleCallback{
    /**
     * Message codes 0 to 20 control capture, playout and routing, and codes 101 to 112 drive the
     * file and effect mixer. Each code must match a case in the handler switch to have any effect.
     */
    private static final int MYAUDIO_INITIALIZE = 0;
    private static final int MYAUDIO_START_CAPTURE = 1;
    private static final int MYAUDIO_STOP_CAPTURE = 2;
    private static final int MYAUDIO_START_PLAY = 3;
    private static final int MYAUDIO_STOP_PLAY = 4;
    private static final int MYAUDIO_PAUSE = 5;
    private static final int MYAUDIO_RESUME = 6;
    private static final int MYAUDIO_SET_HEADSET_STATUS = 7;
    private static final int MYAUDIO_SET_DELAY_OFFSET = 8;
    private static final int MYAUDIO_PAUSE_RECORD = 9;
    private static final int MYAUDIO_RESUME_RECORD = 10;
    private static final int MYAUDIO_RESTARTPLAYBACK = 11;
    private static final int MYAUDIO_RESET_SEND_NACKLIST = 12;   // reset
    private static final int MYAUDIO_RESTARTP_RECORD = 13; // restar audio rec
    private static final int MYAUDIO_START_PLAYMIX = 14;
    private static final int MYAUDIO_STOP_PLAYMIX = 15;

    private static final int MYAUDIO_EABLE_EARBACK = 16;

    private static final int MYAUDIO_USE_HIGH_QUALITY_AUDIO = 17;
    private static final int MYAUDIO_SET_SEND_CODEC         = 18;

    private static final int MYAUDIO_SET_FORCE_USE_OPENSL   = 19;
    private static final int MYAUDIO_AUDIO_SOLO_VOL         = 20;

    private static final int MYAUDIO_AUDIO_FILE_PLAY = 101;
    private static final int MYAUDIO_AUDIO_FILE_STOP = 102;
    private static final int MYAUDIO_AUDIO_FILE_PITCH = 103;
    private static final int MYAUDIO_AUDIO_FILE_PAUSE = 104;
    private static final int MYAUDIO_AUDIO_FILE_RESUME = 105;
    private static final int MYAUDIO_AUDIO_FILE_VOL_SCALE = 106;
    private static final int MYAUDIO_AUDIO_FILE_SEEK = 107;
    private static final int MYAUDIO_AUDIO_FILE_STOP_ALL_EFFECT = 108;
    private static final int MYAUDIO_AUDIO_FILE_PAUSE_ALL_EFFECT = 109;
    private static final int MYAUDIO_AUDIO_FILE_RESUME_ALL_EFFECT = 110;
    private static final int MYAUDIO_AUDIO_FILE_SET_ALL_EFFECT_VOL = 111;
    private static final int MYAUDIO_AUDIO_FILE_FINISHED = 112;

    /**
     * The single-file mixing API passes this id to the effect methods. The native decoder
     * callbacks compare trackId with the literal -1, so changing this constant would stop file
     * events from reaching AudioFileMixCallback.
     */
    private static final int RESERVED_ID_FOR_FILE_PLAY = -1;

    /**
     * stopRecordMix passes these when it disables record mixing, and stopPlayMix sends the same -1
     * values as literals.
     */
    private static final int PREFERED_OUTPUT_BYTES_UNCHANGE = -1;
    private static final int PREFERED_SAMPLE_RATE_UNCHANGE  = -1;

    /**
     * START_CAPTURE passes the literal mode 3 to SetAgcConfig, which is the same value as
     * MYAUDIO_AGC_ADAPTIVEDIGITAL.
     */
    private static final int MYAUDIO_AGC_MODE_UNCHANGED =     0;
    private static final int MYAUDIO_AGC_DEFAULT = 1;   // default agc mode
    private static final int MYAUDIO_AGC_ADAPTIVEANALOG = 2;
    private static final int MYAUDIO_AGC_ADAPTIVEDIGITAL = 3;
    private static final int MYAUDIO_AGC_FIXEDDIGITAL = 4;

    /**
     * adjustAudioSoloVolumeScale and setEffectsVolume check against the literal 1.0 instead of
     * these constants.
     */
    public static final float AUDIO_SOLO_VOLUME_MAX_VAULE = 1.0f;
    public static final float AUDIO_FILE_VOLUME_MAX_VAULE = 1.0f;
    /**
     * startAudioFileMixing uses this gain. It holds the value after the ×1.5 scaling in
     * adjustAudioFileVolumeScale, so the default 0.5 represents an input of about 0.33.
     */
    private float audioFileMixingScale = 0.5f;

    private Context mContext;
    /**
     * The INITIALIZE case passes this static instance to native Initialize, and that is how native
     * callbacks reach this object.
     */
    private static MyAudioApi mAudioApi = null;

    /**
     * Weak references keep a registration from holding the caller in memory. Once the referent is
     * collected, PCM and file-mix events for it stop without any error.
     */
    private WeakReference<ExternalAudioProcessCallback> mProcessCallback;
    private WeakReference<AudioFileMixCallback> mAudioFileMixCallback;
    /**
     * This callback is held strongly, unlike the other callbacks, and it receives PCM, encoded
     * audio and init or capture notices whether or not mixing is enabled.
     */
    private TTTAudioeApiExpansionCallBack mTTTAudioeApiExpansionCallBack;

    /**
     * Native send callbacks iterate this list while callers may add or remove senders. The
     * copy-on-write list gives each loop a snapshot, so removal during iteration does not throw.
     */
    private List<WeakReference<AudioSender>> mAudioSenders = new CopyOnWriteArrayList<>();

    /**
     * Guards mSpeakers. The handler thread changes the list and getSpeakers reads it from any
     * thread.
     */
    private final Object speakers_lock_obj = new Object();
    private ArrayList<Long> mSpeakers = new ArrayList<>();

    /**
     * Every queued command runs on this handler's single thread, so commands run one at a time in
     * the order they were posted.
     */
    private Handler threadHandler;

    /**
     * recordMixing is set directly on the caller's thread, while playMixing is set only when the
     * queued play-mix message runs. The PCM callbacks read these flags to decide whether to
     * forward data.
     */
    private boolean recordMixing = false;
    private boolean playMixing = false;

    /**
     * Allocated during initialization, 8192 bytes each, and registered with native code, which
     * writes PCM into them before calling OnRecordPCMData or OnPlaybackPCMData.
     */
    private ByteBuffer recordBuffer = null;
    private ByteBuffer playBuffer = null;

    /**
     * Keyed by user id, cleared and refilled through OnGetRemoteAudioSatistics at most once every
     * 1500 ms by getRemoteAudioStatistics.
     */
    private LongSparseArray<ExternalAudioModule.AudioStatistics> mRemoteAudioStatistics = new LongSparseArray<>();
    private ExternalAudioModule.LocalAudioStatistics mLocalAudioStatistics = new ExternalAudioModule.LocalAudioStatistics();
    private ExternalAudioModule.AecParams mAecParam = new ExternalAudioModule.AecParams();

    /**
     * These three flags combine into the routing decision voip = bForceUseVoip || (bUseVoip &&
     * !isHeadsetOn). For example, with bUseVoip true, plugging in a headset changes voip from true
     * to false unless voip use is forced.
     */
    private boolean isHeadsetOn = false;
    private boolean bForceUseVoip = false;
    private boolean bUseVoip = false;

    /**
     * useHighQualityAudio writes this on the caller's thread before it posts its message, and the
     * handler reads it to decide the forced-mic setting.
     */
    private boolean bUseHighQuality = true;

    /**
     * The local (app) flag and the server flag are OR-ed together. Either one being true enables
     * AEC delay-agnostic mode and makes isForceDisableBuiltInAec return true.
     */
    private boolean localForceDisableBuiltInAec = false;
    private boolean serverForceDisableBuiltInAec = false;

    /**
     * Wall-clock milliseconds of the last remote-statistics refresh. The value 0 makes the first
     * call always refresh.
     */
    private long ts_since_last_calulate_ = 0;

    /**
     * Starts a dedicated looper thread named myaudioapi and binds the command handler to it, so
     * all native control calls below run on that thread.
     */
    private MyAudioApi(Context ctx)
    {
        this.mContext = ctx;
        HandlerThread handlerThread = new HandlerThread("myaudioapi");
        handlerThread.start();

        threadHandler  = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Initialize must run before the direct buffers are cached, and both must
                    // happen before any PCM callback, because the callbacks read recordBuffer and
                    // playBuffer.
                    case MYAUDIO_INITIALIZE:
                        Initialize(mAudioApi, mContext);
                        nativeCachDirectBufferAddress();
                        if (mTTTAudioeApiExpansionCallBack != null) {
                            mTTTAudioeApiExpansionCallBack.handleMessageAudioInit();
                        }
                        break;
                    case MYAUDIO_START_CAPTURE: {
                        // Counts start requests. Each START increments the count and each STOP
                        // decrements it, and native StopCapture runs only when the count falls to
                        // 0 or below. For example, after two starts and one stop the count is 1
                        // and capture keeps running.
                        GlobalConfig.mAudioCapStartCount += 1;
                        PviewLog.d("RTMP_COVERT MyAudioApi -> StartCapture count : " + GlobalConfig.mAudioCapStartCount);
                        WebRtcAudioRecord.capturedDataSize = 0;
                        // AGC is reconfigured before every StartCapture, even when capture is
                        // already running for an earlier start request.
                        SetAgcConfig(3, 9, true);

                        StartCapture();

                        if (mTTTAudioeApiExpansionCallBack != null) {
                            mTTTAudioeApiExpansionCallBack.handleMessageAudioCapture(true);
                        }
                        break;
                    }
                    case MYAUDIO_STOP_CAPTURE:
                        GlobalConfig.mAudioCapStartCount -= 1;
                        PviewLog.d("RTMP_COVERT MyAudioApi -> StopCapture count : " + GlobalConfig.mAudioCapStartCount);
                        if (GlobalConfig.mAudioCapStartCount <= 0) {
                            StopCapture();
                            if (mTTTAudioeApiExpansionCallBack != null) {
                                mTTTAudioeApiExpansionCallBack.handleMessageAudioCapture(false);
                            }
                            // When capture finally stops, the file gain goes back to 0.33 × 1.5 =
                            // 0.495 through another queued message, which runs after this case
                            // ends. The mic scale is reset directly to 1.0.
                            adjustAudioFileVolumeScale(0.33f);
                            AdjustMicVolumeScale(1.0);
                        }
                        break;
                    case MYAUDIO_START_PLAY: {
                        PviewLog.d("MyAudioApi -> StartPlay invoked!");
                        // msg.obj is the boxed Long from startPlay. A failed StartPlay is
                        // reported, but the user is still recorded as a speaker.
                        if (!StartPlay((Long) msg.obj))
                            ((EnterConfApiImpl) EnterConfApi.getInstance()).reportAudioPlayError();
                        synchronized (speakers_lock_obj) {
                            // The contains check keeps each user id at most once.
                            if (!mSpeakers.contains((Long) msg.obj))
                                mSpeakers.add((Long) msg.obj);
                        }
                    }
                        break;
                    case MYAUDIO_STOP_PLAY: {
                        PviewLog.d("MyAudioApi -> StopPlay invoked!");
                        StopPlay((Long) msg.obj);
                        synchronized (speakers_lock_obj) {
                            // msg.obj is typed as Object, so remove(Object) is chosen and removes
                            // by Long equality rather than by index.
                            mSpeakers.remove(msg.obj);
                        }
                    }
                        break;
                    case MYAUDIO_PAUSE:
                        PauseAudio();
                        break;
                    case MYAUDIO_RESUME:
                        ResumeAudio();
                        break;
                    case MYAUDIO_SET_HEADSET_STATUS:
                        // The native layer is told about the headset first, and then routing is
                        // recomputed. The mic is forced only when a headset is plugged in and voip
                        // is not forced.
                        SetHeadSetPlugStatus(msg.arg1 == 1);
                        isHeadsetOn = (msg.arg1 == 1 ? true : false);
                        updateAudioStatus(bForceUseVoip || (bUseVoip && !isHeadsetOn));
                        WebRtcAudioRecord.setForceUseMic(!bForceUseVoip && msg.arg1 == 1);

                        if(WebRtcAudioRecord.needRestartCapture()) {
                            // Pausing and then resuming record-only restarts capture so the new
                            // mic or voip choice takes effect.
                            PauseRecordOnly(true);
                            PauseRecordOnly(false);
                        }
                        break;
                    case MYAUDIO_SET_DELAY_OFFSET:
                        SetDelayOffsetMS(msg.arg1);
                        break;
                    case MYAUDIO_PAUSE_RECORD:
                        PauseRecordOnly(true);
                        break;
                    case MYAUDIO_RESUME_RECORD:
                        PauseRecordOnly(false);
                        break;
                    case MYAUDIO_RESTARTPLAYBACK:
                    {
                        // Only the routing is recomputed here. The headset state and the forced
                        // flag stay as they were.
                        bUseVoip = (msg.arg1 == 1 ? true : false);
                        updateAudioStatus(bForceUseVoip || (bUseVoip && !isHeadsetOn));
                        break;
                    }
                    case MYAUDIO_RESET_SEND_NACKLIST:
                        ResetSendNackList();
                        break;
                    case MYAUDIO_RESTARTP_RECORD:
                    {
                        // 触发reStart.
                        if(WebRtcAudioRecord.needRestartCapture()) {
                            PauseRecordOnly(true);
                            PauseRecordOnly(false);
                        }
                        break;
                    }
                    case MYAUDIO_START_PLAYMIX:
                        // Channels come from msg.obj as an Integer. The stop case passes -1 for
                        // size and rate and a fixed 2 channels.
                        playMixing = true;
                        EnablePlayMix(true, msg.arg1, msg.arg2, (Integer) msg.obj);
                        break;
                    case MYAUDIO_STOP_PLAYMIX:
                        playMixing = false;
                        EnablePlayMix(false, msg.arg1, msg.arg2, 2);
                        break;
                    case MYAUDIO_EABLE_EARBACK:
                        EnableEarBack(msg.arg1 == 1);
                        break;
                    case MYAUDIO_USE_HIGH_QUALITY_AUDIO:
                        // Reads the bUseHighQuality field, which the caller set before posting,
                        // together with the current headset and force state, and then restarts
                        // capture if needed before switching the native quality mode.
                        WebRtcAudioRecord.setForceUseMic(!bForceUseVoip && isHeadsetOn && bUseHighQuality);
                        if(WebRtcAudioRecord.needRestartCapture()) {
                            PauseRecordOnly(true);
                            PauseRecordOnly(false);
                        }
                        UseHighQualityAudio(msg.arg1 == 1);
                        break;
                    case MYAUDIO_SET_SEND_CODEC:
                        SetSendCodec(msg.arg1, msg.arg2, (Integer) msg.obj);
                        break;
                    case MYAUDIO_AUDIO_SOLO_VOL:
                        // msg.obj is the boxed Float from adjustAudioSoloVolumeScale, and it is
                        // widened to double for the native call.
                        AdjustMicVolumeScale(((Float)msg.obj).floatValue());
                        break;
                    case MYAUDIO_AUDIO_FILE_PLAY:
                        // The bundle keys must match those written in playEffect. Mix type is
                        // fixed at 1.
                        Bundle b = msg.getData();
                        StartAudioFileMixing(b.getInt("id"),
                                             b.getString("fileName"),
                                             1,
                                             b.getBoolean("loopback"),
                                             b.getInt("loopTimes"),
                                             b.getDouble("pitch"));
                        break;
                    case MYAUDIO_AUDIO_FILE_STOP:
                        StopAudioFileMixing(msg.arg1);
                        break;
                    case MYAUDIO_AUDIO_FILE_PITCH:
                        SetPitchSemiTones(msg.arg1, msg.arg2);
                        break;
                    case MYAUDIO_AUDIO_FILE_PAUSE:
                        PauseAudioFileMix(msg.arg1);
                        break;
                    case MYAUDIO_AUDIO_FILE_RESUME:
                        ResumeAudioFileMix(msg.arg1);
                        break;
                    case MYAUDIO_AUDIO_FILE_VOL_SCALE:
                        // msg.obj is the boxed Double from setVolumeOfEffect, and the cast unboxes
                        // it.
                        SetTrackVolumeScale(msg.arg1, (double)msg.obj);
                        break;
                    case MYAUDIO_AUDIO_FILE_SEEK:
                        SeekAudioFileTo(msg.arg1, msg.arg2);
                        break;
                    case MYAUDIO_AUDIO_FILE_STOP_ALL_EFFECT:
                        StopAllEffect();
                        break;
                    case MYAUDIO_AUDIO_FILE_PAUSE_ALL_EFFECT:
                        PauseAllEffect();
                        break;
                    case MYAUDIO_AUDIO_FILE_RESUME_ALL_EFFECT:
                        ResumeAllEffect();
                        break;
                    case MYAUDIO_AUDIO_FILE_SET_ALL_EFFECT_VOL:
                        SetAllEffectVolumeScale((double)msg.obj);
                        break;
                    // OnAudioPlayFinished posts this message, so DealPlayFileFinished runs on the
                    // handler thread rather than on the thread the native callback came in on.
                    case MYAUDIO_AUDIO_FILE_FINISHED:
                        DealPlayFileFinished();
                        break;
                }
            }
        };
    }

    /**
     * The first caller's context is kept, and contexts from later calls are ignored. The method is
     * synchronized, so the inner double check always sees the current field, and the init message
     * is posted exactly once, right after construction.
     */
    public static synchronized MyAudioApi getInstance(Context ctx)
    {
        if(mAudioApi == null) {
            synchronized(MyAudioApi.class) {
                if(mAudioApi == null) {
                    mAudioApi = new MyAudioApi(ctx);
                    mAudioApi.threadHandler.sendEmptyMessage(MYAUDIO_INITIALIZE);
                }
            }
        }

        return mAudioApi;
    }

    /**
     * Restarts native playout in the chosen mode, then matches the system audio state. For voip it
     * requests focus and sets MODE_IN_COMMUNICATION; otherwise it abandons focus and sets
     * MODE_NORMAL.
     */
    private void updateAudioStatus(final boolean voip) {
        if(RestartPlayUseVoip(voip) == 0) {
        }

        AudioManager mAudioMananger = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioMananger != null) {
            HeadSetReceiver.autoSetHeadsetOn(mAudioMananger, voip);
            if(voip) {
                HeadSetReceiver.requestAudioFocus(mContext);
                // The mode is written only when it differs, which avoids extra mode switches.
                if(mAudioMananger.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    mAudioMananger.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            } else {
                HeadSetReceiver.abandonAudioFocus();
                if(mAudioMananger.getMode() != AudioManager.MODE_NORMAL) {
                    mAudioMananger.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }
    }

    /**
     * Replaces any earlier callback. Only a weak reference is kept, so the caller must hold the
     * callback itself.
     */
    public void setExternalAudioProcessCallback(ExternalAudioProcessCallback callback)
    {
        mProcessCallback = new WeakReference<>(callback);
    }

    public void setmTTTAudioeApiExpansion(TTTAudioeApiExpansionCallBack mTTTAudioeApiExpansion) {
        this.mTTTAudioeApiExpansionCallBack = mTTTAudioeApiExpansion;
    }

    /**
     * Senders are held weakly, and the same instance is never added twice. The list is copied on
     * each change, so the native send callbacks iterate it without locking.
     */
    public void addAudioSender(AudioSender sender)
    {
        // Matching is by identity (==). References whose sender has been collected stay in the
        // list, and the callbacks skip them.
        boolean alreadyExist = false;
        for(WeakReference<AudioSender> audioSender : mAudioSenders)
        {
            if(audioSender.get() == sender)
            {
                alreadyExist = true;
                break;
            }
        }

        if(!alreadyExist)
        {
            WeakReference<AudioSender> audioSender = new WeakReference<>(sender);
            mAudioSenders.add(audioSender);
        }
    }

    /**
     * Removes the first reference whose referent is this exact instance, and does nothing if none
     * matches. Removing inside the loop is allowed because the loop walks a snapshot.
     */
    public void removeAudioSender(AudioSender sender)
    {
        for(WeakReference<AudioSender> audioSender : mAudioSenders)
        {
            if(audioSender.get() == sender)
            {
                mAudioSenders.remove(audioSender);
                break;
            }
        }
    }

    /**
     * Returns true once the message is queued. The native StartCapture result is not passed back
     * to the caller.
     */
    public boolean startCapture()
    {
        threadHandler.sendEmptyMessage(MYAUDIO_START_CAPTURE);
        return true;
    }

    public boolean stopCapture()
    {
        threadHandler.sendEmptyMessage(MYAUDIO_STOP_CAPTURE);
        return true;
    }

    /**
     * userid is autoboxed to a Long here, and the handler casts msg.obj back to Long.
     */
    public boolean startPlay(long userid)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_START_PLAY;
        msg.obj = userid;
        threadHandler.sendMessage(msg);

        return true;
    }

    public boolean stopPlay(long userid)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_STOP_PLAY;
        msg.obj = userid;
        threadHandler.sendMessage(msg);

        return true;
    }

    public boolean pauseAudio()
    {
        threadHandler.sendEmptyMessage(MYAUDIO_PAUSE);
        return true;
    }

    public boolean resumeAudio()
    {
        threadHandler.sendEmptyMessage(MYAUDIO_RESUME);
        return true;
    }

    /**
     * Encoded as 1 or 0 in arg1, which the handler compares with 1.
     */
    public void setHeadsetStatus(boolean pluged)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_SET_HEADSET_STATUS;
        msg.arg1 = pluged ? 1 : 0;
        threadHandler.sendMessage(msg);
    }

    public void replayUseVoip(boolean useVoip)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_RESTARTPLAYBACK;
        msg.arg1 = useVoip ? 1 : 0;
        threadHandler.sendMessage(msg);
    }

    public void resetSendNackList()
    {
        threadHandler.sendEmptyMessage(MYAUDIO_RESET_SEND_NACKLIST);
    }

    /**
     * Both directions go through the queue, so a pause followed by a resume runs in that order.
     */
    public void pauseRecordOnly(boolean pause)
    {
        if(pause) {
            threadHandler.sendEmptyMessage(MYAUDIO_PAUSE_RECORD);
        } else {
            threadHandler.sendEmptyMessage(MYAUDIO_RESUME_RECORD);
        }
    }

    /**
     * The delay offset is queued before the record restart, so the restart runs after the new
     * offset is applied. The voip-disable flag is set on the caller's thread before the restart is
     * queued, so needRestartCapture sees it when that message runs.
     */
    public void setDelayoffset(int delay_offset, boolean delay_agnostic, boolean sys_aec, boolean record_voip)
    {
        // if force use aec in server
        // so we will not use aec delay agnostic
        {
            serverForceDisableBuiltInAec = !sys_aec;
            enableAecDelayAgnostic(localForceDisableBuiltInAec || serverForceDisableBuiltInAec);
        }
        Message msg = new Message();
        msg.what = MYAUDIO_SET_DELAY_OFFSET;
        msg.arg1 = delay_offset;
        threadHandler.sendMessage(msg);

        WebRtcAudioRecord.setForceDisableUseVoip(!record_voip);

        // 触发reStart.
        Message msg2 = new Message();
        msg2.what = MYAUDIO_RESTARTP_RECORD;
        threadHandler.sendMessage(msg2);
    }

    /**
     * These static flags are written before setDelayoffset queues the record restart.
     */
    public void setServerDevParam(int delay_offset, boolean delay_agnostic, boolean sys_aec, boolean sys_agc,
                                  boolean sys_ns, boolean record_voip, boolean low_latency)
    {
        {
            WebRtcAudioRecord.serverForceDisableBuiltInAgc  = !sys_agc;
            WebRtcAudioRecord.serverForceDisableBuiltInNs   = !sys_ns;
            WebRtcAudioManager.serverForceDisableLowlatency = !low_latency;
        }

        setDelayoffset(delay_offset, delay_agnostic, sys_aec, record_voip);
    }

    /**
     * Recomputes delay-agnostic mode from both flags, so clearing the local flag does not override
     * a server disable.
     */
    public void setForceDisableBuiltInAec(boolean disable)
    {
        localForceDisableBuiltInAec = disable;
        enableAecDelayAgnostic(localForceDisableBuiltInAec || serverForceDisableBuiltInAec);
    }

    public void setAgcStatus(boolean enable, int agcmode)
    {
        SetAgcStatus(enable, agcmode);
    }

    public void setNsStatus(boolean enable, int nsmode)
    {
        SetNsStatus(enable, nsmode);
    }

    /**
     * bForceUseVoip is true only when both arguments are true, but the native layer gets useVoip
     * in every case.
     */
    public void forceUseVoipAll(boolean force, boolean useVoip)
    {
        bForceUseVoip = force && useVoip;
        SetUseVoipAll(useVoip);
    }

    public void setForceUseOpensl(boolean use)
    {
        SetForceUseOpensl(use);
    }

    public boolean isForceDisableBuiltInAec()
    {
        return localForceDisableBuiltInAec || serverForceDisableBuiltInAec;
    }

    /**
     * Receives the OR of the local and server disable flags from its two callers in this class.
     */
    public void enableAecDelayAgnostic(boolean enable){
        //whether forcedisablebuiltinaec server force disable
        //or force disbale stastic delay by APP, we all do it.

        EnableAecDelayAgnostic(enable);
    }

    /**
     * A nonzero MuteLocal code is reported as it is. A negative IsLocalMute result is reported
     * offset by 100, so for example -2 becomes 98 and the two error sources stay distinct.
     */
    public void muteLocal(boolean mute)
    {
        int ret = MuteLocal(mute);
        if(ret != 0) {
            ((EnterConfApiImpl) EnterConfApi.getInstance()).reportMuteLocalErr(ret);
        }
        ret = IsLocalMute();
        if(ret < 0) {
            ((EnterConfApiImpl) EnterConfApi.getInstance()).reportMuteLocalErr(100 + ret);
        }
    }

    /**
     * Returns true only when IsLocalMute returns exactly 1, so an error result reads as not muted.
     */
    public boolean isLocalMuted()
    {
        int ret = IsLocalMute();
        if(ret < 0) {
            ((EnterConfApiImpl) EnterConfApi.getInstance()).reportMuteLocalErr(100 + ret);
        }
        return ret == 1;
    }

    public void remoteAudioMuted(boolean muted, long userid)
    {
        RemoteAudioMuted(userid, muted);
    }

    public void muteDataSending(boolean mute)
    {
        MuteDataSending(mute);
    }

    public void enableLowerAudioLatency(boolean enable)
    {
        EnableLowerAudioLatency(enable);
    }

    /**
     * A byte counter kept by WebRtcAudioRecord. It is reset to 0 on each START_CAPTURE and by
     * clear().
     */
    public int getCaptureDataSize()
    {
        return WebRtcAudioRecord.capturedDataSize;
    }

    public int getSizeOfMuteAudioPlayed() {
        return GetAudioErrorTimes();
    }

    public int getRecvBytes(long userid) {
        return GetRecvBytes(userid);
    }

    public int getDynamicBitrate() {
        return GetDynamicBitrate();
    }

    public void clear()
    {
        WebRtcAudioRecord.capturedDataSize = 0;
    }

    /**
     * Returns the shared instance that OnGetLocalAudioSatistics writes into, so the caller's
     * object also reflects later native updates.
     */
    public ExternalAudioModule.LocalAudioStatistics getLocalAudioStatistics()
    {
        GetLocalAudioStatistics();
        return mLocalAudioStatistics;
    }

    public int getEncodeDataSize() {
        return GetEncodeDataSize();
    }

    public void setAudioFileMixCallback(AudioFileMixCallback callback)
    {
        mAudioFileMixCallback = new WeakReference<>(callback);
    }

    /**
     * The asset is first written out to a file path. An empty path from that step makes this
     * return false without queuing anything.
     */
    public boolean startAudioFileMixingForAssert(String assertFileName, boolean loopback, int loopTimes)
    {
        String result = AssertUtils.transformToFile(mContext, assertFileName);
        if(TextUtils.isEmpty(result))
            return false;
        return startAudioFileMixing(result, loopback, loopTimes);
    }

    /**
     * Rejects loopTimes below 0, which is stricter than playEffect's limit of -1. It posts with
     * pitch 1.0 and the current audioFileMixingScale as gain.
     */
    public boolean startAudioFileMixing(String filename, boolean loopback, int loopTimes)
    {
        if(loopTimes < 0)
            return false;
        playEffect(RESERVED_ID_FOR_FILE_PLAY, filename,  loopTimes, 1.0d, audioFileMixingScale, loopback);
        return true;
    }

    public void stopAudioFileMixing_NoDelay()
    {
        stopAudioFileMixing();
    }

    public void stopAudioFileMixing()
    {
        stopEffect(RESERVED_ID_FOR_FILE_PLAY);
    }

    /**
     * The int pitch in arg2 is passed to the native SetPitchSemiTones, which takes a double.
     */
    public void setAudioMixingPitch(int pitch)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_PITCH;
        msg.arg1 = RESERVED_ID_FOR_FILE_PLAY;	// reserved id for file player;
        msg.arg2 = pitch;
        threadHandler.sendMessage(msg);
    }

    public void pauseAudioFileMix()
    {
        pauseEffect(RESERVED_ID_FOR_FILE_PLAY);
    }

    public void resumeAudioFileMix()
    {
        resumeEffect(RESERVED_ID_FOR_FILE_PLAY);
    }

    public void seekAudioFileTo(int seconds)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_SEEK;
        msg.arg1 = RESERVED_ID_FOR_FILE_PLAY;
        msg.arg2 = seconds;
        threadHandler.sendMessage(msg);
    }

    /**
     * A direct native read, so a volume change still waiting in the queue is not reflected yet.
     */
    public float audioFileVolumeScale()
    {
        return (float) GetTrackVolumeScale(RESERVED_ID_FOR_FILE_PLAY);
    }

    /**
     * The scale is multiplied before the range check, so inputs 0..1 map to 0..1.5. For example,
     * 0.33 becomes 0.495 and 2.0 becomes 3.0, which then falls back to 1.0. The stored field keeps
     * the scaled value.
     */
    public void adjustAudioFileVolumeScale(float scale)
    {
        // set volume scale range in [0, AUDIO_FILE_VOLUME_MAX_VALUE],
        // if not in the range, set to 1.0 by default;
        scale *= 1.5f;
        if(scale < 0 || scale > 1.5f)
            scale = 1.0f;
        setVolumeOfEffect(RESERVED_ID_FOR_FILE_PLAY, scale);
        audioFileMixingScale = scale;
    }

    public boolean playEffectForAsset(int id,
                          String assetFileName,
                          int loopTimes,
                          double pitch,
                          double gain,
                          boolean loopback)
    {
        String result = AssertUtils.transformToFile(mContext, assetFileName);
        if(TextUtils.isEmpty(result))
            return false;
        return playEffect(id, result,  loopTimes, pitch, gain, loopback);
    }

    /**
     * Returns true once the play message is queued, not when playback succeeds.
     */
    public boolean playEffect(int id,
                          String filename,
                          int loopTimes,
                          double pitch,
                          double gain,
                          boolean loopback)
    {
        // loopTimes below -1 is invalid
        if(loopTimes < -1)
            return false;

        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_PLAY;

        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("fileName", filename);
        b.putBoolean("loopback", loopback);
        b.putInt("loopTimes", loopTimes);
        b.putDouble("pitch", pitch);
        msg.setData(b);
        threadHandler.sendMessage(msg);

        // The volume message is queued after the play message, so the handler applies the gain
        // after StartAudioFileMixing has run for this id.
        setVolumeOfEffect(id, gain);
        return true;
    }

    public void stopEffect(int id)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_STOP;
        msg.arg1 = id;
        threadHandler.sendMessage(msg);
    }

    public void stopAllEffect()
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_STOP_ALL_EFFECT;
        threadHandler.sendMessage(msg);
    }

    public void pauseEffect(int id)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_PAUSE;
        msg.arg1 = id;
        threadHandler.sendMessage(msg);
    }

    public void pauseAllEffect()
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_PAUSE_ALL_EFFECT;
        threadHandler.sendMessage(msg);
    }

    public void resumeEffect(int id)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_RESUME;
        msg.arg1 = id;
        threadHandler.sendMessage(msg);
    }

    public void resumeAllEffect()
    {
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_RESUME_ALL_EFFECT;
        threadHandler.sendMessage(msg);
    }

    /**
     * Out-of-range values fall back to 1.0. For example, 2.0 or -0.1 becomes 1.0, while 1.2 is
     * kept.
     */
    public void setVolumeOfEffect(int id, double volume)
    {
        if(volume < 0 || volume > 1.5)
            volume = 1.0;

        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_VOL_SCALE;
        msg.arg1 = id;
        msg.obj = volume;
        threadHandler.sendMessage(msg);
    }

    public double getVolumeOfEffect(int id)
    {
        return GetTrackVolumeScale(id);
    }

    public double getEffectsVolume()
    {
        return GetEffectVolumeScale();
    }

    /**
     * Accepts 0..1 and falls back to 1.0 outside that range. It always returns 0, because the
     * native call runs later on the handler thread.
     */
    public int setEffectsVolume(double volume)
    {
        if(volume < 0 || volume > 1.0)
            volume = 1.0;

        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_SET_ALL_EFFECT_VOL;
        msg.obj = volume;
        threadHandler.sendMessage(msg);
        return 0;
    }

    public float audioSoloVolumeScale()
    {
        return (float)MicVolumeScale();
    }

    /**
     * The Float is boxed into msg.obj. The handler unboxes it and widens it to double.
     */
    public void adjustAudioSoloVolumeScale(float scale)
    {
        // set volume scale range in [0, AUDIO_SOLO_VOLUME_MAX_VALUE],
        // if not in the range, set to 1.0 by default;
        if(scale < 0 || scale > 1.0f)
            scale = 1.0f;
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_SOLO_VOL;
        msg.obj = scale;
        threadHandler.sendMessage(msg);
    }

    /**
     * Remote and speaker volume calls go straight to native code on the caller's thread, without
     * the queue.
     */
    public float remoteVolumeScale(long userid)
    {
        return (float) RemoteAudioVolumeScale(userid);
    }

    public void adjRemoteAudioVolumeScale(long userid, float volumeScale)
    {
        AdjRemoteAudioVolumeScale(userid, volumeScale);
    }

    public float speakerVolumeScale()
    {
        return (float)SpeakerVolumeScale();
    }

    public void adjSpeakerVolumeScale(float volumeScale)
    {
        AdjSpeakerVolumeScale(volumeScale);
    }

    public boolean startRecordMix(int preferedOutputBytes, int preferedSampleRate)
    {
        return startRecordMix(preferedOutputBytes, preferedSampleRate, 1);
    }

    /**
     * Unlike play mix, both the flag and the native EnableRecordMix are handled on the caller's
     * thread right away.
     */
    public boolean startRecordMix(int preferedOutputBytes, int preferedSampleRate, int channels)
    {
        recordMixing = true;
        EnableRecordMix(true, preferedOutputBytes, preferedSampleRate, channels);
        return true;
    }

    public boolean stopRecordMix()
    {
        recordMixing = false;
        EnableRecordMix(false, PREFERED_OUTPUT_BYTES_UNCHANGE, PREFERED_SAMPLE_RATE_UNCHANGE, 2);
        return true;
    }

    public boolean startPlayMix(int preferedOutputBytes, int preferedSampleRate)
    {
        return startPlayMix(preferedOutputBytes, preferedSampleRate, 1);
    }
    /**
     * channels is boxed into msg.obj as an Integer for the handler to cast back.
     */
    public boolean startPlayMix(int preferedOutputBytes, int preferedSampleRate, int channels)
    {
        Message msg = new Message();
        msg.what = MYAUDIO_START_PLAYMIX;
        msg.arg1 = preferedOutputBytes;
        msg.arg2 = preferedSampleRate;
        msg.obj = channels;
        threadHandler.sendMessage(msg);
        return true;
    }

    public boolean stopPlayMix()
    {
        Message msg = new Message();
        msg.what = MYAUDIO_STOP_PLAYMIX;
        msg.arg1 = -1;
        msg.arg2 = -1;
        threadHandler.sendMessage(msg);
        return true;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while the handler thread
     * changes mSpeakers.
     */
    public ArrayList<Long> getSpeakers()
    {
        ArrayList<Long> ret = new ArrayList<>();
        synchronized(speakers_lock_obj) {
            ret.addAll(mSpeakers);
        }

        return ret;
    }

    public boolean isCapturing() {
        return WebRtcAudioRecord.isCapturing;
    }

    public boolean recordMixing() {
        return recordMixing;
    }

    public boolean playMixing() {
        return playMixing;
    }

    /**
     * Refreshes the native statistics only when more than 1500 ms have passed. For example, calls
     * at 2000 ms, 3000 ms and 3600 ms refresh, reuse, and refresh again. Clearing first drops
     * users that no longer report. The clone is shallow, so it shares the AudioStatistics objects,
     * and each refresh creates new ones.
     */
    public synchronized LongSparseArray<ExternalAudioModule.AudioStatistics> getRemoteAudioStatistics()
    {
        long now = System.currentTimeMillis();
        if(now - ts_since_last_calulate_ > 1500) {
            mRemoteAudioStatistics.clear();
            GetRemoteAudioStatistics();
            ts_since_last_calulate_ = now;
        }

        return mRemoteAudioStatistics.clone();
    }

    /**
     * The valid flag comes from the native return value. The other fields are written by
     * OnGetAecStats.
     */
    public ExternalAudioModule.AecParams getAecStats() {
        mAecParam.valid = GetAecStats();
        return mAecParam;
    }

    public boolean audioFileMixing(){
        return AudioFileMixing();
    }

    /**
     * A bitrate of 0 or less falls back to 32000. The call goes directly to native code rather
     * than through the SET_SEND_CODEC message.
     */
    public void setSendCodec(int type, int bitrate, int channels) {
        if(bitrate <= 0)
            bitrate  = 32000;
        SetSendCodec(type, bitrate, channels);
    }

    public void enableEarsBack(boolean enable) {
        Message msg = new Message();
        msg.what = MYAUDIO_EABLE_EARBACK;
        msg.arg1 = enable ? 1 : 0;
        threadHandler.sendMessage(msg);
    }

    /**
     * The field is updated before posting, so the handler's forced-mic decision uses this value
     * unless a later call changes it first.
     */
    public void useHighQualityAudio(boolean use) {
        Message msg = new Message();
        msg.what = MYAUDIO_USE_HIGH_QUALITY_AUDIO;
        msg.arg1 = use ? 1 : 0;
        bUseHighQuality = use;
        threadHandler.sendMessage(msg);
    }

    /**
     * Both buffers are handed to native code, which writes PCM of up to 8192 bytes each into them.
     * This must run on the handler thread right after Initialize.
     */
    private void nativeCachDirectBufferAddress()
    {
        recordBuffer = ByteBuffer.allocateDirect(8192);
        playBuffer = ByteBuffer.allocateDirect(8192);
        NativeCachDirectBufferAddress(recordBuffer, playBuffer);
    }

    private native boolean Initialize(MyAudioApi audioapi, Context ctx);
    private native boolean StartCapture();
    private native boolean StopCapture();
    private native boolean StartPlay(long userid);
    private native boolean StopPlay(long userid);
    private native boolean PauseAudio();
    private native boolean ResumeAudio();
    private native void SetDelayOffsetMS(int delayOffset);
    private native void SetHeadSetPlugStatus(boolean plugged);
    private native void SetSendCodec(int type, int bitrate, int channels);
    private native int GetAudioErrorTimes();
    private native int GetRecvBytes(long userid);
    private native void NativeCachDirectBufferAddress(ByteBuffer recBuffer, ByteBuffer playBuffer);
    private native void EnableRecordMix(boolean enable, int preferedOutputBytes, int preferedSampleRate, int channels);
    private native void EnablePlayMix(boolean enable, int preferedOutputBytes, int preferedSampleRate, int channels);
    private native void EnableEarBack(boolean enable);
    private native void PauseRecordOnly(boolean pause);
    private native int MuteLocal(boolean mute);
    private native void MuteDataSending(boolean mute);
    private native void EnableLowerAudioLatency(boolean enable);
    private native int IsLocalMute();
    private native void RecordPCMDataProccessed();
    private native void RemoteAudioMuted(long userid, boolean muted);
    private native int RestartPlayUseVoip(boolean useVoip);
    private native void SetUseVoipAll(boolean useVoip);
    private native void SetForceUseOpensl(boolean use);
    private native void AdjustMicVolumeScale(double scale);
    private native double MicVolumeScale();
    private native void AdjRemoteAudioVolumeScale(long userid, double volumeScale);
    private native double RemoteAudioVolumeScale(long userid);
    private native void AdjSpeakerVolumeScale(double volumeScale);
    private native double SpeakerVolumeScale();
    private native void GetLocalAudioStatistics();
    private native void GetRemoteAudioStatistics();
    private native void EnableAecDelayAgnostic(boolean enable);
    private native void SetAgcConfig(int agcMode, int targetLevel, boolean limiter);
    private native void SetAgcStatus(boolean enable, int agcMode);
    private native void SetNsStatus(boolean enable, int nsMode);
    private native void SetBuiltInAecStatus(boolean enable);
    private native void UseHighQualityAudio(boolean use);
    private native int GetDynamicBitrate();
    private native int GetEncodeDataSize();
    private native boolean GetAecStats();
    private native void ResetSendNackList();

    public native void UseExtPcm(boolean enable, boolean isPlayback);
    private native int GetPcmDataSize();
    public native void PushRecordData(byte[] playData,
          int len,int freqInHz);

    private native boolean StartAudioFileMixing(int id, String fileName, int mixType, boolean loopback, int loopTimes, double pitch);
    private native boolean StopAudioFileMixing(int id);
    private native void SetPitchSemiTones(int id, double pitch);
    private native void PauseAudioFileMix(int id);
    private native void ResumeAudioFileMix(int id);
    private native void SeekAudioFileTo(int id, int seconds);
    private native double GetTrackVolumeScale(int id);
    private native void SetTrackVolumeScale(int id, double volume);
    private native void StopAllEffect();
    private native void PauseAllEffect();
    private native void ResumeAllEffect();
    private native double GetEffectVolumeScale();
    private native void SetAllEffectVolumeScale(double volume);
    private native boolean AudioFileMixing();
    private native void DealPlayFileFinished();

    /**
     * Native code has already written sizeInBytes of captured PCM into recordBuffer. The process
     * callback gets the data only while recordMixing is true, and the expansion callback always
     * gets it. RecordPCMDataProccessed is called after both have seen the buffer, and then the
     * position is rewound for the next frame.
     */
    private void OnRecordPCMData(int sizeInBytes, int samplingFreq, boolean isStereo)
    {
        if(recordMixing && mProcessCallback != null && mProcessCallback.get() != null) {
            mProcessCallback.get().onRecordPCMData((byte[]) recordBuffer.array(), recordBuffer.arrayOffset(), sizeInBytes, samplingFreq, isStereo);
        }
        if(mTTTAudioeApiExpansionCallBack !=null){
            mTTTAudioeApiExpansionCallBack.onRecordPCMDataProccessed(recordBuffer.array(), recordBuffer.arrayOffset(), sizeInBytes, samplingFreq, isStereo);
        }
        RecordPCMDataProccessed();
        recordBuffer.rewind();
    }

    /**
     * Same flow as capture, but gated by playMixing, and native code is not notified afterwards.
     */
    private void OnPlaybackPCMData(int sizeInBytes, int samplingFreq, boolean isStereo)
    {
        if(playMixing && mProcessCallback != null && mProcessCallback.get() != null)
        {
            mProcessCallback.get().onPlaybackPCMData((byte[]) playBuffer.array(), playBuffer.arrayOffset(), sizeInBytes, samplingFreq, isStereo);
        }

        if(mTTTAudioeApiExpansionCallBack !=null){
            mTTTAudioeApiExpansionCallBack.onPlaybackPCMData(playBuffer.array(), playBuffer.arrayOffset(), sizeInBytes, samplingFreq, isStereo);
        }
        playBuffer.rewind();
    }

    /**
     * The expansion callback gets each encoded frame first, and then every sender whose reference
     * is still live.
     */
    private void EncodedAudio(byte[] data)
    {
        if(mTTTAudioeApiExpansionCallBack !=null){
            mTTTAudioeApiExpansionCallBack.encodedAudioCallBack(data);
        }
        for(WeakReference<AudioSender> audioSender : mAudioSenders)
        {
            if(audioSender.get()!=null)
                audioSender.get().pushEncodedAudioData(data);
        }
    }

    /**
     * NACK and RTCP payloads go to every live sender with their length and target user id.
     */
    private void OnSendNACKData(byte[] data, int len, long userid) {
        for(WeakReference<AudioSender> audioSender : mAudioSenders)
        {
            if(audioSender.get()!=null)
                audioSender.get().sendNACKData(data, len, userid);
        }
    }

    private void OnSendRTCPData(byte[] data, int len, long userid)
    {
        for(WeakReference<AudioSender> audioSender : mAudioSenders)
        {
            if(audioSender.get()!=null)
                audioSender.get().sendRTCPData(data, len, userid);
        }
    }

    /**
     * Reports the error with the current record info and pauses record-only. It then resumes from
     * a short-lived thread after 200 ms. Both go through the queue, so the resume runs after the
     * pause even if the sleep is interrupted.
     */
    public void onError(final int code) {
        Log.e("MyAudioApi", "onError "+code);
        ExternalAudioModule.RecordErrInfo recInfo = WebRtcAudioRecord.getRecinfo();
        recInfo.errorCode = code;
        ((EnterConfApiImpl) EnterConfApi.getInstance()).reportAudioRecError(recInfo);
        pauseRecordOnly(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                pauseRecordOnly(false);
            }
        }).start();
    }

    /**
     * Overwrites the shared object returned by getLocalAudioStatistics.
     */
    private void OnGetLocalAudioSatistics(int ssrc, int netFractionLost, int rttMs, int encodeDataSize)
    {
        mLocalAudioStatistics.ssrc          = ssrc;
        mLocalAudioStatistics.fractionLost  = netFractionLost;
        mLocalAudioStatistics.rttMs         = rttMs;
        mLocalAudioStatistics.encodeDataSize= encodeDataSize;
    }

    /**
     * Each call adds one user's entry to the map that getRemoteAudioStatistics has just cleared.
     * The cumulative cartonMsSum is stored as cartonMs, and the per-report cartonMs is stored as
     * cartonMsDiff.
     */
    private void OnGetRemoteAudioSatistics(long nUserID, int lossRate, int bufferDuration, int decodedLength,
                                           int netFractionLost, int cartonMs, int cartonMsSum, int cartonCount,
                                           int ssrc, int recvBytes, int rttMs) {
        Log.e("MyAudio", "OnGetRemoteAudioSatistics, " + decodedLength + ", " + lossRate + ", " + cartonMs + ", " + cartonMsSum +", " + cartonCount);
        ExternalAudioModule.AudioStatistics as = new ExternalAudioModule.AudioStatistics();
        as.lossRate = lossRate;
        as.bufferDuration = bufferDuration;
        as.decodedLength = decodedLength;
        as.fractionLost = netFractionLost;
        as.cartonMs = cartonMsSum;
        as.cartonMsDiff = cartonMs;
        as.cartonCount = cartonCount;
        as.ssrc = ssrc;
        as.recvLength = recvBytes;
        as.rttMs = rttMs;
        mRemoteAudioStatistics.append(nUserID, as);
    }

    /**
     * Besides the native delay figures, this records the device model, the current voip playout
     * flag (1 or 0) and the record mode from WebRtcAudioRecord.
     */
    private void OnGetAecStats(int open_delay_agnostic, int pre_offset, int offset, int delay_estimate) {
        mAecParam.model = Build.MODEL;
        mAecParam.open_delay_estimate = open_delay_agnostic;
        mAecParam.delay_estimate = delay_estimate;
        mAecParam.offset = offset;
        mAecParam.pre_offset = pre_offset;
        mAecParam.voip_play = bUseVoip ? 1 : 0;
        mAecParam.voip_record = WebRtcAudioRecord.recordMode();
    }

    /**
     * Passes the reported fraction loss to each live sender.
     */
    private void SetAudioFractionLoss(int fraction_loss)
    {
        for(WeakReference<AudioSender> audioSender : mAudioSenders)
        {
            if(audioSender.get()!=null)
                audioSender.get().SetAudioFractionLoss(fraction_loss);
        }
    }

    /**
     * Only the reserved file track is handled. Whatever the status value, the file callback gets
     * the eof status, and the expansion callback is notified with track id -1.
     */
    private void OnAudioDecoderStatus(int status, int trackId){
        if(trackId != -1)
            return;
        if(mAudioFileMixCallback != null && mAudioFileMixCallback.get() != null) {
            AudioFileMixCallback.AudioFileMixStatus statustype = AudioFileMixCallback.AudioFileMixStatus.AudioFileMixStatus_eof;
            mAudioFileMixCallback.get().OnAudioDecoderStatus(statustype);
        }
        if(mTTTAudioeApiExpansionCallBack !=null){
            mTTTAudioeApiExpansionCallBack.notifyAudioplayFinish(trackId);
        }
    }

    /**
     * Duration, playout-seconds, error and buffering events are passed on only for track -1 and
     * only while the file-mix callback is still reachable.
     */
    private void OnReportDuration(int duration, int trackId){
        if(trackId != -1)
            return;
        if(mAudioFileMixCallback != null && mAudioFileMixCallback.get() != null) {
            mAudioFileMixCallback.get().OnReportFileDuration(duration);
        }
    }

    private void OnReportDurationMs(int durationMs, int trackId){

    }

    private void OnReportPlayoutSeconds(int seconds, int trackId){
        if(trackId != -1)
            return;
        if(mAudioFileMixCallback != null && mAudioFileMixCallback.get() != null) {
            mAudioFileMixCallback.get().OnReportPlayoutSeconds(seconds);
        }
    }

    private void OnAudioDecoderError(int trackId, String fileName){
        // track_id != RESERVED_ID_FOR_FILE_PLAY
        if(trackId != -1)
            return;

        if(mAudioFileMixCallback != null && mAudioFileMixCallback.get() != null) {
            mAudioFileMixCallback.get().OnReportPlayoutError();
        }
    }

    private void OnBufferingBegin(int trackId){
        if(trackId != -1)
            return;
        if(mAudioFileMixCallback != null && mAudioFileMixCallback.get() != null) {
            mAudioFileMixCallback.get().OnBufferingBegin();
        }
    }

    private void OnBufferingEnd(int trackId){
        if(trackId != -1)
            return;
        if(mAudioFileMixCallback != null && mAudioFileMixCallback.get() != null) {
            mAudioFileMixCallback.get().OnBufferingEnd();
        }
    }

    /**
     * Queues the finish handling so it runs on the handler thread in order with other file
     * commands.
     */
    private void OnAudioPlayFinished(){
        Message msg = new Message();
        msg.what = MYAUDIO_AUDIO_FILE_FINISHED;
        threadHandler.sendMessage(msg);
    }

    /**
     * Forwards the first decoded frame for this user to the conference layer.
     */
    private void OnFirstAudioFrameDecoded(long userid){
        ((EnterConfApiImpl) EnterConfApi.getInstance()).firstAudioFrameDecoded(userid);
    }
}
