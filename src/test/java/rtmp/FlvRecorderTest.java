/*
 * Reads FLV files tag by tag with FlvFileMediaStream and hands the tags to an FlvRecorder or an
 * FlvVideo. The written files are checked with ffprobe, run through TestMedia: codecs, packet
 * counts, metadata, and packet times after an append or after timestamps are rebuilt as a live
 * stream delivers them. Two tests use in-memory targets instead, one collecting the recorder's
 * write errors and one the timestamps an aggregate message is split into.
 */
package rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.rtmp.video.FlvVideo;
import com.quanoria.uv.fformat.Flv;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlvRecorderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Feeds every tag of an FLV file, as FlvFileMediaStream reads it, to a recorder. */
    static void record(File from, FlvRecorder recorder) throws Exception {
        final FlvFileMediaStream stream = new FlvFileMediaStream(from);
        // Loops until retrieve returns false; the tags reach the recorder through the listener, so
        // the body is empty.
        while (stream.retrieve(new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(MediaData data) {
                recorder.onAudioData(data);
            }

            @Override
            public void onVideoData(MediaData data) {
                recorder.onVideoData(data);
            }

            @Override
            public void onNotify(Object data) {
                recorder.onNotify(data);
            }
        })) {
            // next tag
        }
        // The source is released first, and the recorder only after the last tag; the checks that
        // follow read the file once record returns.
        stream.release();
        recorder.release();
    }

    @Test
    public void recordsAndAppends() throws Exception {
        final File source = TestMedia.flv(dir.getRoot(), true, 2);
        final File file = new File(dir.getRoot(), "rec.flv");
        record(source, new FlvRecorder(file, 4096));
        final int audio = TestMedia.packets(source, "a");
        final int video = TestMedia.packets(source, "v");
        // ffprobe prints one codec name per line, which are joined with commas to compare against
        // "h264,aac".
        assertEquals("h264,aac", TestMedia.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of",
                "csv=p=0", file.getPath()).trim().replace('\n', ','));
        assertEquals(audio, TestMedia.packets(file, "a"));
        assertEquals(video, TestMedia.packets(file, "v"));
        // The file's onMetaData went through the recorder too.
        assertTrue(TestMedia.run("ffprobe", "-v", "error", "-show_entries", "format_tags=encoder", "-of", "csv=p=0",
                file.getPath()).startsWith("Lavf"));

        // Records the same source again into the same file with the flag set to true; the doubled
        // packet counts below show the new tags were added to the old ones.
        record(source, new FlvRecorder(file, true, 0));
        assertEquals(2 * audio, TestMedia.packets(file, "a"));
        assertEquals(2 * video, TestMedia.packets(file, "v"));
        // The appended part continues after the first one's last timestamp.
        final String[] times = TestMedia.run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries",
                "packet=pts_time", "-of", "default=nw=1:nk=1", file.getPath()).trim().split("\n");
        // Audio packets 0 to audio-1 come from the first pass, so index audio is the first packet
        // of the second. Its time near 2.12 s, rather than 0, shows it starts after the first
        // pass.
        assertEquals(2.12, Double.parseDouble(times[audio]), 0.03);
        assertEquals(4.14, Double.parseDouble(times[2 * audio - 1]), 0.03);
    }

    /** ffprobe's packet times of one stream ("a" or "v"). */
    private static String times(File file, String stream) throws Exception {
        // With csv=p=0, ffprobe prints one time per line, so two files compare as whole strings.
        return TestMedia.run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", "packet=pts_time",
                "-of", "csv=p=0", file.getPath());
    }

    @Test
    public void playedStreamKeepsTheSourceTimes() throws Exception {
        final File source = TestMedia.flv(dir.getRoot(), true, 2);
        final File file = new File(dir.getRoot(), "played.flv");
        final FlvVideo video = new FlvVideo(file.getPath());
        final FlvFileMediaStream stream = new FlvFileMediaStream(source);
        // As the chunk layer hands a live stream over: each track's first message absolute (5 s into
        // the stream), then the time since the track's previous message.
        final boolean[] started = new boolean[2];
        while (stream.retrieve(new IMediaStream.ListenerAdapter() {
            private MediaData played(MediaData data, int track) {
                final MediaDataByteArray md = (MediaDataByteArray) data;
                // After a track's first message, only the source's rtime is passed on, with -1 as
                // the timestamp.
                if (started[track]) return new MediaDataByteArray(md.rtime, -1, md.payload);
                started[track] = true;
                // Adds 5000 ms to both fields of the first message, so a source timestamp of 0
                // becomes 5000. The equality checks below hold only if the written times still
                // match the source's.
                return new MediaDataByteArray((int) md.timestamp + 5000, md.timestamp + 5000, md.payload);
            }

            @Override
            public void onAudioData(MediaData data) {
                video.onAudioData(played(data, 0));
            }

            @Override
            public void onVideoData(MediaData data) {
                video.onVideoData(played(data, 1));
            }
        })) {
            // next tag
        }
        stream.release();
        video.release();
        assertEquals(times(source, "a"), times(file, "a"));
        assertEquals(times(source, "v"), times(file, "v"));
    }

    @Test
    public void reportsWriteErrors() throws Exception {
        // The directory "missing" is never created, so opening the file fails.
        final FlvRecorder recorder = new FlvRecorder(new File(dir.getRoot(), "missing/rec.flv"), 0);
        final List<Exception> errors = new ArrayList<Exception>();
        // Collects errors instead of throwing them, so record runs to the end and the test then
        // expects a FileNotFoundException first.
        recorder.setErrorHandler(new FlvRecorder.NullErrorHandler() {
            @Override
            public void onError(Exception exception) {
                errors.add(exception);
            }
        });
        record(TestMedia.flv(dir.getRoot(), false, 1), recorder);
        assertTrue(errors.size() > 0 && errors.get(0) instanceof java.io.FileNotFoundException);
    }

    @Test
    public void aggregateAfterAVideoMessageKeepsAudioWithVideo() throws Exception {
        final List<String> got = new ArrayList<String>();
        final FlvVideo video = new FlvVideo(new IMediaStreamAcceptor() {
            public void onAudioData(MediaData data) {
                got.add("a" + data.timestamp);
            }

            public void onVideoData(MediaData data) {
                got.add("v" + data.timestamp);
            }

            public void onNotify(Object data) {
            }

            public void release() {
            }
        });
        // In FLV, 0x27 is an inter frame of AVC video and the following 1 marks a NALU, not a
        // sequence header.
        final byte[] frame = { 0x27, 1, 0, 0, 0, 9 };
        // The first video message lands at time 0.
        video.onVideoData(new MediaDataByteArray(0, -1, new ByteArray(frame)));
        // An aggregate message 40 ms later: a video tag, then an audio tag 10 ms after it.
        final java.io.ByteArrayOutputStream tags = new java.io.ByteArrayOutputStream();
        Flv.writeTag(tags, Flv.Tag.TYPE_VIDEO, 1000, frame, 0, frame.length);
        Flv.writeTag(tags, Flv.Tag.TYPE_AUDIO, 1010, new byte[] { (byte) 0xAF, 1, 9 }, 0, 3);
        // The aggregate arrives at 40. Each inner tag is placed relative to the first inner tag:
        // video at 40 + (1000 - 1000) = 40 and audio at 40 + (1010 - 1000) = 50.
        video.onFlvData(new MediaDataByteArray(40, -1, new ByteArray(tags.toByteArray())));
        assertEquals("[v0, v40, a50]", got.toString());
    }
}
