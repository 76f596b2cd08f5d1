/*
 * Exercises the player views inside a Robolectric activity against a loopback HttpServer. The
 * server answers from the bodies map, returns 404 for unknown paths, and stores POST bodies in
 * posted. A main-looper Handler is bound as the HLS service, so the test captures the client
 * Messenger and can send service messages itself. listen records player events, except code 0, and
 * extended events. sized delivers a surface size the way layout would, and idleUntil advances the
 * main looper until a condition holds. Most plays carry no valid licence, and the tests check what
 * happens up to error event 3.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.akamai.media.hls.AkamaiHLSService;
import com.akamai.media.hls.VariantItem;
import com.akamai.model.ConfigModel;
import com.akamai.utils.AMPConfig;
import com.akamai.utils.AMPConfigLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The views as a host app drives them; every play stops at the licence check (no key is made). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewsTest {
    /**
     * A minimal JSON feed with a title, a JPEG entry, an HLS entry and a guid. The tests expect
     * the HLS entry, not the JPEG, to become the stream URL.
     */
    private static final String FEED = "{\"channel\":{\"item\":{\"media-group\":{\"media-title\":\"Clip\",\"media-content\":["
            + "{\"@attributes\":{\"type\":\"image/jpeg\",\"url\":\"http://127.0.0.1:1/a.jpg\"}},"
            + "{\"@attributes\":{\"type\":\"application/x-mpegURL\",\"url\":\"http://127.0.0.1:1/s.m3u8\"}}]},"
            + "\"guid\":{\"id\":\"g7\"}}}}";

    /**
     * Both maps are written on the server's threads and read on the test thread, hence the
     * concurrent maps.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> posted = new ConcurrentHashMap<>();
    private final List<Integer> events = new ArrayList<>();
    private final List<String> extended = new ArrayList<>();
    private Messenger client;
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST")) {
                posted.put(path, new String(exchange.getRequestBody().readAllBytes()));
            }
            String body = bodies.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The hardware view binds the HLS service; a Messenger that keeps the client's stands in for it.
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only a message with what 1 is kept. Its replyTo becomes client, the channel
                // later tests use to send service messages.
                if (msg.what == 1) {
                    client = msg.replyTo;
                }
            }
        };
        // Any bindService to the AkamaiHLSService component receives this Messenger's binder.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, AkamaiHLSService.class), new Messenger(service).getBinder());
        bodies.put("/feed.json", FEED);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private VideoPlayerView listen(VideoPlayerView player) {
        player.setEventsListener(new IPlayerEventsListener() {
            public boolean onPlayerEvent(int eventCode) {
                // Code 0 is dropped, so the asserted lists do not depend on how many of them
                // arrive.
                if (eventCode != 0) {
                    events.add(eventCode);
                }
                return true;
            }

            public boolean onPlayerExtendedEvent(int eventCode, int param1, int param2) {
                extended.add(eventCode + ":" + param1 + ":" + param2);
                return true;
            }
        });
        return player;
    }

    /** What the platform does when the view's surface gets its size. */
    private static VideoPlayerView sized(VideoPlayerView player) {
        SurfaceHolder holder = shadowOf((SurfaceView) player).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) player).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        return player;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Steps the looper 100 ms at a time for up to 10 s, then fails if the condition still does
        // not hold.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void containerPicksHardwareAdvancedAndSwapsTheChildOnSetMode() {
        VideoPlayerContainer container = new VideoPlayerContainer(activity);
        VideoPlayerView player = container.getVideoPlayer();
        // Without a mode set, the container creates the hardware-advanced view.
        assertTrue(player instanceof VideoPlayerViewHardwareAdvanced);
        assertEquals(VideoPlayerContainer.MODE_HARDWARE_ADVANCED, container.getMode());
        container.setMode(VideoPlayerContainer.MODE_NATIVE_BASIC);
        assertEquals(VideoPlayerContainer.MODE_NATIVE_BASIC, container.getMode());
        assertEquals(1, container.getChildCount());
        View child = container.getChildAt(0);
        assertTrue(child instanceof VideoPlayerViewNativeBasic);
        // Setting the current mode again keeps the same child instance.
        container.setMode(VideoPlayerContainer.MODE_NATIVE_BASIC);
        assertSame(child, container.getChildAt(0));
    }

    @Test
    public void hardwareAdvancedStopsAtTheLicenceCheckAndHidesTheSpinner() throws Exception {
        VideoPlayerView player = sized(listen(new VideoPlayerViewHardwareAdvanced(activity)));
        List<Integer> shown = new ArrayList<>();
        // This view records each visibility value it is given, so the spinner's show and hide can
        // be asserted.
        View spinner = new View(activity) {
            @Override
            public void setVisibility(int visibility) {
                shown.add(visibility);
                super.setVisibility(visibility);
            }
        };
        player.setProgressBarControl(spinner);
        player.setLicense("not-a-licence");
        player.playUrl(url("/s.m3u8"));
        idleUntil(() -> events.contains(3));
        // This engine reports two events before error 3; the hardware and native-basic views below
        // report only 3.
        assertEquals(List.of(13, 8, 3), events);
        assertTrue(player.isLicenseExpired());
        // The spinner is shown when play starts and hidden once the licence check fails.
        assertEquals(List.of(View.VISIBLE, View.GONE), shown);
    }

    @Test
    public void hardwareAndNativeBasicStopAtTheLicenceCheck() throws Exception {
        // These two views reach the licence check without a sized surface.
        listen(new VideoPlayerViewHardware(activity)).playUrl(url("/s.m3u8"));
        idleUntil(() -> events.contains(3));
        assertEquals(List.of(3), events);
        events.clear();
        listen(new VideoPlayerViewNativeBasic(activity)).playUrl(url("/s.m3u8"));
        idleUntil(() -> events.contains(3));
        assertEquals(List.of(3), events);
    }

    @Test
    public void nativeBasicCountsStallsAndErrorsAndSeeksNothingAfterStop() {
        VideoPlayerViewNativeBasic player = (VideoPlayerViewNativeBasic) listen(new VideoPlayerViewNativeBasic(activity));
        // Calls the view's MediaPlayer listener methods directly, with a null player.
        player.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(1, player.getRebuffers());
        player.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(player.isError());
        player.stop();
        player.seek(5, 0);
        // Buffering start, the error and stop give 4, 3 and 1; the seek after stop adds nothing.
        assertEquals(List.of(4, 3, 1), events);
    }

    @Test
    public void hardwareTurnsTheServicesKbpsIntoABandwidthEventAndJudgesEachVariantsSize() throws Exception {
        VideoPlayerViewHardware player = (VideoPlayerViewHardware) listen(new VideoPlayerViewHardware(activity));
        activity.setContentView(player);
        player.playUrl(url("/s.m3u8"));
        // playUrl binds the service, and the Handler capturing replyTo shows that the connection
        // happened.
        idleUntil(() -> client != null);
        Message playlist = Message.obtain(null, 4, 0, 0);
        Bundle data = new Bundle();
        // The three variants, sent in a message with what 4 under the key Bandwidths, give the
        // view its bitrate list before the rate message.
        data.putParcelableArray("Bandwidths", new VariantItem[] {new VariantItem(800000, 320, 240, "", "", ""),
                new VariantItem(300000, 0, 0, "", "", ""), new VariantItem(1500000, 1920, 1080, "", "", "")});
        playlist.setData(data);
        client.send(playlist);
        client.send(Message.obtain(null, 14, 900, 0)); // 900 kbps
        idleUntil(() -> !extended.isEmpty());
        // 900 kbps arrives as extended event 9 with 900 × 1000 = 900000 and 1.
        assertEquals(List.of("9:900000:1"), extended);
        player.onVideoSizeChanged(null, 320, 240); // the size now playing; 1920x1080 exceeds the screen
        for (int i = 0; i < player.getBitratesCount(); i++) {
            // The check goes by bitrate rather than index, so the order in which the view keeps
            // the variants does not matter.
            assertEquals(player.getBitrateByIndex(i) != 1500000, player.isBitrateSupported(i));
        }
    }

    @Test
    public void feedsGiveTheStreamAndTitleAndA404GivesError4() throws Exception {
        VideoPlayerView player = listen(new VideoPlayerViewHardware(activity));
        player.playFeedFromUrl(url("/feed.json"));
        // The feed loads asynchronously, so the test waits until getFeed is set.
        idleUntil(() -> player.getFeed() != null);
        assertEquals("http://127.0.0.1:1/s.m3u8", player.getFeed().getStreamUrl());
        assertEquals("Clip", player.getFeed().getClipTitle());
        // Path lookup follows the JSON: media.guid.id gives g7, and an unknown key gives null.
        assertEquals("g7", player.getFeed().getStringPropertyByPath("media.guid.id"));
        assertNull(player.getFeed().getStringPropertyByPath("media.guid.none"));
        player.playFeedFromUrl(url("/missing.json"));
        // A 404 for the feed clears it and leaves error code 4.
        idleUntil(() -> player.getFeed() == null);
        assertEquals(4, player.getLastErrorCode());
        VideoPlayerView basic = new VideoPlayerViewNativeBasic(activity);
        // playFeedFromJson parses at once, so the feed is readable without waiting.
        basic.playFeedFromJson(FEED);
        assertEquals("Clip", basic.getFeed().getClipTitle());
    }

    @Test
    public void configFillsTheModelAndTheAnalyticsBeacon() throws Exception {
        // The feed URL in the config is relative, so it resolves against the config's own URL to
        // url("/feed.json"). The loader also fetches that feed, so getStreamUrl gives FEED's HLS
        // URL.
        bodies.put("/config.xml", "<player show_feature_bar=\"false\"><feed><url>feed.json</url></feed><mediaanalytics>"
                + "<config>" + url("/beacon.xml") + "</config><dimensions><title>#{media.title} on #{player.mode}</title>"
                + "</dimensions></mediaanalytics></player>");
        AMPConfig[] loaded = new AMPConfig[1];
        new AMPConfigLoader(config -> loaded[0] = config).loadConfig(url("/config.xml"));
        idleUntil(() -> loaded[0] != null);
        assertEquals("http://127.0.0.1:1/s.m3u8", loaded[0].getStreamUrl());
        VideoPlayerContainer container = new VideoPlayerContainer(activity);
        container.loadConfig(loaded[0]); // before any player: the container makes one for the beacon
        VideoPlayerView player = sized(listen(container.getVideoPlayer()));
        assertEquals(url("/feed.json"), ConfigModel.getInstance().getFeedUrl());
        AMPFeed feed = new AMPFeed();
        feed.loadFeedFromString(FEED);
        // #{media.title} takes the feed's title, and #{player.mode} gives "Android SDK".
        assertEquals("Clip on Android SDK", ConfigModel.getInstance().evaluateVariable(activity, feed, "#{media.title} on #{player.mode}"));
        feed.loadFeedFromString(FEED.replace("Clip", "Clip $1"));
        // A $1 in the title is inserted literally, not treated as a group reference.
        assertEquals("Clip $1 on Android SDK", ConfigModel.getInstance().evaluateVariable(activity, feed, "#{media.title} on #{player.mode}"));
        player.playUrl(loaded[0].getStreamUrl());
        idleUntil(() -> events.contains(3));
        // The analytics plugin is created with the beacon URL taken from the config's
        // mediaanalytics section.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsPlugin").stream()
                .anyMatch(log -> log.msg.equals("created with config " + url("/beacon.xml"))));
    }

    @Test
    public void stopPostsTheDebugReport() throws Exception {
        // ANDROID_ID dev1 fills %DEVICE in the debug URL, so the report goes to /report/dev1.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        VideoPlayerView player = sized(listen(new VideoPlayerViewHardwareAdvanced(activity)));
        player.setDebugingActive(true);
        player.setDebugUrl(url("/report/%DEVICE"));
        player.playUrl(url("/s.m3u8"));
        idleUntil(() -> events.contains(3));
        player.stop();
        idleUntil(() -> posted.containsKey("/report/dev1"));
        // The posted report includes the URL that was played.
        assertTrue(posted.get("/report/dev1"), posted.get("/report/dev1").contains("Url: " + url("/s.m3u8")));
    }
}
