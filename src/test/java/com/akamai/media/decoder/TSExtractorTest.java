/*
 * Checks TSExtractor against ffprobe packet lists from TestMedia. The samples helper feeds one or
 * more segment files through one extractor the way playback does and collects {milliseconds,
 * bytes} per sample, and probed turns ffprobe packets into the same shape. Tests compare counts,
 * times and byte totals for video access units, audio PES chunks and raw ADTS frames, and check
 * the MediaFormat left in the format field. They also cover seeking, unusual stream layouts and
 * input that is neither TS nor ADTS.
 */
package com.akamai.media.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSExtractorTest {
    /**
     * Format from the most recent selectTrack in samples; tests read it afterwards, so for audio
     * it reflects the last segment read.
     */
    private MediaFormat format;

    /** Reads a track through the segments as the workers do; returns {time in ms, size} per sample. */
    private List<long[]> samples(int track, File... segments) throws Exception {
        // A single extractor serves every segment, so state left from one segment carries into the
        // next.
        TSExtractor extractor = new TSExtractor();
        // A 1 MiB buffer reused for every sample; clear() resets position and limit before each
        // read, and the cast is needed because Buffer.clear() is declared to return Buffer.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        List<long[]> samples = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            extractor.setDataSource(Files.readAllBytes(segments[i].toPath()));
            // Video selects its track only on the first segment and calls advance() on later ones
            // instead; audio reselects on every segment, refreshing format each time.
            if (i == 0 || track == TSExtractor.TRACK_AUDIO) {
                format = extractor.selectTrack(track);
            } else {
                extractor.advance();
            }
            // Reads until readSampleData returns a negative size, which ends the segment;
            // getSampleTime is in microseconds, so dividing by 1000 gives milliseconds, e.g.
            // 2002000 becomes 2002.
            for (int size; (size = extractor.readSampleData((ByteBuffer) buffer.clear(), 0)) >= 0; extractor.advance()) {
                samples.add(new long[] {extractor.getSampleTime() / 1000, size});
            }
        }
        return samples;
    }

    /**
     * Gathers the ffprobe packets of one stream ("v" or "a") over all segments as {time, size} and
     * rebases the times so the first packet is at 0 ms.
     */
    private static List<long[]> probed(String stream, File... segments) throws Exception {
        List<long[]> packets = new ArrayList<>();
        for (File segment : segments) {
            packets.addAll(TestMedia.packets(segment, stream));
        }
        // Dividing by 90 turns 90 kHz timestamps into milliseconds, e.g. 126000 ticks become 1400
        // ms; each time is truncated before the first is subtracted.
        long first = packets.get(0)[0] / 90;
        for (long[] p : packets) {
            p[0] = p[0] / 90 - first;
        }
        return packets;
    }

    @Test
    public void videoAccessUnitsAndTimesEqualFfprobePackets() throws Exception {
        File[] segments = TestMedia.segments();
        List<long[]> units = samples(TSExtractor.TRACK_VIDEO, segments);
        List<long[]> packets = probed("v", segments);
        // The last unit of the stream has no following delimiter and stays in the extractor.
        assertEquals(packets.size() - 1, units.size());
        for (int i = 0; i < units.size(); i++) {
            // Each unit must match its packet exactly in both rebased time and byte size.
            assertArrayEquals("unit " + i, packets.get(i), units.get(i));
        }
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(240, format.getInteger(MediaFormat.KEY_HEIGHT));
        // Index 4 is the byte after a four-byte start code; 0x67 in csd-0 is the same SPS header
        // byte used in the SPS example further down, and csd-1 is expected to start with 0x68.
        assertEquals(0x67, format.getByteBuffer("csd-0").get(4));
        assertEquals(0x68, format.getByteBuffer("csd-1").get(4));
    }

    @Test
    public void audioPesTimesRiseAndCoverEveryAdtsFrame() throws Exception {
        File[] segments = TestMedia.segments();
        List<long[]> chunks = samples(TSExtractor.TRACK_AUDIO, segments);
        List<long[]> frames = probed("a", segments);
        List<Long> frameTimes = new ArrayList<>();
        long frameBytes = 0, chunkBytes = 0, last = -1;
        for (long[] f : frames) {
            frameTimes.add(f[0]);
            frameBytes += f[1];
        }
        for (long[] c : chunks) {
            // Chunk times must rise strictly and each must equal some ADTS frame time, since one
            // chunk can hold several frames; starting last at -1 lets a chunk at 0 ms pass.
            assertTrue("time " + c[0] + " after " + last, c[0] > last && frameTimes.contains(c[0]));
            last = c[0];
            chunkBytes += c[1];
        }
        // Equal byte totals show that the chunks together carry every frame and nothing more.
        assertEquals(frameBytes, chunkBytes);
        assertEquals(44100, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // csd-0 holds the AAC codec config; its first two bytes are checked alongside the 44100
        // Hz, two-channel values above.
        assertEquals(0x12, format.getByteBuffer("csd-0").get(0));
        assertEquals(0x10, format.getByteBuffer("csd-0").get(1));
    }

    @Test
    public void rawAdtsAfterId3TagGivesEveryFrame() throws Exception {
        // ffmpeg writes one second of stereo AAC as raw ADTS with an ID3v2 tag in front.
        File aac = TestMedia.make("id3.aac", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "1", "-ac", "2",
                "-c:a", "aac", "-metadata", "title=tagged", "-f", "adts", "-write_id3v2", "1", "id3.aac");
        List<long[]> probed = TestMedia.packets(aac, "a");
        // The same frames with a CRC: frame_length counts it already.
        for (int crc = 0; crc <= 2; crc += 2) {
            // With crc 0 the file is read as written; with crc 2 the copy whose frames each carry
            // two CRC bytes is read, so every frame is expected to be two bytes longer than
            // ffprobe reports.
            List<long[]> frames = samples(TSExtractor.TRACK_AUDIO, crc == 0 ? aac : withCrc(aac));
            assertEquals(probed.size(), frames.size());
            for (int i = 0; i < frames.size(); i++) {
                assertEquals(probed.get(i)[1] + crc, frames.get(i)[1]);
            }
            assertEquals(44100, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        }
    }

    /** Copies the ID3 tag and each ADTS frame of aac, giving each frame two CRC bytes. */
    private static File withCrc(File aac) throws Exception {
        byte[] in = Files.readAllBytes(aac.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ID3v2 header is 10 bytes and bytes 6 to 9 give the tag size as four 7-bit groups;
        // sizes 0,0,2,1 give 2*128+1 = 257, so the first ADTS frame starts at 267.
        int pos = 10 + ((in[6] << 21) | (in[7] << 14) | (in[8] << 7) | in[9]);
        out.write(in, 0, pos);
        // Stops once fewer than seven bytes remain; the input frames are read as having seven-byte
        // headers without CRC.
        while (pos + 7 <= in.length) {
            // frame_length is 13 bits: the low two of byte 3, all of byte 4 and the top three of
            // byte 5, and it counts the header.
            int length = ((in[pos + 3] & 3) << 11) | ((in[pos + 4] & 0xFF) << 3) | ((in[pos + 5] & 0xFF) >> 5);
            byte[] header = Arrays.copyOfRange(in, pos, pos + 7);
            int n = length + 2;
            // Clearing the lowest bit of byte 1, protection_absent, marks the frame as carrying a
            // CRC.
            header[1] &= ~1;
            // Writes n back into the same 13 bits; for length 371, n = 373 puts 0 in byte 3's low
            // bits, 46 in byte 4 and 5 in byte 5's top bits, since 46*8+5 = 373.
            header[3] = (byte) ((header[3] & ~3) | (n >> 11));
            header[4] = (byte) (n >> 3);
            header[5] = (byte) ((header[5] & 0x1F) | ((n & 7) << 5));
            out.write(header);
            // The CRC bytes are zero; only their length enters the sizes checked.
            out.write(new byte[2]);
            // Copies the payload after the seven-byte header; pos advances by the original length,
            // so it keeps walking the input layout.
            out.write(in, pos + 7, length - 7);
            pos += length;
        }
        File file = new File(aac.getParent(), "crc.aac");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void formatsFromOtherStreams() throws Exception {
        // Six channels need the high bit of the ADTS channel configuration.
        samples(TSExtractor.TRACK_AUDIO, TestMedia.make("six.ts", "-f", "lavfi", "-i", "sine", "-t", "1",
                "-ac", "6", "-c:a", "aac", "six.ts"));
        assertEquals(6, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // x264 codes these sizes with frame cropping in the SPS.
        for (String size : new String[] {"854x480", "1920x1080"}) {
            samples(TSExtractor.TRACK_VIDEO, TestMedia.make(size + ".ts", "-f", "lavfi", "-i",
                    "testsrc=size=" + size, "-frames:v", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", size + ".ts"));
            // Width and height are compared as one "WxH" string so a failure shows both.
            assertEquals(size, format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
        }
        // x264 codes 4:4:4 as High 4:4:4 Predictive (profile 244), whose SPS has chroma and bit-depth fields.
        samples(TSExtractor.TRACK_VIDEO, TestMedia.make("444.ts", "-f", "lavfi", "-i", "testsrc=size=854x480",
                "-frames:v", "3", "-c:v", "libx264", "-pix_fmt", "yuv444p", "444.ts"));
        assertEquals("854x480", format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT));
        // An SPS cut off right after the level byte.
        NALSPSParser sps = new NALSPSParser();
        // Eight bytes: start code, NAL header 0x67, profile 66, a constraint byte and level 30;
        // with length 8 parsing ends right there and the level is still read.
        sps.parse(new byte[] {0, 0, 0, 1, 0x67, 66, 0, 30}, 8);
        assertEquals(30, sps.getLevelId());
        // MP3 audio is found but gives no format for the AAC decoder.
        File mp3 = TestMedia.make("mp3.ts", "-f", "lavfi", "-i", "sine", "-t", "1", "-c:a", "libmp3lame", "mp3.ts");
        TSExtractor extractor = new TSExtractor();
        extractor.setDataSource(Files.readAllBytes(mp3.toPath()));
        // hasAudioTrack reports the stream while selectTrack returns null, so a caller must check
        // for null before configuring a decoder.
        assertTrue(extractor.hasAudioTrack());
        assertNull(extractor.selectTrack(TSExtractor.TRACK_AUDIO));
    }

    @Test
    public void segmentsOfOneTrackGiveEverySample() throws Exception {
        File audio = TestMedia.make("audio.ts", "-f", "lavfi", "-i", "sine", "-t", "2", "-c:a", "aac", "audio.ts");
        long bytes = 0, probed = 0;
        // Single-track files: audio bytes must sum to the probed total, and video yields one unit
        // fewer than probed, as in the multi-segment test.
        for (long[] chunk : samples(TSExtractor.TRACK_AUDIO, audio)) {
            bytes += chunk[1];
        }
        for (long[] frame : TestMedia.packets(audio, "a")) {
            probed += frame[1];
        }
        assertEquals(probed, bytes);
        File video = TestMedia.make("video.ts", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "video.ts");
        assertEquals(TestMedia.packets(video, "v").size() - 1, samples(TSExtractor.TRACK_VIDEO, video).size());
    }

    @Test
    public void seekToNextSyncLandsOnTheKeyframeAfterTheTimeInMicroseconds() throws Exception {
        // A 25-frame GOP at 25 fps with scene-cut keyframes off gives a keyframe every second over
        // four seconds, with an audio stream alongside.
        File ts = TestMedia.make("gop.ts", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i",
                "sine", "-t", "4", "-c:v", "libx264", "-g", "25", "-sc_threshold", "0", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "gop.ts");
        TSExtractor extractor = new TSExtractor();
        extractor.setDataSource(Files.readAllBytes(ts.toPath()));
        extractor.selectTrack(TSExtractor.TRACK_VIDEO);
        // seekTo takes microseconds: 1500000 is 1.5 s, so the next sync sample is the keyframe at
        // 2 s; the 40000 µs tolerance below is one frame at 25 fps.
        extractor.seekTo(1500000, MediaExtractor.SEEK_TO_NEXT_SYNC);
        assertTrue(extractor.readSampleData(ByteBuffer.allocate(1 << 20), 0) > 0);
        // Keyframes every second: the one at 2 s, within a frame.
        assertEquals(2000000, extractor.getSampleTime(), 40000);
    }

    @Test
    public void segmentThatIsNeitherTsNorAdtsGivesNoTrack() throws Exception {
        TSExtractor extractor = new TSExtractor();
        // About 13 KB of plain text, the sentence repeated 500 times.
        extractor.setDataSource("no container in this text\n".repeat(500).getBytes());
        MediaFormat[] selected = new MediaFormat[1];
        // selectTrack runs on a daemon thread so a scan that never ends fails the test after 10 s
        // instead of hanging it, and cannot keep the JVM alive.
        Thread worker = new Thread(() -> selected[0] = extractor.selectTrack(TSExtractor.TRACK_VIDEO));
        worker.setDaemon(true);
        worker.start();
        worker.join(10000);
        assertFalse("selectTrack still runs", worker.isAlive());
        // Finishing is not enough: the call must also return null, meaning no track was found.
        assertNull(selected[0]);
    }
}
