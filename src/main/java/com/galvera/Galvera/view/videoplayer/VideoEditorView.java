/*
 * Extends the player with an editing mode. The constructor adds the trimmer, the corner play/pause
 * control, the centred playback buttons and the button bar. startRecording swaps the bar for a
 * timeline plus a FaceCam or microphone recorder. Permission flags read at construction are
 * refreshed by onPermissionResult, which starts the recorder the tag asks for once its permissions
 * are held. The recorder later restores the bar and buttons itself through the public overlay
 * fields, so those fields are state shared between this view and its recorders.
 */
package com.galvera.Galvera.view.videoplayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.PermissionListener;
import com.galvera.Galvera.view.videoplayer.editor.EditorButtons;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamEditor;
import com.galvera.Galvera.view.videoplayer.editor.FaceCamTimeline;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneEditor;
import com.galvera.Galvera.view.videoplayer.editor.TrimmerView;

/**
 * The replay editor: the video player with its controls, playback buttons, button bar and trimmer,
 * from which FaceCam or microphone commentary is recorded over the replay.
 */
public class VideoEditorView extends GalveraGenericVideoPlayerView implements PermissionListener {
    public boolean hasAudioPermission;
    public boolean hasCameraPermission;
    public boolean hasTrimmedVideo;
    public PlayerOverlay faceCamOverlay;
    public PlayerOverlay faceCamTimeline;
    public PlayerOverlay controlsOverlay;
    public PlayerOverlay editorButtons;
    public PlayerOverlay playbackButtons;
    public TrimmerView trimmer;

    public VideoEditorView(Context context, String videoPath) {
        super(context, videoPath);
        // Read once here; onPermissionResult keeps them current afterwards.
        this.hasAudioPermission = GalveraDevice.hasRecordAudioPermission();
        this.hasCameraPermission = GalveraDevice.hasCameraPermission();
        this.controlsOverlay = new PlayPauseOverlay(context, "controls", false);
        this.playbackButtons = new PlayPauseOverlay(context, "editor-playback-buttons", true);
        this.editorButtons = new EditorButtons(context);
        this.trimmer = new TrimmerView(context);
        addOverlay(this.trimmer);
        addOverlay(this.controlsOverlay);
        addOverlay(this.playbackButtons);
        addOverlay(this.editorButtons);
    }

    /** Records the FaceCam over the replay. */
    public void showFaceCam() {
        startRecording(new FaceCamEditor(getContext(), Boolean.FALSE));
    }

    /** Records the microphone over the replay. */
    public void showMicrophone() {
        startRecording(new MicrophoneEditor(getContext()));
    }

    /** Swaps the button bar for the recording timeline, added first so that the recorder finds its Stop button. */
    private void startRecording(PlayerOverlay recorder) {
        // Keeps the corner control hidden while the video plays during a recording;
        // MicrophoneEditor.stopRecording adds STARTED back.
        this.controlsOverlay.removeVisibleState(State.STARTED);
        removeOverlay(this.editorButtons);
        this.faceCamTimeline = new FaceCamTimeline(getContext());
        addOverlay(this.faceCamTimeline);
        this.faceCamOverlay = recorder;
        addOverlay(recorder);
        // Visibility only follows state changes, so the control is hidden now rather than at the
        // next change.
        this.controlsOverlay.hide();
    }

    @Override
    public void onPermissionResult(String tag, String[] permissions, int[] grantResults) {
        // The loop is bounded by both arrays, so a shorter grantResults can't overrun; permissions
        // other than camera and audio are ignored.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            final boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                this.hasCameraPermission = granted;
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                this.hasAudioPermission = granted;
            }
        }
        // FaceCam needs both camera and audio, while the microphone needs only audio. A denial
        // leaves its flag false and starts nothing, and any other tag only updates the flags.
        if ("onFaceCamButtonClicked".equals(tag) && this.hasCameraPermission && this.hasAudioPermission) {
            showFaceCam();
        } else if ("onMicrophoneButtonClicked".equals(tag) && this.hasAudioPermission) {
            showMicrophone();
        }
    }
}
