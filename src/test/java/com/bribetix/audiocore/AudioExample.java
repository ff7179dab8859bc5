/*
 * Runs the library the way an app would and prints what comes back, with no assertions. It
 * registers a sender, captures three external PCM frames, starts playback for two remote users and
 * reads their statistics. It then mixes a generated WAV file as background music, seeks to its end
 * and stops capture, with MyAudioApiTest.idle after each step whose effects are read back.
 */
package com.bribetix.audiocore;

import android.content.Context;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.bribetix.api.AudioSender;
import com.bribetix.api.ExternalAudioModule;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, run under Robolectric with the engine stand-in:
 * mvn -B test -Dtest=AudioExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExample {
    /**
     * Prints the size of each encoded frame pushed to the network; NACK, RTCP and loss reports are
     * ignored.
     */
    private final AudioSender sender = new AudioSender() {
        public void pushEncodedAudioData(byte[] data) {
            System.out.println("sender got an encoded frame of " + data.length + " bytes");
        }

        public void sendNACKData(byte[] data, int len, long userid) {
        }

        public void sendRTCPData(byte[] data, int len, long userid) {
        }

        public void SetAudioFractionLoss(int fraction_loss) {
        }
    };

    /**
     * Prints the file's status, duration, seconds played and playout errors; buffering begin and
     * end are ignored.
     */
    private final AudioFileMixCallback fileCallback = new AudioFileMixCallback() {
        public void OnAudioDecoderStatus(AudioFileMixStatus status) {
            System.out.println("file: " + status);
        }

        public void OnReportFileDuration(int duration) {
            System.out.println("file: duration " + duration + " s");
        }

        public void OnReportPlayoutSeconds(int seconds) {
            System.out.println("file: played out " + seconds + " s");
        }

        public void OnReportPlayoutError() {
            System.out.println("file: cannot be played");
        }

        public void OnBufferingBegin() {
        }

        public void OnBufferingEnd() {
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MyAudioApi api = MyAudioApi.getInstance(context);
        api.addAudioSender(sender);

        // Capture external PCM: three 10 ms frames of a 440 Hz tone, 16 kHz, 16-bit mono.
        api.UseExtPcm(true, false);
        api.startCapture();
        MyAudioApiTest.idle(api);
        // One frame is 160 samples of 2 bytes, which is 10 ms at 16 kHz; the array is reused, and
        // each pass overwrites every byte.
        byte[] frame = new byte[320];
        for (int f = 0; f < 3; f++) {
            for (int i = 0; i < 160; i++) {
                // The sample index f * 160 + i runs on across frames, so the tone has no break
                // between them; 8000 is about a quarter of the 16-bit peak of 32767.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 160 + i) / 16000));
                // Little-endian, low byte first: 8000 (0x1F40) is stored as 0x40 and then 0x1F.
                frame[2 * i] = (byte) sample;
                frame[2 * i + 1] = (byte) (sample >> 8);
            }
            api.PushRecordData(frame, frame.length, 16000);
        }
        System.out.println("captured bytes: " + api.getCaptureDataSize());
        System.out.println("encoded bytes: " + api.getLocalAudioStatistics().encodeDataSize);

        api.startPlay(1001);
        api.startPlay(1002);
        MyAudioApiTest.idle(api);
        System.out.println("speakers: " + api.getSpeakers());
        // Remote statistics refresh at most every 1500 ms; Robolectric's clock starts at 100 ms.
        SystemClock.sleep(1500);
        LongSparseArray<ExternalAudioModule.AudioStatistics> statistics = api.getRemoteAudioStatistics();
        for (int i = 0; i < statistics.size(); i++)
            System.out.println("remote statistics of user " + statistics.keyAt(i));

        // A 3 s PCM WAV file of silence, 8 kHz, 16-bit mono, as background music.
        int dataBytes = 8000 * 2 * 3;
        // The buffer holds the 44-byte header plus 48000 data bytes (8000 samples/s × 2 bytes × 3
        // s); allocate fills it with zeros, which are the silence, and WAV fields are
        // little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes, 36 + 48000 = 48036; the 16-byte
        // fmt chunk gives format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2 and
        // 16 bits, and the data chunk header gives its length.
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000 * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        File music = new File(context.getFilesDir(), "music.wav");
        Files.write(music.toPath(), wav.array());
        api.setAudioFileMixCallback(fileCallback);
        api.startAudioFileMixing(music.getPath(), false, 0);
        MyAudioApiTest.idle(api);
        // Second 3 is the file's full length, so this seek lands on its end.
        api.seekAudioFileTo(3);
        MyAudioApiTest.idle(api);
        System.out.println("startAudioFileMixing with loopTimes -1: "
                + api.startAudioFileMixing(music.getPath(), false, -1));

        api.stopCapture();
        MyAudioApiTest.idle(api);
        System.out.println("capturing: " + api.isCapturing());
    }
}
