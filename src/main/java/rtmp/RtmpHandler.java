/*
 * Declares the contract of an RTMP protocol handler and the listener it reports to. A handler is
 * attached to a transport through connect(RtmpConnection) and has a handshake step taking a
 * session flag and a parameter map. It sends typed messages addressed by a chunk channel id and a
 * message stream id, while separate calls adjust chunk and window sizes. Inbound events go to the
 * nested RtmpListener, whose message-level callbacks take the message timestamp as first argument,
 * and NullRtmpListener gives every callback an empty body.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

import rtmp.ChunkStream.ChunkHeader;

public interface RtmpHandler {

    /**
     * Outgoing and incoming chunk sizes are set separately because each direction of an RTMP
     * connection uses its own size; sendChunkSize is the separate call that announces a size to
     * the peer.
     */
    void setOutgoingChunkSize(int chunkSize);

    void setIncomingChunkSize(int chunkSize);

    void setWindowSize(int windowSize);

    /**
     * Takes a chunk channel id, so a reset is scoped to one chunk stream rather than to the whole
     * connection.
     */
    void resetHeaders(int channelId);

    void sendPeerBandwidth(int bandwidth) throws IOException;

    void sendWindowAckSize(int windowSize) throws IOException;

    void sendChunkSize(int chunkSize) throws IOException;

    int getBufferSize();

    /**
     * The media senders share one shape, chunk channel id, message stream id and a MediaData
     * payload, which sendAudioData and sendVideoData follow as well.
     */
    void sendAggregateData(int channelId, int messageStreamId, MediaData payload) throws IOException;

    ProtocolLayerInfo getLayerInfo();

    /** The bytes still queued for the stream, when uploads are throttled (0 otherwise). */
    int getQueuedBytes(int messageStreamId);

    void sendVideoData(int channelId, int messageStreamId, MediaData payload) throws IOException;

    /**
     * Command and data sends come in pairs: the Encoded variant takes an explicit ObjectEncoding,
     * and the plain one leaves the encoding to the implementation.
     */
    void sendCallbackEncoded(int channelId, int messageStreamId, CommandMessage payload, ObjectEncoding encoding) throws IOException;

    void sendCallback(int channelId, int messageStreamId, CommandMessage payload) throws IOException;

    TransportStats getTrafficCounter();

    /** The summed timestamps of the messages still queued for the stream, when uploads are throttled. */
    int getQueuedTime(int messageStreamId);

    /**
     * Takes bytes with no channel or stream id and, unlike the other senders, declares no
     * IOException.
     */
    void sendRaw(byte[] payload);

    void handshake(boolean startSession, Map<String, Object> parameters) throws IOException;

    void setClientId(String clientId);

    void sendResponse(UserControlMessage payload) throws IOException;

    void sendRequestEncoded(SharedObjectMessage payload, ObjectEncoding encoding) throws IOException;

    void sendRequest(SharedObjectMessage payload) throws IOException;

    void connect(RtmpConnection connection) throws IOException;

    void setListener(RtmpListener listener);

    /**
     * The byte count is a long, matching onAcknowledgement and onWindowAck on the listener side.
     */
    void sendAcknowledgement(long bytes) throws IOException;

    void sendAudioData(int channelId, int messageStreamId, MediaData payload) throws IOException;

    void sendEncodedMessage(int channelId, int messageStreamId, CommandMessage payload, ObjectEncoding encoding) throws IOException;

    void sendMessage(int channelId, int messageStreamId, CommandMessage payload) throws IOException;

    String getScheme();

    /**
     * Drops the messages still queued for the stream, when uploads are throttled, and returns
     * their summed timestamps. A message already partly sent is kept.
     */
    int dropQueued(int messageStreamId);

    /**
     * Every callback has an empty body, so it can serve as a default listener or as a base class
     * that overrides only the events of interest.
     */
    static class NullRtmpListener implements RtmpListener {

        public NullRtmpListener() {
        }

        @Override
        public void onData(int timestamp, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onPeerBandwidth(int timestamp, int bandwidth) {
        }

        @Override
        public void onCommand(int timestamp, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onVideo(int timestamp, int messageStreamId, MediaData payload) {
        }

        @Override
        public void onAbort(int timestamp, int chunkStreamId) {
        }

        @Override
        public void onAmf3Data(int timestamp, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onAmf3Command(int timestamp, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onAggregate(int timestamp, int messageStreamId, MediaData payload) {
        }

        @Override
        public void onWindowAckSize(int timestamp, int windowSize) {
        }

        @Override
        public void onAmf3SharedObject(int timestamp, SharedObjectMessage payload) {
        }

        @Override
        public void onAudio(int timestamp, int messageStreamId, MediaData payload) {
        }

        @Override
        public void onSharedObject(int timestamp, SharedObjectMessage payload) {
        }

        @Override
        public void onReadFailure(int timestamp, int messageType, int streamId, byte[] messageStream, Exception e) {
        }

        @Override
        public void onSetChunkSize(int timestamp, int chunkSize) {
        }

        @Override
        public void onMessage(String event) {
        }

        @Override
        public void onFailure(String info, Exception e) {
        }

        @Override
        public void onLog(String logLevel, Object... msgParts) {
        }

        @Override
        public void onDisconnected(String code) {
        }

        @Override
        public void onError(int id, String code, Exception e) {
        }

        @Override
        public void onAcknowledgement(int timestamp, long bytes) {
        }

        @Override
        public void onUserControl(int timestamp, UserControlMessage payload) {
        }

        @Override
        public void onWindowAck(long acknowledgedBytes) {
        }

        @Override
        public void onBytes(long bytes) {
        }

        @Override
        public void onBytesProgress(long pos, long diff) {
        }

        @Override
        public void onWindowProgress(long pos, long diff) {
        }

        @Override
        public void onHeader(ChunkHeader header) {
        }

    }

    /**
     * Byte-count callbacks (onBytes, onBytesProgress, onWindowProgress, onWindowAck) take long
     * totals, and onReadFailure also receives the message type, stream id, the raw message bytes
     * and the exception.
     */
    static interface RtmpListener {

        void onError(int id, String transactionId, Exception e);

        void onBytesProgress(long readBytes, long delta);

        void onData(int timestamp, int messageStreamId, CommandMessage payload);

        void onAcknowledgement(int timestamp, long bytes);

        void onCommand(int timestamp, int messageStreamId, CommandMessage payload);

        void onUserControl(int timestamp, UserControlMessage payload);

        void onVideo(int timestamp, int messageStreamId, MediaData payload);

        void onBytes(long readBytes);

        void onWindowProgress(long acknowledgedBytes, long delta);

        void onAmf3Data(int timestamp, int messageStreamId, CommandMessage payload);

        void onAmf3Command(int timestamp, int messageStreamId, CommandMessage payload);

        void onPeerBandwidth(int timestamp, int bandwidth);

        void onAbort(int timestamp, int chunkStreamId);

        void onReadFailure(int timestamp, int messageType, int streamId, byte[] messageStream, Exception e);

        void onWindowAck(long acknowledgedBytes);

        void onSetChunkSize(int timestamp, int chunkSize);

        void onFailure(String message, Exception e);

        void onDisconnected(String code);

        void onMessage(String event);

        void onWindowAckSize(int timestamp, int windowSize);

        void onAggregate(int timestamp, int messageStreamId, MediaData payload);

        void onAudio(int timestamp, int messageStreamId, MediaData payload);

        void onAmf3SharedObject(int timestamp, SharedObjectMessage payload);

        void onSharedObject(int timestamp, SharedObjectMessage payload);

        /**
         * Receives a ChunkHeader rather than a decoded message payload.
         */
        void onHeader(ChunkHeader header);

        /**
         * Variadic message parts let the caller pass pieces to the log sink without joining them
         * first.
         */
        void onLog(String logLevel, Object... msgParts);

    }

}
