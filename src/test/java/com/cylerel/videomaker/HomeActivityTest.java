/*
 * Tests HomeActivity's buttons, navigation drawer and double-back exit. Each tap builds a fresh
 * Home, triggers a view or a drawer item, checks whether Home finished and returns the next intent
 * the application started. target reduces that intent to a component class name or a data string.
 */
package com.cylerel.videomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cylerel.videomaker.Activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;
import com.simbaone.videomaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps view id (drawer item: -id) on a fresh Home; the next started intent. */
    private Intent tap(int id, boolean finishes) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A negative id selects a drawer item instead of a view click. This relies on resource ids
        // being positive.
        if (id < 0) {
            ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(-id, 0);
        } else {
            home.findViewById(id).performClick();
        }
        assertEquals(finishes, home.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private String target(int id, boolean finishes) {
        Intent next = tap(id, finishes);
        // Explicit intents are compared by class name, and view intents by their data URI.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void buttonsDrawerAndBackTwice() {
        String market = "market://details?id=com.simbaone.videomaker", pkg = "com.cylerel.videomaker.Activities.";
        Intent create = tap(R.id.ivCreate, true);
        assertEquals(pkg + "ImageSelectionActivity", create.getComponent().getClassName());
        assertEquals("birth", create.getStringExtra("type"));
        assertEquals(pkg + "VideoListActivity", target(R.id.ivLibrary, true));
        assertTrue(target(R.id.cartoon, false).endsWith("?id=com.example.companionapp"));
        assertEquals(market, target(R.id.rate, false));

        // Share starts a chooser, and the real share intent is carried in EXTRA_INTENT.
        Intent share = tap(-R.id.nav_share, false).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.simbaone.videomaker"));
        assertEquals(market, target(-R.id.rate, false));
        assertEquals(pkg + "ImageSelectionActivity", target(-R.id.gallery, true));
        assertEquals(pkg + "VideoListActivity", target(-R.id.mycreation, true));
        // Quit finishes Home without starting anything, so no intent is queued.
        assertEquals(null, tap(-R.id.quit, true));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first press only shows the toast. After 2100 ms the window has passed, so the next
        // press just re-arms it. A third press 1500 ms later finishes, so the window lies between
        // those two values.
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
