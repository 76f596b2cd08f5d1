/*
 * Runs the player as a host app would, inside Robolectric. The test first binds the HLS service
 * that the hardware engine uses, then starts ExampleActivity. ExampleActivity builds the
 * container, picks the engine from -Dmode, sets the licence and the logging listener, and starts
 * -Dfeed or -Durl. The test then delivers a surface size the way layout would, runs RealTime, and
 * finally pauses, stops and destroys the activity, which passes each lifecycle step on to the
 * player.
 */
package com.akamai.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import com.akamai.media.hls.AkamaiHLSService;
import starts.RealTime;

/**
 * The player SDK's short example: an Activity hosting VideoPlayerContainer plays -Durl (or the JSON feed at -Dfeed)
 * with the licence -Dlicense, in the engine -Dmode (1 software, 2 hardware, 3 hardware-advanced, 4 native-basic;
 * automatic when unset), logs the player's events for -Dseconds and closes. Every play runs the licence check: without
 * a valid licence the play ends at event 3.
 */
@RunWith(RobolectricTestRunner.class)
public class AkamaiPlayerStart {
    private static final String TAG = "AkamaiPlayerStart";

    public static class ExampleActivity extends Activity {
        /**
         * Set in onCreate; the test reads it after setup to reach the view's surface.
         */
        private VideoPlayerView player;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            VideoPlayerContainer container = new VideoPlayerContainer(this);
            setContentView(container);
            // Integer.getInteger gives null for an unset or non-numeric property, and the
            // container then keeps its default engine.
            if (Integer.getInteger("mode") != null) {
                container.setMode(Integer.getInteger("mode"));
            }
            player = container.getVideoPlayer();
            Log.i(TAG, "engine mode " + container.getMode());
            player.setLogEnabled(true);
            // An unset licence is passed as an empty string rather than null.
            player.setLicense(System.getProperty("license", ""));
            player.setEventsListener(new IPlayerEventsListener() {
                public boolean onPlayerEvent(int code) {
                    // Error event 3 is logged together with the player's last error code. Both
                    // listener methods return true.
                    Log.i(TAG, "event " + code + (code == 3 ? " (error " + player.getLastErrorCode() + ")" : ""));
                    return true;
                }

                public boolean onPlayerExtendedEvent(int code, int param1, int param2) {
                    Log.i(TAG, "extended event " + code + " " + param1 + " " + param2);
                    return true;
                }
            });
            // A feed takes precedence when both properties are given.
            if (System.getProperty("feed") != null) {
                player.playFeedFromUrl(System.getProperty("feed"));
            } else if (System.getProperty("url") != null) {
                player.playUrl(System.getProperty("url"));
            } else {
                Log.e(TAG, "give -Durl=<HLS playlist> or -Dfeed=<JSON feed>");
            }
        }

        @Override
        protected void onPause() {
            // The player is paused before the activity and resumed after it, so it never runs
            // while the activity is paused.
            player.onPause();
            super.onPause();
        }

        @Override
        protected void onResume() {
            super.onResume();
            player.onResume();
        }

        @Override
        protected void onDestroy() {
            // The player is destroyed before the activity's own teardown.
            player.onDestroy();
            super.onDestroy();
        }
    }

    @Test
    public void launch() throws Exception {
        RealTime.printLog();
        // The platform's binding of the hardware engine to its HLS service.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AkamaiHLSService.class);
        // Maps the service intent to the binder of a Robolectric-created AkamaiHLSService, so the
        // engine's bindService for that intent reaches a real instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AkamaiHLSService.class),
                Robolectric.setupService(AkamaiHLSService.class).onBind(intent));
        // setup runs create, start and resume, so playback is requested here, before the surface
        // has any size.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // What the platform does once the player's surface is laid out.
        if (controller.get().player instanceof SurfaceView) {
            // Each registered callback gets surfaceChanged with 320x240 in RGBA_8888, the same
            // call a laid-out surface would receive.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) controller.get().player).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
            }
        }
        RealTime.run();
        // Pausing and destroying the activity drive onPause and onDestroy, which release the
        // player.
        controller.pause().stop().destroy();
    }
}
