/*
 * Asks for storage access when the user taps the done button and, once read permission is held,
 * opens HomeActivity and finishes. The request goes through the system dialog, and its result
 * arrives in onRequestPermissionsResult, which rechecks the permission itself rather than reading
 * the result arrays. On denial it either explains the need and offers to ask again, or, when the
 * system will no longer show its prompt, offers a shortcut to this app's settings page. The
 * activity field is set in onCreate before any listener can use it.
 */
package com.cylerel.videomaker.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.simbaone.videomaker.R;

public class PermissionActivity extends AppCompatActivity {

    private PermissionActivity activity;

    /**
     * Only read access is checked, so the outcome does not depend on whether write access was
     * granted.
     */
    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    public static void openAppSettings(Activity context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name makes the settings screen open this app's
        // details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    private void requestStoragePermission() {
        // Asks for read and write access together; request code 3 is what
        // onRequestPermissionsResult matches on.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_top));
        activity = this;
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Results for any other request code are ignored.
        if (requestCode == 3) {
            if (!isPermissionGranted()) {
                // The rationale check returns false once the user has chosen not to be asked
                // again, and then the only route left is the settings page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionRationale();

                } else {
                    showSettingsDialog();
                }
            } else {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        }
    }

    /**
     * Opens the app settings on confirm; nothing rechecks the permission when the user comes back,
     * so they must tap done again.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You have selected never ask permission. Allow permission manually from settings.");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppSettings(activity);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Allow sends the same request again, whose result comes back through
     * onRequestPermissionsResult.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You have denied permission. Read storage permission needed to select pictures from storage.");
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestStoragePermission();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }


}
