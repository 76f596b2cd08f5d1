/*
 * Tests GalveraGenericVideoPlayerView and VideoEditorView's button bar on an activity from
 * FaceCamTest.host(), with a replay path registered in ShadowMediaPlayer as ten seconds long.
 * Playback moves forward only as idle(ms) advances the main looper's clock. Recorder captures the
 * states and positions an overlay receives, and Editor counts the face-cam and microphone
 * recordings the bar asks for instead of starting them. Started activities are read from the
 * host's shadow to follow browse, share and permission flows, and EventDispatcher names are
 * collected in dispatched.
 */
package com.galvera.Galvera.view.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventDispatcher;
import com.galvera.Galvera.config.StringResources;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.facecam.FaceCamTest;
import com.galvera.Galvera.view.ActivityLauncher;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The replay player and the editor's button bar. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditorViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> dispatched = new ArrayList<String>();
    private final EventDispatcher.Listener listener = (source, name) -> dispatched.add(name);
    private Activity activity;
    private String video;

    /** Tells of every state and of the last position. */
    static final class Recorder extends PlayerOverlay {
        /**
         * Every state passed to this overlay, in order, after the base class has handled it.
         */
        final List<GalveraGenericVideoPlayerView.State> states = new ArrayList<GalveraGenericVideoPlayerView.State>();
        final View view;
        /**
         * Stays -1 until a position arrives.
         */
        int position = -1;

        Recorder(Context context) {
            super(context);
            view = new View(context);
        }

        @Override
        public void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.State state) {
            super.onStateChanged(player, state);
            states.add(state);
        }

        @Override
        public void onPlaybackPosition(GalveraGenericVideoPlayerView player, int position, int duration) {
            this.position = position;
        }

        @Override
        public View getView() {
            // The same View on every call, so tests can check where it is attached.
            return view;
        }

        @Override
        public String getName() {
            return "recorder";
        }
    }

    /** Counts the recordings that the button bar asks for. */
    static final class Editor extends VideoEditorView {
        int faceCam;
        int microphone;

        Editor(Context context, String path) {
            super(context, path);
        }

        @Override
        public void showFaceCam() {
            // Counts instead of opening the face-cam recording.
            faceCam++;
        }

        @Override
        public void showMicrophone() {
            microphone++;
        }
    }

    /** A replay video of the given length that the player's shadow knows. */
    public static String replay(File dir, int durationMs) {
        // No file is created; the shadow media player knows the path only through addMediaInfo
        // with the given duration.
        String path = new File(dir, "video.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    @Before
    public void setUp() throws IOException {
        activity = FaceCamTest.host();
        video = replay(tmp.newFolder(), 10000);
        // The browse button sends this default path, which the tests expect back as "/replays".
        StringResources.put("kGalveraDefaultPathKey", "/replays");
        EventDispatcher.addListener(listener);
    }

    @After
    public void tearDown() {
        EventDispatcher.removeListener(listener);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void playerStatesAndPositionsReachItsOverlays() {
        GalveraGenericVideoPlayerView player = new GalveraGenericVideoPlayerView(activity, video);
        Recorder first = new Recorder(activity);
        Recorder overlay = new Recorder(activity);
        // Both overlays are named "recorder"; the second replaces the first, whose view is
        // detached and which then receives no states.
        player.addOverlay(first);
        player.addOverlay(overlay);
        assertSame(overlay, player.getOverlay("recorder"));
        assertNull(first.getView().getParent());
        assertSame(player, overlay.getView().getParent());

        player.play();
        // One second into a ten-second video the player is STARTED.
        idle(1000);
        assertEquals(GalveraGenericVideoPlayerView.State.STARTED, player.getState());
        player.pause();
        player.play();
        // Ten more seconds run past the end, so COMPLETED follows and the last position equals the
        // 10000 ms duration.
        idle(10000);
        assertEquals(Arrays.asList(GalveraGenericVideoPlayerView.State.STARTED, GalveraGenericVideoPlayerView.State.PAUSED,
            GalveraGenericVideoPlayerView.State.STARTED, GalveraGenericVideoPlayerView.State.COMPLETED), overlay.states);
        assertEquals(10000, overlay.position);
        assertEquals(Arrays.asList(), first.states);
    }

    @Test
    public void aVideoThatCannotBeOpenedLeavesThePlayerInError() throws IOException {
        String broken = new File(tmp.newFolder(), "video.mp4").getPath();
        // The shadow throws IOException when this path is set, so play() ends in ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        GalveraGenericVideoPlayerView player = new GalveraGenericVideoPlayerView(activity, broken);
        player.play();
        idle(1000);
        assertEquals(GalveraGenericVideoPlayerView.State.ERROR, player.getState());
    }

    @Test
    public void buttonBarBrowsesAndShares() {
        Editor editor = new Editor(activity, video);
        activity.setContentView(editor);
        View bar = editor.editorButtons.getView();
        // The bar stays hidden until playback starts.
        assertEquals(View.GONE, bar.getVisibility());
        editor.play();
        idle(100);
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.findViewById(R.id.editorBrowseButton).performClick();
        assertEquals("/replays", nextStarted().getStringExtra(ActivityLauncher.EXTRA_PATH));
        bar.findViewById(R.id.editorShareButton).performClick();
        Intent sharing = nextStarted();
        // Share starts a screen with request code 17; answering it with result 50001 and a path
        // then starts the browser at that path.
        assertEquals(17, sharing.getIntExtra(ActivityLauncher.EXTRA_REQUEST_CODE, 0));
        Robolectric.buildActivity(ActivityLauncher.Screen.class, sharing).setup().get()
            .answer(50001, new Intent().putExtra("path", "/replays/clip"));
        assertEquals("/replays/clip", nextStarted().getStringExtra(ActivityLauncher.EXTRA_PATH));
        // Only the browse and share presses are dispatched, in click order.
        assertEquals(Arrays.asList("galveraButtonPressed", "shareReplayButtonPressed"), dispatched);
    }

    /**
     * Takes the next started activity as the permission prompt for callback, builds it and answers
     * every requested permission with answer: 0 grants and -1 denies, as PackageManager uses them.
     */
    private void answerPrompt(String callback, int answer) {
        Intent prompt = nextStarted();
        assertEquals(callback, prompt.getStringExtra("callback"));
        GalveraDevice.PermissionActivity prompter =
            Robolectric.buildActivity(GalveraDevice.PermissionActivity.class, prompt).setup().get();
        String[] asked = shadowOf(prompter).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, answer);
        prompter.onRequestPermissionsResult(1, asked, results);
    }

    @Test
    public void faceCamAndMicAskForPermissionThenRecord() {
        Editor editor = new Editor(activity, video);
        View bar = editor.editorButtons.getView();
        View faceCam = bar.findViewById(R.id.galveraShowFaceCamButton);
        assertEquals(View.VISIBLE, faceCam.getVisibility());

        faceCam.performClick();
        // idle(0) runs the click's posted work, which starts the prompt.
        idle(0);
        answerPrompt("onFaceCamButtonClicked", -1);
        // A denial records nothing.
        assertEquals(0, editor.faceCam);
        faceCam.performClick();
        idle(0);
        // Granted on the application before answering, so the rerun callback finds the permissions
        // held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        answerPrompt("onFaceCamButtonClicked", 0);
        assertEquals(1, editor.faceCam);

        // Drains the remaining started activities so the microphone check sees only what its own
        // click starts.
        while (nextStarted() != null) {
            // the system's permission prompts
        }
        bar.findViewById(R.id.galveraShowMicrophoneAvatar).performClick();
        idle(0);
        // Permissions are already held, so the microphone click starts no prompt and records at
        // once.
        assertNull(nextStarted());
        assertEquals(1, editor.microphone);
    }

    @Test
    public void buttonBarIsRebuiltOnRotation() {
        Editor editor = new Editor(activity, video);
        ViewGroup bar = (ViewGroup) editor.editorButtons.getView();
        View browse = bar.findViewById(R.id.editorBrowseButton);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape change rebuilds the bar: it still has one child, and its browse button is a
        // new view that works as before.
        editor.dispatchConfigurationChanged(landscape);
        assertEquals(1, bar.getChildCount());
        View rebuilt = bar.findViewById(R.id.editorBrowseButton);
        assertNotSame(browse, rebuilt);
        rebuilt.performClick();
        assertEquals("/replays", nextStarted().getStringExtra(ActivityLauncher.EXTRA_PATH));
    }
}
