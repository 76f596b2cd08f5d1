package com.akamai.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import netsession.NetSessionClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** HlsClient on ffmpeg-made segments served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {
    private static final String HEAD = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n";
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static File dir;
    private static final byte[][] seg = new byte[4][];

    private HlsTestServer server;
    private final Recorder recorder = new Recorder();
    private final HlsClient client = new HlsClient(recorder);

    /** One processBuffer call. */
    static class Buffer {
        String url;
        byte[] data;
        boolean last, discontinuity, afterSeek;
        int position;
    }

    static class Recorder implements MemoryBufferProcessor {
        final BlockingQueue<Buffer> buffers = new LinkedBlockingQueue<>();
        volatile int queued, netsessionMode, errorType = 99, errorCode;

        @Override
        public boolean processBuffer(String url, byte[] data, int bandwidth, boolean last, boolean discontinuity,
                int position, int offset, boolean afterSeek) {
            Buffer b = new Buffer();
            b.url = url;
            b.data = data;
            b.last = last;
            b.discontinuity = discontinuity;
            b.position = position;
            b.afterSeek = afterSeek;
            buffers.add(b);
            return true;
        }

        @Override
        public void setLastErrorCode(int type, int code) {
            errorType = type;
            errorCode = code;
        }

        @Override
        public int getBuffersInQueue() {
            return queued;
        }

        @Override
        public boolean forceBufferProcessing() {
            return false;
        }

        @Override
        public int getNetsessionMode() {
            return netsessionMode;
        }

        @Override
        public int getBandwidth() {
            return 0;
        }

        Buffer next() throws InterruptedException {
            Buffer b = buffers.poll(15, TimeUnit.SECONDS);
            assertNotNull("no segment delivered", b);
            return b;
        }
    }

    @BeforeClass
    public static void makeMedia() throws Exception {
        dir = Files.createTempDirectory("hls").toFile();
        dir.deleteOnExit();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=sample_rate=22050", "-t", "4", "-c:v", "libx264", "-g", "10",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "hls", "-hls_time", "1", "-hls_list_size", "0",
                "-hls_playlist_type", "vod", "-hls_segment_filename", dir + "/seg%d.ts", dir + "/media.m3u8")
                .inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++) {
            seg[i] = Files.readAllBytes(new File(dir, "seg" + i + ".ts").toPath());
            all.write(seg[i]);
            new File(dir, "seg" + i + ".ts").deleteOnExit();
        }
        write("all.ts", all.toByteArray());
        write("key.bin", KEY);
        // e0, e1 with their own IVs, e2 with the media-sequence IV; seg3 in the clear after METHOD=NONE.
        write("e0.ts", encrypt(seg[0], 1));
        write("e1.ts", encrypt(seg[1], 7));
        write("e2.ts", encrypt(seg[2], 2));
        String key = "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"";
        write("enc.m3u8", HEAD + key + ",IV=0x00000000000000000000000000000001\n#EXTINF:1.0,\ne0.ts\n"
                + key + ",IV=0x00000000000000000000000000000007\n#EXTINF:1.0,\ne1.ts\n"
                + key + "\n#EXTINF:1.0,\ne2.ts\n#EXT-X-KEY:METHOD=NONE\n#EXT-X-DISCONTINUITY\n#EXTINF:1.0,\nseg3.ts\n#EXT-X-ENDLIST\n");
        write("range.m3u8", HEAD + "#EXTINF:1.0,\n#EXT-X-BYTERANGE:" + seg[0].length + "@0\nall.ts\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:"
                + seg[1].length + "\nall.ts\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:" + seg[2].length + "\nall.ts\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:"
                + seg[3].length + "@" + (seg[0].length + seg[1].length + seg[2].length) + "\nall.ts\n#EXT-X-ENDLIST\n");
        write("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=160x120,CODECS=\"avc1.42001e,mp4a.40.2\"\n"
                + "media.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=320x240\nrange.m3u8\n");
        write("failover.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nprimary/media.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000\nmedia.m3u8\n");
        write("bad.m3u8", "not a playlist\n");
    }

    private static void write(String name, Object content) throws IOException {
        File file = new File(dir, name);
        file.deleteOnExit();
        Files.write(file.toPath(), content instanceof String ? ((String) content).getBytes() : (byte[]) content);
    }

    private static byte[] encrypt(byte[] data, int iv) throws Exception {
        byte[] ivBytes = new byte[16];
        ivBytes[15] = (byte) iv;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(ivBytes));
        return cipher.doFinal(data);
    }

    @Before
    public void startServer() throws IOException {
        server = new HlsTestServer(dir);
    }

    @After
    public void stopAll() {
        client.stop(true);
        server.stop();
    }

    private void play(String playlist, int bitrate) {
        assertNotNull(client.loadMainPlaylist(server.url(playlist)));
        assertTrue(client.start(bitrate, -1, -1, -1, true));
    }

    private void assertSegments(int from) throws InterruptedException {
        for (int i = from; i < 4; i++) {
            Buffer b = recorder.next();
            assertArrayEquals("segment " + i, seg[i], b.data);
            assertEquals(i, b.position);
            assertEquals(i == 3, b.last);
        }
    }

    @Test
    public void mediaPlaylistPlaysAsOneVariantInOrder() throws Exception {
        VariantItem[] variants = client.loadMainPlaylist(server.url("media.m3u8"));
        assertEquals(1, variants.length);
        assertEquals(1, variants[0].getBitrate());
        assertFalse(client.start(2, -1, -1, -1, true));
        assertTrue(client.start(1, -1, -1, -1, true));
        assertSegments(0);
        assertEquals(4, client.getDuration());
        assertFalse(client.isLive());
    }

    @Test
    public void aes128SegmentsDecryptWithTheirOwnIvAndNoneEndsEncryption() throws Exception {
        play("enc.m3u8", 1);
        for (int i = 0; i < 4; i++) {
            Buffer b = recorder.next();
            assertArrayEquals("segment " + i, seg[i], b.data);
            assertEquals("discontinuity " + i, i == 3, b.discontinuity);
        }
    }

    @Test
    public void masterVariantsAndByteRangeSegments() throws Exception {
        VariantItem[] variants = client.loadMainPlaylist(server.url("master.m3u8"));
        assertEquals(2, variants.length);
        assertEquals(300000, variants[0].getBitrate());
        assertEquals(160, variants[0].getWidth());
        assertEquals("AVC-H.264", variants[0].getVideoCodec());
        assertEquals("AAC-LC", variants[0].getAudioCodec());
        assertEquals(800000, variants[1].getBitrate());
        assertEquals(240, variants[1].getHeight());
        assertTrue(client.start(800000, -1, -1, -1, true));
        assertSegments(0);
        assertFalse(server.userAgents.containsKey("seg0.ts"));
    }

    @Test
    public void seekToStartsAtTheSegmentOfThePosition() throws Exception {
        recorder.queued = 99; // hold downloads back
        play("media.m3u8", 1);
        while (client.getDuration() == 0) {
            Thread.sleep(20);
        }
        assertNull(client.seekTo(5));
        SeekResult result = client.seekTo(2);
        assertEquals(server.url("seg2.ts"), result.SegmentUrl);
        assertEquals(2, result.Offset);
        recorder.queued = 0;
        Buffer b = recorder.next();
        assertArrayEquals(seg[2], b.data);
        assertTrue(b.afterSeek);
        assertSegments(3);
    }

    @Test
    public void byteRangeAfterAnExplicitOffsetAndTitleWithComma() throws Exception {
        // A window that starts at the second range of all.ts; titles may hold commas.
        write("window.m3u8", HEAD + "#EXTINF:1.0,Part one, take two\n#EXT-X-BYTERANGE:" + seg[1].length + "@"
                + seg[0].length + "\nall.ts\n#EXTINF:1.0,\n#EXT-X-BYTERANGE:" + seg[2].length + "\nall.ts\n#EXT-X-ENDLIST\n");
        play("window.m3u8", 1);
        assertArrayEquals(seg[1], recorder.next().data);
        assertArrayEquals(seg[2], recorder.next().data);
    }

    @Test
    public void liveStartPositionInAPlaylistOfTwoSegments() throws Exception {
        write("live2.m3u8", HEAD + "#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n");
        assertNotNull(client.loadMainPlaylist(server.url("live2.m3u8")));
        assertTrue(client.start(1, -1, -1, 1, true));
        // Live playback never starts inside the last three segments: here at the first.
        assertArrayEquals(seg[0], recorder.next().data);
    }

    @Test
    public void segmentThatFailsToDecryptIsReported() throws Exception {
        // Encrypted without its padding: the last block decrypts to zeros.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        write("nopad.ts", cipher.doFinal(Arrays.copyOf(seg[0], (seg[0].length / 16 + 2) * 16)));
        write("nopad.m3u8", HEAD + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x00000000000000000000000000000000\n"
                + "#EXTINF:1.0,\nnopad.ts\n#EXT-X-ENDLIST\n");
        play("nopad.m3u8", 1);
        for (int i = 0; i < 500 && recorder.errorType == 99; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, recorder.errorType);
    }

    @Test
    public void cancelledDownloadClosesItsStream() throws Exception {
        server.slow.add("all.ts");
        HttpDownloader downloader = new HttpDownloader();
        assertNull(downloader.getCookies());
        byte[][] result = {new byte[0]};
        Thread load = new Thread(() -> result[0] = downloader.loadFile(server.url("all.ts"), null, false));
        load.start();
        while (downloader.mInputStream == null) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        downloader.cancelDownload();
        load.join(5000);
        assertNull(result[0]);
        assertThrows(IOException.class, () -> downloader.mInputStream.read());
    }

    @Test
    public void failsOverToTheBackupPlaylistOn404() throws Exception {
        play("failover.m3u8", 500000);
        assertSegments(0);
        assertFalse(client.isPlayingPrimary());
        assertTrue(server.userAgents.containsKey("primary/media.m3u8"));
    }

    @Test
    public void livePlaylistIsReloadedWhenTheClockAdvances() throws Exception {
        write("live.m3u8", HEAD + "#EXTINF:1.0,\nseg0.ts\n#EXTINF:1.0,\nseg1.ts\n#EXTINF:1.0,\nseg2.ts\n");
        play("live.m3u8", 1);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(seg[i], recorder.next().data);
        }
        assertTrue(client.isLive());
        write("live.m3u8", HEAD + "#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:1.0,\nseg1.ts\n#EXTINF:1.0,\nseg2.ts\n#EXTINF:1.0,\nseg3.ts\n");
        assertNull(recorder.buffers.poll(500, TimeUnit.MILLISECONDS));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertArrayEquals(seg[3], recorder.next().data);
    }

    @Test
    public void netSessionModesGoThroughTheLocalClientOrFallBack() throws Exception {
        NetSessionClient netSession = startNetSession();
        try {
            recorder.netsessionMode = 2;
            play("media.m3u8", 1);
            assertSegments(0);
            assertTrue(server.userAgents.get("seg0.ts").startsWith("Java"));
        } finally {
            netSession.stop();
        }
        client.stop(true);
        recorder.netsessionMode = 1; // nothing on 9421 now: direct after the first failure
        play("media.m3u8", 1);
        assertSegments(0);
        assertTrue(server.userAgents.get("seg0.ts").startsWith("Android SDK HW"));
    }

    /** The code names port 9421; wait while another run holds it. */
    private static NetSessionClient startNetSession() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new NetSessionClient(NetSessionClient.PORT);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void playlistFailuresAreReported() {
        server.missing.add("media.m3u8");
        assertNull(client.loadMainPlaylist(server.url("media.m3u8")));
        assertEquals(0, recorder.errorType);
        assertEquals(404, recorder.errorCode);
        assertNull(client.loadMainPlaylist(server.url("bad.m3u8")));
        assertEquals(-1, recorder.errorType);
    }
}
