/*
 * Routes codec-helper calls into the androidsdk-native library, where almost every operation is a
 * native method. The only Java logic is enqueueBuffer, which forwards to a private native
 * overload, and the on... callbacks, which the native layer calls and which relay events to the
 * listener set by setOnStreamPropertiesChange. If loading the library fails, the error is only
 * printed and the class still loads, so the first native call throws UnsatisfiedLinkError.
 */
package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.PlayingSegmentInfo;

/**
 * IPlayerCodecHelper implementation backed by the androidsdk-native library.
 */

class NativeMediaPlayerHelper implements IPlayerCodecHelper {

    static {
        try {
            // Runs once, when the class is initialized, before any native method can be bound.
            System.loadLibrary("androidsdk-native");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }


    /**
     * Stays null until setOnStreamPropertiesChange and after close, and while it is null every
     * callback does nothing except return 0.
     */
    private IStreamPropertiesChange mEventsListener;

    @Override
    public void setOnStreamPropertiesChange(IStreamPropertiesChange eventsListener) {
        mEventsListener = eventsListener;
    }

    @Override
    public boolean isResettingTimestamps() {
        // False here, while the MediaEngine-based helper always returns true.
        return false;
    }

    @Override
    public boolean enqueueBuffer(String segmentUrl, byte[] segmentData, boolean isDiscontinuity, boolean isFormatChange, int bitrate, boolean isLastSegment, int segmentPosition, int segmentOffset) {
        // The segmentOffset argument is not passed to the native layer.
        return enqueueBuffer(segmentUrl, segmentData, isDiscontinuity, isFormatChange, bitrate, isLastSegment, segmentPosition);
    }

    /**
     * The seven-argument native entry point that the public eight-argument method calls.
     */
    private native boolean enqueueBuffer(String segmentUrl, byte[] segmentData, boolean isDiscontinuity, boolean isFormatChange, int bitrate, boolean isLastSegment, int segmentPosition);

    @Override
    public native void initEventCallbacks();

    @Override
    public native boolean initNativeEngine();

    @Override
    public native void setSurface(Surface surface);

    @Override
    public native boolean createStreamingMediaPlayer();

    @Override
    public native int getBufferInQueue();

    @Override
    public native void setPlayingPauseState(boolean play);

    @Override
    public native long getTimePosition();

    @Override
    public native void clearBuffer();

    @Override
    public native int getBitrateOfLastSegmentPushed();

    @Override
    public native boolean isRebuffering();

    @Override
    public native int getCurrentPosition(PlayingSegmentInfo playingSegment);

    @Override
    public native boolean isAudioOnly();

    @Override
    public native boolean isSurfaceAvailable();

    @Override
    public native void releasePlayer();

    @Override
    public native void shutdownNativeMediaEngine();

    //Callbacks from native level

    @Override
    public int onVideoPropertiesChange(int width, int height, int frameRate, int bitrate) {
        // Returns 0 to the native caller whether or not a listener received the event.
        if (mEventsListener != null) {
            mEventsListener.onVideoPropertiesChange(width, height, frameRate, bitrate);
        }
        return 0;
    }

    @Override
    public int onAudioPropertiesChange(int channelCount, int sampleRate, int profile) {
        if (mEventsListener != null) {
            mEventsListener.onAudioPropertiesChange(channelCount, sampleRate, profile);
        }
        return 0;
    }

    @Override
    public int onStartBuffering() {
        if (mEventsListener != null) {
            mEventsListener.onStartBuffering();
        }

        return 0;
    }

    @Override
    public int onEndBuffering() {
        if (mEventsListener != null) {
            mEventsListener.onEndBuffering();
        }
        return 0;
    }

    @Override
    public int onPlaybackFinished() {
        if (mEventsListener != null) {
            mEventsListener.onPlaybackFinished();
        }
        return 0;
    }

    @Override
    public void close() {
        // Only the listener is detached; native playback is stopped separately through
        // releasePlayer and shutdownNativeMediaEngine.
        mEventsListener = null;
    }

}
