/*
 * Checks where the splash screen leads: it closes itself and opens the permission screen until
 * read-storage permission is granted. After that it opens the home screen, and the preference
 * store then reports the app as started.
 */
package com.cylerel.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.cylerel.videomaker.Activities.HomeActivity;
import com.cylerel.videomaker.Activities.PermissionActivity;
import com.cylerel.videomaker.Activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private String nextAfterSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must finish itself; the class it started is read from the application's
        // shadow.
        assertTrue(splash.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensHomeWithPermissionElsePermissionScreen() {
        // Robolectric grants no permissions until asked, so this first launch lacks storage
        // access.
        assertEquals(PermissionActivity.class.getName(), nextAfterSplash());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(HomeActivity.class.getName(), nextAfterSplash());
        assertTrue(new PreferenceStore(app).isStarted());
    }
}
