/*
 * Holds the state that every connection variant shares and reads typed settings from the parameter
 * map. Integer and boolean settings have fixed fallbacks. attachSocket applies the optional socket
 * settings to a socket before it connects. The wrap and add methods route traffic into a single
 * TrafficCounter, which getTrafficCounter exposes as TransportStats.
 */
package rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import rtmp.TransportConnection.SocketOptions;

/** Base of the connections: the scheme, the parameters, the traffic counter and socket set-up. */
public abstract class AbstractRtmpConnection implements RtmpConnection {

    /** The one-byte body of an empty RTMPT request. */
    protected static final byte[] emptyBuffer = { 0 };

    private final String scheme;
    private final Map<String, Object> parameters;
    private final TrafficCounter trafficCounter;

    public AbstractRtmpConnection(final String scheme, final Map<String, Object> parameters) {
        this(scheme, parameters, new TrafficCounter());
    }

    public AbstractRtmpConnection(final String scheme, final Map<String, Object> parameters, final TrafficCounter trafficCounter) {
        this.scheme = scheme;
        // A null map becomes an empty one, so the lookups below never dereference null. A map that
        // is given is kept as it is, and it is the map getParameters returns.
        this.parameters = parameters == null ? new HashMap<String, Object>(4) : parameters;
        this.trafficCounter = trafficCounter;
    }

    /** The scheme of this connection. */
    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public TransportStats getTrafficCounter() {
        return trafficCounter;
    }

    protected final boolean getBooleanParam(final String name, final boolean defaultValue) {
        return ConnectionUtils.asBoolean(parameters.get(name), defaultValue);
    }

    /** The polling period in milliseconds. */
    protected final int getPeriodMillis() {
        // IO_TIMEOUT doubles as the polling period, with 100 ms as the fallback.
        return ConnectionUtils.asInt(parameters.get(SocketOptions.IO_TIMEOUT), 100);
    }

    protected final boolean needsIdent() {
        // The FCS ident step is off unless the parameter turns it on.
        return getBooleanParam("rtmptEnableFcsIdent", false);
    }

    protected final Proxy getProxy() {
        return ConnectionUtils.asProxy(parameters.get(SocketOptions.PROXY));
    }

    /** Applies the socket options, when enabled, before the socket connects. */
    protected final void attachSocket(final Socket socket) throws IOException {
        // Unless configuration is enabled, the socket is left with its own defaults.
        if (!getBooleanParam(SocketOptions.SO_ENABLE_CONFIGURATION, false))
            return;
        socket.setTcpNoDelay(getBooleanParam(SocketOptions.SO_TCP_NO_DELAY, false));
        // The buffers default to 8192 bytes each and the traffic class to 0.
        socket.setReceiveBufferSize(ConnectionUtils.asInt(parameters.get(SocketOptions.SO_RCV_BUF), 8192));
        socket.setSendBufferSize(ConnectionUtils.asInt(parameters.get(SocketOptions.SO_SND_BUF), 8192));
        socket.setTrafficClass(ConnectionUtils.asInt(parameters.get(SocketOptions.SO_TRAFFIC_CLASS), 0));
        final SocketAddress bindAddress = ConnectionUtils.asSocketAddress(parameters.get(SocketOptions.SO_BIND_ADDRESS));
        if (bindAddress != null) {
            // Address reuse has to be set before bind, because the socket ignores it or fails once
            // bound.
            socket.setReuseAddress(true);
            // Binding happens here, so the socket must not be connected or bound yet when this is
            // called.
            socket.bind(bindAddress);
        }
    }

    /** Counts reads as progress; payload bytes are counted by {@link #addRead(int)}. */
    protected final InputStream wrapInput(final InputStream is) {
        // The inner-class streams record into this connection's counter.
        return trafficCounter.new ReadCountingInputStream(is);
    }

    protected final OutputStream wrapOutput(final OutputStream os) {
        return trafficCounter.new WriteCountingOutputStream(os);
    }

    protected final void addRead(final int bytes) {
        trafficCounter.addRead(bytes);
    }

    protected final void addWritten(final int bytes) {
        trafficCounter.addWritten(bytes);
    }
}
