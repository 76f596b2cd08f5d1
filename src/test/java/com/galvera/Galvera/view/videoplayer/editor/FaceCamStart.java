/*
 * A runnable scenario that drives the real FaceCam session and then the editor inside a
 * Robolectric activity. Host.onCreate sets global engine flags and starts the support check. Its
 * onEvent listener starts a session when the check reports 1. Once the session starts, the
 * listener feeds it one frame and stops it a second later. When the session stops, the listener
 * opens the editor on the current replay and presses FaceCam after one more second. launch() takes
 * the replay from -Dreplay or generates one with ffmpeg, and gives its probed duration to
 * ShadowMediaPlayer. It also adds a front camera, grants camera and microphone, builds Host and
 * runs RealTime, then tears the activity down and deletes generated files.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.galvera.Galvera.FaceCamMode;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.CurrentActivity;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.engine.EngineState;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.media.tracks.MediaTrackFactory;
import com.galvera.Galvera.media.tracks.MediaTrackSet;
import com.galvera.Galvera.media.tracks.TrackType;
import com.galvera.Galvera.view.videoplayer.CameraPreview;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import starts.RealTime;

/**
 * The SDK's example: a game's host Activity runs the live FaceCam (support check, session), then
 * opens the editor on a replay and presses FaceCam. -Dreplay=dir names a replay folder holding
 * video.mp4; without it one is made with ffmpeg. The device's part (a front camera, the granted
 * permissions, the preview surface) is played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCamStart {
    private static final String TAG = "FaceCamStart";

    /** The game's Activity. */
    public static class Host extends Activity implements CurrentActivity.Listener {
        /**
         * One FaceCam instance carries the whole live session, from the support check through
         * stopSessionAsync.
         */
        private final FaceCam faceCam = new FaceCam();
        /**
         * Every delayed step (session stop, FaceCam press, recorder log) is posted to the main
         * looper through this handler.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Stays null until the session has stopped and openEditor runs; onPause checks it for that
         * reason.
         */
        private VideoEditorView editor;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered as current activity and as listener before the check starts, so every
            // event the check raises can reach onEvent.
            CurrentActivity.setActivity(this);
            CurrentActivity.addListener(this);
            // These global flags are set before checkFaceCamSupport, which runs at the end of
            // onCreate.
            EngineState.current = EngineState.Values.READY;
            GalveraNativeBridge.readyForRecording = true;
            GalveraNativeBridge.faceCamNativeSupported = true;
            GalveraNativeBridge.textureId = 7;
            Log.i(TAG, "engine ready (stand-in), texture 7; live FaceCam support check");
            faceCam.sideMode = FaceCamMode.FULL;
            faceCam.checkFaceCamSupport();
        }

        @Override
        public void onEvent(CurrentActivity.Event event, Object value) {
            Log.i(TAG, "event " + event + (value == null ? "" : " " + value));
            // Integer.valueOf(1).equals is null-safe; any value other than 1 leaves the chain
            // there, and the editor never opens.
            if (event == CurrentActivity.Event.FACE_CAM_SUPPORT_CHECKED && Integer.valueOf(1).equals(value)) {
                faceCam.startSessionAsync(true);
            } else if (event == CurrentActivity.Event.FACE_CAM_SESSION_STARTED) {
                Log.i(TAG, "live session: preview " + faceCam.previewSize.width + "x" + faceCam.previewSize.height
                    + ", display orientation " + faceCam.displayOrientation + ", mic " + faceCam.getMicLevel() + " dBFS");
                // Hands the session one frame through its own surface texture before the stop is
                // scheduled.
                faceCam.onFrameAvailable(faceCam.surfaceTexture);
                // The session runs for one second of looper time before it is stopped, and the
                // stop leads to FACE_CAM_SESSION_STOPPED.
                handler.postDelayed(() -> faceCam.stopSessionAsync(true, true), 1000);
            } else if (event == CurrentActivity.Event.FACE_CAM_SESSION_STOPPED) {
                Log.i(TAG, "engine calls " + GalveraNativeBridge.calls());
                openEditor();
            }
        }

        private void openEditor() {
            // The set that launch() registered, so the editor plays the probed video.
            MediaTrackSet replay = MediaTrackFactory.getCurrent();
            Log.i(TAG, "editor on " + replay.getTrackPath(TrackType.VIDEO));
            editor = new VideoEditorView(this, replay.getTrackPath(TrackType.VIDEO));
            // The overlay named "log" reports each player state with the trimmer's identity hash,
            // so the log shows when the trimmer is replaced.
            editor.addOverlay(new PlayerOverlay(this) {
                private final View view = new View(Host.this);

                @Override
                public void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.State state) {
                    Log.i(TAG, "player " + state + " at " + player.getCurrentPosition() + " ms; trimmer "
                        + Integer.toHexString(System.identityHashCode(player.getOverlay("trimmer"))));
                }

                @Override
                public View getView() {
                    return view;
                }

                @Override
                public String getName() {
                    return "log";
                }
            });
            setContentView(editor);
            editor.play();
            // FaceCam is pressed after one second of playback, as in the editor tests.
            handler.postDelayed(this::pressFaceCam, 1000);
        }

        private void pressFaceCam() {
            Log.i(TAG, "FaceCam button pressed");
            editor.editorButtons.getView().findViewById(R.id.galveraShowFaceCamButton).performClick();
            FaceCamEditor faceCamEditor = (FaceCamEditor) editor.getOverlay("facecam");
            CameraPreview preview = find(faceCamEditor.getView());
            // The fake holder never creates a surface by itself, so each callback gets
            // surfaceCreated here, just as the editor test does.
            for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(preview.getHolder());
            }
            Log.i(TAG, "countdown; box at " + faceCamEditor.origin);
            // 4.5 s after the press the countdown is over; recorder details are logged only when a
            // recorder was created.
            handler.postDelayed(() -> {
                if (faceCamEditor.recorder != null) {
                    ShadowMediaRecorder recorder = shadowOf(faceCamEditor.recorder);
                    Log.i(TAG, "recording camera " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight()
                        + " and microphone to " + recorder.getOutputPath() + ", video " + editor.getState());
                }
            }, 4500);
        }

        /**
         * Depth-first; returns the first CameraPreview in child order, or null.
         */
        private static CameraPreview find(View view) {
            if (view instanceof CameraPreview) {
                return (CameraPreview) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    CameraPreview found = find(((ViewGroup) view).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPause() {
            super.onPause();
            if (editor != null) {
                // Logs the overlays as they stand at pause time, before release() takes the editor
                // down.
                Log.i(TAG, "paused: overlays facecam=" + editor.getOverlay("facecam") + ", editor buttons "
                    + (editor.getOverlay("editorbuttons").getView().getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", trimmer " + Integer.toHexString(System.identityHashCode(editor.getOverlay("trimmer"))));
                editor.release();
            }
            // The listener is removed on pause, so later CurrentActivity events no longer reach
            // this host.
            CurrentActivity.removeListener(this);
        }
    }

    /**
     * Runs a command, returns its trimmed combined stdout and stderr, and throws with the command
     * line and output on a nonzero exit.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe cannot block forever;
        // the platform default charset decodes it.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + out);
        }
        return out;
    }

    @Test
    public void launch() throws Exception {
        RealTime.printLog();
        String dirName = System.getProperty("replay");
        // Without -Dreplay a fresh temporary folder is made, and a video is generated into it
        // below.
        File dir = dirName != null ? new File(dirName) : Files.createTempDirectory("replay").toFile();
        MediaTrackSet replay = new MediaTrackSet(dir);
        String video = replay.getTrackPath(TrackType.VIDEO);
        if (dirName == null) {
            // Six seconds of a 320x240, 25 fps test pattern with a 440 Hz tone, encoded as MPEG-4
            // video and AAC audio, written to the set's video path.
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
                "sine=frequency=440", "-t", "6", "-c:v", "mpeg4", "-c:a", "aac", "-y", video);
        }
        // ffprobe prints only the duration in seconds, for example 6.000000, which becomes 6000 ms
        // below.
        double seconds = Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
            "csv=p=0", video));
        // Tells ShadowMediaPlayer the file's duration in milliseconds with no preparation delay,
        // so playback ends at the real length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video),
            new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0));
        MediaTrackFactory.setCurrent(replay);
        // The device: a front camera, and the user grants camera and microphone.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera with a sensor orientation of 270 degrees, added at camera id 0.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // setup() takes Host through create, start and resume, so the support check is already
        // running.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        RealTime.run();
        // Pausing the activity triggers Host.onPause, which logs the overlays and releases the
        // editor.
        controller.pause().stop().destroy();
        Log.i(TAG, "replay folder " + dir + ": " + String.join(", ", dir.list()));
        // Only a generated replay is deleted; a folder named with -Dreplay is left in place.
        if (dirName == null) {
            new File(video).delete();
            dir.delete();
        }
    }
}
