/*
 * Stand-in for the SDK's native audio engine, which cannot be had here: a Robolectric shadow whose
 * @Implementation methods are MyAudioApi's native methods. It encodes, decodes and plays nothing.
 * It keeps what it is told, gives it back, and calls MyAudioApi's private callbacks where the real
 * engine would; its "codec" passes PCM through.
 */
package org.TTTRtc.voiceengine;

import android.content.Context;
import android.media.AudioRecord;

import com.bribetix.audiocore.MyAudioApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MyAudioApi.class)
public class ShadowMyAudioApi {
    /** A file track; seconds is its length, position where it was sought to. */
    public static class Track {
        public int seconds;
        public double pitch;
        public boolean paused;
        public int position;
    }

    private MyAudioApi api;
    public ByteBuffer recordBuffer, playBuffer;
    private boolean recordPaused;
    public boolean headsetPlugged, recordMix, playMix, earBack, muted, dataSendingMuted, lowLatency;
    public boolean voipPlay, voipAll, opensl, aecDelayAgnostic, agcOn, nsOn, highQuality;
    public boolean extRecordPcm, extPlayPcm;
    public int[] codec = new int[3], recordMixFormat, playMixFormat, agcConfig;
    public int delayOffset, preDelayOffset, agcMode, nsMode, errorTimes, encodedBytes, nackResets;
    public double micScale = 1.0, speakerScale = 1.0, effectsVolume = 1.0;
    public final Set<Long> players = new LinkedHashSet<>(), remoteMuted = new HashSet<>();
    public final Map<Long, Double> remoteScales = new HashMap<>();
    public final Map<Integer, Double> trackVolumes = new HashMap<>();
    public final Map<Integer, Track> tracks = new LinkedHashMap<>();

