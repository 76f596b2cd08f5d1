package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;

import java.util.Map;

/**
 * Opens a two-way connection between a client and a application server.
 */
public interface INetConnection
{
  /**
   * Status codes delivered as the "code" value to onNetStatus listeners.
   */
  static final String CALL_BADVERSION            = "NetConnection.Call.BadVersion";
  static final String CALL_FAILED                = "NetConnection.Call.Failed";
  static final String CONNECT_APPSHUTDOWN        = "NetConnection.Connect.AppShutdown";
  static final String CONNECT_BANDWIDTH          = "NetConnection.Connect.Bandwidth";
  static final String CONNECT_CLOSED             = "NetConnection.Connect.Closed";
  static final String CONNECT_FAILED             = "NetConnection.Connect.Failed";
  static final String CONNECT_INVALID_APPLICATION= "NetConnection.Connect.InvalidApp";
  static final String CONNECT_REJECTED           = "NetConnection.Connect.Rejected";
  static final String CONNECT_SUCCESS            = "NetConnection.Connect.Success";
  /**
   * Values accepted by proxyType and returned by connectedProxyType.
   */
  static final String PROXY_TYPE_BEST    = "best";
  static final String PROXY_TYPE_CONNECT = "CONNECT";
  static final String PROXY_TYPE_HTTP    = "HTTP";
  static final String PROXY_TYPE_NONE    = "none";

  /**
   * Default object encoding.
   */
  static final ObjectEncoding defaultObjectEncoding = ObjectEncoding.AMF3;

  /**
   * Connection configuration.
   */
  public class Configuration
  {
    /**
     * Keys for the map returned by configuration(); each constant holds the key string, not a
     * value.
     */
    public static final String AUDIO_CODECS     = "audioCodecs";
    public static final String CAPABILITIES     = "capabilities";
    public static final String CHUNK_SIZE       = "chunkSize";
    public static final String ENABLE_ACKNOWLEDGEMENT_EVENT_NOTIFICATION = "enableAcknowledgementEventNotification";
    public static final String ENABLE_MEDIA_STREAM_ABSOLUTE_TIMESTAMP    = "enableMediaStreamAbsoluteTimestamp";
    public static final String FLASH_VER        = "flashVer";
    public static final String FPAD             = "fpad";
    public static final String HANDSHAKE_TIMEOUT= "handshakeTimeout";
    public static final String IO_TIMEOUT       = "IOTimeout";
    public static final String INACTIVITY_TIMEOUT  = "inactivityTimeout";
    public static final String LOGGER           = "logger";
    public static final String MAX_RTMP_PACKET_SIZE= "maxRtmpPacketSize";
    public static final String MAX_UPLOAD_BANDWIDTH= "maxUploadBandwidth";
    public static final String METHOD_INVOKER   = "methodInvoker";
    public static final String OBJECT_CREATOR   = "objectCreator";
    public static final String PAGE_URL         = "pageUrl";
    public static final String RECEIVE_BUFFER_SIZE     = "rcvBufSize";
    public static final String SEND_BUFFER_SIZE        = "sndBufSize";
    public static final String STREAM_BUFFER_SIZE      = "streamBufSize";
    public static final String PROXY            = "proxy";
    public static final String RTMPS_BASED_ON_RTMP = "rtmpsBasedOnRtmp";
    public static final String RTMPS_SSL_CONTEXT= "rtmpsSSLContext";
    public static final String RTMPT_PIPELINING = "rtmptPipelining";
    public static final String RTMPT_ENABLE_FCS_IDENT = "rtmptEnableFcsIdent";
    /**
     * Still defined so existing configuration keys keep compiling; newer code should not depend on
     * it.
     */
    @Deprecated
    public static final String RTMPT_WAIT_FOR_RESPONSE= "rtmptWaitForResponse";
    public static final String RTMPT_USE_HTTP_URL_CONNECTION= "rtmptUseHttpUrlConnection";
    public static final String RTMPT_REUSE_SOCKET_CONNECTION= "rtmptReuseSocketConnection";
    public static final String SWF_HASH         = "swfHash";
    public static final String SWF_SIZE         = "swfSize";
    public static final String SWF_URL          = "swfUrl";
    public static final String VIDEO_CODECS     = "videoCodecs";
    public static final String VIDEO_FUNCTION   = "videoFunction";
    public static final String WINDOW_ACKNOWLEDGEMENT_SIZE   = "windowAcknowledgementSize";
    public static final String SET_FIRST_MEDIA_FRAME_RTIME_TO_ZERO = "setFirstMediaFrameRtimeToZero";
    public static final String SOCKET_ENABLE_CONFIGURATION = "socketEnableConfiguration";
    public static final String SOCKET_SO_RCVBUF            = "socketSoRcvBuf";
    public static final String SOCKET_SO_SNDBUF            = "socketSoSndBuf";
    public static final String SOCKET_TCP_NO_DELAY         = "socketTcpNoDelay";
    public static final String SOCKET_TRAFFIC_CLASS        = "socketTrafficClass";

    /**
     * Protected so the class is used only for its constants and is not created directly.
     */
    protected Configuration()
    {
    }
  }

  /**
   * Simple listener adapter.
   */
  static class ListenerAdapter implements IListener
  {
    public void onAsyncError(INetConnection source, String text, Exception error)
    {
    }

    public void onIOError(INetConnection source, String text)
    {
    }

