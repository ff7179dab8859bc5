/*
 * Exercises the single MyAudioApi of the process under Robolectric, reading what reached the
 * native layer through the ShadowMyAudioApi extracted from that same instance. Requests the
 * library posts to its own looper only take effect once idle runs them, so tests call idle before
 * asserting on such effects; assertions made with no idle expect the call to act at once. Callback
 * interfaces are dynamic proxies that append the method name and its arguments to heard, so the
 * expected calls and their order are compared as one list of strings. getInstance returns the same
 * object in every test, so setUp, tearDown and each test's closing calls undo capture, players,
 * effects and senders.
 */
package com.bribetix.audiocore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.bribetix.api.AudioSender;
import com.bribetix.api.ExternalAudioModule;
import com.bribetix.library.GlobalConfig;
import com.bribetix.utils.PviewLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.TTTRtc.voiceengine.ShadowMyAudioApi;
import org.TTTRtc.voiceengine.WebRtcAudioManager;
import org.TTTRtc.voiceengine.WebRtcAudioRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of MyAudioApi, run against the engine stand-in. The library keeps one instance per
 * process, so every test leaves capture, players and callbacks as it found them.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAudioApiTest {
    /**
     * Common log for all four recorders, in arrival order, holding entries such as
     * "pushEncodedAudioData[[1, 2]]". JUnit builds a new test object for each method, so every
     * test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The handler of each recorder always returns null, so a call to any method with a primitive
     * return type on these proxies would fail on unboxing.
     */
    private final TTTAudioeApiExpansionCallBack expansion = recorder(TTTAudioeApiExpansionCallBack.class);
    private final AudioSender sender = recorder(AudioSender.class);
    private final AudioFileMixCallback fileCallback = recorder(AudioFileMixCallback.class);
    private final ExternalAudioProcessCallback processCallback = recorder(ExternalAudioProcessCallback.class);
    private MyAudioApi api;
    /**
     * Holds the engine-side state of the one instance, so its counters and sets carry over between
     * tests; that is why some checks compare against a value read earlier, as in resets + 1.
     */
    private ShadowMyAudioApi engine;

    /** Waits until the library's "myaudioapi" thread has run what was queued. */
    static void idle(MyAudioApi api) {
        // Reads the private field by name, so renaming threadHandler in MyAudioApi breaks every
        // test at this point.
        Handler handler = ReflectionHelpers.getField(api, "threadHandler");
        // Runs what has been posted to that handler's looper so far; a result posted later, or
        // from another thread, needs a further call.
        shadowOf(handler.getLooper()).idle();
    }

    /** An implementation of the callback type that notes each call, with its arguments, in heard. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // args is null for methods with no parameters, which then log their bare name, as
            // "OnBufferingBegin" does. deepToString prints byte arrays by content, giving "[1, 2,
            // 3, 4]" rather than an identity string.
            heard.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
            return null;
        }));
    }

    private static boolean logged(String message) {
        // Matches the whole message exactly and only under PviewLog.TAG, so any change of wording
        // or tag in a log line breaks the test that looks for it.
        return ShadowLog.getLogsForTag(PviewLog.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    private AudioManager audioManager() {
        // The context is taken from the library itself, so the AudioManager returned here is the
        // one the library changes, and its Robolectric shadow records mode, speakerphone and
        // focus.
        Context context = ReflectionHelpers.getField(api, "mContext");
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Moves Robolectric's clock past 1500 ms since the last refresh of the remote statistics. */
    private void passRemoteStatisticsWindow() {
        // Sets the clock to the stored refresh time plus 1501 ms; a refresh at 1000 puts the clock
        // at 2501, outside the 1500 ms window, so the next getRemoteAudioStatistics rebuilds its
        // list.
        SystemClock.setCurrentTimeMillis((long) ReflectionHelpers.getField(api, "ts_since_last_calulate_") + 1501);
    }

    private void startCapture() {
        // Sets UseExtPcm(true, false) before starting; the tests that use this helper then feed
        // capture through PushRecordData.
        api.UseExtPcm(true, false);
        api.startCapture();
        // Lets the start queued on the library thread finish before the test asserts on capture
        // state.
        idle(api);
    }

    @Before
    public void setUp() {
        // Only the first call creates the instance and uses the context; later calls, even
        // getInstance(null), return the same object.
        api = MyAudioApi.getInstance(RuntimeEnvironment.getApplication());
        // Runs the initialisation message that creation queues, so no test sees it arrive late.
        idle(api);
        engine = Shadow.extract(api);
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so a leftover expansion or sender cannot record calls
        // into a later test.
        api.setmTTTAudioeApiExpansion(null);
        api.removeAudioSender(sender);
        idle(api);
    }

    @Test
    public void engineStartRegistersTheBuffersOfTheOneInstanceAndTellsTheExpansion() {
        assertSame(api, MyAudioApi.getInstance(null));
        // Both buffers the engine shares with the library are 8192 bytes, registered when the
        // instance starts.
        assertEquals(8192, engine.recordBuffer.capacity());
        assertEquals(8192, engine.playBuffer.capacity());
        api.setmTTTAudioeApiExpansion(expansion);
        // the message getInstance queues first
        ((Handler) ReflectionHelpers.getField(api, "threadHandler")).sendEmptyMessage(0);
        idle(api);
        // Only the init message reaches the expansion; no other call is recorded alongside it.
        assertEquals(Arrays.asList("handleMessageAudioInit"), heard);
    }

    @Test
    public void captureStartsCountsAndStops() {
        api.setmTTTAudioeApiExpansion(expansion);
        startCapture();
        assertTrue(api.isCapturing());
        // Starting capture passes 3 as the first AGC setting to the engine.
        assertEquals(3, engine.agcConfig[0]);
        api.PushRecordData(new byte[320], 320, 16000);
        assertEquals(320, api.getCaptureDataSize());
        // clear resets the captured byte count, here from 320 to 0.
        api.clear();
        assertEquals(0, api.getCaptureDataSize());
        api.stopCapture();
        idle(api);
        assertFalse(api.isCapturing());
        // The global start counter returns to 0 after one start and one stop, so it counts starts
        // that have not yet been stopped.
        assertEquals(0, GlobalConfig.mAudioCapStartCount);
        // Only the first and last expansion calls are checked, capture on and capture off; any
        // calls between them are not.
        assertEquals("handleMessageAudioCapture[true]", heard.get(0));
        assertEquals("handleMessageAudioCapture[false]", heard.get(heard.size() - 1));
    }

    @Test
    public void twoStartsNeedTwoStopsAndTheLastResetsTheScales() {
        // A bare start, without the helper's UseExtPcm call, is the first of the two starts; the
        // helper adds the second.
        api.startCapture();
        startCapture();
        api.adjustAudioSoloVolumeScale(0.5f);
        api.adjustAudioFileVolumeScale(0.2f);
        api.stopCapture();
        idle(api);
        // One stop out of two leaves capture running and keeps the solo scale at 0.5.
        assertTrue(api.isCapturing());
        assertEquals(0.5f, api.audioSoloVolumeScale(), 1e-6);
        api.stopCapture();
        idle(api);
        assertFalse(api.isCapturing());
        // After the last stop the file scale is expected to read 0.495, not the 0.2 set while
        // capturing, and the solo scale is back to 1.0.
        assertEquals(0.495f, api.audioFileVolumeScale(), 1e-6);
        assertEquals(1.0f, api.audioSoloVolumeScale(), 1e-6);
    }

    @Test
    public void pushedPcmReachesExpansionAndSendersEncodedAndEngineCallsReachSenders() {
        api.addAudioSender(sender);
        api.setmTTTAudioeApiExpansion(expansion);
        startCapture();
        // Drops the capture-start entries so that only the calls below are compared.
        heard.clear();
        // The length argument bounds the data: 4 of the 5 bytes are sent, and the trailing 9 never
        // reaches a callback.
        api.PushRecordData(new byte[] {1, 2, 3, 4, 9}, 4, 16000);
        // While sending is muted the pushed frame reaches neither the expansion nor the sender, so
        // [5, 6] is absent from the expected list.
        api.muteDataSending(true);
        api.PushRecordData(new byte[] {5, 6}, 2, 16000);
        api.muteDataSending(false);
        engine.call("OnSendNACKData", new byte[] {7}, 1, 42L);
        engine.call("OnSendRTCPData", new byte[] {8}, 1, 43L);
        engine.call("SetAudioFractionLoss", 12);
        // The expansion sees each encoded frame before the senders do, and engine calls for NACK,
        // RTCP and fraction loss follow in the order they were made.
        assertEquals(Arrays.asList("encodedAudioCallBack[[1, 2, 3, 4]]", "pushEncodedAudioData[[1, 2, 3, 4]]",
                "sendNACKData[[7], 1, 42]", "sendRTCPData[[8], 1, 43]", "SetAudioFractionLoss[12]"), heard);
        int resets = engine.nackResets;
        api.resetSendNackList();
        api.stopCapture();
        idle(api);
        // resetSendNackList raises the engine's reset counter by exactly one.
        assertEquals(resets + 1, engine.nackResets);
    }

    @Test
    public void aSenderIsAddedOnceAndRemoved() {
        // A sender that removes itself while it is being called; the test expects that removal
        // during dispatch throws nothing. It writes nothing to heard.
        AudioSender leaving = (AudioSender) Proxy.newProxyInstance(AudioSender.class.getClassLoader(),
                new Class<?>[] {AudioSender.class}, (proxy, method, args) -> {
                    api.removeAudioSender((AudioSender) proxy);
                    return null;
                });
        api.addAudioSender(sender);
        // The second add of the same sender is ignored, so the first frame is delivered to it only
        // once.
        api.addAudioSender(sender);
        api.addAudioSender(leaving);
        startCapture();
        api.PushRecordData(new byte[] {1}, 1, 16000);
        api.removeAudioSender(sender);
        api.PushRecordData(new byte[] {2}, 1, 16000);
        api.stopCapture();
        idle(api);
        // One entry proves all three rules: no double delivery, no delivery after
        // removeAudioSender, and the self-removed sender gone before the second frame.
        assertEquals(Arrays.asList("pushEncodedAudioData[[1]]"), heard);
    }

    @Test
    public void playingUsersAreListedPausedAndReported() {
        startCapture();
        api.startPlay(11);
        api.startPlay(12);
        // Pausing stops capture but keeps the list of playing users, which resumeAudio then finds
        // unchanged.
        api.pauseAudio();
        idle(api);
        assertEquals(Arrays.asList(11L, 12L), api.getSpeakers());
        assertFalse(api.isCapturing());
        api.resumeAudio();
        idle(api);
        assertTrue(api.isCapturing());
        api.stopPlay(11);
        api.stopCapture();
        idle(api);
        assertEquals(Arrays.asList(12L), api.getSpeakers());
        // stopPlay removes the user both from the speaker list and from the engine's players.
        assertFalse(engine.players.contains(11L));
        engine.call("OnFirstAudioFrameDecoded", 12L);
        // An engine report of the first decoded frame is only logged, with the user id in the
        // message.
        assertTrue(logged("EnterConfApiImpl -> firstAudioFrameDecoded userid : 12"));
        api.stopPlay(12);
        idle(api);
    }

    @Test
    public void aFailedStartPlayIsReportedAndTheUserListedOnce() {
        // Read first because the count survives from earlier tests; only the increase is checked.
        int errors = api.getSizeOfMuteAudioPlayed();
        api.startPlay(13);
        // Of two starts for the same user, one is reported as a play error, and the speaker list
        // still holds the user once.
        api.startPlay(13);
        idle(api);
        assertTrue(logged("EnterConfApiImpl -> reportAudioPlayError"));
        assertEquals(errors + 1, api.getSizeOfMuteAudioPlayed());
        assertEquals(Arrays.asList(13L), api.getSpeakers());
        api.stopPlay(13);
        idle(api);
    }

    @Test
    public void voipTakesCommunicationModeFocusAndSpeakerAndNonVoipGivesThemBack() {
        AudioManager audioManager = audioManager();
        ShadowAudioManager shadowManager = shadowOf(audioManager);
        // Voip is not forced and no headset is plugged, so the choice rests on replayUseVoip
        // alone.
        api.forceUseVoipAll(false, false);
        api.setHeadsetStatus(false);
        api.replayUseVoip(true);
        api.setForceUseOpensl(true);
        idle(api);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        // Audio focus is requested on the voice-call stream while voip is in use.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowManager.getLastAudioFocusRequest().streamType);
        assertTrue(engine.voipPlay);
        assertTrue(engine.opensl);
        api.replayUseVoip(false);
        api.setForceUseOpensl(false);
        idle(api);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        // Turning voip off abandons focus with the same listener that requested it, so the request
        // is released, not left open.
        assertSame(shadowManager.getLastAudioFocusRequest().listener, shadowManager.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void voipIsUsedWhenForcedOrAskedForWithNoHeadset() {
        AudioManager audioManager = audioManager();
        api.forceUseVoipAll(false, false);
        api.replayUseVoip(true);
        api.setHeadsetStatus(true);
        idle(api);
        // Voip asked for with a headset plugged leaves the mode normal; the same request with no
        // headset switches to communication mode.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        api.setHeadsetStatus(false);
        idle(api);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        api.replayUseVoip(false);
        // Forcing voip for all use takes communication mode even with a headset plugged.
        api.forceUseVoipAll(true, true);
        api.setHeadsetStatus(true);
        idle(api);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(engine.voipAll && engine.headsetPlugged);
        api.forceUseVoipAll(false, false);
        api.setHeadsetStatus(false);
        idle(api);
    }

    @Test
    public void aHeadsetForcesTheMicAndRestartsCapture() {
        api.forceUseVoipAll(false, false);
        api.setHeadsetStatus(false);
        startCapture();
        ExternalAudioModule.RecordErrInfo recording = WebRtcAudioRecord.getRecinfo();
        // With no headset, capture runs with voip_record reported as 1.
        assertEquals(1, api.getAecStats().voip_record);
        api.setHeadsetStatus(true);
        idle(api);
        assertTrue(api.isCapturing());
        // Plugging a headset restarts capture, so the record info is a new object and voip_record
        // drops to 0.
        assertNotSame(recording, WebRtcAudioRecord.getRecinfo());
        assertEquals(0, api.getAecStats().voip_record);
        api.setHeadsetStatus(false);
        api.stopCapture();
        idle(api);
    }

    @Test
    public void echoGainAndNoiseSettingsReachTheEngine() {
        startCapture();
        // These server flags make the library set the built-in AGC, NS and low-latency disables,
        // which the assertions below read back.
        api.setServerDevParam(40, true, false, false, false, false, false);
        api.setDelayoffset(60, true, false, false);
        api.enableLowerAudioLatency(true);
        api.setAgcStatus(true, 3);
        api.setNsStatus(true, 2);
        idle(api);
        assertTrue(WebRtcAudioRecord.serverForceDisableBuiltInAgc && WebRtcAudioRecord.serverForceDisableBuiltInNs);
        assertTrue(WebRtcAudioManager.serverForceDisableLowlatency);
        // The server disable overrides enableLowerAudioLatency(true), so the engine stays off low
        // latency.
        assertFalse(engine.lowLatency);
        assertTrue(api.isForceDisableBuiltInAec() && engine.aecDelayAgnostic);
        assertTrue(engine.agcOn && engine.nsOn);
        assertEquals(3, engine.agcMode);
        assertEquals(2, engine.nsMode);
        ExternalAudioModule.AecParams aec = api.getAecStats();
        assertTrue(aec.valid);
        assertEquals(Build.MODEL, aec.model);
        // The AEC report carries the delay estimate flag 1, pre-offset 40 from setServerDevParam,
        // offset 60 from setDelayoffset, and voip_record 0.
        assertEquals(Arrays.asList(1, 40, 60, 0), Arrays.asList(aec.open_delay_estimate, aec.pre_offset, aec.offset, aec.voip_record));

        // Flipped server flags lift the low-latency disable and the forced AEC disable;
        // voip_record goes back to 1.
        api.setServerDevParam(0, false, true, true, true, true, true);
        api.enableLowerAudioLatency(true);
        idle(api);
        assertTrue(engine.lowLatency);
        assertFalse(api.isForceDisableBuiltInAec() || engine.aecDelayAgnostic);
        assertEquals(1, api.getAecStats().voip_record);
        // Takes effect at once, with no idle needed, both in the library and in the engine's
        // delay-agnostic setting.
        api.setForceDisableBuiltInAec(true);
        assertTrue(api.isForceDisableBuiltInAec() && engine.aecDelayAgnostic);
        api.setForceDisableBuiltInAec(false);
        api.stopCapture();
        idle(api);
    }

    @Test
    public void muteLocalAndRemote() {
        api.muteLocal(true);
        assertTrue(api.isLocalMuted() && engine.muted);
        api.muteLocal(false);
        assertFalse(api.isLocalMuted());
        api.remoteAudioMuted(true, 14);
        // The int user id is stored as a long, so the set is checked with 14L.
        assertTrue(engine.remoteMuted.contains(14L));
        api.remoteAudioMuted(false, 14);
    }

    @Test
    public void volumesAreSetAndReadBack() {
        api.adjustAudioSoloVolumeScale(0.5f);
        api.adjRemoteAudioVolumeScale(15, 0.25f);
        api.adjSpeakerVolumeScale(0.75f);
        idle(api);
        assertEquals(0.5f, api.audioSoloVolumeScale(), 1e-6);
        assertEquals(0.25f, api.remoteVolumeScale(15), 1e-6);
        assertEquals(0.75f, api.speakerVolumeScale(), 1e-6);
        // Puts the solo and speaker scales back to 1.0 for later tests; the remote scale of user
        // 15 is left as set.
        api.adjustAudioSoloVolumeScale(1.0f);
        api.adjSpeakerVolumeScale(1.0f);
        idle(api);
    }

    @Test
    public void volumesOutsideTheirRangeBecomeOne() {
        api.adjustAudioSoloVolumeScale(0.5f);
        // A solo scale of 1.5 is out of range and becomes 1.0, replacing the 0.5 set just before.
        api.adjustAudioSoloVolumeScale(1.5f);
        api.adjustAudioFileVolumeScale(1.0f);
        idle(api);
        assertEquals(1.0f, api.audioSoloVolumeScale(), 1e-6);
        // The file scale accepts 1.5, while -0.5 below becomes 1.0.
        assertEquals(1.5f, api.audioFileVolumeScale(), 1e-6);
        api.adjustAudioFileVolumeScale(-0.5f);
        api.setVolumeOfEffect(16, 1.5);
        api.setVolumeOfEffect(17, 1.6);
        api.setEffectsVolume(0.5);
        idle(api);
        assertEquals(1.0f, api.audioFileVolumeScale(), 1e-6);
        assertEquals(1.5, api.getVolumeOfEffect(16), 1e-6);
        // An effect volume of 1.5 is kept but 1.6 becomes 1.0, so the effect limit lies between
        // the two.
        assertEquals(1.0, api.getVolumeOfEffect(17), 1e-6);
        assertEquals(0.5, api.getEffectsVolume(), 1e-6);
        // setEffectsVolume(1.1) returns 0 and the effects volume then reads 1.0 instead of 0.5.
        assertEquals(0, api.setEffectsVolume(1.1));
        idle(api);
        assertEquals(1.0, api.getEffectsVolume(), 1e-6);
    }

    @Test
    public void statisticsComeBackFromTheEngine() {
        api.setSendCodec(1, 0, 1);
        // A requested bitrate of 0 leaves the dynamic bitrate at 32000.
        assertEquals(32000, api.getDynamicBitrate());
        api.setSendCodec(1, 24000, 2);
        assertArrayEquals(new int[] {1, 24000, 2}, engine.codec);
        startCapture();
        // The encoded count survives from earlier tests, so only the 4-byte increase is checked,
        // both directly and in the local statistics.
        int encoded = api.getEncodeDataSize();
        api.PushRecordData(new byte[4], 4, 16000);
        assertEquals(encoded + 4, api.getEncodeDataSize());
        assertEquals(encoded + 4, api.getLocalAudioStatistics().encodeDataSize);
        api.startPlay(21);
        api.stopCapture();
        idle(api);
        passRemoteStatisticsWindow();
        LongSparseArray<ExternalAudioModule.AudioStatistics> statistics = api.getRemoteAudioStatistics();
        // After the window has passed the statistics hold exactly one entry, keyed by the playing
        // user 21, and no bytes have been received for it.
        assertEquals(1, statistics.size());
        assertEquals(21L, statistics.keyAt(0));
        assertEquals(0, api.getRecvBytes(21));
        api.stopPlay(21);
        idle(api);
    }

    @Test
    public void remoteStatisticsRefreshAtMostEvery1500msAndComeBackAsClones() {
        api.startPlay(22);
        idle(api);
        passRemoteStatisticsWindow();
        LongSparseArray<ExternalAudioModule.AudioStatistics> first = api.getRemoteAudioStatistics();
        api.startPlay(23);
        idle(api);
        // SystemClock.sleep moves Robolectric's clock: 1500 ms after the refresh is still inside
        // the window and keeps one entry, while 1501 ms is past it and shows users 22 and 23.
        SystemClock.sleep(1500);
        // Clearing the returned array leaves the next read at one entry, so each call hands back a
        // copy, not the cached array.
        first.clear();
        assertEquals(1, api.getRemoteAudioStatistics().size());
        SystemClock.sleep(1);
        assertEquals(2, api.getRemoteAudioStatistics().size());
        api.stopPlay(22);
        api.stopPlay(23);
        idle(api);
    }

    @Test
    public void pcmProcessingSwitchesTheMixesInTheEngine() {
        api.setExternalAudioProcessCallback(processCallback);
        api.startRecordMix(640, 16000);
        api.startPlayMix(640, 48000, 2);
        startCapture();
        assertTrue(api.recordMixing() && engine.recordMix && api.playMixing() && engine.playMix);
        // The record mix is set up as mono, 1 channel, whatever the play mix uses.
        assertArrayEquals(new int[] {640, 16000, 1}, engine.recordMixFormat);
        assertArrayEquals(new int[] {640, 48000, 2}, engine.playMixFormat);
        api.PushRecordData(new byte[] {10, 20, 30, 40}, 4, 16000);
        // The bytes go into the engine's shared play buffer, which the callback below receives
        // whole.
        engine.playBuffer.put(new byte[] {50, 60});
        engine.call("OnPlaybackPCMData", 2, 48000, true);
        // each frame comes in the engine's whole buffer, from offset 0
        assertTrue(heard.get(0).startsWith("onRecordPCMData[[10, 20, 30, 40, "));
        assertTrue(heard.get(0).endsWith("], 0, 4, 16000, false]"));
        assertTrue(heard.get(1).startsWith("onPlaybackPCMData[[50, 60, "));
        assertTrue(heard.get(1).endsWith("], 0, 2, 48000, true]"));
        api.stopCapture();
        api.stopRecordMix();
        api.stopPlayMix();
        idle(api);
        assertFalse(api.recordMixing() || engine.recordMix || api.playMixing() || engine.playMix);
        // Stopping both mixes sets the size and rate to -1 and the channels to 2 in the engine.
        assertArrayEquals(new int[] {-1, -1, 2}, engine.recordMixFormat);
        assertArrayEquals(new int[] {-1, -1, 2}, engine.playMixFormat);
    }

    @Test
    public void earBackAndHighQualityForceTheMicOnlyWithAHeadset() {
        api.enableEarsBack(true);
        api.forceUseVoipAll(false, false);
        api.setHeadsetStatus(true);
        startCapture();
        api.useHighQualityAudio(false);
        idle(api);
        // Ear-back reaches the engine, and high quality off keeps voip_record at 1 with a headset.
        assertTrue(engine.earBack);
        assertFalse(engine.highQuality);
        assertEquals(1, api.getAecStats().voip_record);
        api.useHighQualityAudio(true);
        idle(api);
        // Turning high quality on with a headset keeps capture running but switches voip_record to
        // 0.
        assertTrue(api.isCapturing() && engine.highQuality);
        assertEquals(0, api.getAecStats().voip_record);
        api.enableEarsBack(false);
        api.setHeadsetStatus(false);
        api.stopCapture();
        idle(api);
    }

    @Test
    public void backgroundMusicPlaysFromAnAssetAndIsHandedBackWhenPlayedOut() {
        api.setAudioFileMixCallback(fileCallback);
        api.adjustAudioFileVolumeScale(0.5f);
        // Track -1 is the file track in the engine; setting its effect volume to 0.1 does not
        // change the file scale, which reads 0.75 afterwards.
        api.setVolumeOfEffect(-1, 0.1);
        assertTrue(api.startAudioFileMixingForAssert("tone.wav", false, 0));
        api.setAudioMixingPitch(3);
        idle(api);
        assertEquals(0.75f, api.audioFileVolumeScale(), 1e-6);
        // The pitch reaches the engine on the file track, key -1.
        assertEquals(3, engine.tracks.get(-1).pitch, 1e-6);
        api.pauseAudioFileMix();
        idle(api);
        assertFalse(api.audioFileMixing());
        api.resumeAudioFileMix();
        idle(api);
        assertTrue(api.audioFileMixing());
        engine.call("OnBufferingBegin", -1);
        engine.call("OnBufferingEnd", -1);
        api.seekAudioFileTo(1);
        api.seekAudioFileTo(2);
        idle(api);
        // Seeking to 2, the reported duration, ends the mixing, as the final eof status shows.
        assertFalse(api.audioFileMixing());
        assertEquals(Arrays.asList("OnReportFileDuration[2]", "OnBufferingBegin", "OnBufferingEnd",
                "OnReportPlayoutSeconds[1]", "OnReportPlayoutSeconds[2]", "OnAudioDecoderStatus[AudioFileMixStatus_eof]"), heard);
        assertTrue(api.startAudioFileMixingForAssert("tone.wav", false, 0));
        // Stopping with no delay removes track -1 from the engine, once the queued stop has run.
        api.stopAudioFileMixing_NoDelay();
        idle(api);
        assertFalse(engine.tracks.containsKey(-1));
    }

    @Test
    public void fileMixingTakesLoopTimesFromZeroAndEffectsFromMinusOne() {
        // The file mix refuses a loop count of -1, effects refuse -2 but accept -1.
        assertFalse(api.startAudioFileMixing("any.wav", false, -1));
        assertFalse(api.playEffect(18, "any.wav", -2, 1.0, 1.0, false));
        assertTrue(api.playEffectForAsset(18, "tone.wav", -1, 1.0, 1.0, false));
        api.stopEffect(18);
        idle(api);
    }

    @Test
    public void assetsThatCannotBeCopiedOutQueueNothing() {
        api.setAudioFileMixCallback(fileCallback);
        // A missing asset and an empty asset name both return false and queue nothing, so no
        // callback is recorded.
        assertFalse(api.startAudioFileMixingForAssert("missing.wav", false, 0));
        assertFalse(api.playEffectForAsset(-1, "", 0, 1.0, 1.0, false));
        idle(api);
        assertEquals(Arrays.asList(), heard);
    }

    @Test
    public void onlyTheFileTrackReachesTheFileCallback() {
        api.setAudioFileMixCallback(fileCallback);
        // Both calls fail on the missing path, but only the file track's failure reaches the file
        // callback; the failed effect still leaves id 19 free for the asset below.
        api.startAudioFileMixing("/no/such/file.wav", false, 0);
        api.playEffect(19, "/no/such/file.wav", 0, 1.0, 1.0, false);
        assertTrue(api.playEffectForAsset(19, "tone.wav", 0, 1.0, 1.0, false));
        api.stopEffect(19);
        idle(api);
        assertEquals(Arrays.asList("OnReportPlayoutError"), heard);
    }

    @Test
    public void soundEffectsPlayPauseResumeAndStop() {
        // Pitch 2.0 and volume 0.8 are kept per effect and read back below.
        assertTrue(api.playEffectForAsset(24, "tone.wav", 2, 2.0, 0.8, false));
        assertTrue(api.playEffectForAsset(25, "tone.wav", 0, 1.0, 1.0, false));
        api.pauseEffect(24);
        idle(api);
        assertTrue(engine.tracks.get(24).paused);
        assertEquals(2.0, engine.tracks.get(24).pitch, 1e-6);
        assertEquals(0.8, api.getVolumeOfEffect(24), 1e-6);
        api.resumeEffect(24);
        api.pauseAllEffect();
        idle(api);
        assertTrue(engine.tracks.get(25).paused);
        api.resumeAllEffect();
        api.stopEffect(24);
        idle(api);
        // Stopping effect 24 leaves only 25, and resumeAllEffect has cleared the pause on it.
        assertEquals(Arrays.asList(25), new ArrayList<>(engine.tracks.keySet()));
        assertFalse(engine.tracks.get(25).paused);
        api.stopAllEffect();
        idle(api);
        assertTrue(engine.tracks.isEmpty());
    }

    @Test
    public void aCaptureErrorIsReportedAndRecordRestarted() throws InterruptedException {
        startCapture();
        ExternalAudioModule.RecordErrInfo recording = WebRtcAudioRecord.getRecinfo();
        // A length of 8 for a 4-byte array is a bad value, so the record info gets ERROR_BAD_VALUE
        // and capture is restarted.
        api.PushRecordData(new byte[4], 8, 16000);
        idle(api);
        // The resume is queued about 200 ms later from its own thread.
        for (int waited = 0; waited < 5000 && !api.isCapturing(); waited += 50) {
            Thread.sleep(50);
            idle(api);
        }
        assertEquals(AudioRecord.ERROR_BAD_VALUE, recording.errorCode);
        assertTrue(logged("EnterConfApiImpl -> reportAudioRecError errorCode : " + AudioRecord.ERROR_BAD_VALUE));
        // The restart replaces the record info object, so the error code stays readable on the old
        // one.
        assertNotSame(recording, WebRtcAudioRecord.getRecinfo());
        assertTrue(api.isCapturing());
        api.stopCapture();
        idle(api);
    }
}
