package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.akamai.media.decoder.TestMedia;
import com.akamai.media.hls.HlsTestServer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The software engine: its renderer over the native player stand-in (stubs/native), and the view up to the licence check. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewSoftwareTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final IPlayerEventsListener listener = new IPlayerEventsListener() {
        public boolean onPlayerEvent(int code) {
            events.add(code);
            return true;
        }

        public boolean onPlayerExtendedEvent(int code, int p1, int p2) {
            return true;
        }
    };
    private HlsTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new HlsTestServer(TestMedia.segments()[0].getParentFile());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper, and the renderer's 400 ms event ticks on it, until done (at most 15 s). */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Looper time advances 100 ms per round while the 20 ms real sleep lets background threads
        // work. Nothing is asserted here, so callers check afterwards.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void rendererPlaysReportsPositionAndStops() throws Exception {
        PlayerRenderer renderer = new PlayerRenderer(context);
        renderer.setEventsListener(listener);
        renderer.setMediaAnalyticsConfigUrl(server.url("beacon.xml"));
        // No GL object is passed; only the 320x240 size matters here.
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.playUrl(server.url("media.m3u8"), false, 0);
        // Event 0 recurs, so waiting for two of them means playback is under way.
        runUntil(() -> Collections.frequency(events, 0) >= 2);
        // Only the first six events are fixed; later ticks may add more.
        assertEquals(List.of(12, 13, 8, 2, 0, 0), events.subList(0, 6));
        // An on-demand stream goes to analytics as "O" (a live one as "L").
        assertTrue(ShadowLog.getLogsForTag("AnalyticsPlugin").stream().anyMatch(log -> log.msg.equals("setData deliveryType=O")));
        assertTrue(renderer.getTimePosition() >= 1);
        assertEquals(4, renderer.getDuration());
        renderer.stop();
        // The list is not empty here, since the play above produced events. Stop is complete once
        // 1 is the latest event.
        runUntil(() -> events.get(events.size() - 1) == 1);
        assertEquals(1, (int) events.get(events.size() - 1));

        // Another scheme than http(s) ends in an error event.
        events.clear();
        renderer.playUrl("rtsp://127.0.0.1/stream", false, 0);
        runUntil(() -> events.contains(3));
        // After the clear the list holds only this play's events.
        assertEquals(List.of(13, 8, 3), events);
        renderer.stop();
    }

    @Test
    public void viewStopsAtTheLicenceCheck() throws Exception {
        VideoPlayerViewSoftware view = new VideoPlayerViewSoftware(context);
        view.setEventsListener(listener);
        view.setLicense("no licence");
        view.playUrl(server.url("media.m3u8"));
        // Two seconds of looper time, not wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(3), events);
        // Nothing plays, so there is no video size and no frame to capture.
        assertNull(view.captureFrame(160, 120));
    }
}
