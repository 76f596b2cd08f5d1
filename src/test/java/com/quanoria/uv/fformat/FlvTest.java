/*
 * Tests Flv reading and writing. readAll reads every tag of a file and counts the tags and frames.
 * When given a stream, it also writes each tag back, video through the array writers and other
 * tags through the stream writer. The copy must then count the same as the source. Other tests
 * read script data delivered one byte per read, and check that a header that is not FLV is
 * rejected.
 */
package com.quanoria.uv.fformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rtmp.TestMedia;

public class FlvTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Counts the tags of a file as Flv reads them: [audio, video, audio frames, video frames, script]. */
    static int[] readAll(File file, final OutputStream copy) throws IOException {
        // Type 8 audio counts at index 0 and 9 video at index 1, and their frames at type minus 6,
        // for example 9 - 6 = 3.
        final int[] counts = new int[5];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            final Flv.Header header = Flv.readHeader(in);
            assertTrue(header.audio && header.video);
            if (copy != null) {
                // 13 bytes: the 9-byte FLV header plus the 4-byte size of the absent previous tag.
                final byte[] start = new byte[13];
                Flv.writeHeader(start, 0, header);
                copy.write(start);
            }
            while (Flv.readTag(in, new Flv.TagProcessorAdapter() {
                // Carries the body size from onTag to the onTagSize check that follows.
                int size;

                @Override
                public void onTag(int type, int dataSize, long timestamp, int streamId, InputStream body)
                        throws IOException {
                    size = dataSize;
                    final byte[] data = new byte[dataSize];
                    new DataInputStream(body).readFully(data);
                    if (type == Flv.Tag.TYPE_DATA) {
                        final Flv.ScriptData[] script = Flv.readScriptData(new java.io.ByteArrayInputStream(data),
                                dataSize);
                        assertEquals("onMetaData", script[0].name);
                        assertTrue(((Map<?, ?>) script[0].value).containsKey("duration"));
                        counts[4]++;
                    } else {
                        counts[type - 8]++;
                        // For AAC and AVC, the second body byte is the packet type, and 1 marks
                        // media data.
                        counts[type - 6] += (data[1] == 1) ? 1 : 0; // frames, not codec configs
                    }
                    // With no copy, only counting is done.
                    if (copy == null) {
                        return;
                    }
                    if (type == Flv.Tag.TYPE_VIDEO) { // the array forms
                        // Adds 11 header bytes and a 4-byte trailer; for example, a 100-byte body
                        // makes a 115-byte tag whose trailer starts at 111.
                        final byte[] tag = new byte[dataSize + 15];
                        Flv.writeTagHeader(tag, 0, type, timestamp, dataSize);
                        System.arraycopy(data, 0, tag, 11, dataSize);
                        Flv.writeTagTrailer(tag, dataSize + 11, dataSize);
                        copy.write(tag);
                    } else {
                        // Other tag types go through the stream writer, so both write forms are
                        // exercised.
                        Flv.writeTag(copy, type, timestamp, data, 0, dataSize);
                    }
                }

                @Override
                public void onTagSize(int tagSize) {
                    // The reported tag size is the body plus the 11-byte tag header.
                    assertEquals(size + 11, tagSize);
                }
            }) > 0) {
                // next tag
            }
        }
        return counts;
    }

    @Test
    public void readsAndWritesEveryTag() throws Exception {
        final File file = TestMedia.flv(dir.getRoot(), true, 2);
        final File copy = dir.newFile("copy.flv");
        int[] counts;
        try (OutputStream out = new FileOutputStream(copy)) {
            counts = readAll(file, out);
        }
        assertEquals(TestMedia.packets(file, "a"), counts[2]);
        assertEquals(TestMedia.packets(file, "v"), counts[3]);
        // Only one script tag, the onMetaData checked in readAll.
        assertEquals(1, counts[4]);
        // The written file holds the same tags for Flv and for ffprobe.
        assertEquals(java.util.Arrays.toString(counts), java.util.Arrays.toString(readAll(copy, null)));
        assertEquals(counts[2], TestMedia.packets(copy, "a"));
        assertEquals(counts[3], TestMedia.packets(copy, "v"));
    }

    @Test
    public void scriptDataReadsBackAsWritten() throws IOException {
        final Map<String, Object> meta = new java.util.LinkedHashMap<String, Object>();
        meta.put("duration", 2.5);
        meta.put("encoder", "Flv");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Flv.writeScriptData(out, new Flv.ScriptData[] { new Flv.ScriptData("onMetaData", meta),
                new Flv.ScriptData("onCuePoint", "end") });
        // From a stream that hands over one byte per read, as a socket may.
        final InputStream trickle = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(out.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each read at one byte, so a 100-byte request gets 1 byte and readScriptData
                // must keep reading.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // The total written size is given, and both entries must come back.
        final Flv.ScriptData[] read = Flv.readScriptData(trickle, out.size());
        assertEquals(2, read.length);
        assertEquals("onMetaData", read[0].name);
        assertEquals(meta, read[0].value);
        assertEquals("onCuePoint", read[1].name);
        assertEquals("end", read[1].value);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsOtherFiles() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Thirteen bytes that do not begin with the FLV signature.
        bytes.write("RIFF\0\0\0\0\0\0\0\0\0".getBytes("ISO-8859-1"));
        Flv.readHeader(new java.io.ByteArrayInputStream(bytes.toByteArray()));
    }
}
