package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

import rtmp.ChunkStream.ChunkHeader;

/**
 * The operations the protocol layer offers on one connection, plus the callbacks it delivers
 * through RtmpListener.
 */
public interface RtmpHandler {

    void setAcknowledgementSize(int windowSize);

    void setPeerBandwidth(int windowSize);

    void setWindowSize(int windowSize);

    void setChunkSize(int chunkSize);

    void sendStreamEvent(int payload) throws IOException;

    void sendSeek(int payload) throws IOException;

    void sendBufferLength(int payload) throws IOException;

    int getBufferSize();

    void sendVideoData(int channelId, int timestamp, MediaData payload) throws IOException;

    ProtocolLayerInfo getLayerInfo();

    int getChunkType(int channelId);

    void sendAudioData(int channelId, int timestamp, MediaData payload) throws IOException;

    void sendCallbackEncoded(int status, int channelId, CommandMessage payload, ObjectEncoding encoding) throws IOException;

    void sendCallback(int status, int channelId, CommandMessage payload) throws IOException;

    TransportStats getTrafficCounter();

    int getChannelIndex(int status);

    void sendRaw(byte[] payload);

    void sendCommandObject(boolean payload, Map<String, Object> payload2) throws IOException;

    void setClientId(String clientId);

    void sendResponse(UserControlMessage payload) throws IOException;

    void sendRequestEncoded(SharedObjectMessage payload, ObjectEncoding encoding) throws IOException;

    void sendRequest(SharedObjectMessage payload) throws IOException;

    void connect(RtmpConnection connection) throws IOException;

    void setListener(RtmpListener listener);

    void sendWindowSize(long payload) throws IOException;

    void sendMediaData(int channelId, int timestamp, MediaData payload) throws IOException;

    void sendEncodedMessage(int status, int channelId, CommandMessage payload, ObjectEncoding encoding) throws IOException;

    void sendMessage(int status, int channelId, CommandMessage payload) throws IOException;

    String getScheme();

    int getStreamState(int status);

    /**
     * A listener that ignores every callback. Handlers can use it as a default so they never call
     * through null.
     */
    static class NullRtmpListener implements RtmpListener {

        public NullRtmpListener() {
        }

        @Override
        public void onSetBufferCommand(int ts, int streamId, CommandMessage payload) {
        }

        @Override
        public void onPeerBandwidth(int channelId, int messageStreamId) {
        }

        @Override
        public void onCommandEcho(int channelId, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onMediaEcho(int channelId, int messageStreamId, MediaData payload) {
        }

        @Override
        public void onStreamBegin(int channelId, int messageStreamId) {
        }

        @Override
        public void onCommandReply(int channelId, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onCommand(int channelId, int messageStreamId, CommandMessage payload) {
        }

        @Override
        public void onMediaDataReply(int channelId, int messageStreamId, MediaData payload) {
        }

        @Override
        public void onStreamEnd(int channelId, int messageStreamId) {
        }

        @Override
        public void onInvokeReply(int id, SharedObjectMessage payload) {
        }

        @Override
        public void onMediaData(int channelId, int messageStreamId, MediaData payload) {
        }

        @Override
        public void onInvoke(int id, SharedObjectMessage payload) {
        }

        @Override
        public void onReadFailure(int timestamp, int messageType, int streamId, byte[] messageStream, Exception e) {
        }

        @Override
        public void onPing(int channelId, int messageStreamId) {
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
        public void onStatus2(String code) {
        }

        @Override
        public void onError(int id, String code, Exception e) {
        }

        @Override
        public void onProgress(int channelId, long bytes) {
        }

        @Override
        public void onNotify(int id, UserControlMessage payload) {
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
     * Callbacks for incoming messages, byte and window progress, chunk headers, failures and
     * logging.
     */
    static interface RtmpListener {

        void onError(int id, String transactionId, Exception e);

        /**
         * Reports the running byte position together with the change since the previous report.
         */
        void onBytesProgress(long readBytes, long delta);

        void onSetBufferCommand(int ts, int streamId, CommandMessage payload);

        void onProgress(int progress, long num);

        void onCommandEcho(int channelId, int messageStreamId, CommandMessage payload);

        void onNotify(int channelId, UserControlMessage payload);

        void onMediaEcho(int channelId, int messageStreamId, MediaData payload);

        void onBytes(long readBytes);

        void onWindowProgress(long acknowledgedBytes, long delta);

        void onCommandReply(int channelId, int messageStreamId, CommandMessage payload);

        void onCommand(int channelId, int messageStreamId, CommandMessage payload);

        void onPeerBandwidth(int channelId, int messageStreamId);

        void onStreamBegin(int channelId, int messageStreamId);

        /**
         * Gives the raw bytes of a message that could not be read, along with the error it caused.
         */
        void onReadFailure(int timestamp, int messageType, int streamId, byte[] messageStream, Exception e);

        void onWindowAck(long acknowledgedBytes);

        void onPing(int channelId, int messageStreamId);

        void onFailure(String message, Exception e);

        void onStatus2(String code);

        void onMessage(String event);

        void onStreamEnd(int channelId, int messageStreamId);

        void onMediaDataReply(int channelId, int messageStreamId, MediaData payload);

        void onMediaData(int channelId, int messageStreamId, MediaData payload);

        void onInvokeReply(int id, SharedObjectMessage payload);

        void onInvoke(int id, SharedObjectMessage payload);

        void onHeader(ChunkHeader header);

        /**
         * The message parts are passed as they are, and the listener decides how to join them.
         */
        void onLog(String logLevel, Object... msgParts);

    }

}
