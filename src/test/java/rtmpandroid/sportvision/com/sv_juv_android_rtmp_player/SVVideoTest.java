/*
 * Drives SVVideo under Robolectric with AAC audio from FLV files made by ffmpeg. Its outward
 * messages are read back from the log under the "UnityPlayer" tag. Tests feed tags through
 * onAudioData, then poll that log with await and watch the AudioTrack data listener for decoded
 * PCM. They also wait for start and stop messages with their reason. One test plays a stream from
 * an NginxRtmp server through NetConnection instead of feeding tags by hand.
 */
package rtmpandroid.sportvision.com.sv_juv_android_rtmp_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.client.rtmp.INetConnection;
import com.quanoria.uv.client.rtmp.INetStream;
import com.quanoria.uv.client.rtmp.NetConnection;
import com.quanoria.uv.client.rtmp.NginxRtmp;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import rtmp.TestMedia;

@RunWith(RobolectricTestRunner.class)
public class SVVideoTest {

    static final String URL = "rtmp://127.0.0.1/live/test";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The audio tags of an ffmpeg-made AAC file, as FlvFileMediaStream reads them. */
    static List<MediaData> audio(File file) throws Exception {
        final List<MediaData> tags = new ArrayList<MediaData>();
        final FlvFileMediaStream stream = new FlvFileMediaStream(file);
        // retrieve returns true while tags remain, so the loop reads the whole file and keeps only
        // audio tags.
        while (stream.retrieve(new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(MediaData data) {
                tags.add(data);
            }
        })) {
            // next tag
        }
        stream.release();
        return tags;
    }

    /** The messages sent to Unity so far, as the UnityPlayer stand-in logs them. */
    static String unity() {
        final StringBuilder messages = new StringBuilder();
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /**
     * Polls every 50 ms for up to 200 tries (10 s) and returns the log either way, so the caller's
     * contains check is what fails on a timeout.
     */
    static String await(String message) throws InterruptedException {
        for (int i = 0; i < 200 && !unity().contains(message); i++) {
            Thread.sleep(50);
        }
        return unity();
    }

    @Test
    public void decodesAudioThenStops() throws Exception {
        final List<MediaData> tags = audio(TestMedia.flv(dir.getRoot(), false, 7));
        final AtomicInteger pcm = new AtomicInteger();
        final List<AudioTrack> tracks = new ArrayList<AudioTrack>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            pcm.addAndGet(data.length);
            tracks.add(track);
        });
        final SVVideo video = new SVVideo(URL, "AudioPlayer", false);
        video.Initialize();
        int aac = 0;
        // Tag 0 is the AAC sequence header; these 21 tags stay within the decoder's queue, which
        // the remaining tags later overflow.
        for (final MediaData tag : tags.subList(0, 21)) {
            video.onAudioData(tag);
            // Each FLV AAC tag starts with 2 header bytes (sound format and AAC packet type), so
            // aac counts only the bytes given to the codec.
            aac += tag.size() - 2;
        }
        assertTrue(await("OnAudioStarted").contains("AudioPlayer.OnAudioStarted(" + URL + ")"));
        // Robolectric's codec passes its input through: the PCM is the config and the frames.
        for (int i = 0; i < 100 && pcm.get() < aac; i++) {
            Thread.sleep(50);
        }
        assertEquals(aac, pcm.get());

        // More frames than the decoder's queue holds: it stops and lets the audio track go.
        for (final MediaData tag : tags.subList(21, tags.size())) {
            video.onAudioData(tag);
        }
        assertTrue(await("OnFailStop").contains("AudioPlayer.OnFailStop(BufferOverflow)"));
        // The first track is released on overflow, leaving it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
        // isPlaying must be false once stop returns.
        video.stop();
        assertFalse(video.isPlaying());
    }

    @Test
    public void keepsDecodingAfterTheQueueRunsDry() throws Exception {
        final List<MediaData> tags = audio(TestMedia.flv(dir.getRoot(), false, 1));
        final AtomicInteger pcm = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
        final SVVideo video = new SVVideo(URL, "AudioPlayer", false);
        video.Initialize();
        video.onAudioData(tags.get(0));
        video.onAudioData(tags.get(1));
        assertTrue(await("OnAudioStarted").contains("AudioPlayer.OnAudioStarted(" + URL + ")"));
        // Each pass over the empty queue waits 1.5 s for output: more passes than the codec's 10 input buffers.
        Thread.sleep(17000);
        // The 17 s sleep covers 11 passes of 1.5 s (16.5 s), one more than the 10 input buffers;
        // before takes the PCM from that time, so only the new tags' bytes are counted.
        final int before = pcm.get();
        int aac = 0;
        for (final MediaData tag : tags.subList(2, 7)) {
            video.onAudioData(tag);
            aac += tag.size() - 2;
        }
        for (int i = 0; i < 100 && pcm.get() < before + aac; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + aac, pcm.get());
        video.stop();
    }

    @Test
    public void playsFromNginxRtmp() throws Exception {
        // Registers a pass-through AAC decoder with 8192-byte buffers.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        try (NginxRtmp server = new NginxRtmp()) {
            server.publish(server.media(4), "test");
            // The probe must find AAC in the published stream before the player connects.
            assertTrue(server.probe(server.url("live/test")).contains("aac")); // the publisher is live
            final BlockingQueue<Object> codes = new LinkedBlockingQueue<Object>();
            final NetConnection nc = new NetConnection();
            nc.objectEncoding(ObjectEncoding.AMF0);
            nc.addEventListener(new INetConnection.ListenerAdapter() {
                @Override public void onNetStatus(INetConnection source, Map<String, Object> info) {
                    codes.add(info.get("code"));
                }
            });
            nc.connect(server.url("live"));
            // The first status code must be a successful connect, within 15 s.
            assertEquals(INetConnection.CONNECT_SUCCESS, codes.poll(15, TimeUnit.SECONDS));
            final SVVideo video = new SVVideo(server.url("live/test"), "AudioPlayer", false);
            video.Initialize();
            final INetStream ns = nc.createNetStream();
            // video is the play target, so the received audio goes to SVVideo.
            ns.play(video, "test");
            assertTrue(await("OnAudioStarted").contains("AudioPlayer.OnAudioStarted(" + server.url("live/test") + ")"));
            video.stop();
            ns.close();
            nc.close();
        }
    }

    @Test
    public void stopsWhenNoConfigArrives() throws Exception {
        final SVVideo video = new SVVideo(URL, "AudioPlayer", false);
        video.Initialize();
        // A raw frame, but no AAC sequence header.
        video.onAudioData(audio(TestMedia.flv(dir.getRoot(), false, 1)).get(1));
        // With tag 0 left out, no sequence header arrives, and SVVideo stops with NoMetaData.
        assertTrue(await("OnFailStop").contains("AudioPlayer.OnFailStop(NoMetaData)"));
        assertFalse(video.isPlaying());
    }
}
