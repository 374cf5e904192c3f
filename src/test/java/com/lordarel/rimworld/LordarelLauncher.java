/*
 * Smoke-tests the real launch route: it asks the package manager for the manifest's launcher
 * intent and fails with a message when there is none. It then runs the activity through create,
 * start and resume with that intent and checks that its window is shown and that it is not
 * finishing.
 */
package com.lordarel.rimworld;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches the package's launcher activity with the Unity
 * stand-in as its engine. Run by `mvn -q test -Dtest=LordarelLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class LordarelLauncher {
    @Test
    public void launch() {
        // Routes every Log line, including the stub's Unity messages, to stdout.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        System.out.println("launch intent: " + launch);
        LordarelActivity a = Robolectric.buildActivity(LordarelActivity.class, launch).setup().get();
        assertTrue("activity did not come up", a.getWindow().getDecorView().isShown() && !a.isFinishing());
        System.out.println("LordarelActivity resumed; requested orientation " + a.getRequestedOrientation()
                + " (6 = sensor landscape)");
    }
}
