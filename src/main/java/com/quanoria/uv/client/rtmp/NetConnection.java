/*
 * Runs the client side of an RTMP connection. connect starts a single-thread scheduler that opens
 * the transport, does the handshake, sets the chunk size and sends the connect call; that call's
 * reply or error decides the connected state. Calls, stream commands and shared object updates go
 * out through the protocol while it is open. Incoming messages return through the inner Listener,
 * which routes replies to pending responders, stream traffic by stream id to registered
 * NetStreams, shared object updates by name, and any other command to a method of the client
 * object. Every shutdown path ends in release, which runs once and from then on makes protocol()
 * return null.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.invoker.support.MethodInvoker;
import com.quanoria.uv.stream.MediaData;

import java.net.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rtmp.CommandMessage;
import rtmp.DefaultPorts;
import rtmp.InvokePool;
import rtmp.ObjectConverter;
import rtmp.PendingCall;
import rtmp.RecordSetAwareObjectCreator;
import rtmp.RtmpConnection;
import rtmp.RtmpConnectionFactory;
import rtmp.RtmpHandler;
import rtmp.RtmpObjects;
import rtmp.RtmpProtocol;
import rtmp.SharedObjectMessage;
import rtmp.SharedObjectSession;
import rtmp.ThreadFactories;
import rtmp.UserControlMessage;

/**
 * The client side of an RTMP connection: connect, call, server calls on the client object, and
 * the streams of the connection. Status events go to the listeners; they and the responders are
 * called on the connection's own thread.
 */
public class NetConnection implements INetConnection
{
  private static volatile String license = null;

  /**
   * intOption reads these values as numbers, so each numeric key must hold a Number. Otherwise
   * open fails inside its try and reports a failed connect.
   */
  private final Map<String, Object> configuration = Collections.synchronizedMap(new HashMap<String, Object>());
  private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
  private final Map<String, Object> headers = new ConcurrentHashMap<String, Object>();
  /**
   * Holds open streams by server stream id, filled by register once createStream answers. The
   * Listener looks up media, data and commands here by that id.
   */
  private final Map<Integer, NetStream> streams = new ConcurrentHashMap<Integer, NetStream>();
  /**
   * Keyed by name, so a server update reaches only the last object created under that name.
   */
  private final Map<String, SharedObject> sharedObjects = new ConcurrentHashMap<String, SharedObject>();
  private final InvokePool calls = new InvokePool(16, 1);

  /**
   * The target of the server's calls on the client; by default it is the connection itself.
   */
  private volatile Object client = this;
  private volatile ObjectEncoding objectEncoding = defaultObjectEncoding;
  private volatile String proxyType = PROXY_TYPE_NONE;
  private volatile String uri = null;
  /**
   * connected is true only between the connect result and release. closing marks that close has
   * begun, and closed marks that release has run.
   */
  private volatile boolean connected = false;
  private volatile boolean closing = false;
  private volatile boolean closed = false;
  /**
   * Kept so onDisconnected can tell whether the server ever answered the connect call.
   */
  private volatile PendingCall connecting = null;
  /**
   * Set by connect and never reset, so a NetConnection can connect at most once. Its single thread
   * runs open.
   */
  private ScheduledExecutorService scheduler = null;
  private RtmpProtocol protocol = null;
  private RtmpConnection connection = null;
  /**
   * These acknowledgement counters are used only by the Listener's window-size and byte-progress
   * callbacks.
   */
  private long readBytes = 0;
  private long acknowledged = 0;
  private long windowSize = 0;
  /**
   * Channel for the next NetStream; it starts at 1 and each stream takes its own.
   */
  private int nextChannel = 1;