    /**
     * Calls a private callback of MyAudioApi as the engine does; an Integer, Long or Boolean stands
     * for its primitive. Tests use it for the callbacks that need a network or playout.
     */
    public void call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            Class<?> type = arg instanceof Integer ? int.class : arg instanceof Long ? long.class
                    : arg instanceof Boolean ? boolean.class : arg.getClass();
            params[i] = ClassParameter.from(type, arg);
        }
        ReflectionHelpers.callInstanceMethod(api, method, params);
    }

    @Implementation
    protected boolean Initialize(MyAudioApi audioapi, Context ctx) {
        api = audioapi;
        return true;
    }

    /**
     * Android backs a direct buffer with an array, which OnRecordPCMData / OnPlaybackPCMData hand
     * on with array(); the JVM does not. So MyAudioApi gets array-backed buffers of the same
     * capacity in place of its own, and the engine keeps those.
     */
    @Implementation
    protected void NativeCachDirectBufferAddress(ByteBuffer recBuffer, ByteBuffer playBuffer) {
        this.recordBuffer = ByteBuffer.wrap(new byte[recBuffer.capacity()]);
        this.playBuffer = ByteBuffer.wrap(new byte[playBuffer.capacity()]);
        ReflectionHelpers.setField(api, "recordBuffer", this.recordBuffer);
        ReflectionHelpers.setField(api, "playBuffer", this.playBuffer);
    }

    @Implementation
    protected boolean StartCapture() {
        recordPaused = false;
        WebRtcAudioRecord.startRecording();
        return true;
    }

    @Implementation
    protected boolean StopCapture() {
        recordPaused = false;
        WebRtcAudioRecord.stopRecording();
        return true;
    }

    /** A pause stops the recording that runs; the resume starts it again from the wanted source. */
    @Implementation
    protected void PauseRecordOnly(boolean pause) {
        if (pause && WebRtcAudioRecord.isCapturing) {
            recordPaused = true;
            WebRtcAudioRecord.stopRecording();
        } else if (!pause && recordPaused) {
            StartCapture();
        }
    }

    @Implementation
    protected boolean PauseAudio() {
        PauseRecordOnly(true);
        return true;
    }

    @Implementation
    protected boolean ResumeAudio() {
        PauseRecordOnly(false);
        return true;
    }

    @Implementation
    protected void UseExtPcm(boolean enable, boolean isPlayback) {
        if (isPlayback)
            extPlayPcm = enable;
        else
            extRecordPcm = enable;
    }

    /** An external record frame goes to the record mix, then out "encoded" as it is. */
    @Implementation
    protected void PushRecordData(byte[] data, int len, int freqInHz) {
        if (!extRecordPcm || !WebRtcAudioRecord.isCapturing)
            return;
        if (len > data.length || len > recordBuffer.capacity()) {
            api.onError(AudioRecord.ERROR_BAD_VALUE);
            return;
        }
        WebRtcAudioRecord.capturedDataSize += len;
        if (recordMix) {
            recordBuffer.put(data, 0, len);
            call("OnRecordPCMData", len, freqInHz, false);
        }
        if (!dataSendingMuted) {
            encodedBytes += len;
            call("EncodedAudio", muted ? new byte[len] : Arrays.copyOf(data, len));
        }
    }

    @Implementation
    protected boolean StartPlay(long userid) {
        if (players.add(userid))
            return true;
        errorTimes++;
        return false;
    }

    @Implementation
    protected boolean StopPlay(long userid) {
        return players.remove(userid);
    }

    @Implementation
    protected int GetAudioErrorTimes() {
        return errorTimes;
    }

    @Implementation
    protected void SetDelayOffsetMS(int delayOffset) {
        preDelayOffset = this.delayOffset;
        this.delayOffset = delayOffset;
    }

    @Implementation
    protected void SetHeadSetPlugStatus(boolean plugged) {
        headsetPlugged = plugged;
    }

    @Implementation
    protected void SetSendCodec(int type, int bitrate, int channels) {
        codec = new int[] {type, bitrate, channels};
    }

    @Implementation
    protected void EnableRecordMix(boolean enable, int preferedOutputBytes, int preferedSampleRate, int channels) {
        recordMix = enable;
        recordMixFormat = new int[] {preferedOutputBytes, preferedSampleRate, channels};
    }

    @Implementation
    protected void EnablePlayMix(boolean enable, int preferedOutputBytes, int preferedSampleRate, int channels) {
        playMix = enable;
        playMixFormat = new int[] {preferedOutputBytes, preferedSampleRate, channels};
    }

    @Implementation
    protected void EnableEarBack(boolean enable) {
        earBack = enable;
    }

    @Implementation
    protected int MuteLocal(boolean mute) {
        muted = mute;
        return 0;
    }

    @Implementation
    protected int IsLocalMute() {
        return muted ? 1 : 0;
    }

    @Implementation
    protected void MuteDataSending(boolean mute) {
        dataSendingMuted = mute;
    }

    /**
     * Empty: this engine processes no recorded frame, so there is nothing to finish here.
     */
    @Implementation
    protected void RecordPCMDataProccessed() {
    }

    @Implementation
    protected void RemoteAudioMuted(long userid, boolean muted) {
        if (muted)
            remoteMuted.add(userid);
        else
            remoteMuted.remove(userid);
    }

    @Implementation
    protected void EnableLowerAudioLatency(boolean enable) {
        lowLatency = enable && !WebRtcAudioManager.serverForceDisableLowlatency;
    }

    @Implementation
    protected int RestartPlayUseVoip(boolean useVoip) {
        voipPlay = useVoip;
        return 0;
    }

    @Implementation
    protected void SetUseVoipAll(boolean useVoip) {
        voipAll = useVoip;
    }

    @Implementation
    protected void SetForceUseOpensl(boolean use) {
        opensl = use;
    }

    @Implementation
    protected void EnableAecDelayAgnostic(boolean enable) {
        aecDelayAgnostic = enable;
    }

    @Implementation
    protected void SetAgcConfig(int agcMode, int targetLevel, boolean limiter) {
        agcConfig = new int[] {agcMode, targetLevel, limiter ? 1 : 0};
    }

    @Implementation
    protected void SetAgcStatus(boolean enable, int agcMode) {
        agcOn = enable;
        this.agcMode = agcMode;
    }

    @Implementation
    protected void SetNsStatus(boolean enable, int nsMode) {
        nsOn = enable;
        this.nsMode = nsMode;
    }

    @Implementation
    protected void UseHighQualityAudio(boolean use) {
        highQuality = use;
    }

    @Implementation
    protected void ResetSendNackList() {
        nackResets++;
    }

    @Implementation
    protected void AdjustMicVolumeScale(double scale) {
        micScale = scale;
    }

    @Implementation
    protected double MicVolumeScale() {
        return micScale;
    }

    @Implementation
    protected void AdjRemoteAudioVolumeScale(long userid, double volumeScale) {
        remoteScales.put(userid, volumeScale);
    }

    @Implementation
    protected double RemoteAudioVolumeScale(long userid) {
        return remoteScales.getOrDefault(userid, 1.0);
    }

    @Implementation
    protected void AdjSpeakerVolumeScale(double volumeScale) {
        speakerScale = volumeScale;
    }

    @Implementation
    protected double SpeakerVolumeScale() {
        return speakerScale;
    }

    @Implementation
    protected void GetLocalAudioStatistics() {
        call("OnGetLocalAudioSatistics", 0, 0, 0, encodedBytes);
    }

    /** One entry per playing user; the network figures are 0, as there is no network. */
    @Implementation
    protected void GetRemoteAudioStatistics() {
        for (Long userid : players)
            call("OnGetRemoteAudioSatistics", userid, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Always 0 whatever the user, as no network carries any bytes in.
     */
    @Implementation
    protected int GetRecvBytes(long userid) {
        return 0;
    }

    @Implementation
    protected int GetDynamicBitrate() {
        return codec[1];
    }

    @Implementation
    protected int GetEncodeDataSize() {
        return encodedBytes;
    }

    @Implementation
    protected boolean GetAecStats() {
        call("OnGetAecStats", aecDelayAgnostic ? 1 : 0, preDelayOffset, delayOffset, delayOffset);
        return true;
    }

    @Implementation
    protected boolean StartAudioFileMixing(int id, String fileName, int mixType, boolean loopback, int loopTimes, double pitch) {
        int seconds = wavSeconds(fileName);
        if (seconds < 0) {
            call("OnAudioDecoderError", id, fileName);
            return false;
        }
        Track track = new Track();
        track.seconds = seconds;
        track.pitch = pitch;
        tracks.put(id, track);
        call("OnReportDuration", seconds, id);
        return true;
    }

    /** The seconds of sound in a PCM WAV file: data bytes / byte rate; -1 when it is none. */
    private static int wavSeconds(String fileName) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(fileName))).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) // "RIFF", "WAVE"
                return -1;
            int byteRate = 0;
            for (long at = 12; at + 8 <= wav.limit(); at += 8 + (Integer.toUnsignedLong(wav.getInt((int) at + 4)) + 1 & ~1L)) {
                int chunk = wav.getInt((int) at);
                if (chunk == 0x20746d66 && wav.getShort((int) at + 8) == 1) // "fmt ", PCM
                    byteRate = wav.getInt((int) at + 16);
                else if (chunk == 0x61746164 && byteRate > 0) // "data"
                    return wav.getInt((int) at + 4) / byteRate;
            }
        } catch (IOException | RuntimeException e) {
            // not readable, or cut short
        }
        return -1;
    }

    @Implementation
    protected boolean StopAudioFileMixing(int id) {
        return tracks.remove(id) != null;
    }

    @Implementation
    protected void SetPitchSemiTones(int id, double pitch) {
        if (tracks.containsKey(id))
            tracks.get(id).pitch = pitch;
    }

    @Implementation
    protected void PauseAudioFileMix(int id) {
        if (tracks.containsKey(id))
            tracks.get(id).paused = true;
    }

    @Implementation
    protected void ResumeAudioFileMix(int id) {
        if (tracks.containsKey(id))
            tracks.get(id).paused = false;
    }

    /** At or past its end a track has played out, as if it had played to the end. */
    @Implementation
    protected void SeekAudioFileTo(int id, int seconds) {
        Track track = tracks.get(id);
        if (track == null)
            return;
        track.position = seconds;
        call("OnReportPlayoutSeconds", seconds, id);
        if (seconds >= track.seconds) {
            call("OnAudioDecoderStatus", 0, id);
            call("OnAudioPlayFinished");
        }
    }

    @Implementation
    protected void DealPlayFileFinished() {
        tracks.values().removeIf(track -> track.position >= track.seconds);
    }

    @Implementation
    protected double GetTrackVolumeScale(int id) {
        return trackVolumes.getOrDefault(id, 1.0);
    }

    @Implementation
    protected void SetTrackVolumeScale(int id, double volume) {
        trackVolumes.put(id, volume);
    }

    @Implementation
    protected void StopAllEffect() {
        tracks.keySet().removeIf(id -> id != -1);
    }

    @Implementation
    protected void PauseAllEffect() {
        tracks.forEach((id, track) -> {
            if (id != -1)
                track.paused = true;
        });
    }

    @Implementation
    protected void ResumeAllEffect() {
        tracks.forEach((id, track) -> {
            if (id != -1)
                track.paused = false;
        });
    }

    @Implementation
    protected double GetEffectVolumeScale() {
        return effectsVolume;
    }

    @Implementation
    protected void SetAllEffectVolumeScale(double volume) {
        effectsVolume = volume;
    }

    @Implementation
    protected boolean AudioFileMixing() {
        Track track = tracks.get(-1);
        return track != null && !track.paused;
    }
}
