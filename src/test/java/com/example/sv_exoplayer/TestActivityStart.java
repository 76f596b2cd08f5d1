package com.example.sv_exoplayer;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import starts.RealTime;

/**
 * Launches TestActivity from the launcher and lets it play for -Dseconds, then closes it.
 * -Durl=http://... plays that HLS playlist; without it the built-in sample's host does not resolve.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityStart {
    @Test
    public void launch() throws Exception {
        // Runs before the activity is built; RealTime.run() below is what keeps it playing for
        // -Dseconds.
        RealTime.printLog();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class, launcher);
        String url = System.getProperty("url");
        if (url != null) {
            // Set before setup() so that onCreate already sees this playlist instead of the
            // built-in sample.
            controller.get().sample = new Samples.Sample("-Durl", url, 2);
        }
        controller.setup();
        RealTime.run();
        // Closed in lifecycle order, the reverse of what setup() brought it through.
        controller.pause().stop().destroy();
    }
}
