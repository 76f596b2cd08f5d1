package rtmpandroid.sportvision.com.sv_juv_android_rtmp_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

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

    static String await(String message) throws InterruptedException {
        for (int i = 0; i < 100 && !unity().contains(message); i++) {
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
        for (final MediaData tag : tags.subList(0, 21)) {
            video.onAudioData(tag);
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
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
        video.stop();
        assertFalse(video.isPlaying());
    }

    @Test
    public void stopsWhenNoConfigArrives() throws Exception {
        final SVVideo video = new SVVideo(URL, "AudioPlayer", false);
        video.Initialize();
        // A raw frame, but no AAC sequence header.
        video.onAudioData(audio(TestMedia.flv(dir.getRoot(), false, 1)).get(1));
        assertTrue(await("OnFailStop").contains("AudioPlayer.OnFailStop(NoMetaData)"));
        assertFalse(video.isPlaying());
    }
}
