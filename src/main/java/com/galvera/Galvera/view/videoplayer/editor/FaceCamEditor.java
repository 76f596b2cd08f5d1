/*
 * Records front-camera video with microphone audio while the editor's video plays. Attaching to a
 * player opens the front camera, deletes earlier camera and microphone tracks, locks the screen
 * rotation and sizes a preview box. It then runs a four-second countdown whose finish configures a
 * MediaRecorder that writes to the track set's camera path and starts playback. stopRecording
 * undoes all of this and restores the editor's trimmer, buttons and playback overlays. It runs
 * from the timeline's stop button, on playback completion, on any activity pause and when setup
 * throws. The camera and output path are static fields shared by every instance.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.CurrentActivity;
import com.galvera.Galvera.facecam.CameraUtils;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.media.tracks.MediaTrackFactory;
import com.galvera.Galvera.media.tracks.MediaTrackSet;
import com.galvera.Galvera.media.tracks.TrackType;
import com.galvera.Galvera.view.videoplayer.CameraPreview;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.OverlayListener;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;

@SuppressLint({ "NewApi" })
public final class FaceCamEditor extends FaceCamOverlayBase
implements Application.ActivityLifecycleCallbacks, OverlayListener {
    // Full-size holder returned by getView. Its parent, known once the player has added it, also
    // hosts the countdown view.
    private RelativeLayout root;
    private CameraPreview cameraPreview;
    private RelativeLayout previewContainer;
    private Camera.CameraInfo cameraInfo;
    static Camera camera;
    static String outputPath;
    MediaRecorder recorder;
    private int previewWidth;
    private int previewHeight;
    // -1 matches no rotation, so the first attach always pushes the display orientation to the
    // camera.
    private int displayOrientation = -1;
    // Orientation hint in degrees handed to the recorder. It stays -1 when no current activity is
    // found at attach.
    int recordingRotation = -1;
    private Activity activity = null;
    private Application application = null;
    private Camera.Size previewSize = null;
    Camera.Size videoSize = null;
    MediaTrackSet trackSet = null;
    // When true, the player's volume is left on during recording. Otherwise playback is muted
    // until stopRecording restores it.
    boolean trimmed = false;
    View stopButton;
    private CountDownTimer countdown;
    private View countdownView;

    // trimOverride is unboxed into trimmed, so passing null throws NullPointerException. The track
    // set is fetched once here and reused for every delete and path lookup.
    public FaceCamEditor(Context context, Boolean trimOverride) {
        super(context);
        this.root = new RelativeLayout(context);
        this.trimmed = trimOverride;
        this.trackSet = MediaTrackFactory.getCurrent();
    }

    @Override
    protected final void onTouch(MotionEvent motionEvent) {
        // After the base class handles the touch, the current origin is reported to FaceCam
        // together with the track set.
        super.onTouch(motionEvent);
        FaceCam.reportCorner(this.origin, this.trackSet);
    }

    @Override
    public final void onAttachedToPlayer(GalveraGenericVideoPlayerView player) {
        super.onAttachedToPlayer(player);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.root.setLayoutParams(rootParams);
        // The parent exists only once the player has placed root. Without it, or without a front
        // camera, attaching does nothing more than set the layout params.
        final RelativeLayout parent = (RelativeLayout) this.root.getParent();
        if (parent != null) {
            this.cameraInfo = new Camera.CameraInfo();
            camera = CameraUtils.openFrontCamera(this.cameraInfo);
            if (camera != null) {
                // Earlier recordings are cleared from whichever pair of tracks, trimmed or
                // untrimmed, the editor is working on.
                if (((VideoEditorView) this.player).hasTrimmedVideo) {
                    this.trackSet.deleteTrack(TrackType.MICROPHONE_TRIMMED);
                    this.trackSet.deleteTrack(TrackType.CAMERA_TRIMMED);
                } else {
                    this.trackSet.deleteTrack(TrackType.MICROPHONE);
                    this.trackSet.deleteTrack(TrackType.CAMERA);
                }
                this.activity = CurrentActivity.getActivity();
                if (this.activity != null) {
                    this.application = this.activity.getApplication();
                    if (this.application != null) {
                        // Registering on the Application lets onActivityPaused end the recording,
                        // and stopRecording unregisters it.
                        this.application.registerActivityLifecycleCallbacks(this);
                    }
                }
                // The success flag is reset so stopRecording adds a trimmer only if this
                // recording's recorder.stop succeeds.
                CameraPreview.setSuccessRecording(false);
                this.player.pause();
                // Playback is parked at the start, and the playback buttons and trimmer are set
                // aside until stopRecording brings them back.
                this.player.seekTo(0);
                this.player.getOverlay("editor-playback-buttons").hide();
                this.player.getOverlay("trimmer").disable();

                this.root.removeAllViews();
                RelativeLayout boxView = (RelativeLayout) this.inflate(
                  R.layout.galvera_video_facecam_editor);
                this.root.addView(boxView);
                this.setBox(boxView);
                // With density 2.0, tenDp is 20, giving padding 20, 20, 20, 100 and a 20-pixel
                // margin on every side.
                int tenDp = (int) (10.0f * this.context.getResources().getDisplayMetrics().density);
                this.padding = new Rect(tenDp, tenDp, tenDp, tenDp * 5);
                this.margin = new Rect(tenDp, tenDp, tenDp, tenDp);
                this.frame.setPadding(this.padding.left, this.padding.top, this.padding.right,
                  this.padding.bottom);
                this.root.requestLayout();
                this.root.invalidate();

                // Preview and recording sizes are picked separately by the true/false flag and may
                // differ.
                this.previewSize = CameraUtils.pickPreviewSize(camera, true);
                this.videoSize = CameraUtils.pickPreviewSize(camera, false);

                if (this.activity != null) {
                    int degrees = 0;

                    // Lock the screen to its current rotation while recording
                    switch (this.activity.getWindowManager().getDefaultDisplay()
                                          .getRotation()) {
                        // Each case locks the matching orientation so the recording's rotation
                        // stays valid until stopRecording resets it.
                        case Surface.ROTATION_0:
                            this.activity.setRequestedOrientation(
                              ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            this.activity.setRequestedOrientation(
                              ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            this.activity.setRequestedOrientation(
                              ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            this.activity.setRequestedOrientation(
                              ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            degrees = 270;
                            break;
                    }

                    int actualRotation;

                    // The front camera's preview is mirrored, so the
                    // angle is summed and then negated. For example, with orientation 270 and
                    // degrees 90, the sum is 0 and the result is 0. For the back camera with
                    // orientation 90 and degrees 90, the result is 0.
                    if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        actualRotation = (this.cameraInfo.orientation + degrees) % 360;
                        actualRotation = (360 - actualRotation) % 360;
                    } else {
                        actualRotation = ((this.cameraInfo.orientation - degrees) + 360) % 360;
                    }

                    int recordingRotateDegrees = actualRotation;

                    // The recorder gets the unmirrored angle. A front camera with orientation 270
                    // at rotation 0 gives actualRotation (360 - 270) % 360 = 90, so the hint
                    // becomes (360 - 90) % 360 = 270.
                    if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        recordingRotateDegrees = (360 - recordingRotateDegrees) % 360;
                    }

                    // Display orientation and picture rotation are pushed to the camera only when
                    // the angle differs from the last one applied.
                    if (this.displayOrientation != actualRotation) {
                        camera.setDisplayOrientation(actualRotation);

                        Camera.Parameters tempParams = camera.getParameters();
                        tempParams.setRotation(actualRotation);
                        camera.setParameters(tempParams);
                        this.displayOrientation = actualRotation;
                    }

                    this.recordingRotation = recordingRotateDegrees;
                }

                // Parameters are read after any rotation change and handed, with the chosen
                // preview size, to CameraPreview when one is created.
                Camera.Parameters params = camera.getParameters();
                params.setPreviewSize(this.previewSize.width, this.previewSize.height);

                // A preview is built only when none exists. stopRecording nulls it, so the next
                // attach builds a new one.
                if (this.cameraPreview == null) {
                    this.cameraPreview = new CameraPreview(this.context, camera, params);
                    // Media-overlay Z order places this SurfaceView above the video player's
                    // surface.
                    this.cameraPreview.setZOrderMediaOverlay(true);
                    this.setPreview(this.cameraPreview);
                }

                this.previewContainer = (RelativeLayout) this.root.findViewById(
                  R.id.galveraFaceCamVideoEditor);
                this.previewContainer.addView(this.cameraPreview);

                ViewGroup.LayoutParams previewLayoutParams =
                  this.previewContainer.getLayoutParams();
                // The base box size comes from the layout's own params. Only one side is scaled by
                // the preview aspect ratio: height in landscape, width in portrait.
                this.previewWidth = previewLayoutParams.width;
                this.previewHeight = previewLayoutParams.height;
                boolean isLandscape = this.context.getResources().getConfiguration()
                                        .orientation == Configuration.ORIENTATION_LANDSCAPE;
                float scaleFactor = FaceCam.aspectRatio(this.previewSize.width, this.previewSize.height, false);

                if (isLandscape) {
                    this.previewHeight = (int) (this.previewHeight * scaleFactor);
                } else {
                    this.previewWidth = (int) (this.previewWidth * scaleFactor);
                }

                previewLayoutParams.height = this.previewHeight;
                previewLayoutParams.width = this.previewWidth;
                this.previewContainer.setLayoutParams(previewLayoutParams);

                // The previously saved box position is restored.
                this.setOrigin(FaceCam.loadSavedOrigin());

                final RelativeLayout faceCamCountdownView =
                  (RelativeLayout) this.inflate(R.layout.galvera_facecam_countdown);
                // The countdown overlay goes into root's parent, not root, so onFinish and
                // stopRecording remove it from there.
                parent.addView(faceCamCountdownView);
                this.countdownView = faceCamCountdownView;

                final TextView countDownText =
                  (TextView) faceCamCountdownView.findViewById(R.id.countDown);
                countDownText.setVisibility(View.VISIBLE);

                // Raising root keeps the preview box above the countdown view just added to the
                // same parent.
                this.root.bringToFront();

                final FaceCamTimeline timeline = (FaceCamTimeline) this.player.getOverlay("facecamtimeline");
                // Count down before the recorder is started
                this.countdown = new CountDownTimer(4000, 1000) {
                    int secondsLeft = 0;

                    @Override
                    public final void onTick(long millisUntilFinished) {
                        if (countDownText != null && Math.round((float) millisUntilFinished) != this.secondsLeft) {
                            // Millis are divided by 1000 and truncated by the int cast, so 2997 ms
                            // becomes 2.997 and shows 2.
                            this.secondsLeft = (int) (Math.round((float) millisUntilFinished) / 1000.0f);
                            countDownText.setText("" + this.secondsLeft);
                        }
                    }

                    @Override
                    public final void onFinish() {
                        try {
                            if (camera != null && FaceCamEditor.this.trackSet != null) {
                                // The camera must be unlocked before MediaRecorder can use it.
                                // MediaRecorder needs its sources set before the output format,
                                // and the format set before the size and encoders.
                                camera.unlock();
                                FaceCamEditor.this.recorder = new MediaRecorder();
                                FaceCamEditor.this.recorder.setCamera(camera);
                                FaceCamEditor.this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                                FaceCamEditor.this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                FaceCamEditor.this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                FaceCamEditor.this.recorder.setVideoSize(
                                  FaceCamEditor.this.videoSize.width, FaceCamEditor.this.videoSize.height);
                                FaceCamEditor.this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                                FaceCamEditor.this.recorder.setAudioEncoder(
                                  MediaRecorder.AudioEncoder.HE_AAC);
                                // Audio is sampled at 44100 Hz. The orientation hint tags the file
                                // with recordingRotation rather than rotating the frames.
                                FaceCamEditor.this.recorder.setAudioSamplingRate(44100);
                                FaceCamEditor.this.recorder.setOrientationHint(
                                  FaceCamEditor.this.recordingRotation);

                                // Tracks are deleted again just before the output path is taken,
                                // so the path is looked up only after the matching track has been
                                // cleared.
                                if (((VideoEditorView) FaceCamEditor.this.player).hasTrimmedVideo) {
                                    FaceCamEditor.this.trackSet.deleteTrack(TrackType.MICROPHONE_TRIMMED);
                                } else {
                                    FaceCamEditor.this.trackSet.deleteTrack(TrackType.MICROPHONE);
                                }

                                if (((VideoEditorView) FaceCamEditor.this.player).hasTrimmedVideo) {
                                    FaceCamEditor.this.trackSet.deleteTrack(TrackType.CAMERA_TRIMMED);
                                } else {
                                    FaceCamEditor.this.trackSet.deleteTrack(TrackType.CAMERA);
                                }

                                TrackType trackType = TrackType.CAMERA;

                                if (((VideoEditorView) FaceCamEditor.this.player).hasTrimmedVideo) {
                                    trackType = TrackType.CAMERA_TRIMMED;
                                }

                                // outputPath is static, so it holds the file of the most recently
                                // started recording across all instances.
                                outputPath = FaceCamEditor.this.trackSet.getTrackPath(trackType);
                                FaceCamEditor.this.recorder.setOutputFile(outputPath);
                            }

                            // These steps run even when no recorder was built because the camera
                            // or track set was null. In that case recorder.prepare throws and the
                            // catch calls stopRecording.
                            CameraPreview.setRecording(true);
                            countDownText.setText(null);
                            parent.removeView(faceCamCountdownView);

                            // Unless trimmed, the player is muted while the microphone records,
                            // and stopRecording restores full volume.
                            if (!FaceCamEditor.this.trimmed) {
                                FaceCamEditor.this.player.setVolume(0.0f, 0.0f);
                            }

                            // The stop button lives in the face-cam timeline overlay. Without that
                            // overlay, recording ends only on completion, activity pause or an
                            // error.
                            if (timeline != null) {
                                FaceCamEditor.this.stopButton =
                                  timeline.view.findViewById(R.id.stopButton);
                                FaceCamEditor.this.stopButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View v) {
                                        FaceCamEditor.this.stopRecording();
                                    }
                                });
                            }

                            // The recorder is prepared and started before play, so capture is
                            // already running when playback resumes from position 0.
                            FaceCamEditor.this.recorder.prepare();
                            FaceCamEditor.this.recorder.start();
                            FaceCamEditor.this.player.play();
                        } catch (Exception exc) {
                            FaceCamEditor.this.stopRecording();
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player,
                                     GalveraGenericVideoPlayerView.State state) {
        super.onStateChanged(player, state);

        // Recording ends when the video reaches its end.
        if (state == GalveraGenericVideoPlayerView.State.COMPLETED) {
            this.stopRecording();
        }
    }

    @Override
    public final View getView() {
        return this.root;
    }

    @Override
    public final String getName() {
        return "facecam";
    }

    // Can run several times: from the stop button, on completion, on activity pause and on setup
    // errors. Each resource is null-checked and then nulled, so later calls skip what is already
    // released, while the player restore block runs on every call that finds a player.
    public final void stopRecording() {
        CameraPreview.setRecording(false);

        // Cancelling the countdown keeps a pending onFinish from starting a recorder after
        // teardown.
        if (this.countdown != null) {
            this.countdown.cancel();
            this.countdown = null;
        }

        if (this.countdownView != null && this.countdownView.getParent() != null) {
            ((ViewGroup) this.countdownView.getParent()).removeView(this.countdownView);
        }

        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }

        if (this.recorder != null) {
            try {
                // MediaRecorder.stop throws RuntimeException when no valid data was recorded, such
                // as when stop follows start almost at once. The success flag then stays false and
                // no trimmer is added.
                this.recorder.stop();
                CameraPreview.setSuccessRecording(true);
            } catch (RuntimeException ignored) {
            }

            // The recorder is released whether or not stop succeeded.
            this.recorder.release();
            this.recorder = null;
        }

        if (this.previewContainer != null) {
            this.previewContainer.removeView(this.cameraPreview);
            this.previewContainer = null;
        }

        this.cameraPreview = null;

        // Lock, stopPreview and release each have their own try, so a failure in one still lets
        // the later steps run, and the static camera is always cleared.
        if (camera != null) {

            try {
                // lock takes the camera back after the unlock done for the recorder in onFinish.
                camera.lock();
            } catch (Exception ignored) {
            }

            try {
                camera.stopPreview();
            } catch (Exception ignored) {
            }

            try {
                camera.release();
            } catch (Exception ignored) {
            }

            camera = null;
        }

        if (this.activity != null) {
            // Removes the rotation lock set at start.
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        if (this.player != null) {
            this.player.pause();
            this.player.seekTo(0);
            this.player.setVolume(1.0f, 1.0f);
            VideoEditorView editor = (VideoEditorView) this.player;
            // Both face-cam overlays are removed before the editor's buttons and playback overlays
            // are added back.
            editor.removeOverlay(editor.faceCamOverlay);
            editor.removeOverlay(editor.faceCamTimeline);

            // A new TrimmerView is attached only after a successful stop. A failed recording
            // leaves the editor's trimmer field as it was.
            if (CameraPreview.getSuccessRecoding()) {
                editor.trimmer = new TrimmerView(editor.getContext());
                editor.addOverlay(editor.trimmer);
            }

            editor.controlsOverlay.addVisibleState(GalveraGenericVideoPlayerView.State.STARTED);
            editor.addOverlay(editor.editorButtons);
            editor.addOverlay(editor.playbackButtons);

            editor.seekTo(1);
            this.player.getOverlay("editorbuttons").show();
            this.player.getOverlay("editor-playback-buttons").show();
            this.player.getOverlay("trimmer").enable();
        }
    }

    // The lifecycle callbacks other than onActivityPaused are required by the interface and do
    // nothing.
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public final void onActivityResumed(Activity activity) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // These callbacks are registered on the Application, so pausing any of its activities ends
        // the recording and releases the camera.
        this.stopRecording();
    }

    @Override
    public final void onActivityStarted(Activity activity) {

    }

    @Override
    public final void onActivityStopped(Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }
}
