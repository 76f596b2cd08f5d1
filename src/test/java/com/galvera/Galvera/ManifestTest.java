/*
 * Checks the manifest and resources as Robolectric loads them: a MAIN/LAUNCHER query in the app's
 * own package must find exactly one activity, TestActivity, and the application label must equal
 * the app_name string.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher and the app's resources come from the aapt-built resource apk. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void launcherIsTheDemoActivityWithItsLabel() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so launcher activities of other packages cannot
        // raise the count.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals("com.example.sv_exoplayer.TestActivity", found.get(0).activityInfo.name);
        assertEquals(context.getString(R.string.app_name),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
    }
}
