/*
 * Tests RtmpProtocol by joining two instances through in-memory End connections. a sends,
 * aEnd.flush() gathers the bytes a wrote and feeds them to bEnd's listener, and b reports each
 * decoded message to a Heard recorder. Nothing reaches b until a flush, so every assertion on
 * heard comes after one. The throttled tests flush repeatedly and check the queue shrinking
 * between calls. Other tests push raw bytes or failing streams straight into a listener, or check
 * LimitedInputStream and TrafficCounter alone.
 */
package rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Test;

/** Two RtmpProtocols joined by a pipe: what one sends, the other's listener hears. */
public class RtmpProtocolTest {

    /** One end of the pipe; flush() writes the queued chunks and hands the bytes to the peer. */
    static final class End implements RtmpConnection {
        /**
         * Holds what the protocol writes between flushes; flush resets it, so one batch of bytes
         * never reaches the peer twice.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<String, Object> params = new HashMap<>();
        final TrafficCounter counter = new TrafficCounter();
        /**
         * Set through setConnectionListener when the protocol connects; flush and deliver
         * dereference it, so they throw NullPointerException before connect.
         */
        ConnectionListener listener;
        /**
         * The constructor links aEnd and bEnd both ways; a throttled End points at bEnd alone, so
         * its output still reaches heard.
         */
        End peer;

        /**
         * A null stream of length 0 gives the listener a turn without any input; whatever it
         * writes into out is then taken, cleared and passed to the peer. The returned array lets a
         * test count bytes on the wire.
         */
        byte[] flush() {
            listener.onInputReady(null, 0);
            byte[] bytes = out.toByteArray();
            out.reset();
            deliver(bytes);
            return bytes;
        }

        void deliver(byte[] bytes) {
            // Empty output is not delivered, so a flush with nothing queued causes no callback on
            // the peer.
            if (bytes.length > 0)
                peer.listener.onInputReady(new ByteArrayInputStream(bytes), bytes.length);
        }

        /**
         * Reports the pipe as connected at once, from inside connect.
         */
        @Override public void setConnectionListener(ConnectionListener l) { listener = l; l.onConnected(); }
        @Override public Map<String, Object> getParameters() { return params; }
        @Override public OutputStream getOutputStream() { return out; }
        @Override public TransportStats getTrafficCounter() { return counter; }
        /**
         * Input never comes from here; it arrives only as the ByteArrayInputStream handed to
         * onInputReady.
         */
        @Override public InputStream getInputStream() { return null; }
        @Override public String getScheme() { return "pipe"; }
        @Override public void start() { }
        @Override public void close() { }
        @Override public String getLocalHostName() { return null; }
        @Override public String getHost() { return null; }
        @Override public int getPort() { return 0; }
        @Override public int getLocalPort() { return 0; }
    }

    /** Each message the listener hears, as "kind timestamp stream value". */
    static final class Heard extends RtmpHandler.NullRtmpListener {
        /**
         * events and values grow together, so values.get(i) belongs to events.get(i).
         */
        final List<String> events = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        void add(String kind, int ts, int stream, Object value) {
            events.add(kind + " " + ts + " " + stream);
            values.add(value);
        }

        /**
         * Control messages carry no stream id in these callbacks, so 0 fills the stream slot.
         */
        @Override public void onSetChunkSize(int ts, int v) { add("chunkSize", ts, 0, v); }
        @Override public void onAcknowledgement(int ts, long v) { add("ack", ts, 0, v); }
        @Override public void onWindowAckSize(int ts, int v) { add("windowAckSize", ts, 0, v); }
        @Override public void onPeerBandwidth(int ts, int v) { add("peerBandwidth", ts, 0, v); }
        @Override public void onUserControl(int ts, UserControlMessage m) { add("userControl", ts, 0, m); }
        @Override public void onAudio(int ts, int s, MediaData d) { add("audio", ts, s, bytes(d)); }
        @Override public void onVideo(int ts, int s, MediaData d) { add("video", ts, s, bytes(d)); }
        @Override public void onAggregate(int ts, int s, MediaData d) { add("aggregate", ts, s, bytes(d)); }
        @Override public void onCommand(int ts, int s, CommandMessage c) { add("command0", ts, s, c); }
        @Override public void onAmf3Command(int ts, int s, CommandMessage c) { add("command3", ts, s, c); }
        @Override public void onData(int ts, int s, CommandMessage c) { add("data0", ts, s, c); }
        @Override public void onAmf3Data(int ts, int s, CommandMessage c) { add("data3", ts, s, c); }
        /**
         * The message type goes in the stream slot and the raw bytes become the value, giving
         * entries such as "failure 0 7".
         */
        @Override public void onReadFailure(int ts, int type, int s, byte[] m, Exception e) { add("failure", ts, type, m); }
        /**
         * The text joins the kind and the id takes the timestamp slot, so the entry reads "error
         * <text> <id> 0".
         */
        @Override public void onError(int id, String text, Exception e) { add("error " + text, id, 0, e); }
        @Override public void onFailure(String text, Exception e) { add("ioFailure", 0, 0, e); }

