/*
 * Adapts the player's codec-helper calls to an in-process MediaEngine. createStreamingMediaPlayer
 * builds and starts the engine with whatever surface was stored before it, so setSurface must come
 * first. After that, enqueue, play and pause, position and buffer queries are forwarded to the
 * engine, and each returns a fixed default while no engine exists. The engine reports back through
 * the on... methods, which relay to the listener given to setOnStreamPropertiesChange and record
 * the last reported video bitrate. releasePlayer and onError drop the engine, so a later create
 * builds a fresh one.
 */
package com.akamai.media;

import android.util.Log;
import android.view.Surface;

import com.akamai.media.decoder.MediaBuffer;
import com.akamai.media.decoder.MediaEngine;
import com.akamai.media.hls.PlayingSegmentInfo;

/**
 * MediaCodecHelper is an implementation IPlayerCodecHelper interface that uses
 * a MediaEngine to play the content.
 */

public class MediaCodecHelper implements IPlayerCodecHelper {
    private final String TAG = "MediaCodecHelper";
    private MediaEngine _mediaEngine;
    private Surface _surface;
    private IStreamPropertiesChange mEventsListener;
    /**
     * Holds the bitrate passed to onVideoPropertiesChange, despite its name, and stays 0 until the
     * first report.
     */
    private int _lastQualityIndex = 0;

    public MediaCodecHelper() {

    }

    @Override
    public void initEventCallbacks() {
        Log.d(TAG, "initEventCallbacks");
        //Nothing to do
    }

    @Override
    public boolean initNativeEngine() {
        Log.d(TAG, "initNativeEngine");
        //Nothing to do
        return true;
    }

    @Override
    public void setOnStreamPropertiesChange(IStreamPropertiesChange eventsListener) {
        Log.d(TAG, "setOnStreamPropertiesChange");
        mEventsListener = eventsListener;
    }

    @Override
    public void setSurface(Surface surface) {
        Log.d(TAG, "setSurface");
        _surface = surface;
    }

    @Override
    public boolean createStreamingMediaPlayer() {
        Log.d(TAG, "createStreamingMediaPlayer");
        //Instantiate the media engine
        if (_mediaEngine == null) {
            _mediaEngine = new MediaEngine(this, _surface);
            _mediaEngine.start();
        }
        return true;
    }

