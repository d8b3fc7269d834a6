/*
 * Runs the home screen: a toolbar with a navigation drawer, four tappable views, an in-app update
 * check, and a two-press exit. Drawer items and view clicks lead to the same few targets: another
 * activity, a share chooser or a store page. Some targets are reached through AdManager's
 * interstitial, with the navigation run in its callback. onCreate wires everything and starts the
 * update check, and onResume resets the shared App state on each return. onDestroy stores a
 * not-started flag in PreferenceStore, which MyFirebaseInstanceService reads before posting
 * notifications.
 */
package com.cylerel.videomaker.Activities;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.PreferenceStore;
import com.cylerel.videomaker.ads.AdManager;
import com.google.android.material.navigation.NavigationView;
import com.simbaone.videomaker.R;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;

public class HomeActivity extends AppCompatActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private PreferenceStore prefs;

    private void refreshAppState() {
        App.getInstance().resetState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        prefs = new PreferenceStore(this);

        // The update check is asynchronous: it returns at once, and its answer arrives later
        // through the listener set up in checkForUpdate.
        checkForUpdate();
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // The toggle links the toolbar's home button to the drawer, and syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        findViewById(R.id.ivCreate).setOnClickListener(this);
        findViewById(R.id.ivLibrary).setOnClickListener(this);
        findViewById(R.id.cartoon).setOnClickListener(this);
        findViewById(R.id.rate).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Storing false here is what lets MyFirebaseInstanceService post notifications, because
        // isStarted reads true until false has been written.
        prefs = new PreferenceStore(this);
        prefs.setStarted(false);
    }

    @Override
    protected void onResume() {
        // The shared App state is reset before the base resume runs, each time this screen comes
        // back to the foreground.
        refreshAppState();
        super.onResume();
    }

    private void openCreateFlow() {
        // The "type" extra is the same value the drawer's gallery item sends, and finishing
        // removes this screen from the back stack.
        startActivity(new Intent(HomeActivity.this, ImageSelectionActivity.class).putExtra("type", "birth"));
        finish();
    }

    private void openLibrary() {
        startActivity(new Intent(HomeActivity.this, VideoListActivity.class));
        finish();
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Lets try Slideshow with amazing effects \n https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "share via"));
    }


    // Starts an immediate update when the store reports one as available
    private void checkForUpdate(){
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        // Only the success path is handled, so if the query fails nothing happens and the home
        // screen works as usual.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>(){
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // A flow starts only when an update is available and the immediate type is
                // allowed; 3343 is the request code its result would carry.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, HomeActivity.this, 3343);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items not matched by any branch still close the drawer and are reported as handled.
        if (itemId == R.id.nav_share) {
            shareApp();
        } else if (itemId == R.id.rate) {
            startActivity(
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=" + getPackageName())
                    )
            );
        } else if (itemId == R.id.gallery) {
            startActivity(new Intent(HomeActivity.this, ImageSelectionActivity.class).putExtra("type", "birth"));
            finish();
        } else if (itemId == R.id.mycreation) {

            // The library opens from the interstitial's callback, so the navigation waits until
            // AdManager calls back.
            AdManager.getInstance().showInterstitial(this::openLibrary);
        } else if (itemId == R.id.quit) {
            finish();
        }
        // Returning true marks the tapped item as the selected one in the drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * True only during the 2000 ms after a first back press, and a second press in that window
     * exits through the default back handling.
     */
    boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // For example, a press at t=0 sets the flag and shows the hint. A press at t=1500
            // exits, while one at t=2500 finds the flag cleared and starts over.
            new Handler().postDelayed(this::resetBackPressed, 2000);
        }
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }


    @Override
    public void onClick(View v) {

        // R.id.rate is shared with the drawer item, and both open the same store page. ivCreate
        // goes through the interstitial, while ivLibrary opens the list directly.
        switch (v.getId()) {


            case R.id.ivCreate:
                AdManager.getInstance().showInterstitial(this::openCreateFlow);
                break;
            case R.id.cartoon:
                // Opens the store page of a different app, given by a fixed package id rather than
                // this app's own.
                startActivity(
                        new Intent("android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.companionapp")
                        )
                );
                break;

            case R.id.rate:
                startActivity(
                        new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=" + getPackageName())
                        )
                );
                break;

            case R.id.ivLibrary:
                startActivity(new Intent(HomeActivity.this, VideoListActivity.class));
                finish();
        }
    }
}
