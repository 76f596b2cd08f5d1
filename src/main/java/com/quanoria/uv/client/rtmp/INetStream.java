package com.quanoria.uv.client.rtmp;

import com.quanoria.uv.client.rtmp.video.AbstractVideo;
import com.quanoria.uv.stream.support.AbstractMediaStreamController;

import java.util.Map;

/**
 * A one-way stream over a NetConnection: it plays a stream of the server into a video, or
 * publishes media to the server.
 */
public interface INetStream
{
  /**
   * Plays a stream of the server; what it brings goes to the video, which is released when this
   * stream is closed.
   *
   * @param video the receiver of the stream
   * @param arguments the stream name, then the optional start, length and reset of the play command
   */
  void play(final AbstractVideo video, final Object... arguments);

  /**
   * Publishes the media that the controller plays (its audio and video data) under the given
   * name. The controller should start playing on NetStream.Publish.Start.
   *
   * @param name the stream name
   * @param type "live", "record" or "append"
   * @param controller the source of the media
   */
  void publish(final String name, final String type, final AbstractMediaStreamController controller);

  /**
   * Stops playing or publishing and deletes the stream on the server.
   */
  void close();

  /**
   * NetStream keeps listeners in a list, so a listener added twice is called twice.
   */
  void addEventListener(final IListener listener);

  /**
   * In NetStream this removes one registration. Removing a listener that was never added does
   * nothing.
   */
  void removeEventListener(final IListener listener);

  /**
   * Stream listener.
   */
  interface IListener
  {
    /**
     * Called when the stream status changes, with the information object of the server (its
     * "code" is e.g. NetStream.Play.Start).
     */
    void onNetStatus(final INetStream source, final Map<String, Object> eventInfo);
  }
}
