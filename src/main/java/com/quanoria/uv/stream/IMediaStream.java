package com.quanoria.uv.stream;

/**
 * A source of media data that hands it out on request.
 */
public interface IMediaStream
{
    /**
     * Hands the next piece of data (or the end, an error) to the listener.
     *
     * @return {@code true} if data was handed out, {@code false} at the end or on an error
     */
    boolean retrieve(IListener listener);

    /**
     * Receives what {@link IMediaStream#retrieve} hands out; timestamps are in milliseconds.
     */
    interface IListener
    {
        void onAudioData(MediaData data);

        void onVideoData(MediaData data);

        void onNotify(Object data);

        /**
         * After the end has been handed out, retrieve reports false.
         */
        void onEnd(long timestamp);

        /**
         * Handing out an error also makes retrieve report false.
         */
        void onException(long timestamp, Exception cause);

        void onTimeout(long timestamp, long code);
    }

    /**
     * A listener that ignores every event.
     */
    class ListenerAdapter implements IListener
    {
        /**
         * Extend this and override only the events of interest.
         */
        public void onAudioData(final MediaData data)
        {
        }

        public void onVideoData(final MediaData data)
        {
        }

        public void onNotify(final Object data)
        {
        }

        public void onEnd(final long timestamp)
        {
        }

        public void onException(final long timestamp, final Exception cause)
        {
        }

        public void onTimeout(final long timestamp, final long code)
        {
        }
    }
}
