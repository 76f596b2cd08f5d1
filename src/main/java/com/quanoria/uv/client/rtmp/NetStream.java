/*
 * Plays or publishes one server stream over a NetConnection. play and publish both go through
 * open, which calls createStream. Its result is the server stream id, under which the stream
 * registers itself with the connection before sending play or publish on its own channel. From
 * then on the connection routes status commands, media and data of that id here, and they are
 * passed to the video. When publishing, the controller's audio and video callbacks are sent out on
 * the same channel and id, and close removes the registration and deletes the stream on the
 * server.
 */
package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.Responder;
import com.quanoria.uv.client.rtmp.video.AbstractVideo;
import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.AbstractMediaStreamController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rtmp.CommandMessage;
import rtmp.ObjectConverter;
import rtmp.RtmpProtocol;

/**
 * The stream that NetConnection.createNetStream returns. The server's stream id comes from
 * createStream when it is played or published; the connection hands it the messages of that id.
 */
final class NetStream implements INetStream, AbstractMediaStreamController.IListener
{
  private final NetConnection connection;
  private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();
  /**
   * Taken from the connection when the stream is created, and used for every message this stream
   * sends.
   */
  private final int channel;
  /**
   * Stays 0 until createStream answers; sending media and the close commands both need a positive
   * id.
   */
  private volatile int streamId = 0;
  private volatile boolean closed = false;
  /**
   * Set only by play. Media and data are dropped while it is null, as when publishing.
   */
  private volatile AbstractVideo video = null;
  private volatile AbstractMediaStreamController controller = null;

  NetStream(final NetConnection connection)
  {
    this.connection = connection;
    this.channel = connection.nextChannel();
  }

  public void play(final AbstractVideo video, final Object... arguments)
  {
    this.video = video;
    // The arguments are passed unchanged as the play command's arguments, with the stream name
    // first.
    open(new CommandMessage("play", null, arguments));
  }

  public void publish(final String name, final String type, final AbstractMediaStreamController controller)
  {
    this.controller = controller;
    // Registering as a listener sends the controller's audio and video callbacks to sendMedia,
    // which drops them until the stream id is known.
    controller.addListener(this);
    open(new CommandMessage("publish", null, new Object[] { name, type }));
  }

  private void open(final CommandMessage command)
  {
    connection.call("createStream", new Responder()
    {
      public void onResult(final Object result)
      {
        // The id is stored even when the stream is already closed, so the deleteStream below can
        // name it.
        streamId = ((Number) result).intValue();
        // close ran before the server answered, while streamId was still 0, so close could not
        // delete the stream. It is deleted here instead and never registered.
        if (closed)
        {
          connection.send(0, 0, new CommandMessage("deleteStream", null, streamId));
          return;
        }
        // Registered before the command is sent, so the server's first status for the play or
        // publish already finds this stream.
        connection.register(streamId, NetStream.this);
        connection.send(channel, streamId, command);
      }

      public void onStatus(final Map<String, Object> status)
      {
        // A failed createStream is reported to this stream's listeners, and the stream is never
        // opened.
        fireStatus(status);
      }
    });
  }

  public void close()
  {
    synchronized (this)
    {
      // The flag is set under the lock so the commands below are sent only once.
      if (closed) return;
      closed = true;
    }
    if (controller != null) controller.removeListener(this);
    if (streamId > 0)
    {
      // closeStream goes on this stream's channel and id, while deleteStream is a connection
      // command on 0, 0 that names the id. The connection then stops routing the id here.
      connection.send(channel, streamId, new CommandMessage("closeStream", null, null));
      connection.send(0, 0, new CommandMessage("deleteStream", null, streamId));
      connection.register(streamId, null);
    }
    // The video is released even if the stream never opened.
    if (video != null) video.release();
  }

  public void addEventListener(final IListener listener)
  {
    listeners.add(listener);
  }

  public void removeEventListener(final IListener listener)
  {
    listeners.remove(listener);
  }

  private void fireStatus(final Map<String, Object> info)
  {
    for (IListener l : listeners) l.onNetStatus(this, info);
  }

  /** A command of the server on this stream: its status. */
  void onCommand(final CommandMessage cmd)
  {
    if ("onStatus".equals(cmd.name)) fireStatus(ObjectConverter.toMap(cmd.arguments != null ? cmd.arguments : cmd.commandObject));
  }

  /** Audio (8), video (9) or aggregate (22) data of the played stream. */
  void onMedia(final int type, final MediaData data)
  {
    final AbstractVideo v = video;
    if (v == null) return;
    // Any type other than 8 or 9 goes to the video as FLV data; the connection passes 22 here for
    // aggregates.
    if (type == 8) v.onAudioData(data);
    else if (type == 9) v.onVideoData(data);
    else v.onFlvData(data);
  }

  /** A data message of the played stream. */
  void onData(final CommandMessage data)
  {
    final AbstractVideo v = video;
    if (v == null) return;
    // Data messages with other names are ignored. For @setDataFrame, the command object is passed
    // as a string together with the arguments.
    if ("onMetaData".equals(data.name)) v.onMetaData(data.commandObject);
    else if ("onCuePoint".equals(data.name)) v.onCuePoint(data.commandObject);
    else if ("@setDataFrame".equals(data.name)) v.onSetDataFrame(String.valueOf(data.commandObject), data.arguments);
  }

  private void sendMedia(final boolean audio, final MediaData data)
  {
    final RtmpProtocol p = connection.protocol();
    // Drops the data before createStream has answered, after this stream is closed, or once the
    // connection is closed.
    if (p == null || streamId == 0 || closed) return;
    try
    {
      if (audio) p.sendAudioData(channel, streamId, data);
      else p.sendVideoData(channel, streamId, data);
    }
    catch (final Exception e)
    {
      // Send failures go to the connection's async error listeners instead of the controller.
      connection.fireAsyncError("Failed to send media", e);
    }
  }

  public void onAudioData(final long time, final MediaData data)
  {
    sendMedia(true, data);
  }

  public void onVideoData(final long time, final MediaData data)
  {
    sendMedia(false, data);
  }

  public void onStart(final long time, final IMediaStream stream)
  {
  }

  public void onStop(final long time, final IMediaStream stream)
  {
  }

  public void onRelease(final long time)
  {
  }

  public void onException(final long time, final IMediaStream stream, final Exception cause)
  {
    connection.fireAsyncError("Media stream failed", cause);
  }

  public void onTimeout(final long time, final IMediaStream stream, final long code)
  {
    // No exception exists for a timeout, so null is passed and the code appears in the text.
    connection.fireAsyncError("Media stream timed out (" + code + ")", null);
  }
}
