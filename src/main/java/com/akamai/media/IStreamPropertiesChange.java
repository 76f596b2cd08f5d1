package com.akamai.media;

/**
 * Receives the stream properties and playback state that an IPlayerCodecHelper reports.
 */
public interface IStreamPropertiesChange {
    int onVideoPropertiesChange(int width, int height, int frameRate, int bitrate);

    int onAudioPropertiesChange(int channelCount, int sampleRate, int profile);

    int onStartBuffering();

    int onEndBuffering();

    int onPlaybackFinished();

    int onError();
}
