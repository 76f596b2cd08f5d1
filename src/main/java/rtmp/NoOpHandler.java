/*
 * Meets the RtmpHandler contract with empty bodies: each send, setup and listener call discards
 * its arguments and returns without throwing, even where the signature declares IOException.
 * Numeric queries answer 0. The class is not final, so a subclass can override only the methods it
 * needs and keep the silent behaviour for the rest.
 */
package rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * No-op implementation of {@link RtmpHandler}. Provided for convenience;
 * {@link #NO_OP} can be used as the listener passed to
 * {@link RtmpHandler#setListener(RtmpListener)}.
 */
public class NoOpHandler implements RtmpHandler {

    /** No-op implementation of {@link RtmpListener}. */
    public static final RtmpListener NO_OP = new NullRtmpListener();

    /**
     * Every method does nothing and returns 0 or null, so callers must accept null from
     * getTrafficCounter, getLayerInfo and getScheme.
     */
    public NoOpHandler() {
        //Nothing to setup
    }

    @Override
    public void setClientId(final String id) {
        //Not used.
    }

    /**
     * Nothing is ever queued here, so nothing is dropped for any stream id.
     */
    @Override
    public int dropQueued( final int messageStreamId) {
        return 0;
    }

    /**
     * Ignores both the session flag and the parameters map, and no handshake bytes are exchanged.
     */
    @Override
    public void handshake(final boolean startSession, final Map<String, Object> parameters) throws IOException {
    }

    /**
     * Zero matches an empty queue for every stream id, as in getQueuedBytes.
     */
    @Override
    public int getQueuedTime(final int messageStreamId) {
        return 0;
    }

    @Override
    public void sendVideoData(final int channelId, final int streamIdentifier, final MediaData data) throws IOException {
        /*no-op*/
    }

    /**
     * Returns null, not an empty stats object, so there are no counters to read.
     */
    @Override
    public TransportStats getTrafficCounter() {
        return null;
    }

    @Override
    public int getQueuedBytes(final int messageStreamId) {
        return 0;
    }

    @Override
    public void sendAggregateData(final int channelId, final int streamIdentifier, final MediaData data) throws IOException {
        /*no-op*/
    }

    @Override
    public int getBufferSize() {
        // A size of 0 is consistent with nothing being held in flight.
        return 0;
    }

    /**
     * Discards chunkSize without checking it, so zero or negative values are accepted without
     * error.
     */
    @Override
    public void sendChunkSize(final int chunkSize) throws IOException {
        /* no-op */
    }

    @Override
    public void sendWindowAckSize( final int windowSize) throws IOException {
        /* no-op */
    }

    @Override
    public void sendPeerBandwidth( final int bandwidth) throws IOException {
        /*no-op*/
    }

    /**
     * No headers are kept for any channel, so there is nothing to reset.
     */
    @Override
    public void resetHeaders( final int channelId) {
        /*no-op*/
    }

    @Override
    public void setIncomingChunkSize( final int chunkSize) {
        /*no-op*/
    }

    /**
     * The array is neither read nor kept, and null is accepted as well.
     */
    @Override
    public void sendRaw( final byte[] data) {
        /*no-op*/
    }

    /**
     * The connection is not stored, so later send calls still do nothing.
     */
    @Override
    public void connect(final RtmpConnection connection) throws IOException {
        /* no-op */
    }

    /**
     * Drops the command, and no transaction id is assigned or tracked for it.
     */
    @Override
    public void sendCallback( final int channelId, final int streamId, final CommandMessage message) throws IOException {
        /*no-op*/
    }

    /**
     * Behaves like sendCallback, and the encoding argument is also ignored.
     */
    @Override
    public void sendCallbackEncoded(final int channelId, final int streamId, final CommandMessage message, final ObjectEncoding encoding) throws IOException {
        /*no-op*/
    }

    @Override
    public void setOutgoingChunkSize( final int chunkSize ) {
        /*no-op*/
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        return null;
    }

    @Override
    public void sendMessage( final int channelId, final int streamId, final CommandMessage message) throws IOException {
        /*no-op*/
    }

    @Override
    public void sendEncodedMessage(final int channelId, final int streamId, final CommandMessage message, final ObjectEncoding encoding) throws IOException {
        /* no-op */
    }

    @Override
    public void sendAudioData(final int channelId, final int streamId, final MediaData data) throws IOException {
        /*no-op*/
    }

    @Override
    public void setWindowSize( final int windowSize ) {
        /*no-op*/
    }

    @Override
    public void sendAcknowledgement(final long bytes) throws IOException {
        /*no-op*/
    }

    /**
     * The listener is not kept, so it never receives events from this handler.
     */
    @Override
    public void setListener( final RtmpListener listener ) {
        /*no-op*/
    }

    @Override
    public String getScheme() {
        // Any string operation on this result would throw NullPointerException.
        return null;
    }

    @Override
    public void sendRequest( final SharedObjectMessage message ) throws IOException {
        /*no-op*/
    }

    @Override
    public void sendRequestEncoded(final SharedObjectMessage message, final ObjectEncoding encoding) throws IOException {
        /* no-op */
    }

    /**
     * User control replies, such as ping responses, are dropped unread.
     */
    @Override
    public void sendResponse( final UserControlMessage message ) throws IOException {
        /*no-op*/
    }
}
