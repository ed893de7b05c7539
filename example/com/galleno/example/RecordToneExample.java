package com.galleno.example;

import com.galleno.capture.AudioSourceKind;
import com.galleno.capture.VersatileAudioSource;
import com.galleno.common.Codec_t;
import com.galleno.common.GlobalContext;
import com.galleno.media.FileSink;
import com.galleno.media.MediaSession;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * What a caller does: records about two seconds of a generated tone, pushed into a
 * VersatileAudioSource that encodes it to AAC, to an MP4 file through a MediaSession and a
 * FileSink, then prints the outcome. It runs under Robolectric (see the README). With no
 * licence key set, as here, the outcome is the licence refusal: FileSink's constructor throws
 * "Invalid license".
 */
@RunWith(RobolectricTestRunner.class)
public class RecordToneExample {

    @Test
    public void run() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(1.0f);
        // A caller with a key calls License.setKey(key) here; this example has none.

        int sampleRate = 44100;
        VersatileAudioSource source = new VersatileAudioSource();
        // The tone is pushed as PCM and encoded to AAC, which FileSink writes to MP4
        source.codec(Codec_t.AAC);
        source.sampleRate(sampleRate);
        source.channels(1);
        source.setSource(AudioSourceKind.Manual, "tone", null);

        File file = new File(GlobalContext.context.getFilesDir(), "tone.mp4");
        FileSink sink;
        try {
            sink = new FileSink();
        } catch (Exception e) {
            System.out.println("Outcome: the file sink was refused (" + e.getMessage()
                    + "): no licence key is set, so nothing is recorded.");
            source.close();
            return;
        }
        sink.uri(file.getPath());

        MediaSession session = new MediaSession();
        session.addSource(source);
        session.addSink(sink);
        session.start();

        // 440 Hz, 16-bit mono, in 20 ms frames
        int frameSamples = sampleRate / 50;
        for (int frame = 0; frame < 100; frame++) {
            byte[] pcm = new byte[frameSamples * 2];
            for (int i = 0; i < frameSamples; i++) {
                int n = frame * frameSamples + i;
                short value = (short) (Math.sin(2 * Math.PI * 440 * n / sampleRate) * 8000);
                pcm[2 * i] = (byte) value;
                pcm[2 * i + 1] = (byte) (value >> 8);
            }
            source.pushFrame(AudioSourceKind.Manual, "tone", pcm, System.currentTimeMillis());
            Thread.sleep(20);
        }

        session.stop();
        session.close();
        System.out.println("Outcome: source " + source.state() + ", sink " + sink.state() + ", "
                + file.getPath() + " holds " + file.length() + " bytes.");
    }
}
