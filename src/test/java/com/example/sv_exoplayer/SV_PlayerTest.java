package com.example.sv_exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The HLS audio player against a local server: master, variant (needs the master's cookie), segments. */
@RunWith(RobolectricTestRunner.class)
public class SV_PlayerTest {
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private SV_Player player;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " " + cookie);
            byte[] body = null;
            if (path.equals("/master.m3u8")) {
                exchange.getResponseHeaders().add("Set-Cookie", "token=t1; Path=/");
                body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\nlow/prog_index.m3u8\n".getBytes();
            } else if (path.equals("/low/prog_index.m3u8") && "token=t1".equals(cookie)) {
                body = ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:0.3,\nseg0.aac\n"
                        + "#EXTINF:0.1,\nseg1.aac\n#EXT-X-ENDLIST\n").getBytes();
            } else if (path.equals("/low/seg0.aac")) {
                body = id3(frame("TXXX", "\3desc\0val"), frame("PRIV", "com.example.owner\0\1\2"),
                        frame("GEOB", "\0audio/x-test\0f.bin\0blob\0\7"));
            } else if (path.equals("/empty.m3u8")) {
                body = "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes();
            } else if (path.equals("/page.html")) {
                body = "<html></html>".getBytes();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        if (player != null) {
            player.destroyStream();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] frame(String id, String body) {
        byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes());
        out.writeBytes(new byte[] {0, 0, 0, (byte) data.length, 0, 0});
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** An ID3v2.4 tag (sizes under 128, so syncsafe) followed by a little audio. */
    private static byte[] id3(byte[]... frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            tag.writeBytes(frame);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) tag.size()});
        out.writeBytes(tag.toByteArray());
        out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80});
        return out.toByteArray();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the main looper until condition holds, for up to 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SV_Player startPlayer() {
        player = new SV_Player();
        player.startPlayer(Robolectric.buildActivity(Activity.class).setup().get(), true);
        return player;
    }

    @Test
    public void launchPlaysTheSampleToReadyThenTearsDown() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class);
        controller.get().sample = new Samples.Sample("local", url("/master.m3u8"), 2);
        controller.setup();
        await(() -> logged("PlayerActivity", "playbackState=ready"));
        assertTrue(requests.get(0), requests.get(0).startsWith("/master.m3u8 ExoPlayerDemo/1.0 (Linux;Android "));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/low/prog_index.m3u8 ExoPlayerDemo/1.0")
                && r.endsWith(" token=t1")));
        controller.pause().stop().destroy();
        assertTrue(logged("PlayerActivity", "stopPlayer() completed"));
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> List.of(stack).toString()
                .contains("PlayerRunnable.run")));
    }

    @Test
    public void failedPlaylistsStopPlaybackAndTheNextStreamPlays() throws Exception {
        startPlayer().playStream(url("/missing.m3u8"));
        await(() -> logged("PlayerActivity", "onRendererInitializationError HTTP 404"));
        assertFalse(player.checkAudio());
        player.playStream(url("/page.html"));
        await(() -> logged("PlayerActivity", "onRendererInitializationError Not an HLS playlist"));
        player.playStream(url("/master.m3u8"));
        await(() -> logged("PlayerActivity", "playbackState=ready"));
        assertTrue(player.checkAudio());
        player.playStream(url("/empty.m3u8"));
        await(() -> !player.checkAudio());
    }

    @Test
    public void segmentsGiveId3FramesLoadErrorsAndTheEnd() throws Exception {
        startPlayer().playStream(url("/master.m3u8"));
        await(() -> logged("PlayerActivity", "playbackState=ended"));
        assertEquals(1, ShadowLog.getLogsForTag("PlayerActivity").stream()
                .filter(item -> item.msg.endsWith("playbackState=ended")).count());
        assertTrue(logged("PlayerActivity", "ID3 TimedMetadata TXXX: description=desc, value=val"));
        assertTrue(logged("PlayerActivity", "ID3 TimedMetadata PRIV: owner=com.example.owner"));
        assertTrue(logged("PlayerActivity", "ID3 TimedMetadata GEOB: mimeType=audio/x-test, filename=f.bin, description=blob"));
        assertTrue(logged("PlayerActivity", "onLoadError HTTP 404 for " + url("/low/seg1.aac")));
        assertTrue(player.checkAudio());
    }

    @Test
    public void hdmiAudioChangeRebuildsThePlayerOnce() throws Exception {
        startPlayer().playStream(url("/master.m3u8"));
        await(() -> logged("PlayerActivity", "playbackState=ready"));
        Intent plug = new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                .putExtra(AudioManager.EXTRA_ENCODINGS, new int[] {2, 5}).putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 6);
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(plug);
            await(() -> requests.stream().filter(r -> r.startsWith("/master.m3u8")).count() == 2);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/master.m3u8")).count());
    }

    @Test
    public void otherContentTypesLoadTheirUri() throws Exception {
        startPlayer().playStream(new Samples.Sample("file", url("/low/seg0.aac"), 3));
        await(() -> logged("PlayerActivity", "playbackState=ready"));
        assertTrue(requests.get(0).startsWith("/low/seg0.aac ExoPlayerDemo/"));
    }
}
