/*
 * Walks NativeMediaPlayerHelper through one play. Event callbacks and the native engine are set up
 * before the player is created. The first segment alone starts buffering and gives no position
 * yet. The second segment, flagged as last, ends buffering and becomes the playing segment. The
 * player is released before the engine shuts down, and the final assertion fixes the whole
 * callback order.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.media.decoder.TestMedia;
import com.akamai.media.hls.PlayingSegmentInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Forced OMX decoding: the helper over the native engine (stubs/native stand-in). */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaPlayerHelperTest {
    private final StreamEvents events = new StreamEvents();

    @Test
    public void segmentsReportPropertiesBufferingAndFinish() throws Exception {
        NativeMediaPlayerHelper helper = new NativeMediaPlayerHelper();
        helper.setOnStreamPropertiesChange(events);
        helper.initEventCallbacks();
        helper.initNativeEngine();
        helper.createStreamingMediaPlayer();
        File[] segments = TestMedia.segments();
        assertTrue(helper.enqueueBuffer("seg0", Files.readAllBytes(segments[0].toPath()), true, false, 500000, false, 0, 0));
        helper.setPlayingPauseState(true);
        events.await("buffering");
        PlayingSegmentInfo playing = new PlayingSegmentInfo();
        // -1 while only buffering: no segment is playing yet.
        assertEquals(-1, helper.getCurrentPosition(playing));
        assertTrue(helper.enqueueBuffer("seg1", Files.readAllBytes(segments[1].toPath()), false, false, 500000, true, 2, 0));
        events.await("buffered");
        // Once buffered, the position reads 0, and PlayingSegmentInfo names seg1, the segment
        // enqueued last.
        assertEquals(0, helper.getCurrentPosition(playing));
        assertEquals("seg1", playing.path);
        events.await("finished");
        assertEquals(List.of("video 320x240 500000", "audio 2 44100", "buffering", "buffered", "finished"), events.events);
        helper.releasePlayer();
        helper.shutdownNativeMediaEngine();
    }
}