  public NetConnection()
  {
    // Defaults that a caller may change through configuration() before connect. open reads them
    // when it runs on the connection thread.
    configuration.put(Configuration.CHUNK_SIZE, 4096);
    configuration.put(Configuration.FLASH_VER, "LNX 10,0,32,18");
    configuration.put(Configuration.FPAD, Boolean.FALSE);
    configuration.put(Configuration.AUDIO_CODECS, 3575);
    configuration.put(Configuration.VIDEO_CODECS, 252);
    configuration.put(Configuration.VIDEO_FUNCTION, 1);
    configuration.put(Configuration.CAPABILITIES, 239);
    configuration.put(Configuration.HANDSHAKE_TIMEOUT, 10);
    configuration.put(Configuration.INACTIVITY_TIMEOUT, 0);
    configuration.put(Configuration.IO_TIMEOUT, 100);
    configuration.put(Configuration.MAX_RTMP_PACKET_SIZE, 2 * 1024 * 1024);
    configuration.put(Configuration.RECEIVE_BUFFER_SIZE, 64 * 1024);
    configuration.put(Configuration.SEND_BUFFER_SIZE, 64 * 1024);
    configuration.put(Configuration.STREAM_BUFFER_SIZE, 0);
    configuration.put(Configuration.METHOD_INVOKER, new MethodInvoker());
    configuration.put(Configuration.ENABLE_MEDIA_STREAM_ABSOLUTE_TIMESTAMP, Boolean.FALSE);
    configuration.put(Configuration.SET_FIRST_MEDIA_FRAME_RTIME_TO_ZERO, Boolean.TRUE);
  }

  /**
   * Keeps the licence key as given.
   *
   * @param key the licence key
   */
  public static void setLicense(final String key)
  {
    license = key;
  }

  public void addEventListener(final IListener listener)
  {
    listeners.add(listener);
  }