    @Override
    public int getBufferInQueue() {
        if (_mediaEngine != null) {
            return _mediaEngine.getBufferCount();
        } else {
            // With no engine the queue depth is reported as the largest int rather than 0.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void setPlayingPauseState(boolean play) {
        Log.d(TAG, "setPlayingPauseState: " + play);
        if (_mediaEngine != null) {
            _mediaEngine.setMediaState(play ? MediaEngine.MEDIA_STATE_PLAYING : MediaEngine.MEDIA_STATE_PAUSED);
        }
    }

    @Override
    public boolean enqueueBuffer(String segmentUrl, byte[] segmentData, boolean isDiscontinuity, boolean isFormatChange, int bitrate, boolean isLastSegment, int segmentPosition, int segmentOffset) {
        Log.d(TAG, "enqueueBuffer: " + segmentUrl);
        if (_mediaEngine != null) {
            // Every segment is wrapped as a combined audio-video buffer that carries its position,
            // bitrate and offset. True is returned even when there is no engine and the data is
            // dropped.
            _mediaEngine.enqueueBuffer(new MediaBuffer(segmentData, segmentUrl, isDiscontinuity, isFormatChange, isLastSegment, MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO, segmentPosition, bitrate, segmentOffset));
        }
        return true;
    }

    @Override
    public long getTimePosition() {
        if (_mediaEngine != null)
            return _mediaEngine.masterSampleTime;
        else
            return 0;
    }

    @Override
    public boolean isResettingTimestamps() {
        // Always true for this helper, whatever the engine state.
        return true;
    }

    @Override
    public void clearBuffer() {
        Log.d(TAG, "clearBuffer");
        if (_mediaEngine != null) {
            // The engine is paused before its buffers are cleared, and it stays paused until
            // setPlayingPauseState(true) is called.
            _mediaEngine.setMediaState(MediaEngine.MEDIA_STATE_PAUSED);
            _mediaEngine.clearBuffers();
        }
    }

    @Override
    public int getBitrateOfLastSegmentPushed() {
        // Reports the bitrate last given to onVideoPropertiesChange, not the bitrate passed to
        // enqueueBuffer.
        return _lastQualityIndex;
    }

    @Override
    public boolean isRebuffering() {
        Log.d(TAG, "isRebuffering");
        return ((_mediaEngine != null) && (_mediaEngine.isRebuffering()));
    }

    @Override
    public int getCurrentPosition(PlayingSegmentInfo playingSegment) {
        if (_mediaEngine != null) {
            // The path is only overwritten when an engine exists; otherwise it keeps the caller's
            // value. For example, with no engine and a path still null, the result is -1.
            playingSegment.path = _mediaEngine.getCurrentSegmentURL();
        }
        playingSegment.offset = 0;
        return playingSegment.path != null ? 0 : -1;
    }

    @Override
    public boolean isAudioOnly() {
        Log.d(TAG, "isAudioOnly");
        //We suppose that content is audio only if surface is not set
        return (_surface == null);
    }

    @Override
    public boolean isSurfaceAvailable() {
        Log.d(TAG, "isSurfaceAvailable");
        return _surface != null;
    }

    @Override
    public void releasePlayer() {
        Log.d(TAG, "releasePlayer");
        if (_mediaEngine != null) {
            _mediaEngine.terminate();
            // Clearing the reference lets createStreamingMediaPlayer build and start a new engine.
            _mediaEngine = null;
        }
    }

    @Override
    public void shutdownNativeMediaEngine() {
        Log.d(TAG, "shutdownNativeMediaEngine");
        //Nothing to do
    }

    @Override
    public void close() {
        Log.d(TAG, "close");
        // Only the listener is detached; the engine keeps running, and later video callbacks still
        // update the stored bitrate.
        mEventsListener = null;
    }

    @Override
    public int onVideoPropertiesChange(int width, int height, int frameRate, int bitrate) {
        Log.d(TAG, "onVideoPropertiesChange");
        if (mEventsListener != null) {
            mEventsListener.onVideoPropertiesChange(width, height, frameRate, bitrate);
        }
        // The bitrate is recorded even when no listener is set.
        _lastQualityIndex = bitrate;
        return 0;
    }

    @Override
    public int onAudioPropertiesChange(int channelCount, int sampleRate, int profile) {
        Log.d(TAG, "onAudioPropertiesChange");
        if (mEventsListener != null) {
            mEventsListener.onAudioPropertiesChange(channelCount, sampleRate, profile);
        }
        return 0;
    }

    @Override
    public int onStartBuffering() {
        Log.d(TAG, "onStartBuffering");
        if (mEventsListener != null) {
            mEventsListener.onStartBuffering();
        }
        return 0;
    }

    @Override
    public int onEndBuffering() {
        Log.d(TAG, "onEndBuffering");
        if (mEventsListener != null) {
            mEventsListener.onEndBuffering();
        }
        return 0;
    }

    @Override
    public int onPlaybackFinished() {
        Log.d(TAG, "onPlaybackFinished");
        if (mEventsListener != null) {
            mEventsListener.onPlaybackFinished();
        }
        return 0;
    }

    public int onError() {
        Log.d(TAG, "onError");
        if (mEventsListener != null) {
            mEventsListener.onError();
        }
        // The listener is told first, then the engine is paused, cleared and terminated, so all
        // queries return their no-engine defaults until createStreamingMediaPlayer runs again.
        clearBuffer();
        releasePlayer();
        return 0;
    }
}
