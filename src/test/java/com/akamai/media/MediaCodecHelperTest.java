/*
 * Drives MediaCodecHelper against Robolectric's shadow decoders. setUp registers AVC and AAC
 * decoders that copy input to output, and attaches a StreamEvents recorder. enqueueAll feeds the
 * test segments as one stream. Each test then waits on the recorded callbacks or polls the helper:
 * for playback to finish, for the time to advance, for the queue to hold or empty, or for an
 * error. tearDown always releases the player, so nothing started by one test keeps running into
 * the next.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.view.Surface;
import com.akamai.media.decoder.TestMedia;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecHelperTest {
    /**
     * Shared with events below, which is the recorder's synchronized list, so decoder callbacks
     * can add to it while the test reads.
     */
    private final StreamEvents recorder = new StreamEvents();
    private final List<String> events = recorder.events;
    private final MediaCodecHelper helper = new MediaCodecHelper();
    private File[] segments;

    @Before
    public void setUp() throws Exception {
        segments = TestMedia.segments();
        // Copying each input buffer straight to output lets frames flow without real decoding.
        // Tests that need other behaviour register their own decoder after this one.
        decoders((in, out) -> out.put(in));
        helper.setOnStreamPropertiesChange(recorder);
    }

    @After
    public void tearDown() {
        helper.releasePlayer();
    }

    private static void decoders(ShadowMediaCodec.CodecConfig.Codec codec) {
        // Input and output buffers are 1 << 16, that is 65536 bytes, for both mime types.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, codec);
        ShadowMediaCodec.addDecoder("video/avc", config);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", config);
    }

    private void enqueueAll() throws Exception {
        for (int i = 0; i < segments.length; i++) {
            // The first segment is flagged with true in the third argument and the last one as the
            // end of stream. Positions step by 2 (0 and 2 for two segments), and 500000 is the
            // bitrate echoed back in the video event.
            helper.enqueueBuffer(segments[i].getName(), Files.readAllBytes(segments[i].toPath()), i == 0, false,
                    500000, i == segments.length - 1, 2 * i, 0);
        }
    }

    @Test
    public void segmentsPlayToSurfaceAndTrackThenFinish() throws Exception {
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        AtomicInteger units = new AtomicInteger();
        // Registered after setUp's decoder, this one also counts every access unit it receives.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            units.incrementAndGet();
            out.put(in);
        }));
        // A Surface over a SurfaceTexture gives the video decoder an output. Without one, the
        // video size is reported as 0x0, as the pause test shows.
        helper.setSurface(new Surface(new SurfaceTexture(0)));
        helper.createStreamingMediaPlayer();
        helper.setPlayingPauseState(true);
        enqueueAll();
        recorder.await("finished");
        // Every access unit but the stream's last (see TSExtractorTest) reached the video decoder.
        assertEquals(TestMedia.packets(segments[0], "v").size() + TestMedia.packets(segments[1], "v").size() - 1,
                units.get());
        // The video properties are reported before the finished callback.
        assertTrue(events.toString(), events.indexOf("video 320x240 500000") < events.indexOf("finished"));
        assertTrue(events.toString(), events.contains("audio 2 44100"));
        // Two segments still give exactly one finished callback.
        assertEquals(1, Collections.frequency(events, "finished"));
        // The finished worker releases its track.
        for (int i = 0; i < 100 && tracks.get(0).getState() != AudioTrack.STATE_UNINITIALIZED; i++) {
            Thread.sleep(20);
        }
        // The track's release is polled for up to 2 s (100 polls of 20 ms) before this check.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    @Test
    public void rawAacTimeFollowsASegmentPositionPastHalfAnHour() throws Exception {
        // Makes a 2 s sine tone encoded as ADTS AAC.
        File aac = TestMedia.make("tone.aac", "-f", "lavfi", "-i", "sine", "-t", "2", "-c:a", "aac", "-f", "adts", "tone.aac");
        helper.createStreamingMediaPlayer();
        helper.setPlayingPauseState(true);
        // A discontinuous raw AAC segment at 2200 s.
        helper.enqueueBuffer("tone.aac", Files.readAllBytes(aac.toPath()), true, false, 500000, false, 2200, 0);
        // Waits up to 5 s (250 polls of 20 ms) for the position to leave zero.
        for (int i = 0; i < 250 && helper.getTimePosition() == 0; i++) {
            Thread.sleep(20);
        }
        // 2200 s is 2200000 ms, so the reported time must start at the segment's position rather
        // than at zero.
        assertTrue(String.valueOf(helper.getTimePosition()), helper.getTimePosition() >= 2200000);
    }

    @Test
    public void pauseHoldsTheQueueAndClearBufferEmptiesIt() throws Exception {
        // Before any engine exists, the queue reads as Integer.MAX_VALUE, the same value the
        // failure test waits for after release.
        assertEquals(Integer.MAX_VALUE, helper.getBufferInQueue());
        helper.createStreamingMediaPlayer();
        enqueueAll();
        Thread.sleep(300);
        // Without setPlayingPauseState(true), both segments are still queued after 300 ms.
        assertEquals(2, helper.getBufferInQueue());
        helper.clearBuffer();
        // clearBuffer empties the queue, and the same segments can then be enqueued again from the
        // start.
        assertEquals(0, helper.getBufferInQueue());
        enqueueAll();
        helper.setPlayingPauseState(true);
        recorder.await("finished");
        // Without a surface the audio worker reports the video properties as empty.
        assertTrue(events.toString(), events.contains("video 0x0 500000") && events.contains("audio 2 44100"));
    }

    @Test
    public void decoderFailureIsReportedAndReleasesTheEngine() throws Exception {
        // Replaces setUp's pass-through decoders with ones that throw on any input.
        decoders((in, out) -> {
            throw new IllegalStateException("decoder failed");
        });
        helper.createStreamingMediaPlayer();
        helper.setPlayingPauseState(true);
        enqueueAll();
        recorder.await("error");
        // The helper then releases the engine, which no longer holds the queue.
        for (int i = 0; i < 100 && helper.getBufferInQueue() != Integer.MAX_VALUE; i++) {
            Thread.sleep(20);
        }
        assertEquals(Integer.MAX_VALUE, helper.getBufferInQueue());
    }
}
