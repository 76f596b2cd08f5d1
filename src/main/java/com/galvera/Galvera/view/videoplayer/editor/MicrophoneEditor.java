/*
 * Records the microphone onto a track file of the current set while the editor replays its video
 * muted. onAttachedToPlayer clears the target track, rewinds, hides the playback buttons, disables
 * the trimmer and starts a countdown whose finish calls record. record sets up MediaRecorder,
 * wires the timeline's Stop button and starts recorder and playback together. stopRecording is
 * reached from Stop, from the COMPLETED state and from a failed start; it releases the recorder
 * and rebuilds the editor's overlays.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.media.tracks.MediaTrackFactory;
import com.galvera.Galvera.media.tracks.MediaTrackSet;
import com.galvera.Galvera.media.tracks.TrackType;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayListener;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;

/**
 * Overlay that records microphone commentary over the editor's muted video, the way FaceCamEditor
 * records the camera: a 4 s countdown, then the recorder writes the set's microphone track until Stop
 * or the end of the video, and the editor gets its buttons back, with a trimmer if it worked.
 */
public final class MicrophoneEditor extends PlayerOverlay implements OverlayListener {
    private final View root;
    private final TextView countDownText;
    private final MediaTrackSet trackSet;
    private CountDownTimer countdown;
    /**
     * Non-null only between record and stopRecording, which tests it to know whether there is a
     * recorder to stop.
     */
    MediaRecorder recorder;

    public MicrophoneEditor(Context context) {
        super(context);
        this.trackSet = MediaTrackFactory.getCurrent();
        this.root = this.inflate(R.layout.galvera_facecam_countdown);
        this.countDownText = (TextView) this.root.findViewById(R.id.countDown);
    }

    @Override
    public void onAttachedToPlayer(GalveraGenericVideoPlayerView player) {
        super.onAttachedToPlayer(player);
        // Assumes the player is a VideoEditorView; its trimmed flag chooses which microphone track
        // is written.
        final TrackType trackType = ((VideoEditorView) player).hasTrimmedVideo
            ? TrackType.MICROPHONE_TRIMMED : TrackType.MICROPHONE;
        // The old track is deleted before the countdown, so even a take that fails leaves none of
        // the previous audio.
        this.trackSet.deleteTrack(trackType);
        player.pause();
        player.seekTo(0);
        player.getOverlay("editor-playback-buttons").hide();
        // Trimming is off during the countdown and the recording; stopRecording enables it again.
        player.getOverlay("trimmer").disable();
        this.countDownText.setVisibility(View.VISIBLE);
        this.countdown = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, rounded: 2980 ms remaining shows 3.
                countDownText.setText("" + Math.round(millisUntilFinished / 1000.0f));
            }

            @Override
            public void onFinish() {
                // trackType is captured at attach time, so the path matches the track just
                // deleted.
                record(trackSet.getTrackPath(trackType));
            }
        }.start();
    }

    private void record(String outputPath) {
        // Cleared so that a later stopRecording does not cancel a timer that has already finished.
        this.countdown = null;
        this.countDownText.setVisibility(View.GONE);
        try {
            this.recorder = new MediaRecorder();
            this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            this.recorder.setAudioSamplingRate(44100);
            this.recorder.setOutputFile(outputPath);
            // Stop is wired before prepare and start, so the button works from the moment
            // recording begins. Without a timeline, only the COMPLETED state or a failure ends the
            // recording.
            final FaceCamTimeline timeline = (FaceCamTimeline) this.player.getOverlay("facecamtimeline");
            if (timeline != null) {
                timeline.view.findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopRecording();
                    }
                });
            }
            this.recorder.prepare();
            this.recorder.start();
            // The replay plays silent while the microphone records; stopRecording restores full
            // volume.
            this.player.setVolume(0.0f, 0.0f);
            this.player.play();
        } catch (Exception e) {
            // Any setup failure goes through stopRecording, which releases the half-built recorder
            // and restores the editor.
            DeviceLog.error("Microphone recording failed : " + e.getLocalizedMessage());
            stopRecording();
        }
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.State state) {
        super.onStateChanged(player, state);
        // The end of the video ends the recording, as Stop does.
        if (state == GalveraGenericVideoPlayerView.State.COMPLETED) {
            stopRecording();
        }
    }

    /** Ends the countdown or the recording and gives the editor its buttons back; safe to repeat. */
    public void stopRecording() {
        if (this.countdown != null) {
            this.countdown.cancel();
            this.countdown = null;
        }
        // Becomes true only if stop succeeds. MediaRecorder.stop throws a RuntimeException when no
        // valid data was received, for example right after start, and then no trimmer is added for
        // the take.
        boolean recorded = false;
        if (this.recorder != null) {
            try {
                this.recorder.stop();
                recorded = true;
            } catch (RuntimeException ignored) {
            }
            // Released whether or not stop succeeded.
            this.recorder.release();
            this.recorder = null;
        }
        final VideoEditorView editor = (VideoEditorView) this.player;
        // Goes on only while the editor returns this overlay for the name microphone, so once the
        // overlays have been rebuilt, a repeated call ends here.
        if (editor == null || editor.getOverlay(getName()) != this) {
            return;
        }
        editor.pause();
        editor.setVolume(1.0f, 1.0f);
        editor.removeOverlay(this);
        editor.removeOverlay(editor.faceCamTimeline);
        // A new trimmer is added only for a take that stopped without an exception.
        if (recorded) {
            editor.trimmer = new TrimmerView(editor.getContext());
            editor.addOverlay(editor.trimmer);
        }
        // Undoes VideoEditorView.startRecording: the corner control shows again while playing, and
        // the button bar returns.
        editor.controlsOverlay.addVisibleState(GalveraGenericVideoPlayerView.State.STARTED);
        editor.addOverlay(editor.editorButtons);
        editor.addOverlay(editor.playbackButtons);
        editor.seekTo(1);
        editor.getOverlay("editorbuttons").show();
        editor.getOverlay("editor-playback-buttons").show();
        editor.getOverlay("trimmer").enable();
    }

    @Override
    public View getView() {
        return this.root;
    }

    @Override
    public String getName() {
        return "microphone";
    }
}