  public void removeEventListener(final IListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * A null object removes the header of that name; any other value replaces an earlier one.
   */
  public void addHeader(final String name, final boolean operationRequired, final Object object)
  {
    if (object == null) headers.remove(name);
    else headers.put(name, object);
  }

  public void call(final String procedureName, final Responder responder, final Object... parameters)
  {
    // With no responder, the transaction id is 0 and nothing is stored in the pool. An empty
    // parameter list is sent as null arguments rather than as an empty array.
    final CommandMessage cmd = new CommandMessage(responder == null ? 0 : calls.nextId(), procedureName, null,
        parameters.length == 0 ? null : parameters);
    if (responder != null) calls.put(new PendingCall(cmd, responder));
    // If the connection is not open, send reports a CALL_FAILED status instead of throwing.
    send(0, 0, cmd);
  }

  public Object client()
  {
    return client;
  }

  public void client(final Object client)
  {
    this.client = client;
  }

  public void close()
  {
    synchronized (this)
    {
      // Returns early if close has already begun or connect was never called. The flag is set
      // under the lock so that only one caller goes on.
      if (closing || scheduler == null) return;
      closing = true;
    }
    // Streams are closed first, while protocol() still returns the protocol, so their closeStream
    // and deleteStream commands can still be sent. After release those commands would be dropped.
    for (NetStream stream : streams.values()) stream.close();
    // Read before release, which clears connected, so the closed status is sent only if the
    // connect had succeeded.
    final boolean wasConnected = connected;
    release();
    if (wasConnected) fireStatus(RtmpObjects.createStatusObject(CONNECT_CLOSED, "Connection closed"));
  }

  public Map<String, Object> configuration()
  {
    return configuration;
  }

  public void connect(final String command, final Object... parameters)
  {
    final UrlInfo url = UrlInfo.parseUrl(command, DefaultPorts.DEFAULT_PORT);
    synchronized (this)
    {
      // A second connect on the same object throws, because scheduler stays set even after
      // release.
      if (scheduler != null) throw new IllegalStateException("NetConnection is already used for " + uri);
      uri = command;
      scheduler = Executors.newScheduledThreadPool(1, new ThreadFactories.PriorityThreadFactory("rtmp-" + url.host + "-"));
    }
    // The blocking open runs on the new thread, so connect returns at once and its outcome arrives
    // as status events.
    scheduler.execute(new Runnable()
    {
      public void run()
      {
        open(url, parameters);
      }
    });
  }

  private void open(final UrlInfo url, final Object[] parameters)
  {
    // The transport factory and the handshake get a copy of the settings as they stood when open
    // began.
    final Map<String, Object> options = new HashMap<String, Object>(configuration);
    try
    {
      connection = new RtmpConnectionFactory(scheduler).create(url.protocol, url.host, url.port, options);
      synchronized (this)
      {
        // If close ran while the transport was being created, open stops here without making a
        // protocol; release has already run inside close.
        if (closing) return;
        protocol = new RtmpProtocol(objectEncoding, new int[] { 2, 3, 4, 5 }, intOption(Configuration.RECEIVE_BUFFER_SIZE),
            intOption(Configuration.SEND_BUFFER_SIZE));
      }
      protocol.setListener(new Listener());
      final Object creator = options.get(Configuration.OBJECT_CREATOR);
      // Without a configured creator the protocol gets null; otherwise the configured creator is
      // wrapped before being handed over.
      protocol.setObjectCreator(creator == null ? null : new RecordSetAwareObjectCreator((IObjectCreator) creator));
      protocol.setTimeout(intOption(Configuration.HANDSHAKE_TIMEOUT));
      protocol.setMaxStall(intOption(Configuration.INACTIVITY_TIMEOUT));
      protocol.setMaxPacketSize(intOption(Configuration.MAX_RTMP_PACKET_SIZE));
      protocol.setUseMediaTimestamps(Boolean.TRUE.equals(options.get(Configuration.ENABLE_MEDIA_STREAM_ABSOLUTE_TIMESTAMP)));
      protocol.setUseZeroTime(Boolean.TRUE.equals(options.get(Configuration.SET_FIRST_MEDIA_FRAME_RTIME_TO_ZERO)));
      protocol.connect(connection);
      // When STREAM_BUFFER_SIZE is positive, that many zero bytes are written raw before the
      // handshake. The default of 0 sends nothing.
      if (intOption(Configuration.STREAM_BUFFER_SIZE) > 0) protocol.sendRaw(new byte[intOption(Configuration.STREAM_BUFFER_SIZE)]);
      protocol.handshake(true, options);
      final int chunkSize = intOption(Configuration.CHUNK_SIZE);
      // RTMP's default chunk size is 128, so only a larger value is announced to the server and
      // then used for outgoing chunks. The default 4096 runs both steps; a value of 128 or less
      // runs neither.
      if (chunkSize > 128)
      {
        protocol.sendChunkSize(chunkSize);
        protocol.setOutgoingChunkSize(chunkSize);
      }
      final CommandMessage connect = new CommandMessage(calls.nextId(), "connect",
          RtmpObjects.createConnectParams(url.getApp(), Boolean.TRUE.equals(options.get(Configuration.FPAD)),
              (String) options.get(Configuration.PAGE_URL), (String) options.get(Configuration.SWF_URL),
              url.getUrlWithoutAuthorization(), (String) options.get(Configuration.FLASH_VER), intOption(Configuration.VIDEO_CODECS),
              intOption(Configuration.AUDIO_CODECS), intOption(Configuration.VIDEO_FUNCTION), intOption(Configuration.CAPABILITIES),
              objectEncoding),
          parameters.length == 0 ? null : parameters);
      // The call is stored before sending so its reply can be matched. A result sets connected
      // before listeners hear of it, while an error is passed on and then releases the connection.
      calls.put(connecting = new PendingCall(connect, new Responder()
      {
        public void onResult(final Object result)
        {
          connected = true;
          fireStatus(ObjectConverter.toMap(result));
        }

        public void onStatus(final Map<String, Object> status)
        {
          fireStatus(status);
          release();
        }
      }));
      protocol.sendCallbackEncoded(0, 0, connect, objectEncoding);
    }
    catch (final Exception e)
    {
      // Any failure, from creating the transport to sending connect, reaches listeners twice:
      // first as an I/O error, then as a CONNECT_FAILED status. After that the connection is
      // released.
      for (IListener l : listeners) l.onIOError(this, String.valueOf(e.getMessage()));
      fireStatus(RtmpObjects.createErrorInfo(CONNECT_FAILED, String.valueOf(e.getMessage())));
      release();
    }
  }

  private int intOption(final String key)
  {
    // Throws if the key is missing or its value is not a Number.
    return ((Number) configuration.get(key)).intValue();
  }

  /** Ends the transport; the connection's thread ends when the transport has closed, or in a second. */
  private void release()
  {
    final RtmpProtocol p;
    synchronized (this)
    {
      // Runs only once, whichever path calls it first: close, a connect error, a failure in open
      // or a disconnect. From then on protocol() returns null, so later calls through send report
      // CALL_FAILED.
      if (closed) return;
      closed = true;
      connected = false;
      p = protocol;
    }
    if (p != null) p.setClientId(null);
    scheduler.schedule(new Runnable()
    {
      public void run()
      {
        scheduler.shutdown();
      }
    }, 1, TimeUnit.SECONDS);
  }

  private void fireStatus(final Map<String, Object> info)
  {
    for (IListener l : listeners) l.onNetStatus(this, info);
  }

  void fireAsyncError(final String text, final Exception e)
  {
    for (IListener l : listeners) l.onAsyncError(this, text, e);
  }

  /** Sends a command on the given stream; nothing is sent once the connection is closed. */
  void send(final int channel, final int streamId, final CommandMessage cmd)
  {
    // protocol() is null before open creates the protocol and again after release.
    final RtmpProtocol p = protocol();
    if (p == null)
    {
      fireStatus(RtmpObjects.createErrorInfo(CALL_FAILED, "Not connected: " + cmd.name));
      return;
    }
    try
    {
      p.sendCallbackEncoded(channel, streamId, cmd, objectEncoding);
    }
    catch (final Exception e)
    {
      // Send failures reach listeners as async errors and are never thrown to the caller.
      fireAsyncError("Failed to send " + cmd.name, e);
    }
  }

  RtmpProtocol protocol()
  {
    // The field stays set after release and only this accessor hides it. getInfo and usingTLS read
    // the field directly.
    return closed ? null : protocol;
  }

  synchronized int nextChannel()
  {
    return nextChannel++;
  }

  void register(final int streamId, final NetStream stream)
  {
    // A null stream removes the id; NetStream.close relies on this.
    if (stream == null) streams.remove(streamId);
    else streams.put(streamId, stream);
  }

  public boolean connected()
  {
    return connected;
  }

  public String connectedProxyType()
  {
    // Returns null while not connected. No Proxy in the configuration, or a DIRECT one, gives
    // PROXY_TYPE_NONE; otherwise the transport's useTunneling parameter chooses HTTP over CONNECT.
    if (!connected) return null;
    final Object proxy = configuration.get(Configuration.PROXY);
    if (!(proxy instanceof Proxy) || ((Proxy) proxy).type() == Proxy.Type.DIRECT) return PROXY_TYPE_NONE;
    return Boolean.TRUE.equals(connection.getParameters().get("useTunneling")) ? PROXY_TYPE_HTTP : PROXY_TYPE_CONNECT;
  }

  public INetStream createNetStream()
  {
    return new NetStream(this);
  }

  public ISharedObject createSharedObject(final String name, final boolean persistent)
  {
    // Updates that the shared object produces are sent through this connection's protocol. Once
    // the connection is closed, each update becomes a CALL_FAILED status naming the object.
    final SharedObject so = new SharedObject(name, persistent, (IMethodInvoker) configuration.get(Configuration.METHOD_INVOKER),
        new SharedObjectSession.UpdateSink()
        {
          public void onUpdate(final SharedObjectMessage message)
          {
            final RtmpProtocol p = protocol();
            if (p == null)
            {
              fireStatus(RtmpObjects.createErrorInfo(CALL_FAILED, "Not connected: " + name));
              return;
            }
            try
            {
              p.sendRequestEncoded(message, objectEncoding);
            }
            catch (final Exception e)
            {
              fireAsyncError("Failed to send shared object " + name, e);
            }
          }
        });
    // Replaces any earlier object of the same name, and the earlier object then no longer receives
    // updates.
    sharedObjects.put(name, so);
    return so;
  }

  public ProtocolLayerInfo getInfo()
  {
    final RtmpProtocol p = protocol;
    // All zeros before both the protocol and the transport exist.
    return p == null || connection == null ? new ProtocolLayerInfo(0, 0, 0, 0) : p.getLayerInfo();
  }

  public int getUploadBufferSize()
  {
    final RtmpProtocol p = protocol();
    return p == null ? 0 : p.getBufferSize();
  }

  public ObjectEncoding objectEncoding()
  {
    return objectEncoding;
  }

  public void objectEncoding(final ObjectEncoding objectEncoding)
  {
    this.objectEncoding = objectEncoding;
  }

  public String proxyType()
  {
    return proxyType;
  }

  public void proxyType(final String proxyType)
  {
    this.proxyType = proxyType;
  }

  public void setMaxUploadBandwidth(final int maxUploadBandwidth)
  {
    // Kept in the configuration and, when a protocol is open, applied at once as its window size.
    configuration.put(Configuration.MAX_UPLOAD_BANDWIDTH, maxUploadBandwidth);
    final RtmpProtocol p = protocol();
    if (p != null) p.setWindowSize(maxUploadBandwidth);
  }

  public String uri()
  {
    return uri;
  }

  public boolean usingTLS()
  {
    final RtmpProtocol p = protocol;
    return connected && p != null && "rtmps".equalsIgnoreCase(p.getScheme());
  }

  /** A command from the server: a reply to a call, a status, or a call of a client method. */
  private void onCommand(final int streamId, final CommandMessage cmd)
  {
    // Replies are matched before anything else, whatever their stream id. A reply whose pending
    // call is not found is dropped.
    if ("_result".equals(cmd.name) || "_error".equals(cmd.name))
    {
      final PendingCall call = calls.takeMatching(cmd);
      if (call == null) return;
      // A reply's arguments are used when present, otherwise its command object. An error reply is
      // turned into a map for onStatus.
      if ("_result".equals(cmd.name)) call.responder.onResult(cmd.arguments != null ? cmd.arguments : cmd.commandObject);
      else call.responder.onStatus(ObjectConverter.toMap(cmd.arguments != null ? cmd.arguments : cmd.commandObject));
      return;
    }
    // Other commands for a registered stream id go to that stream, which handles only onStatus.
    final NetStream stream = streams.get(streamId);
    if (stream != null)
    {
      stream.onCommand(cmd);
      return;
    }
    // An onStatus with no registered stream concerns the connection itself.
    if ("onStatus".equals(cmd.name))
    {
      fireStatus(ObjectConverter.toMap(cmd.arguments != null ? cmd.arguments : cmd.commandObject));
      return;
    }
    // Anything else calls a method of the client object, with the command object followed by the
    // arguments. A transaction id of 0 means no answer is expected, so a result or error is sent
    // back only for a non-zero id.
    final int txn = cmd.transactionId;
    ((IMethodInvoker) configuration.get(Configuration.METHOD_INVOKER)).invoke(client, cmd.name, new IMethodInvoker.ICallback()
    {
      public void onResult(final Object result)
      {
        if (txn != 0) send(0, 0, new CommandMessage(txn, "_result", null, result));
      }

      public void onException(final Exception cause)
      {
        if (txn != 0) send(0, 0, new CommandMessage(txn, "_error", null, RtmpObjects.createErrorInfo(CALL_FAILED, String.valueOf(cause.getMessage()))));
        fireAsyncError("Client method '" + cmd.name + "' failed", cause);
      }
    }, ObjectConverter.concat(cmd.commandObject, cmd.arguments));
  }

  /**
   * The protocol's callbacks.
   */
  private final class Listener extends RtmpHandler.NullRtmpListener
  {
    /**
     * The numbers passed on are RTMP message types: 8 for audio, 9 for video and 22 for aggregate.
     * Media for an id with no registered stream is dropped.
     */
    public void onAudio(final int ts, final int streamId, final MediaData data)
    {
      final NetStream s = streams.get(streamId);
      if (s != null) s.onMedia(8, data);
    }

    public void onVideo(final int ts, final int streamId, final MediaData data)
    {
      final NetStream s = streams.get(streamId);
      if (s != null) s.onMedia(9, data);
    }

    public void onAggregate(final int ts, final int streamId, final MediaData data)
    {
      final NetStream s = streams.get(streamId);
      if (s != null) s.onMedia(22, data);
    }

    public void onData(final int ts, final int streamId, final CommandMessage data)
    {
      final NetStream s = streams.get(streamId);
      if (s != null) s.onData(data);
    }

    public void onAmf3Data(final int ts, final int streamId, final CommandMessage data)
    {
      // AMF3 data takes the same path as AMF0 data, and the two command kinds and two shared
      // object kinds below do the same.
      onData(ts, streamId, data);
    }

    public void onCommand(final int ts, final int streamId, final CommandMessage cmd)
    {
      NetConnection.this.onCommand(streamId, cmd);
    }

    public void onAmf3Command(final int ts, final int streamId, final CommandMessage cmd)
    {
      NetConnection.this.onCommand(streamId, cmd);
    }

    public void onSharedObject(final int ts, final SharedObjectMessage message)
    {
      onAmf3SharedObject(ts, message);
    }

    public void onAmf3SharedObject(final int ts, final SharedObjectMessage message)
    {
      final SharedObject so = sharedObjects.get(message.name);
      // Updates for a name with no created shared object are ignored.
      if (so != null) so.session().applyUpdate(message);
    }

    public void onSetChunkSize(final int ts, final int chunkSize)
    {
      // The server's chunk size applies only to what it sends; the outgoing size was set
      // separately in open.
      protocol.setIncomingChunkSize(chunkSize);
    }

    public void onWindowAckSize(final int ts, final int size)
    {
      // Used by onBytesProgress. It stays 0 until the server sends a size, and 0 disables
      // acknowledgements.
      windowSize = size;
    }

    public void onBytesProgress(final long now, final long delta)
    {
      readBytes += delta;
      // An acknowledgement carries the total bytes read and is sent each time a full window has
      // arrived since the last one. For example, with a window of 2500000 and acknowledged at 0,
      // an ack of 2500000 goes out once readBytes reaches 2500000, and the next follows at
      // 5000000.
      if (!closed && windowSize > 0 && readBytes - acknowledged >= windowSize)
      {
        acknowledged = readBytes;
        try
        {
          protocol.sendAcknowledgement(readBytes);
        }
        catch (final Exception e)
        {
          fireAsyncError("Failed to acknowledge", e);
        }
      }
    }

    public void onUserControl(final int ts, final UserControlMessage m)
    {
      try
      {
        // A ping is answered with the same param1 the server sent. A SWF verify request is
        // answered only when the session holds cached bytes, and other event types get no reply.
        if (m.eventType == UserControlMessage.TYPE_PING_REQUEST)
        {
          protocol.sendResponse(new UserControlMessage(UserControlMessage.TYPE_PING_RESPONSE, m.param1));
        }
        else if (m.eventType == UserControlMessage.TYPE_SWF_VERIFY && protocol.getSessionState().cachedBytes != null)
        {
          final UserControlMessage reply = new UserControlMessage(UserControlMessage.TYPE_SWF_VERIFY_RESPONSE, -1);
          reply.data = protocol.getSessionState().cachedBytes;
          protocol.sendResponse(reply);
        }
      }
      catch (final Exception e)
      {
        fireAsyncError("Failed to answer a user control message", e);
      }
    }

    public void onFailure(final String message, final Exception e)
    {
      // A transport failure is reported as an I/O error and then closes the connection, which
      // sends the closed status if the connection had been connected.
      for (IListener l : listeners) l.onIOError(NetConnection.this, message + ": " + e);
      close();
    }

    public void onMessage(final String event)
    {
      for (IListener l : listeners) l.onIOError(NetConnection.this, event);
      close();
    }

    public void onError(final int id, final String text, final Exception e)
    {
      // Errors with single messages are reported without closing the connection.
      fireAsyncError(text, e);
    }

    public void onReadFailure(final int ts, final int type, final int streamId, final byte[] message, final Exception e)
    {
      fireAsyncError("Failed to read a message of type " + type, e);
    }

    public void onDisconnected(final String cause)
    {
      // Both values are read before release, which clears connected.
      final boolean wasConnected = connected;
      final PendingCall connect = connecting;
      release();
      scheduler.shutdown();
      // A disconnect after a successful connect is a normal close. Before that, a connect call
      // still in the pool becomes CONNECT_FAILED with the disconnect cause; otherwise no status is
      // sent here.
      if (wasConnected) fireStatus(RtmpObjects.createStatusObject(CONNECT_CLOSED, cause));
      else if (connect != null && calls.takeMatching(connect.invocation) != null)
      {
        // The server never answered the connect.
        fireStatus(RtmpObjects.createErrorInfo(CONNECT_FAILED, cause));
      }
    }
  }
}
