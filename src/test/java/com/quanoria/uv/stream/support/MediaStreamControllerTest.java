/*
 * Tests drive a MediaStreamController through play and release, with a listener that records each
 * event the controller fires. They then check the order and count of starts and stops, the audio
 * and video tags with their timestamps and wall-clock arrival, and the exception or timeout that a
 * broken or stalled stream reports. The static play helper runs one stream until a latch opens,
 * which happens on the first stop, exception or timeout. It then releases the controller, so the
 * events of release() are part of what the tests inspect.
 */
package com.quanoria.uv.stream.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rtmp.TestMedia;

public class MediaStreamControllerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Records what a controller fires: "start", "stop", "audio", "video", "exception", "timeout". */
    static final class Events implements AbstractMediaStreamController.IListener {
        final List<String> names = new CopyOnWriteArrayList<String>();
        /**
         * Kind is 8 for audio and 9 for video, as add is called. The third slot is the payload's
         * second byte, and the fourth is the delivery time in milliseconds.
         */
        final List<long[]> media = new CopyOnWriteArrayList<long[]>(); // kind, timestamp, frame?, wall clock
        /**
         * Opened by whichever of stop, exception or timeout comes first; later countDown calls
         * have no effect on a latch already at zero.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds the exception or the boxed timeout code, written by the listener and read by the
         * test once the latch has opened.
         */
        volatile Object last;

        public void onStart(long time, IMediaStream stream) {
            names.add("start");
        }

        public void onStop(long time, IMediaStream stream) {
            names.add("stop");
            done.countDown();
        }

        public void onRelease(long time) {
        }

        public void onAudioData(long time, MediaData data) {
            add(8, data);
        }

        public void onVideoData(long time, MediaData data) {
            add(9, data);
        }

        /**
         * For AAC and AVC tags in FLV, a second byte of 1 marks a media frame rather than a
         * sequence header, which lets the test count frames separately from headers.
         */
        private void add(int kind, MediaData data) {
            final MediaDataByteArray bytes = (MediaDataByteArray) data;
            media.add(new long[] { kind, data.timestamp, bytes.payload.array[bytes.payload.offset + 1],
                    System.currentTimeMillis() });
        }

        public void onException(long time, IMediaStream stream, Exception cause) {
            names.add("exception");
            last = cause;
            done.countDown();
        }

        public void onTimeout(long time, IMediaStream stream, long code) {
            names.add("timeout");
            last = code;
            done.countDown();
        }
    }

    static Events play(IMediaStream stream) throws InterruptedException {
        final MediaStreamController controller = new MediaStreamController(500, 0, 0);
        final Events events = new Events();
        controller.addListener(events);
        controller.play(stream, -1);
        // Bounds the wait at 15 seconds, so a controller that never finishes fails the test
        // instead of hanging it.
        assertTrue(events.done.await(15, TimeUnit.SECONDS));
        // Release happens before the return, so the stop it fires is already in names when the
        // caller checks them.
        controller.release();
        return events;
    }

    @Test
    public void deliversFileInRealTime() throws Exception {
        final File file = TestMedia.flv(dir.getRoot(), true, 2);
        final Events events = play(new FlvFileMediaStream(file));
        assertEquals("[start, start, stop, stop]", events.names.toString()); // the last from release()
        final int[] frames = new int[2];
        final long[] lastTimestamp = { -1, -1 };
        for (final long[] m : events.media) {
            // Maps kind 8 to index 0 (audio) and 9 to index 1 (video).
            final int kind = (int) m[0] - 8;
            // Order is checked per track only, since an audio tag may carry an earlier timestamp
            // than the video tag before it.
            assertTrue("in timestamp order", m[1] >= lastTimestamp[kind]);
            lastTimestamp[kind] = m[1];
            frames[kind] += (m[2] == 1) ? 1 : 0;
        }
        assertEquals(TestMedia.packets(file, "a"), frames[0]);
        assertEquals(TestMedia.packets(file, "v"), frames[1]);
        // Each tag comes when its timestamp is due, counted from the first one.
        final long first = events.media.get(0)[3];
        for (final long[] m : events.media) {
            // The tolerance is 400 ms, so a tag stamped 1000 ms must arrive between 600 and 1400
            // ms after the first delivery.
            assertEquals(m[1], m[3] - first, 400);
        }
    }

    @Test
    public void reportsBrokenFilesAndTimeouts() throws Exception {
        final File file = TestMedia.flv(dir.getRoot(), false, 1);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(15); // after the script tag, the first audio tag's size
            // The first tag starts at byte 13, after the 9-byte header and the 4-byte
            // previous-size field. The short read at 15 is the low two bytes of its 24-bit data
            // size. The next tag then begins 11 + size + 4 bytes later, at 28 + size, so its data
            // size sits at 29 + size.
            raf.seek(29 + raf.readUnsignedShort());
            // Overwrites that tag's 24-bit data size with 0x7F0000, which the reader rejects with
            // the message checked below.
            raf.write(new byte[] { 0x7f, 0, 0 });
        }
        final Events broken = play(new FlvFileMediaStream(file));
        assertTrue(((Exception) broken.last).getMessage().startsWith("Invalid FLV tag size"));

        // Reports timeout code 7 on its first retrieve and returns false, so nothing else is
        // delivered.
        final IMediaStream stalled = new IMediaStream() {
            public boolean retrieve(IListener listener) {
                listener.onTimeout(0, 7);
                return false;
            }
        };
        final Events timeout = play(stalled);
        // assertSame works here because autoboxing caches Long values from -128 to 127, so 7L and
        // the stored code are one object.
        assertSame(7L, timeout.last);
        // No stop after a timeout: the one stop is release()'s.
        assertEquals(1, java.util.Collections.frequency(timeout.names, "stop"));
    }

    @Test
    public void stopsOnceAfterTheLastDelivery() throws Exception {
        // A video frame, then an audio frame that is due earlier: the video delay is longer.
        final IMediaStream stream = new IMediaStream() {
            boolean sent;

            public boolean retrieve(IListener listener) {
                if (!sent) {
                    sent = true;
                    listener.onVideoData(new MediaDataByteArray(0, 0, 0x17, new ByteArray(new byte[] { 0x17, 1, 0 })));
                    listener.onAudioData(new MediaDataByteArray(0, 0, 0xAF, new ByteArray(new byte[] { (byte) 0xAF, 1, 0 })));
                }
                return false;
            }
        };
        final MediaStreamController controller = new MediaStreamController(500, 0, 300);
        final Events events = new Events();
        controller.addListener(events);
        controller.play(stream, -1);
        controller.play(stream, -1); // again, as a caller that raises the limit does
        assertTrue(events.done.await(15, TimeUnit.SECONDS));
        assertEquals(2, events.media.size());
        // Gives a second, late stop time to show up before the count.
        Thread.sleep(300);
        assertEquals(1, java.util.Collections.frequency(events.names, "stop"));
        controller.release();
    }
}
