/*
 * Serves as a layoutless entry screen. It starts the ads SDK with the app id resource, sets the
 * started and ad-shown flags in PreferenceStore, and hides the system bars. It then opens
 * HomeActivity when PermissionHelper reports the permission as held, and PermissionActivity
 * otherwise.
 */
package com.cylerel.videomaker.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cylerel.videomaker.PreferenceStore;
import com.cylerel.videomaker.Utils.PermissionHelper;
import com.google.android.gms.ads.MobileAds;
import com.simbaone.videomaker.R;

public class SplashActivity extends AppCompatActivity {
    private SplashActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, getResources().getString(R.string.app_id));
        activity = this;
        PreferenceStore preferenceStore = new PreferenceStore(this);
        preferenceStore.setStarted(true);
        preferenceStore.setAdShown(true);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (PermissionHelper.hasPermission(activity)) {
            startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        } else {
            startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
        }
        // Finishes right after choosing the next screen, so back from that screen does not return
        // to this splash.
        finish();
    }
}
