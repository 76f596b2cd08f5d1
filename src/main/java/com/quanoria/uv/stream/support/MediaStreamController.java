package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Media streaming controller that respects audio and video timestamps.
 *
 */
public final class MediaStreamController
    extends AbstractMediaStreamController
{
    /**
     * Maximum buffered media time in ms; play maps negative values to Long.MAX_VALUE.
     */
    private AtomicLong playLimit = new AtomicLong(0);

    private AtomicInteger bufferTime = new AtomicInteger(500);

    private AtomicInteger audioDelay = new AtomicInteger(0);

    private AtomicInteger videoDelay = new AtomicInteger(0);

    private AtomicInteger timeout = new AtomicInteger(5000);

    private AtomicInteger firstFrameRtime = new AtomicInteger(100);

    private ScheduledExecutorService scheduler = null;

    private boolean ownsScheduler = false;

    private long startTime = 0L;

    private ScheduledFuture<?> scheduledTask = null;

    private IMediaStream currentStream = null;

    private BufferedListener listener = null;

    /**
     * Constructor.
     */
    public MediaStreamController()
    {
        this(500, 1000, 1000);
    }

    /**
     * Constructor.
     *
     * @param bufferTime
     *    buffer time in milliseconds
     * @param audioDelay
     *    audio delay
     * @param videoDelay
     *    video delay
     */
    public MediaStreamController(final int bufferTime,
                                 final int audioDelay,
                                 final int videoDelay)
    {
        this(bufferTime, audioDelay, videoDelay, null);
    }

    /**
     * Constructor.
     *
     * @param bufferTime
     *    buffer time in milliseconds
     * @param audioDelay
     *    audio delay
     * @param videoDelay
     *    video delay
     * @param scheduler
     *    scheduler to use; {@code null} creates an own one
     */
    public MediaStreamController(final int                   bufferTime,
                                 final int                   audioDelay,
                                 final int                   videoDelay,
                                 final ScheduledExecutorService scheduler)
    {
        super();

        this.bufferTime.set(bufferTime);
        this.setAudioDelay(audioDelay);
        this.setVideoDelay(videoDelay);
        this.setScheduler(scheduler);
    }

    private final long elapsedTime()
    {
        // Elapsed time stays 0 until play first sets startTime.
        return startTime > 0 ? (System.currentTimeMillis() - startTime) : 0;
    }

    private final boolean canRetrieve(final BufferedListener listener,
                                      final long             playLimit,
                                      final long             bufferTime,
                                      final long             currentTime)
    {
        // *** allow at maximum "play limit" milliseconds to become buffered
        if (listener.getAudioTime() > playLimit)
        {
            return false;
        }

        if (listener.getVideoTime() > playLimit)
        {
            return false;
        }

        // *** make sure at most "bufferTime" milliseconds of data would be in
        // pending task
        return (listener.getLastScheduled() - currentTime) < bufferTime ?
                    true : false;
    }

    private void cancelTask()
    {
        if (scheduledTask != null)
        {
            // Cancel does not interrupt a run already in progress.
            scheduledTask.cancel(false);
        }

        scheduledTask = null;
    }

    /**
     * Starts playing the given stream.
     *
     * @param stream
     *    stream to be played
     * @param playLimit
     *    play limit (in milliseconds); {@code negative value} means
     *    "unlimited"
     */
    @Override
    public void play(final IMediaStream stream, final long playLimit)
    {
        if (startTime == 0)
        {
            startTime = System.currentTimeMillis();
        }

        this.playLimit.set(playLimit < 0 ? Long.MAX_VALUE : playLimit);

        if (stream == null)
        {
            return;
        }

        if (currentStream == null)
        {
            // The first play also sends a start event with no stream.
            fireOnStart(elapsedTime(), null);
        }

        if (currentStream != stream)
        {
            cancelTask();

            currentStream = stream;

            // A new listener keeps the old one so the first frames of the new stream can line up
            // with where the old stream's audio and video ended.
            listener      = new BufferedListener(listener);

            fireOnStart(elapsedTime(), stream);
        }

        // *** a repeated play replaces the running task
        cancelTask();

        scheduledTask =
            scheduler.scheduleAtFixedRate(
                new Runnable() {
                    public void run()
                    {
                        // One timestamp is used for the whole pull loop.
                        final long currentTime = System.currentTimeMillis();

                        do
                        {
                            // *** nothing else to do
                            if (!canRetrieve(listener,
                                             MediaStreamController.this.playLimit.get(),
                                             bufferTime.get(),
                                             currentTime))
                            {
                                break;
                            }
                        }
                        while (stream.retrieve(listener));

                        // *** still working
                        if (!listener.isTaskDone())
                        {
                            return;
                        }

                        // *** nothing pending, tell the observers that the
                        // stream has stopped

                        if (listener.hasError())
                        {
                            // On an error or timeout the task keeps running and fires no stop
                            // event.
                            return; // exception already fired by listener
                        }

                        if (listener.hasLag(timeout.get()))
                        {
                            return; // timeout already fired by listener
                        }

                        // Stops only when every delivery has run and there was neither error nor
                        // lag.
                        cancelTask();

                        fireOnStop(elapsedTime(), stream);
                    }
                },
                0,
                50,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Releases the resources allocated by this object.
     */
    @Override
    public void release()
    {
        cancelTask();

        if (ownsScheduler && scheduler != null)
        {
            scheduler.shutdown();
        }

        fireOnStop(elapsedTime(), null);
        fireOnRelease(elapsedTime());

        super.release();
    }

    /**
     * Sets audio delay.
     *
     * @param audioDelay
     *    audio delay (time in milliseconds that an audio frame is delayed
     *    relative to audio timestamp)
     */
    public void setAudioDelay(final int audioDelay)
    {
        this.audioDelay.set(audioDelay);
    }

    public void setFirstMediaFrameRtime(final int rtime)
    {
        this.firstFrameRtime.set(rtime);
    }

    public void setScheduler(final ScheduledExecutorService scheduler)
    {
        this.scheduler = scheduler == null ?
                             Executors.newSingleThreadScheduledExecutor() :
                             scheduler;

        // Only a scheduler made here is shut down in release.
        this.ownsScheduler = scheduler == null;
    }

    public void setTimeout(final int timeout)
    {
        this.timeout.set(timeout);
    }

    /**
     * Sets video delay.
     *
     * @param videoDelay
     *    video delay (time in milliseconds that a video frame is delayed
     *    relative to video timestamp)
     */
    public void setVideoDelay(final int videoDelay)
    {
        this.videoDelay.set(videoDelay);
    }

    class BufferedListener
        extends IMediaStream.ListenerAdapter
        implements IMediaStream.IListener
    {
        /**
         * Absolute timestamp of the first audio frame.
         */
        private long audioStart = 0;

        /**
         * Relative timestamp of the currently played audio frame.
         */
        private long audioTime  = 0;

        /**
         * Absolute timestamp of the first video frame.
         */
        private long videoStart = 0;

        /**
         * Relative timestamp of the currently played video frame.
         */
        private long videoTime  = 0;

        /**
         * Timestamp of the most recently submitted task.
         */
        private long lastScheduled = 0;

        /**
         * The scheduled delivery task that is due last.
         */
        private ScheduledFuture<?> pendingTask = null;

        /**
         * The unrecoverable exception that occurred during the retrieval of
         * media data.
         */
        private Exception error = null;

        private long lastTimeout = 0L;

        private final BufferedListener previous;

        public BufferedListener(final BufferedListener previous)
        {
            super();

            this.previous = previous;
        }

        public final long getAudioTime()
        {
            return audioTime;
        }

        public boolean hasLag(final long timeout)
        {
            // Lag means a timeout came more than timeout ms after the last scheduled frame.
            return (lastScheduled + timeout) < lastTimeout;
        }

        public final long getVideoTime()
        {
            return videoTime;
        }

        public final long getLastScheduled()
        {
            return lastScheduled;
        }

        public boolean isTaskDone()
        {
            return pendingTask == null ? true : pendingTask.isDone();
        }

        public boolean hasError()
        {
            return (error == null ? false : true);
        }

        /**
         * {@inheritDoc}
         */
        public void onAudioData(final MediaData data)
        {
            final long currentTime = System.currentTimeMillis();

            final int delay = audioDelay.get();

            if (audioStart == 0)
            {
                audioStart = currentTime;
                audioTime  = 0;

                if (previous != null)
                {
                    // The first frame of a new stream gets a start offset, plus how far the old
                    // stream's video was ahead, so audio does not start before it.
                    data.rtime = firstFrameRtime.get();

                    if (previous.videoTime > previous.audioTime)
                    {
                        data.rtime += (previous.videoTime - previous.audioTime);
                    }
                }
            }
            else
            {
                // Audio time is the sum of the frame deltas since this listener's first audio
                // frame.
                audioTime += data.rtime;
            }

            // *** aligning audio
            data.timestamp = audioTime;

            // Wait until start plus media time plus delay, one ms early and never negative; e.g.
            // delay 1000, 200 ms in, frame at 300 ms gives 1099.
            final long delta =
                Math.max(((delay + audioStart + audioTime) -
                          currentTime) - 1, 0);

            final ScheduledFuture<?> task =
                scheduler.schedule(
                    new Runnable()
                    {
                        public void run()
                        {
                            fireOnAudioData(elapsedTime(), data);
                        }
                    },
                    delta,
                    TimeUnit.MILLISECONDS);

            // *** keep the delivery that is due last
            if (pendingTask == null || task.compareTo(pendingTask) >= 0)
            {
                pendingTask = task;
            }

            // *** time the scheduled frame is due, less the delay
            lastScheduled = currentTime + ((int) delta - delay);
        }

        /**
         * {@inheritDoc}
         */
        public void onEnd(long timestamp)
        {
            // *** nothing to do
        }

        /**
         * {@inheritDoc}
         */
        public void onException(final long timestamp, final Exception cause)
        {
            error = cause;
            
            fireOnException(timestamp, currentStream, cause);
        }
        
        /**
         * {@inheritDoc}
         */
        public void onTimeout(final long timestamp, final long code)
        {
            // Remembered so hasLag can compare it with the last scheduled frame.
            lastTimeout = System.currentTimeMillis();

            fireOnTimeout(timestamp, currentStream, code);
        }
        
        /**
         * {@inheritDoc}
         */
        public void onVideoData(final MediaData data)
        {
            final long currentTime = System.currentTimeMillis();

            final int delay = videoDelay.get();

            if (videoStart == 0)
            {
                videoStart = currentTime;
                videoTime  = 0;

                if (previous != null)
                {
                    data.rtime = firstFrameRtime.get();

                    // Mirrors audio: video waits for the extra time the old stream's audio ran
                    // past its video.
                    if (previous.videoTime < previous.audioTime)
                    {
                        data.rtime += (previous.audioTime - previous.videoTime);
                    }
                }
            }
            else
            {
                videoTime += data.rtime;
            }

            // *** aligning video
            data.timestamp = videoTime;

            // Same timing as audio but with the video delay; of either kind, the task due last is
            // kept in pendingTask.
            final long delta =
                Math.max(((delay + videoStart + videoTime) - currentTime) - 1,
                         0);

            final ScheduledFuture<?> task =
                scheduler.schedule(
                    new Runnable()
                    {
                        public void run()
                        {
                            fireOnVideoData(elapsedTime(), data);
                        }
                    },
                    delta,
                    TimeUnit.MILLISECONDS);

            if (pendingTask == null || task.compareTo(pendingTask) >= 0)
            {
                pendingTask = task;
            }

            // *** time the scheduled frame is due, less the delay
            lastScheduled = currentTime + ((int) delta - delay);
        }
    }
}
