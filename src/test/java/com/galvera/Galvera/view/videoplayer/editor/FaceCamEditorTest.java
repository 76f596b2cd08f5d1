/*
 * Robolectric tests for FaceCam and microphone recording in the video editor, run against a replay
 * lasting 10000. setUp builds a host activity with permissions granted and logs every
 * ShadowMediaPlayer as it is created. It then puts a MediaTrackSet in a temporary folder, makes
 * the replay, opens a VideoEditorView on the replay's video, plays it for one virtual second and
 * keeps the trimmer overlay. Each test presses a button and moves Robolectric's paused main looper
 * forward by set amounts of virtual time to pass the countdown. It then checks the recorder, the
 * muted replay, the orientation lock and how the editor is put back together afterwards.
 * FaceCamEditor.camera is static and so shared between tests, while the create listener and the
 * current track set are reset in tearDown.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.CurrentActivity;
import com.galvera.Galvera.facecam.FaceCamTest;
import com.galvera.Galvera.media.tracks.MediaTrackFactory;
import com.galvera.Galvera.media.tracks.MediaTrackSet;
import com.galvera.Galvera.media.tracks.TrackType;
import com.galvera.Galvera.view.videoplayer.CameraPreview;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;
import com.galvera.Galvera.view.videoplayer.VideoEditorViewTest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/** FaceCam and microphone recording over the replay in the editor. */
@RunWith(RobolectricTestRunner.class)
public class FaceCamEditorTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so every test starts on
     * its own replay.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the shadow of each media player in the order it was created; video() treats the first
     * one as the replay's player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private Activity activity;
    private MediaTrackSet trackSet;
    private VideoEditorView editor;
    /**
     * Taken right after setUp; assertEditorRestored compares it by identity to tell whether
     * recording rebuilt the trimmer.
     */
    private PlayerOverlay trimmer;

    @Before
    public void setUp() throws Exception {
        activity = FaceCamTest.host();
        FaceCamTest.grant(activity);
        // Registered before the editor is built, so the replay's own player is the first one
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        trackSet = new MediaTrackSet(tmp.newFolder());
        // Any code that reads MediaTrackFactory's current set will see this folder's set.
        MediaTrackFactory.setCurrent(trackSet);
        // The root's only entry is the folder newFolder just made, so index 0 is the track set's
        // folder.
        VideoEditorViewTest.replay(tmp.getRoot().listFiles()[0], 10000);
        editor = new VideoEditorView(activity, trackSet.getTrackPath(TrackType.VIDEO));
        activity.setContentView(editor);
        editor.play();
        // One second of virtual playback, so every test presses its button partway into the
        // replay.
        idle(1000);
        trimmer = editor.getOverlay("trimmer");
    }

    @After
    public void tearDown() {
        // Static hooks are cleared so the next test's players are not added to a list from an
        // earlier test.
        ShadowMediaPlayer.setCreateListener(null);
        MediaTrackFactory.setCurrent(null);
    }

    /**
     * Moves the main looper's virtual clock forward by ms and runs each task that falls due;
     * idle(0) runs only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search that can return the root itself; it returns the first match in child
     * order, or null when no view of that type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks inside the editor-buttons overlay, then runs whatever the click posted to the main
     * looper.
     */
    private void click(int id) {
        editor.editorButtons.getView().findViewById(id).performClick();
        idle(0);
    }

    /** Presses FaceCam and lets the preview's surface appear. */
    private FaceCamEditor pressFaceCam() {
        click(R.id.galveraShowFaceCamButton);
        FaceCamEditor faceCam = (FaceCamEditor) editor.getOverlay("facecam");
        CameraPreview preview = find(faceCam.getView(), CameraPreview.class);
        // Robolectric's SurfaceView never creates a surface by itself, so each registered callback
        // is given surfaceCreated by hand; the preview checks after pressFaceCam rely on this.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return faceCam;
    }

    /**
     * recorded selects which trimmer outcome is expected; every other check must hold whether or
     * not anything was recorded.
     */
    private void assertEditorRestored(boolean recorded) {
        assertNull(editor.getOverlay("facecam"));
        assertNull(editor.getOverlay("microphone"));
        assertNull(editor.getOverlay("facecamtimeline"));
        assertEquals(View.VISIBLE, editor.getOverlay("editorbuttons").getView().getVisibility());
        assertEquals(View.VISIBLE, editor.getOverlay("editor-playback-buttons").getView().getVisibility());
        PlayerOverlay nowTrimmer = editor.getOverlay("trimmer");
        // A recording must replace the trimmer with a new instance, and a run with no recording
        // must leave the original in place.
        assertEquals(recorded, nowTrimmer != trimmer);
        assertTrue(nowTrimmer.getView().isEnabled());
        // Volume must come back to full on both channels after recording muted the replay.
        assertEquals(1f, video().getLeftVolume(), 0f);
        assertEquals(1f, video().getRightVolume(), 0f);
    }

    private ShadowMediaPlayer video() {
        return players.get(0);
    }

    @Test
    public void faceCamRecordsTheCameraTrackOverTheMutedReplayUntilStop() {
        FaceCamEditor faceCam = pressFaceCam();
        Camera camera = FaceCamEditor.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // The screen stays locked to portrait from the press until the recording stops.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(GalveraGenericVideoPlayerView.State.PAUSED, editor.getState());
        assertEquals(View.GONE, editor.controlsOverlay.getView().getVisibility());
        TextView countDown = (TextView) editor.findViewById(R.id.countDown);
        // After 1.5 s of countdown the label still reads "3" and no recorder exists yet.
        idle(1500);
        assertEquals("3", countDown.getText().toString());
        assertNull(faceCam.recorder);

        // At 4 s after the press the countdown is over, so the recorder exists and is already
        // recording.
        idle(2500);
        ShadowMediaRecorder recorder = shadowOf(faceCam.recorder);
        assertEquals(trackSet.getTrackPath(TrackType.CAMERA), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(GalveraGenericVideoPlayerView.State.STARTED, editor.getState());
        // The replay's left channel is muted while the camera and microphone record.
        assertEquals(0f, video().getLeftVolume(), 0f);
        assertNull(editor.findViewById(R.id.countDown));
        assertEquals(View.GONE, editor.controlsOverlay.getView().getVisibility());

        // Keeps a reference from before the stop, so the released state can be checked on that
        // same recorder.
        MediaRecorder running = faceCam.recorder;
        ((FaceCamTimeline) editor.getOverlay("facecamtimeline")).view.findViewById(R.id.stopButton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        assertTrue(shadowOf(camera).isReleased());
        // Stopping takes away the portrait lock that the press set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEditorRestored(true);
    }

    @Test
    public void faceCamSetsUpWithoutACurrentActivity() {
        // With no current activity, setup must still reach a running preview and a countdown.
        CurrentActivity.setActivity(null);
        FaceCamEditor faceCam = pressFaceCam();
        assertTrue(shadowOf(FaceCamEditor.camera).isPreviewing());
        assertNotNull(editor.findViewById(R.id.countDown));
        // Stopped during the countdown, so nothing is recorded: the static camera is cleared and
        // the original trimmer is kept.
        faceCam.stopRecording();
        assertNull(FaceCamEditor.camera);
        assertEditorRestored(false);
    }

    @Test
    public void theEndOfTheReplayEndsTheRecording() {
        FaceCamEditor faceCam = pressFaceCam();
        // Four seconds brings the recorder into its recording state.
        idle(4000);
        MediaRecorder running = faceCam.recorder;
        // Eleven more seconds runs past the end of the 10000 replay, and that end alone has to
        // stop and release the recorder.
        idle(11000);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        assertEditorRestored(true);
    }

    @Test
    public void pausingTheActivityDuringTheCountdownStopsWithoutRecording() {
        editor.setVolume(1f, 1f);
        pressFaceCam();
        idle(1000);
        // The host is paused one second into the countdown; the next five seconds cover the point
        // where recording would have started.
        FaceCamTest.hostLifecycle.pause();
        idle(5000);
        assertNull(editor.findViewById(R.id.countDown));
        assertNull(FaceCamEditor.camera);
        assertEditorRestored(false);
    }

    /**
     * Builds a single event at the current uptime with no meta state, dispatches it to the view
     * and recycles it back to the pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingTheBoxToAnotherCornerSavesThatCorner() {
        FaceCamEditor faceCam = pressFaceCam();
        // A short idle lets layout give the box a size; the width check guards against a drag on
        // an unmeasured view.
        idle(100);
        RelativeLayout box = faceCam.frame;
        assertTrue(box.getWidth() > 0);
        // Presses near the box's top-left corner and drags it to the editor's far bottom-right
        // corner.
        touch(box, MotionEvent.ACTION_DOWN, 5, 5);
        touch(box, MotionEvent.ACTION_MOVE, editor.getWidth(), editor.getHeight());
        touch(box, MotionEvent.ACTION_UP, editor.getWidth(), editor.getHeight());
        int[] rules = ((RelativeLayout.LayoutParams) box.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // A new MediaTrackSet read from the same folder must report the corner, which checks the
        // saved info and not the in-memory set.
        assertEquals("BottomRight", new MediaTrackSet(tmp.getRoot().listFiles()[0]).extraInfo.optString("camera_corner"));
        // Stops recording so the static camera does not carry over into later tests.
        faceCam.stopRecording();
    }

    @Test
    public void timelineFollowsThePositionAndADragSeeks() {
        pressFaceCam();
        // The first 4 s pass the countdown; after 2 s more the slider must sit near 0.2.
        idle(4000);
        FaceCamTimeline timeline = (FaceCamTimeline) editor.getOverlay("facecamtimeline");
        GalveraRangeSlider slider = (GalveraRangeSlider) timeline.view.findViewById(R.id.videoRangeSlider);
        idle(2000);
        assertEquals(0.2f, slider.getValue(), 0.05f);

        float width = slider.getWidth();
        assertTrue(width > 0);
        // While the thumb is still held at 0.7, the editor must have sought to about 8000 and the
        // slider must stay where the finger put it.
        touch(slider, MotionEvent.ACTION_DOWN, width * 0.5f, 5);
        touch(slider, MotionEvent.ACTION_MOVE, width * 0.7f, 5);
        idle(1000);
        assertEquals(8000, editor.getCurrentPosition(), 300);
        assertEquals(0.7f, slider.getValue(), 0.02f);
        // After release the slider follows playback again and moves on to about 0.85 within half a
        // second.
        touch(slider, MotionEvent.ACTION_UP, width * 0.7f, 5);
        idle(500);
        assertEquals(0.85f, slider.getValue(), 0.05f);
    }

    @Test
    public void micRecordsTheMicrophoneTrackOverTheMutedReplayUntilStop() {
        // The microphone path shows the same timeline overlay and needs no preview surface, so no
        // surface callbacks are fired.
        click(R.id.galveraShowMicrophoneAvatar);
        MicrophoneEditor mic = (MicrophoneEditor) editor.getOverlay("microphone");
        assertNotNull(editor.getOverlay("facecamtimeline"));
        idle(4000);
        ShadowMediaRecorder recorder = shadowOf(mic.recorder);
        assertEquals(trackSet.getTrackPath(TrackType.MICROPHONE), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // The microphone recorder has no camera attached and records the MIC audio source only.
        assertNull(recorder.getCamera());
        assertEquals(GalveraGenericVideoPlayerView.State.STARTED, editor.getState());
        assertEquals(0f, video().getLeftVolume(), 0f);

        MediaRecorder running = mic.recorder;
        ((FaceCamTimeline) editor.getOverlay("facecamtimeline")).view.findViewById(R.id.stopButton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        assertEditorRestored(true);
        // The editor-buttons field must still be the overlay registered under that name, while the
        // trimmer field must point at a new trimmer.
        assertSame(editor.editorButtons, editor.getOverlay("editorbuttons"));
        assertNotSame(trimmer, editor.trimmer);
    }
}
