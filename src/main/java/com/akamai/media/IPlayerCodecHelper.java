package com.akamai.media;

import android.view.Surface;

import com.akamai.media.hls.PlayingSegmentInfo;

/**
 * A decoding back end of the hardware-advanced player: it takes the downloaded segments, plays
 * them to a Surface and reports back through the on* callbacks.
 */
public interface IPlayerCodecHelper {
    void initEventCallbacks();

    boolean initNativeEngine();

    void setOnStreamPropertiesChange(IStreamPropertiesChange eventsListener);

    void setSurface(Surface surface);

    boolean createStreamingMediaPlayer();

    int getBufferInQueue();

    void setPlayingPauseState(boolean play);

    /**
     * @param isDiscontinuity first buffer after a segment change or a seek
     * @param isFormatChange first buffer after a bitrate switch or a forced format change
     * @param bitrate bitrate of the segment's variant
     * @param isLastSegment last segment of the stream
     * @param segmentPosition position of the segment in seconds
     * @param segmentOffset offset of the segment in seconds
     */
    boolean enqueueBuffer(String segmentUrl, byte[] segmentData, boolean isDiscontinuity, boolean isFormatChange,
            int bitrate, boolean isLastSegment, int segmentPosition, int segmentOffset);

    long getTimePosition();

    boolean isResettingTimestamps();

    void clearBuffer();

    int getBitrateOfLastSegmentPushed();

    boolean isRebuffering();

    int getCurrentPosition(PlayingSegmentInfo playingSegment);

    boolean isAudioOnly();

    boolean isSurfaceAvailable();

    void releasePlayer();

    void shutdownNativeMediaEngine();

    void close();

    int onVideoPropertiesChange(int width, int height, int frameRate, int bitrate);

    int onAudioPropertiesChange(int channelCount, int sampleRate, int profile);

    int onStartBuffering();

    int onEndBuffering();

    int onPlaybackFinished();
}
