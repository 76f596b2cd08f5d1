package com.galvera.Galvera.media.tracks;

/** The tracks of one replay: the game video, and the camera and microphone takes, whole or trimmed. */
public enum TrackType {
    /**
     * Each name in lower case is a track's file name, so renaming a constant renames its file.
     */
    VIDEO, CAMERA, CAMERA_TRIMMED, MICROPHONE, MICROPHONE_TRIMMED
}
