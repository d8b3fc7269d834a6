/*
 * Tests PermissionActivity's storage permission flow. refuseAndAccept taps done, which requests
 * READ_EXTERNAL_STORAGE with request code 3, then simulates a denial with the given rationale flag
 * and presses the dialog's positive button. With the rationale flag set, that button asks again.
 * Without it, the button opens this app's details settings page. Once the permission is granted,
 * Home starts and the activity finishes.
 */
package com.cylerel.videomaker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.cylerel.videomaker.Activities.HomeActivity;
import com.cylerel.videomaker.Activities.PermissionActivity;
import com.simbaone.videomaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the button, refuses with "ask again" = rationale, taps the dialog's positive button. */
    private Object refuseAndAccept(PermissionActivity activity, boolean rationale) {
        activity.findViewById(R.id.done).performClick();
        // The request is kept so the caller can check whether the dialog produced a new one.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears earlier starts so the null check below sees only what the denial itself started.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale);
        // -1 is PERMISSION_DENIED. The denial only shows a dialog and starts nothing.
        activity.onRequestPermissionsResult(3, new String[]{READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertNull(shadowOf(app).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return asked;
    }

    @Test
    public void grantedRationaleAndSettingsPaths() {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // rationale: Allow asks again
        assertNotSame(refuseAndAccept(activity, true), shadowOf(activity).getLastRequestedPermission());
        // never ask again: Settings opens this app's details page
        refuseAndAccept(activity, false);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // granted: Home, and this screen closes
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Passes empty arrays, yet Home still starts, so the activity decides from the granted
        // permission rather than from the result arrays.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
