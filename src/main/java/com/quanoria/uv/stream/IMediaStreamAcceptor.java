package com.quanoria.uv.stream;

/**
 * Receives the frames and notifications of a media stream.
 */
public interface IMediaStreamAcceptor
{
    /**
     * Audio and video frames come through separate calls. Notifications come through onNotify.
     */
    void onAudioData(MediaData data);

    void onVideoData(MediaData data);

    /**
     * @param data a notification, such as the command message of onMetaData
     */
    void onNotify(Object data);

    /**
     * Called once, when no more data comes.
     */
    void release();
}
