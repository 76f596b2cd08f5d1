package com.quanoria.uv.media.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quanoria.io.ByteArray;
import rtmp.DataCodec;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CodecTest {

    @Test
    public void readsAacConfigs() {
        // 2 channels, 44100 Hz: the plain 2-byte AudioSpecificConfig and ffmpeg's 5-byte one.
        assertEquals((2 << 24) | 44100, AudioCodec.getMp4aInfo(new byte[] { 0x12, 0x10 }));
        assertEquals((2 << 24) | 44100, AudioCodec.getMp4aInfo(new byte[] { 0x12, 0x10, 0x56, (byte) 0xE5, 0 }));
        // Reading starts at index 1, so the leading 7 is not part of the config.
        assertEquals((1 << 24) | 48000, AudioCodec.getMp4aInfo(new ByteArray(new byte[] { 7, 0x11, (byte) 0x88 }, 1)));
    }

    @Test
    public void readsMpegAudioFrameHeaders() {
        // MPEG-1 Layer III, 44100 Hz, joint stereo; MPEG-2, 22050 Hz, mono; MPEG-2.5, 8000 Hz, stereo.
        assertEquals((2 << 24) | 44100, AudioCodec.getMp3Info(new byte[] { -1, (byte) 0xFB, (byte) 0x90, 0x64 }));
        assertEquals((1 << 24) | 22050, AudioCodec.getMp3Info(new byte[] { -1, (byte) 0xF3, (byte) 0x90, (byte) 0xC4 }));
        assertEquals((2 << 24) | 8000, AudioCodec.getMp3Info(new byte[] { -1, (byte) 0xE3, (byte) 0x98, 0x04 }));
    }

    @Test
    public void readsHighProfileSpsWithScalingMatrix() {
        // Config header and NAL header, then a High profile (100) 320x240 SPS whose first scaling list is
        // present (one delta_scale of -8: the default list) and the other seven are not.
        byte[] config = { 1, 100, 0, 30, -1, (byte) 0xE1, 0, 16, 0x67, 100, 0, 30, (byte) 0xAD, (byte) 0x84, 0x40, 0x74,
                0x0A, 0x0F, (byte) 0xC0 };
        assertEquals("320x240", VideoCodec.getInfo(VideoCodec.getH264Info(config)));
    }

    @Test
    public void readsH264ConfigOfAnFfmpegStream() throws Exception {
        File dir = Files.createTempDirectory("codec").toFile();
        File flv = new File(dir, "v.flv");
        // Needs ffmpeg with libx264 on the PATH.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", "1", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", flv.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        byte[] b = Files.readAllBytes(flv.toPath());
        // The first video tag of the file is the AVC sequence header: 5 bytes, then the decoder config.
        int pos = 13;
        // 9 marks a video tag. A tag is 11 header bytes, its data (24-bit big-endian size at pos +
        // 1) and 4 trailer bytes: 15 + size.
        while (b[pos] != 9) {
            pos += 15 + ((b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF));
        }
        // 11 header bytes plus the 5 body bytes: the config starts at pos + 16.
        ByteArray config = new ByteArray(b, pos + 16);
        flv.delete();
        dir.delete();

        assertEquals("320x240", VideoCodec.getInfo(VideoCodec.getH264Info(config)));
        ByteArray sps = VideoCodec.getH264Sps(config), pps = VideoCodec.getH264Pps(config);
        // The low 5 bits of a NAL header give its type: 7 for an SPS, 8 for a PPS.
        assertEquals(7, sps.array[sps.offset] & 0x1F);
        assertEquals(8, pps.array[pps.offset] & 0x1F);
        // 8 bytes before the SPS (5 header, count, 2-byte length) and 3 before the PPS (count,
        // 2-byte length).
        assertEquals(8 + sps.length + 3 + pps.length, VideoCodec.getH264CodecConfig(sps, pps).length);

        // Annex B start codes to length prefixes and back, in a region that does not start at 0.
        byte[] annexB = new byte[3 + 8 + sps.length + pps.length];
        annexB[6] = annexB[7 + sps.length + 3] = 1;
        System.arraycopy(sps.array, sps.offset, annexB, 7, sps.length);
        System.arraycopy(pps.array, pps.offset, annexB, 11 + sps.length, pps.length);
        byte[] original = annexB.clone();
        ByteArray units = new ByteArray(annexB, 3, annexB.length - 3);
        VideoCodec.replaceH26400000001WithNalSize(units);
        // Each 4-byte start code now holds its unit's big-endian length, so no unit moves.
        assertEquals(sps.length, DataCodec.getInt32Be(annexB, 3));
        assertEquals(pps.length, DataCodec.getInt32Be(annexB, 7 + sps.length));
        VideoCodec.replaceH264NalSizeWith00000001(units);
        assertArrayEquals(original, annexB);
        // A three-byte start code.
        assertEquals(5, rtmp.VideoCodecs.findStartCode(new byte[] { 9, 9, 9, 9, 9, 0, 0, 1, 0x67 }, 2, 7));
    }
}
