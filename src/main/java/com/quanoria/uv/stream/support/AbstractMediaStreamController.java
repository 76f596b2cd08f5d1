/*
 * Keeps the listener registry and the event fan-out for stream players, while subclasses decide in
 * play how and when streams are played. Subclasses call the protected fire methods, and each one
 * passes its event to every registered listener in registration order on the calling thread.
 * Registration ignores duplicates, and release empties the registry.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays media streams in time and tells its listeners what it plays; the times given to the
 * listeners are milliseconds since the first play.
 */
public abstract class AbstractMediaStreamController
{
    /**
     * Receives the events of a controller.
     */
    public interface IListener
    {
        void onStart(long time, IMediaStream stream);

        void onStop(long time, IMediaStream stream);

        void onRelease(long time);

        void onAudioData(long time, MediaData data);

        void onVideoData(long time, MediaData data);

        void onException(long time, IMediaStream stream, Exception cause);

        void onTimeout(long time, IMediaStream stream, long code);
    }

    /**
     * Copy-on-write, so each fire loop walks a snapshot and a listener may remove itself from
     * inside a callback without disturbing delivery.
     */
    private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<IListener>();

    protected AbstractMediaStreamController()
    {
    }

    /**
     * Starts playing the given stream; {@code playLimit} bounds the time played.
     */
    public abstract void play(IMediaStream stream, long playLimit);

    /**
     * Ends playing; listeners are dropped.
     */
    public void release()
    {
        // Once cleared, the fire methods reach nobody, so an onRelease event has to be fired
        // before this runs to be seen.
        listeners.clear();
    }

    public void addListener(final IListener listener)
    {
        // addIfAbsent stops one listener from getting every event twice when it is added twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final IListener listener)
    {
        listeners.remove(listener);
    }

    protected void fireOnStart(final long time, final IMediaStream stream)
    {
        // An exception thrown by one listener leaves this loop, and the listeners after it miss
        // the event.
        for (final IListener l : listeners) l.onStart(time, stream);
    }

    protected void fireOnStop(final long time, final IMediaStream stream)
    {
        for (final IListener l : listeners) l.onStop(time, stream);
    }

    protected void fireOnRelease(final long time)
    {
        for (final IListener l : listeners) l.onRelease(time);
    }

    protected void fireOnAudioData(final long time, final MediaData data)
    {
        for (final IListener l : listeners) l.onAudioData(time, data);
    }

    protected void fireOnVideoData(final long time, final MediaData data)
    {
        for (final IListener l : listeners) l.onVideoData(time, data);
    }

    protected void fireOnException(final long time, final IMediaStream stream, final Exception cause)
    {
        for (final IListener l : listeners) l.onException(time, stream, cause);
    }

    protected void fireOnTimeout(final long time, final IMediaStream stream, final long code)
    {
        for (final IListener l : listeners) l.onTimeout(time, stream, code);
    }
}
