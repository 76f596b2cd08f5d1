/*
 * Turns outgoing commands, shared-object requests, control values and media into chunk-stream
 * messages, queues them, and writes them to the connection's output stream in chunks, while
 * parsing the connection's input back into messages for an RtmpListener. Each send method builds a
 * ChunkHeader (chunk stream id from headerSize, message type, message stream id, timestamp) and
 * passes a ChunkStream to TransportHandler.enqueue, which sorts it into one of two pending lists.
 * On each onInputReady callback the handler first feeds input through InputParser, then hands both
 * lists to the OutputStrategy chosen in configure: a direct writer, a growable buffer, or the
 * byte-limited ChunkScheduler. connect must run before handshake, and handshake before timed
 * media, because both read the connection and the session state handshake creates. The chunker,
 * codec and listener are shared by the sending and receiving paths.
 */
package rtmp;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.stream.MediaData;
import rtmp.ChunkStream.ChunkHeader;
import rtmp.RtmpConnection.ConnectionListener;
import rtmp.RtmpConnection.NullConnectionListener;
import rtmp.TransportStats.TransportStatsListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class RtmpProtocol implements RtmpHandler {

    /**
     * Default size in bytes for the input and output byte arrays and the shared encode buffer, and
     * the floor below which setMaxPacketSize falls back to its default.
     */
    private static final int bufferSize = 1024 * 16;
    private static final RtmpListener defaultListener = NoOpHandler.NO_OP;
    private static final InputHandler nullInput = new NullInputHandler();
    private static final OutputStrategy nullOutput = new NullOutputStrategy();
    /**
     * Default chunk stream ids: index 0 (2) carries protocol control messages, index 1 (3) carries
     * shared-object requests, and indices 1 to 3 serve channel 0's three message kinds through
     * headerSize.
     */
    private static final int[] chunkStreamIds = new int[] { 0x02, 0x03, 0x04, 0x05 };

    /**
     * Used by headerSize for channel 0 and by the control and shared-object sends; it needs at
     * least four entries, because headerSize indexes up to 3.
     */
    private final int channelIds[];

    private RtmpConnection connection = null;
    private TransportHandler handler = null;
    private ChunkBuffer chunker = null;
    private RtmpListener listener = null;
    private IObjectCreator objectCreator = null;
    private AmfContext codec = null;
    /**
     * Read only by handshake; setTimeout ignores values of zero or less.
     */
    private int timeoutSeconds = 30;
    /**
     * Idle limit in seconds for onInputReady; zero or less switches the stall check off.
     */
    private int maxStallSeconds = -1;
    /**
     * Upper bound on an incoming message length; a larger message makes InputParser report a
     * failure and stop reading.
     */
    private int maxPacketSize = 1024 * 1024 * 2;
    private boolean useMediaTimestamps = false;
    private boolean useZeroTime = true;
    /**
     * Set by handshake to its startSession argument; enables the first-message timing in
     * mediaDelta.
     */
    private boolean timeTracking = false;
    private SessionState sessionState = null;
    /**
     * Wall-clock baseline for invocationDelta, set at the end of handshake and advanced by each
     * timed command.
     */
    private long lastTimeMillis = 0;
    /**
     * Starting buffer for EncodedMessage and SharedObjectPacket encoding; when it is too small, a
     * larger local buffer is used for that one encode, and this field itself is only read.
     */
    private ByteArray sendBuffer = new ByteArray(bufferSize);

    private TransportStatsListener bandwidthListener = null;

    /**
     * Zero sizes are below the 2048-byte floor, so both buffers become 16 KiB, with AMF3 encoding
     * and the default chunk ids.
     */
    public RtmpProtocol() {
        this(0, 0);
    }

    public RtmpProtocol(int inSize, int outSize) {
        this(ObjectEncoding.AMF3, chunkStreamIds, inSize, outSize);
    }

    /**
     * Each requested size under 0x0800 (2048) is replaced by bufferSize; for example, inSize 1000
     * gives a 16384-byte input buffer, while inSize 4096 keeps 4096.
     */
    public RtmpProtocol(ObjectEncoding encoding, int[] chunkIds, int inSize, int outSize) {
        this(
            encoding,
            chunkIds,
            new byte[inSize < 0x0800 ? bufferSize : inSize],
            new byte[outSize < 0x0800 ? bufferSize : outSize]);
    }

    /**
     * Starts with the no-op listener and with a TransportHandler holding the null input and output
     * strategies; connect must run to install the real parser and writer. ReferenceTables is given
     * true only for AMF3.
     */
    public RtmpProtocol(ObjectEncoding encoding, int[] chunkIds, byte[] inBuf, byte[] outBuf) {
        this.channelIds = chunkIds;
        this.chunker = new ChunkBufferImpl();
        this.handler = new TransportHandler(inBuf, outBuf);
        this.listener = defaultListener;
        this.codec = new ReferenceTables(encoding == ObjectEncoding.AMF3);
    }

    public RtmpProtocol(byte[] inBuf, byte[] outBuf) {
        this(ObjectEncoding.AMF3, chunkStreamIds, inBuf, outBuf);
    }

    // channel 0 uses the configured ids, other channels get three consecutive ids each
    private int headerSize(int channelIdx, int packetTag) {
        // Worked values with the default ids: channel 0 gives 3, 4 and 5 for tags 1, 2 and 3;
        // channel 1 gives 9, 10 and 11; channel 2 gives 12, 13 and 14. Tag 1 is used for commands,
        // tag 2 for video and aggregate messages, and tag 3 for audio.
        return channelIdx == 0 
            ? channelIds[packetTag] 
            : 0x06 + (channelIdx * 0x03) + (packetTag - 1);
    }

    /**
     * Gives the timestamp for a command header. Commands on a non-zero message stream, and _result
     * or _error replies, get 0. Any other stream-0 command gets the milliseconds since the
     * previous timed command (or since handshake) and moves the baseline to now. Example: with
     * baseline 1000, a call at 1250 returns 250 and sets lastTimeMillis to 1250.
     */
    private long invocationDelta(int messageStreamId, CommandMessage invocation) {
        long newTime = 0;
        
        if(messageStreamId > 0)
            return 0;
        
        if(!"_result".equals(invocation.name) && !"_error".equals(invocation.name)) {
            newTime = System.currentTimeMillis();
            newTime = newTime - lastTimeMillis;
            // Adding the delta back gives the current time, so the next call measures from this
            // one.
            lastTimeMillis = newTime + lastTimeMillis;
        }
        
        return newTime;
    }

    /**
     * Chooses the timestamp for an audio or video header: normally the message's relative rtime,
     * replaced in the cases below. Callers run it under the instance lock together with
     * chunker.setHead, so the head check and the head update happen as one step.
     */
    private long mediaDelta(int channelId, MediaData data) {
        long deltaTime = data.rtime;
        ChunkHeader copied = null;
        
        // For the first message on a channel there is no previous header. The value is 0 when
        // useZeroTime is set, or the time elapsed since sessionState.handshakeStart otherwise. This
        // applies only while timeTracking is on; without it the relative rtime is kept.
        if(chunker.getHead(channelId) == null) {
            // timeTracking is only true after handshake has set sessionState, so
            // sessionState is non-null here.
            if(timeTracking)
                deltaTime =
                    useZeroTime
                        ? 0
                        : (System.currentTimeMillis() - sessionState.handshakeStart);
        }
        else if(useMediaTimestamps && data.timestamp >= 0L) {
            // With media timestamps on, a non-negative absolute timestamp replaces rtime; for
            // example, rtime 40 and timestamp 12000 yield 12000, while a negative timestamp keeps
            // rtime. In this case the chunker's last acknowledged header for the chunk stream,
            // when there is one, gets message stream id -1.
            deltaTime = data.timestamp;
            copied = chunker.getAcknowledged(channelId);
            
            if(copied != null)
                copied.messageStreamId = -1;
        }
        
        return deltaTime;
    }

    /**
     * Header with zero timestamp, length and message stream id; messageLength is filled in later
     * by the ChunkStream's getSize.
     */
    private final ChunkHeader newHeader(byte messageType, int channelId) {
        return new ChunkHeader(channelId, 0, 0, messageType, 0);
    }

    /**
     * Like newHeader, but with a message stream id; the timestamp stays 0.
     */
    private ChunkHeader newHeaderWithTime(byte messageType, int channelId, int messageStreamId) {
        return new ChunkHeader(channelId, 0, 0, messageType, messageStreamId);
    }

    /**
     * The long timestamp is narrowed to int, which keeps only its low 32 bits.
     */
    private ChunkHeader newHeaderFull(byte messageType, int channelId, int messageStreamId, long timestamp) {
        return new ChunkHeader(channelId, (int) timestamp, 0, messageType, messageStreamId);
    }

    /**
     * Writes each chunk into a byte array that grows as needed and returns the stream finally in
     * use, which may differ from the one passed in, so callers must continue with the result.
     * totalLength estimates payload plus 12 header bytes per chunk; for example, a 1000-byte
     * payload at chunk size 128 gives 1000 + 8 * 12 = 1096.
     */
    private ByteArrayOutputStream appendPackets(ByteArrayOutputStream output, Iterable<ChunkStream> data, int chunkSize) throws Exception {
        
        if(data == null)
            return output;
        
        byte[] current = output.getArray().array;
        ByteArrayOutputStream data2copy = null;
        
        for(ChunkStream chunk : data) {
            int length1 = output.getWritten();
            // getSize runs before the header is written, which lets lazily encoded messages fill
            // header.messageLength first.
            int length2 = chunk.getSize();
            int totalLength = length2 + ((length2 / chunkSize + 1) * 0x0C);
            
            // Each header is acknowledged with the chunker before its bytes are written, the same
            // order used in writePackets and StreamQueue.writeTo.
            chunker.acknowledge(chunk.header);
            
            if(length1 + totalLength >= current.length) {
                // The new array holds the old capacity plus the bytes written so far plus the
                // estimate; for example, capacity 16384, 15000 written and 1096 needed give 32480.
                byte temp[] = new byte[length1 + totalLength + current.length];
                //copy old data into the larger buffer
                data2copy = new ByteArrayOutputStream(temp);
                data2copy.write(current, 0, length1);
                listener.onLog(
                    "'sndBufSize' is temporarily increased (from,to)",
                    Integer.valueOf(current.length),
                    Integer.valueOf(temp.length));
                //switch to new buffer
                current = temp;
                output = data2copy;
            }
            RtmpCodec.writeChunked(output, chunk, chunkSize);
        }

        return output;
    }

    /**
     * Only queues the message; nothing is written until the transport's next onInputReady call
     * hands the pending lists to the output strategy.
     */
    private void enqueue(ChunkStream chunk) throws IOException {
        handler.enqueue(chunk);
    }

    /**
     * Writes exactly the bytes written so far from the stream's backing array, then flushes; an
     * empty buffer causes neither a write nor a flush.
     */
    private void flushBuffer(OutputStream output, ByteArrayOutputStream buffer) throws IOException {
        int dataLength = buffer.getWritten();
        if(dataLength == 0)
            return;

        output.write(buffer.getArray().array, 0, dataLength);
        output.flush();
    }

    /**
     * Batches chunks into the fixed buffer and writes them out whenever the next one would not
     * fit, so the buffer never grows; the size estimate is the same as in appendPackets.
     */
    private void writePackets(OutputStream output, Iterable<ChunkStream> data, int chunkSize, byte[] buffer) throws Exception {
        if(data == null)
            return;
        
        ByteArrayOutputStream temp = new ByteArrayOutputStream(buffer);
        
        for(ChunkStream chunk : data) {
            int length1 = temp.getWritten();
            int length2 = chunk.getSize();
            int totalLength = length2 + ((length2 / chunkSize + 1) * 0x0C);

            chunker.acknowledge(chunk.header);
            
            if(length1 + totalLength >= buffer.length) {
                
                // Bytes already batched are written first, so the output keeps message order.
                if(length1 > 0) {
                    flushBuffer(output, temp);
                    temp = new ByteArrayOutputStream(buffer);
                }
                
                // A chunk too large for the buffer even when empty is not batched; it goes
                // straight to the output, using the same buffer array.
                if(totalLength >= buffer.length) {
                    RtmpCodec.writeChunkedBuffered(output, chunk, chunkSize, buffer);
                    continue;
                }
            }
        
            RtmpCodec.writeChunked(temp, chunk, chunkSize);
        }
        
        // Sends whatever is left after the last chunk.
        flushBuffer(output, temp);
    }

    /**
     * The result depends on the output strategy: only the throttled strategies queue data, and the
     * others report 0.
     */
    @Override
    public int dropQueued(int messageStreamId) {
        return handler.dropQueued(messageStreamId);
    }

    @Override
    public String getScheme() {
        // Null until connect has been called.
        return connection == null ? null : connection.getScheme();
    }

    @Override
    public void sendMessage(int channelId, int messageStreamId, CommandMessage message) throws IOException {
        // Always uses message type 17 and AMF3, on the chunk id for tag 1 of the channel,
        // timestamped by invocationDelta.
        final ChunkHeader header =
            newHeaderFull(
                (byte) 17,
                headerSize(channelId, 1),
                messageStreamId,
                invocationDelta(messageStreamId, message));
 
        enqueue(new EncodedMessage(header, message, ObjectEncoding.AMF3));
    }

    @Override
    public void sendEncodedMessage(int channelId, int messageStreamId, CommandMessage message, ObjectEncoding encoding)
        throws IOException {
        // The variable holds the message type: AMF0 gives 20 on message stream 0 and 18 elsewhere,
        // while AMF3 gives 17 and 15. EncodedMessage later picks its encoder from this type.
        byte packetLength =
            encoding == ObjectEncoding.AMF0
                ? ( messageStreamId == 0 ? (byte) 20 : (byte) 18 )
                : ( messageStreamId == 0 ? (byte) 17 : (byte) 15 );
        
        final ChunkHeader header =
            newHeaderFull(
                packetLength,
                headerSize(channelId, 1),
                messageStreamId,
                invocationDelta(messageStreamId, message));
        
            enqueue(new EncodedMessage(header, message, encoding));
    }

    @Override
    public void sendAudioData(int channelId, int messageStreamId, MediaData mediaData) throws IOException {
        // Audio uses tag 3 of the channel; channelIdx holds the resulting chunk stream id.
        final int channelIdx = headerSize(channelId, 3);
        final ChunkHeader header;
        
        // The lock keeps mediaDelta's check of the chunk head and setHead together, so two senders
        // on the same chunk stream cannot both see an empty head.
        synchronized(this) {
            header =
                newHeaderFull((byte) 8, channelIdx, messageStreamId, mediaDelta(channelIdx, mediaData));
            chunker.setHead(header);
        }
        
        enqueue(new MediaMessage(header, mediaData));
    }

    @Override
    public void sendAcknowledgement(long bytes) throws IOException {
        // The byte count is narrowed to int, so only its low 32 bits are sent; the message goes on
        // the control chunk id channelIds[0].
        final ChunkHeader header = newHeader((byte) 3, channelIds[0]);
        final ControlMessage message = new ControlMessage(header, (int) bytes);
        
        enqueue(message);
    }

    /**
     * Must be set before connect, which hands it to the connection's traffic counter; a later call
     * is not passed on.
     */
    public void setBandwidthListener(TransportStatsListener listener) {
        this.bandwidthListener = listener;
    }

    @Override
    public void setListener(RtmpListener handler) {
        // Null restores the no-op listener, so callbacks never need a null check.
        this.listener = handler == null ? defaultListener : handler;
    }

    @Override
    public void connect(RtmpConnection connection) throws IOException {
        
        // Configuration runs before the handler is registered as connection listener, so its first
        // callback already finds the parser and output strategy in place. The bandwidth and
        // timeout values must be Integer when present, because configure casts them.
        this.handler.configure(
            connection.getParameters().get("useTunneling"),
            connection.getParameters().get("maxUploadBandwidth"),
            connection.getParameters().get("IOTimeout"));
        this.connection = connection;
        this.connection.getTrafficCounter().setListener(bandwidthListener);
        this.connection.setConnectionListener(this.handler);
    }

    @Override
    public void sendRequest(SharedObjectMessage request) throws IOException {
        // Shared-object requests go on channelIds[1] with message type 16 and AMF3.
        ChunkHeader header = newHeader((byte) 16, channelIds[1]);
        SharedObjectPacket packet = new SharedObjectPacket(header, request, ObjectEncoding.AMF3);
        
        enqueue(packet);
    }

    @Override
    public void sendRequestEncoded(SharedObjectMessage request, ObjectEncoding encoding) throws IOException {
        // Message type 19 for AMF0 and 16 for any other encoding.
        byte packetLength =
            encoding == ObjectEncoding.AMF0
                ? (byte) 19
                : (byte) 16;
        ChunkHeader header = newHeader(packetLength, channelIds[1]);
        SharedObjectPacket packet = new SharedObjectPacket(header, request, encoding);
        
        enqueue(packet);
    }

    @Override
    public void sendResponse(UserControlMessage message) throws IOException {
        // UserControlChunk encodes the message immediately, so an encoding failure surfaces here
        // as an IOException.
        final ChunkHeader header = newHeader((byte) 4, channelIds[0]);
        final UserControlChunk packet = new UserControlChunk(header, message);
        
        enqueue(packet);
    }

    public void setObjectCreator(IObjectCreator objectCreator) {
        this.objectCreator = objectCreator;
    }

    @Override
    public void setClientId(String clientId) {
        
        // Tears the protocol down: reset waits briefly for pending output to be taken, then the
        // connection is closed and the handler, object creator and codec are released.
        if(handler != null) 
            handler.reset();
        
        if(connection != null)
            connection.close();
        
        handler = null;
        objectCreator = null;
        codec = null;
    }

    public void setUseMediaTimestamps(boolean useMediaTimestamps) {
        this.useMediaTimestamps = useMediaTimestamps;
    }

    @Override
    public void handshake(boolean startSession, Map<String, Object> parameters) throws IOException {
        
        // Encryption is requested by the mere presence of the __use_encryption__ parameter,
        // whatever its value.
        boolean useEncryption = connection.getParameters().get("__use_encryption__") != null;
        
        // Needs connect to have run, since it reads the connection's streams and parameters; the
        // timeout is passed in milliseconds, so 30 seconds becomes 30000.
        sessionState =
            SessionStateFactory.create(
                startSession,
                useEncryption,
                connection.getInputStream(),
                connection.getOutputStream(),
                timeoutSeconds * 0x03E8,
                parameters);
        
        timeTracking = startSession;

        // Ciphers are published only when the session produced at least one. The
        // "__encryption_in__" key takes decipher and "__encryption_out__" takes cipher.
        if(sessionState.decipher != null || sessionState.cipher != null) {
            connection.getParameters().put("__use_encryption__", Boolean.valueOf(true));
            connection.getParameters().put("__encryption_in__", sessionState.decipher);
            connection.getParameters().put("__encryption_out__", sessionState.cipher);
        }

        // The connection starts only after the cipher parameters are published, and the invocation
        // baseline is set once the handshake is done, so the first command's delta counts from
        // here.
        connection.start();
        lastTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void sendRaw(byte[] bytes) {
        // Hands the bytes to the input handler, which wraps them in a MediaBufferWriter used when
        // messages are dispatched. Before connect the input handler is the null one, and the bytes
        // are dropped.
        handler.handleBytes(bytes);
    }

    @Override
    public int getQueuedTime(int messageStreamId) {
        return handler.getQueuedTime(messageStreamId);
    }

    @Override
    public TransportStats getTrafficCounter() {
        return connection.getTrafficCounter();
    }

    @Override
    public void sendCallback(int channelId, int messageStreamId, CommandMessage callback)
        throws IOException {
        // Callbacks sent this way carry type 15, AMF3 and a zero timestamp, unlike
        // sendCallbackEncoded, which times them with invocationDelta.
        final ChunkHeader header =
            newHeaderWithTime((byte) 15, headerSize(channelId, 1), messageStreamId);
        
        enqueue(new EncodedMessage(header, callback, ObjectEncoding.AMF3));
    }

    @Override
    public void sendCallbackEncoded(int channelId, int messageStreamId, CommandMessage callback,
        ObjectEncoding encoding) throws IOException {
        // AMF0 gives message type 20 and any other encoding gives 17, whatever the message stream
        // id.
        byte type =
            encoding == ObjectEncoding.AMF0
                ? (byte) 20
                : (byte) 17;
        final ChunkHeader header =
            newHeaderFull(
                type,
                headerSize(channelId, 1),
                messageStreamId,
                invocationDelta(messageStreamId, callback));
        
            enqueue(new EncodedMessage(header, callback, encoding));
    }

    @Override
    public void sendVideoData(int channelId, int messageStreamId, MediaData mediaData) throws IOException {
        // Video uses tag 2 of the channel, the same chunk stream id as aggregate messages.
        final int channelIdx = headerSize(channelId, 2);
        final ChunkHeader header;
        
        synchronized (this) {
            header =
                newHeaderFull((byte) 9, channelIdx, messageStreamId, mediaDelta(channelIdx, mediaData));
            chunker.setHead(header);
        }
        
        enqueue(new MediaMessage(header, mediaData));
    }

    public void setUseZeroTime(boolean useZeroTime) {
        this.useZeroTime = useZeroTime;
    }

    @Override
    public int getQueuedBytes(int messageStreamId) {
        return handler.getQueuedBytes(messageStreamId);
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        // Combines the connection's traffic counter with the chunker's push and complete counters.
        return
            ProtocolLayers.createLayerInfo(
                getTrafficCounter(),
                chunker.getPushCount(),
                chunker.getCompleteCount());
    }

    @Override
    public void sendAggregateData(int channelId, int messageStreamId, MediaData mediaData) throws IOException {
        final int channelIdx = headerSize(channelId, 2);
        // Aggregate messages are timed by rtime alone and do not update the chunk head. mediaDelta
        // rules do not apply here.
        final ChunkHeader header = newHeaderFull((byte) 22, channelIdx, messageStreamId, mediaData.rtime);
        
        enqueue(new MediaMessage(header, mediaData));
    }

    @Override
    public int getBufferSize() {
        // Reports the bytes queued in a throttled strategy's scheduler; the direct and buffered
        // strategies return 0.
        return handler.pendingSize();
    }

    @Override
    public void sendChunkSize(int chunkSize) throws IOException {
        // Only sends the message to the peer; setOutgoingChunkSize changes the size this side
        // actually uses.
        final ChunkHeader header = newHeader((byte) 1, channelIds[0]);
        ControlMessage message = new ControlMessage(header, chunkSize);
        enqueue(message);
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    @Override
    public void sendWindowAckSize(int windowSize) throws IOException {
        // Uses the same 4-byte big-endian body as the other control messages.
        final ChunkHeader header = newHeader((byte) 5, channelIds[0]);
        ControlMessage message = new ControlMessage(header, windowSize);
        enqueue(message);
    }

    @Override
    public void sendPeerBandwidth(int bandwidth) throws IOException {
        final ChunkHeader header = newHeader((byte) 6, channelIds[0]);
        ControlMessage message = new ControlMessage(header, bandwidth);
        enqueue(message);
    }

    @Override
    public void resetHeaders(int channelId) {
        // Removes the stored heads for all three chunk ids of the channel, so the next message on
        // each has no previous header, and mediaDelta treats it as a first message again.
        chunker.remove(headerSize(channelId, 1));
        chunker.remove(headerSize(channelId, 3));
        chunker.remove(headerSize(channelId, 2));
    }

    @Override
    public void setWindowSize(int windowSize) {
        // Forwarded to the output strategy; only the throttled strategies recompute their byte
        // limit from it.
        handler.setWindowSize(windowSize);
    }

    @Override
    public void setIncomingChunkSize(int chunkSize) {
        // Sets the chunk size the chunker applies to incoming data; the outgoing size is kept
        // separately.
        chunker.setChunkSize(chunkSize);
    }

    @Override
    public void setOutgoingChunkSize(int chunkSize) {
        chunker.setOutgoingChunkSize(chunkSize);
    }

    public void setTimeout(int timeoutSeconds) {
        // Zero or negative values keep the current timeout.
        this.timeoutSeconds = (timeoutSeconds <= 0) ? this.timeoutSeconds : timeoutSeconds;
    }
    
    public void setMaxStall(int seconds) {
        maxStallSeconds = seconds;
    }

    public void setMaxPacketSize(int size) {
        // Values below bufferSize (16384) fall back to the 2 MiB default; for example, 8000 gives
        // 2097152.
        this.maxPacketSize = size < bufferSize ? 1024 * 1024 * 2 : size;
    }

    /**
     * Receives raw transport input; setHandshake supplies the bytes used to build the decoder that
     * is passed on when messages are dispatched.
     */
    static interface InputHandler {
        
        public void setHandshake(byte[] bytes);
        
        public void read(InputStream input, int length);
    }

    /**
     * Placeholder used before configure and after reset; it discards all input.
     */
    static class NullInputHandler implements InputHandler {
        
        public NullInputHandler() {
        }
        
        @Override
        public void setHandshake(byte[] bytes) {
        }
        
        @Override
        public void read(InputStream input, int length) {
        }
    }

    /**
     * Write side of TransportHandler: writeOut receives both pending lists once per input
     * callback, and the other methods answer queue queries.
     */
    static interface OutputStrategy {
        
        public void setWindowSize(int size);
        
        public int getPending();
        
        public int dropQueued(int messageStreamId);
        
        public int getQueuedTime(int messageStreamId);
        
        public int getQueuedBytes(int messageStreamId);
        
        public void writeOut(OutputStream output, Iterable<ChunkStream> msgData, Iterable<ChunkStream> controlData, int chunkSize) throws Exception;
    }
    
    /**
     * Does nothing and reports zero; it is also the base class of the real strategies, which
     * override only what they use.
     */
    static class NullOutputStrategy implements OutputStrategy {
        
        public NullOutputStrategy() {
        }
        
        @Override
        public void setWindowSize(int size) {
        }
        
        @Override
        public int getPending() {
            return 0;
        }
        
        @Override
        public int dropQueued(int messageStreamId) {
            return 0;
        }
        
        @Override
        public int getQueuedTime(int messageStreamId) {
            return 0;
        }
        
        @Override
        public int getQueuedBytes(int messageStreamId) {
            return 0;
        }
        
        @Override
        public void writeOut(OutputStream output, Iterable<ChunkStream> msgData, Iterable<ChunkStream> controlData, int chunkSize) throws Exception {
        }
    }

    /**
     * Connection callback target that owns the input parser, the output strategy and the two
     * pending lists. Send methods fill the lists from any thread under lock, and onInputReady
     * swaps them out and writes them.
     */
    final class TransportHandler extends NullConnectionListener implements
        ConnectionListener {

        private InputHandler inputHandler = nullInput;
        private OutputStrategy outputStrategy = nullOutput;
        private final Object lock = new Object();
        private int queueIndex = 0;
        /**
         * Four reusable lists; when a pending slot is empty, enqueue takes the next one in turn
         * and clears it first.
         */
        private PacketList pool[] = null;
        /**
         * Non-video messages waiting for the next write; null when nothing is waiting.
         */
        private volatile List<ChunkStream> pendingOut = null;
        /**
         * Video and aggregate messages waiting for the next write; handed to the strategy as its
         * control data.
         */
        private volatile List<ChunkStream> pendingData = null;
        private TransportStats bandwidth = null;
        /**
         * Read count at the previous input callback, used to report read progress per call.
         */
        private long readDelta = 0;
        /**
         * Write count at the end of the previous callback.
         */
        private long writeMark = 0;
        /**
         * Time of the last callback that had input; stallTime is the time of the last callback
         * that wrote bytes.
         */
        private long lastActivity = 0;
        private long stallTime = 0;
        private final byte[] inBuffer;
        private final byte[] outBuffer;

        public TransportHandler(byte[] inBuf, byte[] outBuf) {
            this.inBuffer = inBuf;
            this.outBuffer = outBuf;
            this.pool = new PacketList[0x04];
            
            for(int idx = 0; idx < pool.length; idx++)
                pool[idx] = new PacketList();
        }

        /**
         * Writes one round using the current outgoing chunk size; either list may be null, and the
         * write helpers skip a null list.
         */
        private void sendPending(Iterable<ChunkStream> toSend, Iterable<ChunkStream> controlToSend)
            throws Exception {
            OutputStream output = connection.getOutputStream();
            
            outputStrategy.writeOut(output, toSend, controlToSend, chunker.getOutgoingChunkSize());
            output.flush();
        }

        /**
         * Keeps reading while the stream reports more bytes available; an IOException from
         * available ends the loop instead of propagating.
         */
        private final void drainInput(InputStream input, int length) {
            
            while(length > 0) {
                inputHandler.read(input, length);
                
                try {
                    length = input.available();
                } 
                catch(IOException e) {
                    length = 0;
                }
            }
        }

        /**
         * Hands the current list to the writer and clears the field under the same lock enqueue
         * uses, so later messages start a new pool list instead of changing the one being written.
         */
        private Iterable<ChunkStream> takeData() {
            
            synchronized (lock) {
                
                if(pendingOut == null)
                    return null;
                
                List<ChunkStream> data = pendingOut;
                pendingOut = null;
                
                return data;
            }
        }

        /**
         * Same hand-off as takeData, for the list of video and aggregate messages.
         */
        private Iterable<ChunkStream> takeControl() {
            
            synchronized (lock) {
                
                if(pendingData == null)
                    return null;
                
                List<ChunkStream> data = pendingData;
                pendingData = null;
                
                return data;
            }
        }

        public int dropQueued(int messageStreamId) {
            return outputStrategy.dropQueued(messageStreamId);
        }

        @Override
        public void onConnected() {
            // bandwidth is read by onInputReady, so this callback must come before the first input
            // callback.
            bandwidth = connection.getTrafficCounter();
        }

        @Override
        public void onInputReady(InputStream input, int length) {
            // Each call is one tick: check for a stall or read the input, then write all pending
            // output and report write progress.
            final long now = ConnectionUtils.currentTimeMillis();
            long writeCount = 0;
            
            // A length of 0 means a tick with no input, which is used only for the stall check.
            if(length == 0) {
                
                if(maxStallSeconds > 0) {
                    
                    // Whichever of the last read and the last write is newer counts as activity. A
                    // clock that moved backward clears both times, and 0 means no activity has
                    // been seen yet. Example: limit 10 s, last activity 5000, now 16000 gives
                    // 11000 > 10000, so the listener gets the timeout message.
                    long lastMillis = Math.max(lastActivity, stallTime);
                    
                    if(now < lastMillis) {
                        lastActivity = 0;
                        stallTime = 0;
                    } 
                    else if(lastMillis > 0 && (now - lastMillis) > maxStallSeconds * 0x03E8) {
                        listener.onMessage(ConnectionUtils.inactivityTimeoutMessage(maxStallSeconds));
                    }
                }
            } 
            else {
                // The listener is told first; then all available input is parsed, and the bytes
                // read since the previous input tick are reported.
                listener.onWindowAck(now);
                drainInput(input, length);
                
                writeCount = bandwidth.getReadCount();
                listener.onBytesProgress(now, writeCount - readDelta);
                
                readDelta = writeCount;
                lastActivity = now;
            }
            
            // The variable is reused here to pass the current time.
            writeCount = now;
            listener.onBytes(writeCount);
            
            // A write failure is reported to the listener instead of being thrown to the
            // transport, and write progress is still computed in the finally block.
            try {
                sendPending(takeData(), takeControl());
            } 
            catch(Exception e) {
                listener.onFailure("Failed to write bytes to the transport output stream", e);
            }
            finally {
                // Bytes written during this tick; any positive amount counts as activity for the
                // stall check.
                long diff = bandwidth.getWriteCount();
                writeCount = diff - writeMark;
                listener.onWindowProgress(now, writeCount);
                writeMark = diff;
                
                if(writeCount > 0)
                    stallTime = now;
            }
        }

        /**
         * Picks one of four strategies: tunneling with a bandwidth limit gives
         * BufferedThrottledOutput, tunneling alone gives BufferedOutput, a limit alone gives
         * ThrottledOutput, and neither gives DirectOutput. A new InputParser replaces any earlier
         * one together with its partly read data.
         */
        public void configure(Object useTunnel, Object windowSize, Object bufferPercent) {
            inputHandler = new InputParser(inBuffer);
            
            // A missing value means -1, which selects an unthrottled strategy; a value of another
            // type than Integer fails with ClassCastException.
            int size = windowSize == null ? -1 : ((Integer)windowSize).intValue();
            // The share per tick is the transports' poll period, 100 ms when no value is given.
            int percent = bufferPercent == null ? 100 : ((Integer)bufferPercent).intValue();

            outputStrategy =
                Boolean.TRUE.equals(useTunnel) ? 
                        (size > 0 ? 
                                new BufferedThrottledOutput(outBuffer, size, percent) : 
                                    new BufferedOutput(outBuffer)) :
                        (size > 0 ? 
                                new ThrottledOutput(outBuffer, size, percent) : 
                                    new DirectOutput(outBuffer));
        }

        @Override
        public void onFailed(String cause) {
            // A null cause is replaced by a generic text.
            listener.onDisconnected(cause == null ? "Disconnected from the transport layer" : cause);
        }

        public void handleBytes(byte[] decoder) {
            inputHandler.setHandshake(decoder);
        }

        public int getQueuedTime(int messageStreamId) {
            return outputStrategy.getQueuedTime(messageStreamId);
        }

        public int getQueuedBytes(int messageStreamId) {
            return outputStrategy.getQueuedBytes(messageStreamId);
        }

        public int pendingSize() {
            return outputStrategy.getPending();
        }

        /**
         * Video (9) and aggregate (22) messages go to pendingData and every other type goes to
         * pendingOut; an empty slot is filled from the pool before the message is added.
         */
        public void enqueue(ChunkStream chunk) {
            synchronized(lock) {
                final int type = chunk.header.messageType;
                List<ChunkStream> packets = null;
                
                if(type == 9 || type == 22) {
                    
                    if(pendingData == null) {
                        pendingData = pool[queueIndex++ % pool.length];
                        pendingData.clear();
                    }
                    
                    packets = pendingData;
                } 
                else {
                    
                    if(pendingOut == null) {
                        pendingOut = pool[queueIndex++ % pool.length];
                        pendingOut.clear();
                    }
                    
                    packets = pendingOut;
                }

                packets.add(chunk);
            }
        }

        /**
         * Waits up to ten 50 ms sleeps (500 ms in all) for the writer to take pendingOut, then
         * switches to the null strategies, so later input and writes do nothing.
         */
        public void reset() {
            
            for(int iters = 0; pendingOut != null && iters < 0x0A; iters++)
                ThreadFactories.sleepQuietly(0x32);

            inputHandler = nullInput;
            outputStrategy = nullOutput;
            pendingOut = null;
        }

        public void setWindowSize(int windowSize) {
            outputStrategy.setWindowSize(windowSize);
        }
    }

    /**
     * Accumulates transport bytes in chunkBuffer between readPos and readPos + fill, cuts chunk
     * headers and payloads from them, and passes each payload to the chunker, which returns the
     * whole message once all its chunks have arrived. spareBuffer is where unparsed bytes move
     * when the buffer is compacted; it is the initial buffer unless a large message made it
     * bigger.
     */
    final class InputParser implements InputHandler {

        private byte[] chunkBuffer = null;
        private byte[] spareBuffer = null;
        private int readPos = 0;
        /**
         * Count of unparsed bytes starting at readPos.
         */
        private int fill = 0;
        /**
         * A header already consumed whose payload has not fully arrived; parsing resumes with that
         * payload after the next read.
         */
        private ChunkHeader pendingHeader = null;
        private MediaBufferWriter decoder = null;
        private final byte[] initialBuffer;

        public InputParser(byte[] buf) {
            initialBuffer = buf;
            chunkBuffer = initialBuffer;
            spareBuffer = initialBuffer;
        }

        @Override
        public void read(InputStream input, int length) {
            
            while(length > 0) {

                try {
                    
                    // When the next read could reach the end of the buffer, the unparsed bytes
                    // move to the start of spareBuffer, which becomes the working buffer, and
                    // spare goes back to the initial buffer. Example: readPos 15000, fill 800 and
                    // length 1000 in 16384 bytes give 16800 >= 16384, so the 800 bytes move to
                    // offset 0.
                    if(readPos + fill + length >= chunkBuffer.length)                  {
                        System.arraycopy(chunkBuffer, readPos, spareBuffer, 0, fill);
                        readPos = 0;
                        chunkBuffer = spareBuffer;
                        spareBuffer = initialBuffer;
                    }
                    
                    int canReadLength = chunkBuffer.length - (readPos + fill);
                    
                    
                    // Reads no more than the room left and no more than was announced, so one pass
                    // may take less than length and the loop repeats.
                    int dataLength = input.read(chunkBuffer, readPos + fill, Math.min(canReadLength, length));
                    
                    // End of stream leaves the outer loop without parsing further.
                    if(dataLength < 0)
                        break;
                     
                    fill += dataLength;
                    length -= dataLength;
                } 
                catch(Exception e) {
                    listener.onFailure("Failed to read bytes from the transport input stream", e);
                    break;
                }

                // Parses as many complete chunks as the buffered bytes allow.
                while(fill > 0) {

                    if(pendingHeader == null) {
                        // A null result means the header bytes are incomplete, so parsing waits
                        // for more input.
                        pendingHeader = RtmpCodec.readChunkHeader(chunkBuffer, readPos, fill, chunker);
                        if(pendingHeader == null)
                            break;

                        int sizeToCopy = RtmpCodec.headerLength(pendingHeader);
                        
                        readPos += sizeToCopy;
                        fill -= sizeToCopy;
                    }

                    // The number of payload bytes this chunk needs, as the chunker derives it from
                    // the header.
                    int canReadData = chunker.availableBytes(pendingHeader);

                    if(fill < canReadData) {
                        // A message above maxPacketSize is reported, and reading the transport input fails and stops.
                        if(pendingHeader.messageLength > maxPacketSize) {
                            listener.onError(3, "Packet size exceeds 'maxPacketSize'. Please review.", null);
                            listener.onFailure("Failed to read bytes from the transport input stream",
                                new IOException("Packet size exceeds 'maxPacketSize'"));
                            return;
                        }

                        // Plans room for one and a half times the message; for example, a
                        // 40000-byte message needs 60000, and if neither buffer is that large the
                        // spare grows to 60000 + 16384 = 76384, so the next compaction moves into
                        // it.
                        int requiredLength = pendingHeader.messageLength * 0x03 / 0x02;

                        if(requiredLength > chunkBuffer.length && requiredLength > spareBuffer.length) {
                            spareBuffer = new byte[requiredLength + chunkBuffer.length];
                            listener.onLog(
                                "'rcvBufSize' is temporarily increased (from,to)",
                                Integer.valueOf(chunkBuffer.length),
                                Integer.valueOf(spareBuffer.length));
                        }

                        break;
                    }

                    // The packet is built over this chunk's payload region before readPos moves
                    // past it.
                    ChunkStream joined = new InboundPacket(pendingHeader, chunkBuffer, readPos, canReadData);
                    
                    pendingHeader = null;
                    readPos += canReadData;
                    fill -= canReadData;
                    
                    if(listener != null)
                        listener.onHeader(joined.header);

                    // push returns null while the message still needs chunks, and the complete
                    // message otherwise.
                    joined = chunker.push(joined);
                    
                    if(joined == null)
                        continue;

                    try {
                        // A null result from dispatch is handled like a decoding failure.
                        if(RtmpCodec.dispatchTag(joined, listener, codec, objectCreator, decoder) == null)
                            throw new Exception("Unknown event");
                    } 
                    catch(Exception e) {
                        final ChunkHeader header = joined.header;
                        // The failure report holds the message type in its first byte, followed by
                        // the payload; if copying the payload fails, those bytes stay zero.
                        final byte[] buffer = new byte[joined.getSize() + 0x01];
                        
                        buffer[0] = (byte) header.messageType;
                        
                        try {
                            joined.writeTo(new ByteArrayOutputStream(buffer, 0x01), 0, buffer.length - 0x01);
                        } catch(Exception ignore) {
                        }
                        
                        listener.onReadFailure(header.timestamp, header.messageType, header.messageStreamId, buffer, e);
                    }
                }
            }
        }

        @Override
        public void setHandshake(byte[] decoder) {
            // Null clears the decoder.
            this.decoder = decoder == null ? null : new MediaBufferWriter(decoder);
        }
    }

    /**
     * Outgoing shared-object request, encoded lazily on the first getSize call.
     */
    final class SharedObjectPacket extends ChunkStream {

        private ByteArray encoded = null;
        private final SharedObjectMessage data;
        private final ObjectEncoding encoding;

        public SharedObjectPacket(ChunkHeader header, SharedObjectMessage data, ObjectEncoding encoding) {
            super(header);
            
            this.data = data;
            this.encoding = encoding;
        }

        /**
         * Tries the shared sendBuffer first; on IndexOutOfBoundsException it retries with a fresh
         * buffer four times larger, such as 16384, then 65536, then 262144. Any other failure is
         * reported and yields an empty payload, so the message still goes out with length 0.
         */
        private ByteArray encode() {
            ByteArray temp = sendBuffer;
            ByteArray encoded = null;
            
            while(encoded == null) {
                
                try {
                    encoded = RtmpCodec.encodeData(temp, data, encoding, codec, objectCreator);
                    break;
                }
                catch(IndexOutOfBoundsException e) {
                    encoded = null;
                    temp = new ByteArray(temp.length * 0x04);
                }
                catch(Exception e) {
                    listener.onError(0, "SharedObject (" + data.name + ") message encoding failure", e);
                    return new ByteArray(0);
                }
            }
            
            return encoded;
        }

        @Override
        public int getSize() {
            
            // Encoding is lazy and happens once. The header's messageLength is set to the payload
            // length, so getSize must run before writeTo.
            if(encoded == null) {
                encoded = encode();
                header.messageLength = encoded.length;
            }
            
            return encoded.length;
        }

        @Override
        public int writeTo(OutputStream output, int start, int i) throws IOException {
            // Copies up to i bytes from offset start within the encoded bytes; getSize must have
            // run first.
            int sent = Math.min(encoded.array.length - start, i);
            
            output.write(encoded.array, encoded.offset + start, sent);
            
            return sent;
        }
    }
    
    /**
     * Outgoing command or callback; the message type is fixed from the header at creation and
     * chooses the encoder.
     */
    final class EncodedMessage extends ChunkStream {

        private ByteArray encoded = null;
        private final int type;
        private final CommandMessage invocation;
        private final ObjectEncoding encoding;

        public EncodedMessage(ChunkHeader header, CommandMessage invocation, ObjectEncoding encoding) {
            super(header);
            
            this.type = header.messageType;
            this.invocation = invocation;
            this.encoding = encoding;
        }

        /**
         * Type 18 uses encodeAmf3Command, type 15 uses encodeCommand, and every other type uses
         * encodeCommandFor with the stored encoding. A buffer that is too small is replaced by one
         * four times larger, as in SharedObjectPacket.encode.
         */
        private ByteArray encode() {
            ByteArray temp = sendBuffer;
            ByteArray encoded = null;
            
            while(encoded == null) {
                
                try {
                    
                    switch(type) {
                        
                        case 18:
                        
                            encoded = RtmpCodec.encodeAmf3Command(temp, invocation, codec, objectCreator);
                            break;
                        
                        case 15:
                            encoded = RtmpCodec.encodeCommand(temp, invocation, codec, objectCreator);
                            break;
                        default:
                        
                        encoded = RtmpCodec.encodeCommandFor(temp, invocation, encoding, codec, objectCreator);
                        break;
                    }
                }
                catch(IndexOutOfBoundsException e) {
                    encoded = null;
                    temp = new ByteArray(temp.length * 0x04);
                }
                catch(Exception e) {
                    listener.onError(0, "Method invocation (" + this.invocation.name + ") encoding failure", e);
                    return new ByteArray(0);
                }
            }
            
            return encoded;
        }

        @Override
        public int getSize() {
            // Encodes once; the header length is taken from the result before the first chunk is
            // written.
            if(encoded == null) {
                encoded = encode();
                header.messageLength = encoded.length;
            }
            
            return encoded.length;
        }

        @Override
        public int writeTo(OutputStream output, int start, int i) throws IOException {
            
            int sendable = Math.min(encoded.array.length - start, i);
            
            output.write(encoded.array, encoded.offset + start, sendable);
            
            return sendable;
        }
    }

    /** An audio, video or aggregate message; its size is the media size. */
    static final class MediaMessage extends ChunkStream {

        private final MediaData data;

        public MediaMessage(ChunkHeader header, MediaData data) {
            super(header);
            this.data = data;
        }

        @Override
        public InputStream openStream() throws IOException {
            return data.read();
        }

        @Override
        public int getSize() {
            // Recomputes the size from the media on every call and stores it as the header's
            // message length.
            return header.messageLength = data.size();
        }

        @Override
        public int writeTo(OutputStream output, int start, int length) throws IOException {
            // Delegates to the media object and returns the count it reports.
            return data.write(output, start, length);
        }
    }

    /** A protocol control message carrying one 4-byte big-endian value. */
    static class ControlMessage extends InboundPacket {

        public ControlMessage(ChunkHeader header, int value) {
            // For example, 4096 is stored as the bytes 00 00 10 00.
            this(header, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
        }

        ControlMessage(ChunkHeader header, byte[] body) {
            super(header, body, 0, body.length);
        }

        @Override
        public int getSize() {
            // Copies the body length, which is 4 for the int constructor, into the header.
            return header.messageLength = super.getSize();
        }
    }

    /** A user control message (type 4), encoded when it is created. */
    static final class UserControlChunk extends ControlMessage {

        public UserControlChunk(ChunkHeader header, UserControlMessage message) throws IOException {
            super(header, encode(message));
        }

        private static byte[] encode(UserControlMessage message) throws IOException {
            // 14 is only the starting capacity; the stream grows if writeUserControl writes more.
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(14);
            RtmpCodec.writeUserControl(out, message);
            return out.toByteArray();
        }
    }

    /**
     * Does no queuing: non-video messages are written first, then video and aggregate messages,
     * each through writePackets with the fixed buffer.
     */
    final class DirectOutput extends NullOutputStrategy {
        private final byte[] buffer;

        public DirectOutput(byte[] buffer) {
            this.buffer = buffer;
        }

        @Override
        public void writeOut(OutputStream output, Iterable<ChunkStream> msgData, Iterable<ChunkStream> controlData, int chunkSize) throws Exception {
            writePackets(output, msgData, chunkSize, buffer);
            writePackets(output, controlData, chunkSize, buffer);
        }
    }

    /**
     * Writes non-video messages at once and passes video and aggregate messages to a
     * ChunkScheduler, which sends at most limitBytes per call minus what the first part wrote.
     */
    final class ThrottledOutput extends NullOutputStrategy {

        private int limitBytes = 0;
        private int windowSize = 1024 * 128;
        private int percent = 50;
        private final byte[] buffer;
        private final ChunkScheduler queues;

        public ThrottledOutput(byte[] buffer, int windowSize, int percent) {
            this.buffer = buffer;
            this.queues = new ChunkScheduler();
            this.percent = percent;
            setWindowSize(windowSize);
        }

        @Override
        public int getPending() {
            return queues.getPendingTotal();
        }

        @Override
        public int dropQueued(int messageStreamId) {
            return queues.dropQueued(messageStreamId);
        }

        @Override
        public void writeOut(OutputStream output, Iterable<ChunkStream> msgData, Iterable<ChunkStream> controlData, int chunkSize) throws Exception {
            
            // Write count before this call, so the bytes written for msgData can be subtracted
            // from the allowance.
            long writeCount = connection.getTrafficCounter().getWriteCount();
            
            writePackets(output, msgData, chunkSize, buffer);
            
            ByteArrayOutputStream temp = new ByteArrayOutputStream(buffer);

            // The allowance is the smaller of the buffer size less 1 KiB and the limit left.
            // Example: a 16384-byte buffer, limit 13107 and 3000 bytes written first give
            // min(15360, 10107) = 10107. A negative result leaves everything queued for a later
            // call.
            queues.flushQueues(
                temp,
                controlData,
                Math.min(
                    buffer.length - 0x0400,
                    limitBytes - (int) (connection.getTrafficCounter().getWriteCount() - writeCount)),
                chunkSize);
            flushBuffer(output, temp);
        }

        @Override
        public int getQueuedTime(int messageStreamId) {
            return queues.getQueuedTime(messageStreamId);
        }

        @Override
        public int getQueuedBytes(int messageStreamId) {
            return queues.getQueuedBytes(messageStreamId);
        }

        @Override
        public void setWindowSize(int windowSize) {
            this.windowSize = windowSize;
            // Bytes per call are the window times percent over 1000, in integer math; for example,
            // window 131072 and percent 100 give 13107.
            limitBytes = (this.windowSize * percent) / 0x03E8;
        }
    }

    /**
     * Collects both lists into one buffer that can be enlarged, then sends it with a single write
     * and flush.
     */
    final class BufferedOutput extends NullOutputStrategy {

        private final byte[] buffer;

        public BufferedOutput(byte[] buffer) {
            this.buffer = buffer;
        }

        @Override
        public void writeOut(OutputStream output, Iterable<ChunkStream> msgData, Iterable<ChunkStream> controlData, int chunkSize) throws Exception {
            ByteArrayOutputStream temp = new ByteArrayOutputStream(buffer);
            
            // Reassigned because appendPackets may return a stream over a larger array.
            temp = appendPackets(temp, msgData, chunkSize);
            temp = appendPackets(temp, controlData, chunkSize);
            
            flushBuffer(output, temp);
        }
    }

    /**
     * Buffers non-video messages as BufferedOutput does, then lets the scheduler add video and
     * aggregate chunks within the limit to the same buffer.
     */
    final class BufferedThrottledOutput extends NullOutputStrategy {

        private int limitBytes = 0;
        private int windowSize = 1024 * 128;
        private int percent = 50;
        private final byte[] buffer;
        private final ChunkScheduler queues;

        public BufferedThrottledOutput(byte[] buffer, int windowSize, int percent) {
            this.buffer = buffer;
            this.queues = new ChunkScheduler();
            this.percent = percent;
            setWindowSize(windowSize);
        }

        @Override
        public int getPending() {
            return queues.getPendingTotal();
        }

        @Override
        public int dropQueued(int messageStreamId) {
            return queues.dropQueued(messageStreamId);
        }

        @Override
        public void writeOut(OutputStream output, Iterable<ChunkStream> msgData, Iterable<ChunkStream> controlData, int chunkSize) throws Exception {
            ByteArrayOutputStream temp = new ByteArrayOutputStream(buffer);
            
            temp = appendPackets(temp, msgData, chunkSize);
            
            // The queued share is capped by the buffer size less 1 KiB or by the per-call limit,
            // minus what is already buffered; for example, limit 13107 with 5000 bytes buffered
            // leaves 8107. Scheduled chunks go into the same buffer, so one write carries both.
            queues.flushQueues(
                temp,
                controlData,
                Math.min(buffer.length - 0x0400, limitBytes) - temp.getWritten(),
                chunkSize);
            flushBuffer(output, temp);
        }

        @Override
        public int getQueuedTime(int messageStreamId) {
            return queues.getQueuedTime(messageStreamId);
        }

        @Override
        public int getQueuedBytes(int messageStreamId) {
            return queues.getQueuedBytes(messageStreamId);
        }

        @Override
        public void setWindowSize(int windowSize) {
            this.windowSize = windowSize;
            limitBytes = (this.windowSize * percent) / 0x03E8;
        }
    }

    /**
     * Keeps per-chunk-stream queues of video and aggregate messages and sends them in rounds, so
     * each ready stream gets a share of the byte allowance. pendingBytes counts unsent payload
     * bytes across all queues.
     */
    class ChunkScheduler {

        /**
         * Grows by one entry for each new chunk stream id and never shrinks.
         */
        private StreamQueue streams[] = new StreamQueue[0];
        private volatile int pendingBytes = 0;

        public ChunkScheduler() {
        }

        /**
         * Counts the queues that hold at least one message.
         */
        private int countReady() {
            int ready = 0;
            
            for(int queueIdx = 0; queueIdx < streams.length; queueIdx++) {
                
                if(streams[queueIdx].hasPackets())
                    ready++;
            }
            
            return ready;
        }

        /**
         * Linear search by chunk stream id; an unknown id gets a new queue, appended by copying
         * the array.
         */
        private StreamQueue streamFor(int channelId) {
            StreamQueue queue = null;
            
            for(int i = 0; i < streams.length; i++) {
                
                if(channelId == streams[i].channelId) { 
                    queue = streams[i];
                    break;
                }
            }
            
            if(queue == null) {
                StreamQueue[] newQueues = new StreamQueue[streams.length + 1];
                
                System.arraycopy(streams, 0, newQueues, 0, streams.length);
                
                newQueues[streams.length] = new StreamQueue(channelId);
                streams = newQueues;
                
                queue = streams[streams.length - 1];
            }
            
            return queue;
        }

        /**
         * Matches on the message stream id last added to each queue and returns the first match,
         * or null when there is none.
         */
        private StreamQueue findStream(int messageStreamId) {
        
            StreamQueue queue = null;
            
            for(StreamQueue current : streams) {
                
                if(current.getMessageStreamId() == messageStreamId) {
                    queue = current;
                    break;
                }
            }
            
            return queue;
        }
        
        public int getPendingTotal() {
            return pendingBytes;
        }

        /**
         * Synchronized with flushQueues on the scheduler; the result is the summed timestamps of
         * the dropped messages, not a byte count.
         */
        public synchronized int dropQueued(int messageStreamId) {
            StreamQueue queue = findStream(messageStreamId);
            return queue == null ? 0 : queue.drain();
        }

        public synchronized void flushQueues(OutputStream output, Iterable<ChunkStream> controlData, int allocatedBytes, int chunkSize) throws Exception {
            
            // New messages are queued by chunk stream id, and their payload sizes are added to the
            // pending total.
            if(controlData != null) {
                int addedBytes = 0;
                
                for(ChunkStream chunk : controlData) {
                    streamFor(chunk.header.channelId).add(chunk);
                    addedBytes += chunk.getSize();
                }
                
                pendingBytes += addedBytes;
            }

            // share the allowed bytes between the streams that still have packets
            while(pendingBytes > 0 && allocatedBytes > chunkSize) {
                // Chunks per stream per round are the allowance divided by the chunk size and by
                // the ready streams, plus one. Example: 10107 bytes, chunk size 128 and 2 ready
                // streams give 78 / 2 + 1 = 40.
                final int channelPriority =
                    allocatedBytes / chunkSize / countReady() + 1;
                int sentTotal = 0;
                
                for(StreamQueue stream : streams)
                    sentTotal += stream.writeTo(output, channelPriority, chunkSize);

                // The loop ends when nothing is pending or no more than one chunk's worth of
                // allowance remains.
                allocatedBytes -= sentTotal;
                pendingBytes -= sentTotal;
            }
        }

        public int getQueuedTime(int messageStreamId) {
            StreamQueue queue = findStream(messageStreamId);
            return queue == null ? 0 : queue.getQueuedTime();
        }

        public int getQueuedBytes(int messageStreamId) {
            StreamQueue queue = findStream(messageStreamId);
            return queue == null ? 0 : queue.getQueuedBytes();
        }
        
        /**
         * FIFO of messages for one chunk stream. sentOffset is how many payload bytes of the head
         * message are already out, and queuedTime and queuedBytes track the timestamps and bytes
         * not yet sent.
         */
        class StreamQueue {

            private int sentOffset = 0;
            private LinkedList<ChunkStream> queue = null;
            private volatile boolean flushing = false;
            private int lastMessageStreamId = 0;
            private volatile int queuedTime = 0;
            private volatile int queuedBytes = 0;
            public final int channelId;

            public StreamQueue(int channelId) {
                this.channelId = channelId;
                this.sentOffset = 0;
                this.queue = new LinkedList<ChunkStream>();
            }

            /**
             * Drops the queued messages and returns the sum of their timestamps. The flushing flag
             * makes writeTo wait while the queue is rebuilt, and a queue whose time total is 0 is
             * left unchanged. A partly sent head is kept with its remaining bytes.
             */
            public synchronized int drain() {
                
                if(flushing) 
                    return 0;
                
                if(queuedTime == 0)
                    return 0;

                int time = 0;
                int dropped = queuedBytes;
                flushing = true;
                
                try {
                    
                    for(ChunkStream chunk : queue)
                        time += chunk.header.timestamp;
                    
                    if(sentOffset == 0) {
                        queue.clear();
                        queuedTime = 0;
                        queuedBytes = 0;
                    } 
                    else {
                        // keep the partly sent packet
                        ChunkStream chunk = queue.getFirst();
                        LinkedList<ChunkStream> newQueue = new LinkedList<ChunkStream>();
                        
                        newQueue.add(chunk);
                        
                        queue = newQueue;
                        
                        queuedTime = chunk.header.timestamp;
                        queuedBytes = chunk.header.messageLength - sentOffset;

                        time -= queuedTime;
                    }
                    
                    // Example: 5000 bytes queued with 300 of a 1000-byte head already sent keeps
                    // 700, so pendingBytes falls by 4300.
                    pendingBytes -= dropped - queuedBytes;
                } 
                finally {
                    flushing = false;
                }
                
                return time;
            }

            /**
             * Waits while drain rebuilds the queue. It sends whole chunks until one stops
             * part-way, or the round's chunk allowance is spent, and a part-sent chunk's offset is
             * kept for the next round.
             */
            public int writeTo(OutputStream output, int maxPackets, int chunkSize) throws Exception {
                
                while(flushing) 
                    Thread.sleep(0x01);
                
                int sendTotal = 0;
                
                while(hasPackets() && maxPackets > 0) {
                    int sendLength = 0x00;
                    ChunkStream chunk = queue.getFirst();
                    // The header is acknowledged each time the head is visited, including every
                    // later round of a partly sent message.
                    chunker.acknowledge(chunk.header);

                    // A message's timestamp leaves queuedTime only when its first bytes go out,
                    // not again on later rounds.
                    if(sentOffset == 0)
                        queuedTime -= chunk.header.timestamp;

                    // A positive result is the new offset inside a message that did not finish
                    // this round, and only the newly sent part is counted; for example, moving
                    // from offset 256 to 640 adds 384.
                    if((sendLength = RtmpCodec.writeChunks(output, chunk, sentOffset, maxPackets, chunkSize)) > 0) {
                        sendTotal += sendLength - sentOffset;
                        
                        queuedBytes -= sendLength - sentOffset;
                        sentOffset = sendLength;
                        break;
                    }

                    sendTotal += chunk.header.messageLength - sentOffset;
                    // The round's allowance shrinks by the whole chunks in the remaining bytes;
                    // for example, 1000 bytes at 128 per chunk use 7.
                    maxPackets -= (chunk.header.messageLength - sentOffset) / chunkSize;
                    
                    queuedBytes -= chunk.header.messageLength - sentOffset;
                    sentOffset = 0;
                    
                    queue.removeFirst();
                }
                
                return sendTotal;
            }

            /**
             * Records the message's stream id as the queue's current one and adds its timestamp
             * and size to the totals; getSize may encode or measure the message at this point.
             */
            public synchronized void add(ChunkStream chunk) {
                this.lastMessageStreamId = chunk.header.messageStreamId;
                this.queuedTime += chunk.header.timestamp;
                this.queuedBytes += chunk.getSize();
                
                queue.add(chunk);
            }

            public int getMessageStreamId() {
                return lastMessageStreamId;
            }

            public int getQueuedBytes() {
                return queuedBytes;
            }

            public int getQueuedTime() {
                return queuedTime;
            }

            public boolean hasPackets() {
                return queue.size() > 0;
            }

        }
    }
    
}