    public void onNetStatus(INetConnection source, Map<String, Object> eventInfo)
    {
    }

    public void onSecurityError(INetConnection source, String text)
    {
    }
  }

  /**
   * Connection listener.
   */
  interface IListener
  {
    /**
     * Called when an asynchronous error occurs.
     *
     * @param source source
     * @param text a text describing the event
     * @param error an error ...
     */
    void onAsyncError(final INetConnection source, final String text, final Exception error);

    /**
     * Called when IO error occurs.
     *
     * @param source source
     * @param text a text describing the event
     */
    void onIOError(final INetConnection source, final String text);

    /**
     * Called when connection status changes.
     *
     * @param source source
     * @param eventInfo information object that describes the object's status or error condition
     */
    void onNetStatus(final INetConnection source, final Map<String, Object> eventInfo);

    /**
     * Called when a security error occurs.
     *
     * @param source source
     * @param text a text describing the event
     */
    void onSecurityError(final INetConnection source, final String text);
  }

  /**
   * Adds an event listener.
   *
   * @param listener a event listener to be registered on this connection
   */
  void addEventListener(final IListener listener);

  /**
   * Adds a context header.
   *
   * @param name the name of the header
   * @param operationRequired values:
   * <br/><br/><b><i>true</i></b> - entire message will fail if the operation is invalid
   * <br/><br/><b><i>false</i></b> - server can ignore the operation and still process the message
   * @param object the header data of the Object type
   */
  void addHeader(final String name, final boolean operationRequired, final Object object);

  /**
   * Calls a command or method on the server.
   *
   * @param procedureName the name of the remote procedure you're calling
   * @param responder the object receiving results of the call
   * @param parameters additional optional parameters, which can be of any ActionScript type, including a reference to this NetConnection object
   */
  void call(final String procedureName, final Responder responder, final Object... parameters);

  /**
   * Returns the object on which callback methods are invoked on this connection.
   *
   * @return the object on which callback methods are invoked on this connection
   */
  Object client();

  /**
   * Sets the object on which callback methods are invoked on this connection.
   *
   * @param client the client object
   */
  void client(final Object client);

  /**
   * Closes the connection.
   */
  void close();

  /**
   * Gets the configuration.
   *
   * @return the configuration
   */
  Map<String, Object> configuration();

  /**
   * Connects to the specified server.
   *
   * @param command the command, or procedure, that you want to execute on the server
   * @param parameters optional parameters that you can pass to the server
   */
  void connect(final String command, final Object... parameters);

  /**
   * Specifies whether the connection is established.
   *
   * @return <code>true</code> if the connection is established, otherwise <code>false</code>
   */
  boolean connected();

  /**
   * The proxy type of the connected server; the value is either none, HTTP, CONNECT, or best.
   *
   * @return the proxy type of the connected server; the value is either none, HTTP, CONNECT, or best
   */
  String connectedProxyType();

  /**
   * Creates a stream over the current NetConnection instance.
   *
   * @return the stream
   */
  INetStream createNetStream();

  /**
   * Creates remote shared object.
   *
   * @param name name of the remote shared object to create
   * @param persistent true: if the remote shared object is persistent; false: if the remote shared object goes away when the client stops
   *
   * @return a reference to the shared object instance
   */
  ISharedObject createSharedObject(final String name, final boolean persistent);

  /**
   * Returns the ProtocolLayerInfo object for gathering layer used statistic.
   *
   * @return the ProtocolLayerInfo object
   */
  ProtocolLayerInfo getInfo();

  /**
   * Returns the upload buffer size.
   *
   * @return the upload buffer size
   */
  int getUploadBufferSize();

  /**
   * The object encoding for this connection; valid values are the constants <code>ObjectEncoding.AMF0</code> and <code>ObjectEncoding.AMF3</code>.
   *
   * @return the object encoding for this connection
   */
  ObjectEncoding objectEncoding();

  /**
   * Specifies the object encoding for this NetConnection object.
   *
   * @param objectEncoding use the <code>ObjectEncoding.AMF3</code> constant
   */
  void objectEncoding(final ObjectEncoding objectEncoding);

  /**
   * Returns the type of the proxy server.
   *
   * @return the type of the proxy server: possible values are defined in constants: PROXY_TYPE_BEST, PROXY_TYPE_CONNECT, PROXY_TYPE_HTTP, PROXY_TYPE_NONE
   */
  String proxyType();

  /**
   * Specifies the type of the proxy server.
   *
   * @param proxyType the type of the proxy server: possible values are defined in constants: PROXY_TYPE_BEST, PROXY_TYPE_CONNECT, PROXY_TYPE_HTTP, PROXY_TYPE_NONE
   */
  void proxyType(final String proxyType);

  /**
   * Removes the specified event listener.
   *
   * @param listener event listener to be removed from this connection
   */
  void removeEventListener(final IListener listener);

  /**
   * Sets the maximum upload bandwidth available for all outbound traffic in bytes/s.
   *
   * @param maxUploadBandwidth maximum upload bandwidth available for all outbound traffic in bytes/s
   */
  void setMaxUploadBandwidth(int maxUploadBandwidth);

  /**
   * Returns the URI of the connection.
   *
   * @return the URI of the connection
   */
  String uri();

  /**
   * Specifies whether the connection is RTMPS.
   *
   * @return <code>true</code> if the connection is RTMPS
   */
  boolean usingTLS();
}