        /**
         * Reads the whole payload for array comparison; an IOException becomes an AssertionError
         * and fails the test.
         */
        static byte[] bytes(MediaData d) {
            try {
                return d.read().readAllBytes();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * a only sends and b only receives; both are built with the same arguments.
     */
    private final RtmpProtocol a = new RtmpProtocol(ObjectEncoding.AMF0, new int[] { 2, 3, 4, 5 }, 0, 0);
    private final RtmpProtocol b = new RtmpProtocol(ObjectEncoding.AMF0, new int[] { 2, 3, 4, 5 }, 0, 0);
    private final End aEnd = new End();
    private final End bEnd = new End();
    private final Heard heard = new Heard();

    /**
     * b's listener is set before b.connect, so heard is in place before anything can reach bEnd.
     */
    public RtmpProtocolTest() throws IOException {
        aEnd.peer = bEnd;
        bEnd.peer = aEnd;
        b.setListener(heard);
        a.connect(aEnd);
        b.connect(bEnd);
    }

    /**
     * rtime is passed as both time arguments.
     */
    private static MediaData media(int rtime, byte[] payload) {
        return new MediaDataByteArray(rtime, rtime, new ByteArray(payload));
    }

    /**
     * Seeding with the size makes each size give the same bytes on every run.
     */
    private static byte[] random(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * All five messages share one flush, and heard must list them in send order with timestamp and
     * stream 0.
     */
    @Test
    public void controlMessagesRoundTrip() throws IOException {
        a.sendChunkSize(4096);
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the acknowledgement must come
        // back intact as a long.
        a.sendAcknowledgement(3000000000L);
        a.sendWindowAckSize(2500000);
        a.sendPeerBandwidth(5000000);
        a.sendResponse(new UserControlMessage(UserControlMessage.TYPE_PING_REQUEST, 1234));
        aEnd.flush();
        assertEquals(Arrays.asList("chunkSize 0 0", "ack 0 0", "windowAckSize 0 0", "peerBandwidth 0 0", "userControl 0 0"),
                heard.events);
        assertEquals(Arrays.asList(4096, 3000000000L, 2500000, 5000000, new UserControlMessage(6, 1234)), heard.values);
    }

    @Test
    public void mediaSpansChunksWithExtendedTimestamps() throws IOException {
        // Each size exceeds the default 128-byte chunk: 300 needs 3 chunks, 1000 needs 8 and 129
        // needs 2.
        byte[] audio = random(300), video = random(1000), aggregate = random(129);
        // 0x1000005 is 16777221, past the 24-bit RTMP timestamp limit 0xFFFFFF, so the extended
        // timestamp field is needed.
        a.sendAudioData(1, 1, media(0x1000005, audio));
        a.sendVideoData(1, 1, media(40, video));
        // 0x2000000 is 33554432; its second chunk follows one that used an extended timestamp.
        a.sendAggregateData(1, 1, media(0x2000000, aggregate));
        aEnd.flush();
        assertEquals(Arrays.asList("audio 16777221 1", "video 40 1", "aggregate 33554432 1"), heard.events);
        assertArrayEquals(audio, (byte[]) heard.values.get(0));
        assertArrayEquals(video, (byte[]) heard.values.get(1));
        assertArrayEquals(aggregate, (byte[]) heard.values.get(2));
    }

    @Test
    public void chunkSizeChangeSendsOneChunk() throws IOException {
        // Sizes are set directly on each side without a set-chunk-size message, so both calls are
        // needed for b to read the single chunk.
        a.setOutgoingChunkSize(4096);
        b.setIncomingChunkSize(4096);
        byte[] audio = random(3000);
        a.sendAudioData(1, 1, media(0, audio));
        // 3000 bytes fit one 4096-byte chunk: the payload plus one 12-byte full chunk header gives
        // 3012.
        assertEquals(3000 + 12, aEnd.flush().length);
        assertArrayEquals(audio, (byte[]) heard.values.get(0));
    }

    /**
     * 10000 bytes/s over a 100 ms tick is 1000 bytes; 1000 / 128 = 7.8 rounds up to 8 chunks, 1024
     * bytes per flush.
     */
    @Test
    public void throttledUploadSendsItsShareEachTick() throws IOException {
        RtmpProtocol throttled = new RtmpProtocol(ObjectEncoding.AMF0, new int[] { 2, 3, 4, 5 }, 0, 0);
        End end = new End();
        end.peer = bEnd;
        // This connection parameter turns on throttling for this protocol only.
        end.params.put("maxUploadBandwidth", 10000);
        throttled.connect(end);
        byte[] video = random(5000);
        throttled.sendVideoData(1, 1, media(0, video));
        // After one flush, 5000 - 1024 = 3976 bytes stay queued on channel 1.
        end.flush();
        // 10000 bytes/s over the default 100 ms tick: 1000 bytes, rounded up to whole chunks of 128
        assertEquals(5000 - 1024, throttled.getQueuedBytes(1));
        // 3976 bytes need four more flushes: three of 1024 (3072), then the last 904.
        for (int i = 0; i < 4; i++)
            end.flush();
        assertEquals(0, throttled.getQueuedBytes(1));
        // The payload split over five flushes must come back as one whole message.
        assertArrayEquals(video, (byte[]) heard.values.get(0));
    }

    /**
     * With a transaction id the message arrives as command0 or command3; without one, as data0 or
     * data3, by the encoding chosen.
     */
    @Test
    public void commandsAndDataInBothEncodings() throws IOException {
        Map<String, Object> info = new HashMap<>();
        info.put("app", "live");
        a.sendCallbackEncoded(0, 0, new CommandMessage(1, "connect", info, null), ObjectEncoding.AMF0);
        a.sendCallbackEncoded(0, 0, new CommandMessage(2, "connect", info, null), ObjectEncoding.AMF3);
        a.sendEncodedMessage(0, 1, new CommandMessage("onMetaData", info, null), ObjectEncoding.AMF0);
        a.sendEncodedMessage(0, 1, new CommandMessage("onMetaData", info, null), ObjectEncoding.AMF3);
        aEnd.flush();
        // Only the kind word is compared; timestamp and stream are dropped by the split.
        assertEquals(Arrays.asList("command0", "command3", "data0", "data3"),
                heard.events.stream().map(e -> e.split(" ")[0]).collect(java.util.stream.Collectors.toList()));
        for (int i = 0; i < 4; i++) {
            CommandMessage c = (CommandMessage) heard.values.get(i);
            assertEquals(i < 2 ? "connect" : "onMetaData", c.name);
            // Data messages built without an id read back with transactionId 0.
            assertEquals(i < 2 ? i + 1 : 0, c.transactionId);
            assertEquals(info, c.commandObject);
        }
    }

    /**
     * Bytes go straight into a's listener, so the unknown type and the oversized header are
     * reported to heard without a flush.
     */
    @Test
    public void unknownTypeAndOversizedMessageAreReported() {
        // type 7 is not an RTMP message; then a 3 MB message header on channel 4
        aEnd.deliver(new byte[] { 3, 0, 0, 0, 0, 0, 2, 7, 0, 0, 0, 0, 9, 8 });
        aEnd.deliver(new byte[] { 4, 0, 0, 0, 0x30, 0, 0, 8, 1, 0, 0, 0, 1 });
        // The oversized header yields an error with id 3 in the timestamp slot, then an ioFailure
        // that ends that input.
        assertEquals(Arrays.asList("failure 0 7", "error Packet size exceeds 'maxPacketSize'. Please review. 3 0",
                "ioFailure 0 0"), heard.events);
        assertArrayEquals(new byte[] { 7, 9, 8 }, (byte[]) heard.values.get(0));
    }

    /**
     * The timeout fails the test if a read never returns.
     */
    @Test(timeout = 10000)
    public void inputEndOrFailureStopsTheRead() {
        InputStream failing = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("reset"); }
        };
        // An empty stream announced as 5 bytes adds no event; the failing stream then adds exactly
        // one ioFailure.
        bEnd.listener.onInputReady(new ByteArrayInputStream(new byte[0]), 5);
        bEnd.listener.onInputReady(failing, 5);
        assertEquals(Arrays.asList("ioFailure 0 0"), heard.events);
        // a chunk above maxPacketSize that the buffer cannot hold fails the input once
        b.setIncomingChunkSize(0x400000);
        byte[] big = new byte[40000];
        System.arraycopy(new byte[] { 4, 0, 0, 0, 0x30, 0, 0, 8, 1, 0, 0, 0 }, 0, big, 0, 12);
        // available() reports 0 while 40000 bytes are present, so the outcome cannot rest on
        // available().
        bEnd.listener.onInputReady(new ByteArrayInputStream(big) {
            @Override public synchronized int available() { return 0; }
        }, big.length);
        // The first ioFailure stays first; the big chunk adds one error and one ioFailure.
        assertEquals(Arrays.asList("ioFailure 0 0", "error Packet size exceeds 'maxPacketSize'. Please review. 3 0",
                "ioFailure 0 0"), heard.events);
    }

    /**
     * The protocol's own listener must hear nothing, and heard only the first message.
     */
    @Test
    public void drainedThrottledQueueLeavesNothingToSend() throws IOException {
        RtmpProtocol throttled = new RtmpProtocol(ObjectEncoding.AMF0, new int[] { 2, 3, 4, 5 }, 0, 0);
        Heard own = new Heard();
        End end = new End();
        end.peer = bEnd;
        end.params.put("maxUploadBandwidth", 10000);
        throttled.setListener(own);
        throttled.connect(end);
        // 1024 bytes equal the whole per-flush share of 8 chunks, so the second message must wait
        // for the next flush.
        byte[] first = random(1024);
        throttled.sendVideoData(1, 1, media(20, first));
        throttled.sendVideoData(1, 1, media(40, random(500)));
        end.flush();
        // the first message uses the tick's share; the second waits, then is dropped from its queue
        assertEquals(Arrays.asList("video 20 1"), heard.events);
        // The waiting message is still queued whole on channel 1.
        assertEquals(500, throttled.getQueuedBytes(1));
        // The 40 returned matches the timestamp of the dropped message.
        assertEquals(40, throttled.dropQueued(1));
        end.flush();
        // After the drop a flush sends nothing, so no new events appear on either side.
        assertEquals(Arrays.asList(), own.events);
        assertEquals(1, heard.events.size());
        assertArrayEquals(first, (byte[]) heard.values.get(0));
    }

    /**
     * The inner stream reports 0 available and skips at most 1 byte per call; the limit of 4 must
     * still hold.
     */
    @Test
    public void limitedStreamReadsToItsLimitWhateverTheInnerStreamReports() throws IOException {
        InputStream slow = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6 }) {
            @Override public synchronized int available() { return 0; }
            @Override public synchronized long skip(long n) { return super.skip(Math.min(n, 1)); }
        };
        LimitedInputStream in = new LimitedInputStream(slow, 4);
        assertEquals(1, in.read());
        // skip(2) returns 1 because the inner stream skips one byte, so the next read gives 3, not
        // 4.
        assertEquals(1, in.skip(2));
        assertEquals(3, in.read());
        assertEquals(4, in.read());
        // After 4 bytes the limit yields -1, though 5 and 6 remain in the inner stream.
        assertEquals(-1, in.read());
    }

    @Test
    public void copiedTrafficCounterTellsItsOwnListener() {
        TrafficCounter counter = new TrafficCounter(10, 10);
        // Reads added to counter reach the copy's count and the copy's listener, so the copy
        // follows the original.
        TrafficCounter copy = new TrafficCounter(counter);
        List<String> told = new ArrayList<>();
        copy.setListener(new TransportStats.TransportStatsListener() {
            @Override public void onRecorded(boolean in, long bytes) { told.add("recorded " + in + " " + bytes); }
            @Override public void onSent(boolean in, long bytes) { told.add("sent " + in + " " + bytes); }
        });
        counter.addRead(12);
        copy.addWriteProgress(10);
        // in is true for reads and false for writes.
        assertEquals(Arrays.asList("recorded true 12", "sent false 10"), told);
        assertEquals(12, copy.getReadBytes());
    }
}
