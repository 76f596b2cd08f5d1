/*
 * Exercises FaceCam against Robolectric shadows and the GalveraNativeBridge test state. host()
 * builds an activity, resets the bridge, sets the engine ready with texture 7 and registers a
 * front camera, while listener collects every CurrentActivity event as a string. Asynchronous work
 * is awaited by polling while idling the main looper, and the bridge's recorded call list shows
 * which engine calls each flow made. Tests cover the support check and its permission prompt, the
 * camera session, preview settings kept in the bridge store, the saved corner and recorder
 * teardown; host() and grant() are also used by other test classes.
 */
package com.galvera.Galvera.facecam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import com.galvera.Galvera.FaceCamMode;
import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.communication.CurrentActivity;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.engine.EngineState;
import com.galvera.Galvera.media.tracks.MediaTrackFactory;
import com.galvera.Galvera.media.tracks.MediaTrackSet;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Live FaceCam: support check, camera session into the engine's texture, preview settings, corner, recorder. */
@RunWith(RobolectricTestRunner.class)
public class FaceCamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A concurrent list because events may be added off the test thread while awaitEvents reads
     * its size.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();
    /**
     * Records "NAME/value", or only the name when value is null, e.g. FACE_CAM_SUPPORT_CHECKED/1.
     */
    private final CurrentActivity.Listener listener = (event, value) -> events.add(value == null ? event.name() : event + "/" + value);
    private Activity activity;

    /** The last host's lifecycle. */
    public static ActivityController<Activity> hostLifecycle;

    /** A host with the engine ready, a front camera and the engine's texture. */
    public static Activity host() {
        // setup() takes the activity through create, start and resume before it is made current.
        hostLifecycle = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = hostLifecycle.get();
        CurrentActivity.setActivity(activity);
        // Reset first so the call lists and settings that tests check start from their defaults,
        // such as side width 256.
        GalveraNativeBridge.reset();
        EngineState.current = EngineState.Values.READY;
        GalveraNativeBridge.readyForRecording = true;
        GalveraNativeBridge.faceCamNativeSupported = true;
        // A nonzero texture id; one test sets 0 to show that no session starts without it.
        GalveraNativeBridge.textureId = 7;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is front-facing with sensor orientation 270, which the session test reads back
        // as displayOrientation.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        return activity;
    }

    public static void grant(Activity activity) {
        // Grants both permissions on the application's shadow; a check run without this prompts
        // instead of reporting.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Before
    public void setUp() {
        activity = host();
        CurrentActivity.addListener(listener);
    }

    @After
    public void tearDown() {
        // The listener and engine state are static, so both are undone or they would leak into
        // later tests.
        CurrentActivity.removeListener(listener);
        EngineState.current = EngineState.Values.NOT_READY;
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Polls up to 500 times 10 ms, about 5 s, idling the main looper so posted callbacks run;
        // the assert then demands exactly count events, so an extra event fails too.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, events.size());
    }

    @Test
    public void supportCheckReportsTheEngineAnswer() throws Exception {
        grant(activity);
        // With permissions held, each check posts one event with the bridge's answer: 1 while
        // faceCamNativeSupported is true, 0 after it is set false.
        new FaceCam().checkFaceCamSupport();
        awaitEvents(1);
        GalveraNativeBridge.faceCamNativeSupported = false;
        new FaceCam().checkFaceCamSupport();
        awaitEvents(2);
        assertEquals(Arrays.asList("FACE_CAM_SUPPORT_CHECKED/1", "FACE_CAM_SUPPORT_CHECKED/0"), events);
    }

    @Test
    public void missingPermissionIsAskedAndTheAnswerRerunsTheCheck() throws Exception {
        // No permissions are granted here, so the check starts a PermissionActivity instead of
        // reporting.
        new FaceCam().checkFaceCamSupport();
        ShadowActivity shadow = shadowOf(activity);
        Intent prompt = null;
        // The prompt starts asynchronously; poll until the shadow records it.
        for (int i = 0; i < 500 && prompt == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = shadow.getNextStartedActivity();
        }
        assertNotNull(prompt);
        assertEquals(GalveraDevice.PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        // Nothing is reported while the prompt is open.
        assertTrue(events.isEmpty());

        GalveraDevice.PermissionActivity prompter =
            Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, prompt).setup().get();
        String[] asked = shadowOf(prompter).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        // Granted on the application before the result is delivered, so the rerun check finds the
        // permissions held.
        grant(activity);
        prompter.onRequestPermissionsResult(1, asked, new int[] {0, 0});
        assertTrue(prompter.isFinishing());
        awaitEvents(1);
        assertEquals("FACE_CAM_SUPPORT_CHECKED/1", events.get(0));
        // A single bridge call shows the check queried the engine once, after the answer, and not
        // before the prompt.
        assertEquals(Arrays.asList("isFaceCamNativeSupported"), GalveraNativeBridge.calls());
    }

    @Test
    public void sessionRunsTheFrontCameraIntoTheEngineTexture() throws Exception {
        grant(activity);
        FaceCam fc = new FaceCam();
        fc.checkFaceCamSupport();
        awaitEvents(1);
        // true selects FULL as targetMode; the session event arrives asynchronously.
        fc.startSessionAsync(true);
        awaitEvents(2);
        assertEquals(FaceCamMode.FULL, fc.targetMode);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Preview is 640x480; displayOrientation keeps the sensor's 270 while the camera itself is
        // given 90.
        assertEquals(640, fc.previewSize.width);
        assertEquals(480, fc.camera.getParameters().getPreviewSize().height);
        assertEquals(90, shadowOf(fc.camera).getDisplayOrientation());
        assertEquals(270, fc.displayOrientation);
        assertTrue(shadowOf(fc.camera).isPreviewing());
        // Delivers one frame by hand; the expected call list has faceCamTextureReady after
        // faceCamStartSession.
        fc.onFrameAvailable(fc.surfaceTexture);

        // Kept because stopping clears fc.camera, and the release is checked on the old object.
        Camera camera = fc.camera;
        fc.stopSessionAsync(true, true);
        awaitEvents(3);
        assertNull(fc.camera);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Arrays.asList("FACE_CAM_SUPPORT_CHECKED/1", "FACE_CAM_SESSION_STARTED", "FACE_CAM_SESSION_STOPPED"),
            events);
        // Order matters: support query, texture id, session start, texture ready, session stop.
        assertEquals(Arrays.asList("isFaceCamNativeSupported", "faceCamGetTextureId", "faceCamStartSession",
            "faceCamTextureReady", "faceCamStopSession"), GalveraNativeBridge.calls());
    }

    @Test
    public void noEngineTextureOpensNoCameraAndStartsNoSession() throws Exception {
        grant(activity);
        // With texture id 0 the start ends after faceCamGetTextureId, before any camera is opened.
        GalveraNativeBridge.textureId = 0;
        FaceCam fc = new FaceCam();
        fc.checkFaceCamSupport();
        awaitEvents(1);
        fc.startSessionAsync(false);
        // Idles once so any posted work runs before the negative checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fc.sessionStarted);
        assertNull(fc.camera);
        assertEquals(Arrays.asList("isFaceCamNativeSupported", "faceCamGetTextureId"), GalveraNativeBridge.calls());
    }

    @Test
    public void aCameraWithNoUsablePreviewSizeIsReleasedAndNoSessionStarts() throws Exception {
        grant(activity);
        // Opens camera 0 to replace its supported preview sizes with only 1280x720, then releases
        // it so FaceCam can open it; the test relies on the shadow keeping those sizes.
        Camera probe = Camera.open(0);
        shadowOf(probe.getParameters()).initSupportedPreviewSizes();
        shadowOf(probe.getParameters()).addSupportedPreviewSize(1280, 720);
        probe.release();
        FaceCam fc = new FaceCam();
        fc.checkFaceCamSupport();
        awaitEvents(1);
        // With no usable size the camera is released and nothing starts; this is checked without
        // waiting.
        fc.startSessionAsync(false);
        assertFalse(fc.sessionStarted);
        assertNull(fc.camera);
        assertEquals(Arrays.asList("isFaceCamNativeSupported", "faceCamGetTextureId"), GalveraNativeBridge.calls());
    }

    @Test
    public void previewSettingsLiveInTheEngineStore() {
        // Defaults after host() reset the bridge: side width 256 and a border color with full
        // green.
        assertEquals(256, FaceCam.getSideWidth());
        assertEquals(1.0f, FaceCam.getBorderColor().g, 0f);
        FaceCam.setSideWidth(300);
        FaceCam.setBorderWidth(4);
        FaceCam.setPositionX(10);
        FaceCam.setPositionY(20);
        FaceCam.setVisible(false);
        FaceCam.setBorderColor(new GalveraFaceCamColor(1f, 0f, 0.5f, 1f));
        // Origin is written straight into the bridge store as its code and read back through
        // getOrigin.
        GalveraNativeBridge.setInt("faceCamPreviewOrigin", FaceCam.originToCode(GalveraFaceCamPreviewOrigin.BOTTOM_LEFT));
        assertEquals(300, FaceCam.getSideWidth());
        assertEquals(4, FaceCam.getBorderWidth());
        assertEquals(10, FaceCam.getPositionX());
        assertEquals(20, FaceCam.getPositionY());
        assertFalse(FaceCam.isVisible());
        GalveraFaceCamColor color = FaceCam.getBorderColor();
        // Color channels must come back exactly, with zero tolerance.
        assertEquals(0f, color.g, 0f);
        assertEquals(0.5f, color.b, 0f);
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_LEFT, FaceCam.getOrigin());
    }

    @Test
    public void cornerIsSavedWithTheReplayAndReadBack() throws Exception {
        File dir = tmp.newFolder();
        MediaTrackSet set = new MediaTrackSet(dir);
        MediaTrackFactory.setCurrent(set);
        // Before anything is saved the corner reads as TOP_LEFT.
        assertEquals(GalveraFaceCamPreviewOrigin.TOP_LEFT, FaceCam.loadSavedOrigin());
        FaceCam.reportCorner(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, set);
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, FaceCam.loadSavedOrigin());
        // A new set on the same folder still reads BOTTOM_RIGHT, so the corner is kept in dir and
        // not only in the set object.
        MediaTrackFactory.setCurrent(new MediaTrackSet(dir));
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, FaceCam.loadSavedOrigin());
        // Clears the static current set for later tests.
        MediaTrackFactory.setCurrent(null);
    }

    @Test
    public void recorderTeardownReleasesAndDeletesAFailedFile() throws Exception {
        List<File> files = new ArrayList<File>();
        // Two passes: a normal recorder, then one whose stop() throws as when nothing was
        // recorded.
        for (boolean fails : new boolean[] {false, true}) {
            File file = tmp.newFile();
            files.add(file);
            MediaRecorder recorder = fails ? new MediaRecorder() {
                @Override
                public void stop() {
                    throw new IllegalStateException("nothing recorded");
                }
            } : new MediaRecorder();
            recorder.start();
            FaceCam fc = new FaceCam();
            fc.mediaRecorder = recorder;
            fc.outputPath = file.getPath();
            // Fields are set directly to put FaceCam in the state of an active recording with
            // audio.
            fc.recordingActive = true;
            fc.audioEnabled = true;
            fc.stopRecordingAsync(true);
            shadowOf(Looper.getMainLooper()).idle();
            // Both passes must drop and release the recorder and reset the mic level to -100.
            assertNull(fc.mediaRecorder);
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            assertEquals(-100f, fc.getMicLevel(), 0f);
        }
        // The file from the normal stop is kept; the one whose stop threw is deleted.
        assertTrue(files.get(0).exists());
        assertFalse(files.get(1).exists());
    }
}
