package com.akamai.media.hls;

import static com.akamai.media.hls.AkamaiHLSService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import com.akamai.media.decoder.TestMedia;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The HLS service through its Messenger, over the native segment server stand-in (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class AkamaiHLSServiceTest {
    private final List<Message> replies = new CopyOnWriteArrayList<>();
    private HlsTestServer server;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        File dir = TestMedia.segments()[0].getParentFile();
        Files.writeString(new File(dir, "master.m3u8").toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000\n"
                + "media.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmedia.m3u8\n");
        server = new HlsTestServer(dir);
        service = new Messenger(Robolectric.setupService(AkamaiHLSService.class).onBind(new Intent()));
        send(MSG_REGISTER_CLIENT, 0, null);
    }

    @After
    public void tearDown() throws Exception {
        send(MSG_UNREGISTER_CLIENT, 0, null);
        server.stop();
    }

    private void send(int what, int arg1, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        if (data != null) {
            msg.setData(data);
        }
        service.send(msg);
    }

    /** The first reply of this kind not taken yet, waiting while the main looper runs. */
    private Message await(int what) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            for (Message m : replies) {
                if (m.what == what) {
                    replies.remove(m);
                    return m;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        throw new AssertionError("no message " + what + " in " + replies);
    }

    private void load(String path) throws Exception {
        Bundle data = new Bundle();
        data.putString(HSL_SERVER_URL_KEY, server.url(path));
        send(MSG_LOAD_MAIN_PLAYLIST, 0, data);
    }

    @Test
    public void playsSeeksSwitchesAndFinishes() throws Exception {
        load("master.m3u8");
        Message loaded = await(MSG_MAIN_PLAYLIST_IS_LOADED);
        assertEquals(NO_ERROR, loaded.arg1);
        Parcelable[] variants = loaded.getData().getParcelableArray("Bandwidths");
        assertEquals(300000, ((VariantItem) variants[0]).getBitrate());
        assertEquals(800000, ((VariantItem) variants[1]).getBitrate());

        send(MSG_START_PLAY, 300000, null);
        assertTrue(await(MSG_SEGMENT_DOWNLOADED).getData().getString(SEGMENT_DOWNLODED_URL_KEY).endsWith("seg0.ts"));
        Message started = await(MSG_PLAY_IS_STARTED);
        assertEquals(STREAM_RESULT_IS_VOD_STREAM, started.arg1);
        assertEquals(4, started.arg2);

        send(MSG_GET_POSITION_REQUEST, 0, null);
        assertTrue(await(MSG_GET_POSITION_RESULT).getData().getString(CURRENT_SEGMENT_URL_KEY).endsWith("seg0.ts"));

        send(MSG_SWITCH_BITRATE, 800000, null);
        await(MSG_SWITCH_BITRATE_SUCCEEDED);
        assertEquals(STREAM_RESULT_IS_VOD_STREAM, await(MSG_PLAY_IS_STARTED).arg1);
        // One playback update a second after the restart.
        Thread.sleep(200);
        replies.removeIf(m -> m.what == MSG_QUEUED_SEGMENTS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(4, replies.stream().filter(m -> m.what == MSG_QUEUED_SEGMENTS).count());

        send(MSG_PLAYER_SEEK, 2, null);
        assertEquals(2, await(MSG_SEEK_SUCCEEDED).arg1);

        send(MSG_PLAYER_PAUSED, 0, null);
        send(MSG_PLAYER_RESUMED, 0, null);
        await(MSG_RESUME_SUCCEEDED);
        await(MSG_PLAYBACK_FINISHED);
    }

    @Test
    public void refusedStartAndMissingPlaylistAreReported() throws Exception {
        load("master.m3u8");
        await(MSG_MAIN_PLAYLIST_IS_LOADED);
        // Nothing plays yet: the segment is unknown.
        send(MSG_GET_POSITION_REQUEST, 0, null);
        assertEquals("", await(MSG_GET_POSITION_RESULT).getData().getString(CURRENT_SEGMENT_URL_KEY));
        // No variant has this bitrate: the start fails and the service waits for another.
        send(MSG_START_PLAY, 12345, null);
        assertEquals(STREAM_RESULT_IS_ERROR, await(MSG_PLAY_IS_STARTED).arg1);
        send(MSG_START_PLAY, 300000, null);
        assertEquals(STREAM_RESULT_IS_VOD_STREAM, await(MSG_PLAY_IS_STARTED).arg1);

        load("missing.m3u8");
        Message failed = await(MSG_MAIN_PLAYLIST_IS_LOADED);
        assertEquals(MAIN_PLAYLIST_LOAD_ERROR, failed.arg1);
        assertEquals(404, failed.arg2);
    }
}
