/*
 * Shows one finished video, whose file path arrives in the "path" intent extra, along with its
 * thumbnail, title and duration. It offers sharing, opening, deleting, renaming and a details
 * dialog. onCreate reads the path, fills videoTitle and videoDuration through
 * MediaMetadataRetriever, and attaches the thumbnail's click and long-click listeners. The share
 * buttons, the toolbar menu and the dialogs all read videoPath and videoTitle from these shared
 * fields later, and a rename writes both fields back, so later shares and deletes act on the
 * renamed file. Back, toolbar back and the done button open HomeActivity directly instead of
 * relying on the back stack.
 */
package com.cylerel.videomaker.Activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.ads.InterstitialAdHelper;
import com.simbaone.videomaker.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

public class ShowVideoActivity extends AppCompatActivity implements OnClickListener {
    /**
     * Stays null when no "path" extra was passed; onClick and MenuItemListener check it first, and
     * the thumbnail listeners are attached only when it is set.
     */
    private String videoPath = null;
    /**
     * The file name without its last extension, taken in onCreate and replaced by the typed name
     * after a successful rename.
     */
    private String videoTitle;
    /**
     * The length in milliseconds, as reported by the duration metadata key; it stays 0 if
     * extraction never ran.
     */
    private long videoDuration;
    private View clickerView;
    private ImageView thumbnailView;
    private TextView durationView;
    private TextView titleView;
    private Toolbar toolbar;

    ImageView whatsappButton;
    ImageView facebookButton;
    ImageView instagramButton;
    ImageView hikeButton;
    ImageView moreButton;
    TextView toolbarNext;
    TextView toolbarTitle;
    ImageView toolbarBack;

    /**
     * Asks the package manager for the package's info and treats success as installed;
     * NameNotFoundException is the only failure mapped to false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Clears the menu before inflating, because inflateMenu adds items to the existing menu;
     * calling this twice would otherwise show every item twice.
     */
    public static void inflateToolbarMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener) {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        // Starts HomeActivity and then finishes, so this screen leaves the back stack and the next
        // back press does not return here; the fade pair replaces the default transition.
        startActivity(new Intent(ShowVideoActivity.this, HomeActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Every share target needs videoPath set; without it a tap does nothing. The authority string
     * must match the FileProvider declared for the app, or getUriForFile throws.
     */
    @Override
    public void onClick(View v) {
        if (videoPath == null) {
            return;
        }

        // One intent is built per tap. Four of the cases pin it to a fixed package with setPackage
        // after isPackageInstalled confirms that package exists, and show a toast otherwise; the
        // "more" case instead wraps it in a system chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri1 = null;
        switch (v.getId()) {
            case R.id.whatsapp:
                uri1 = FileProvider.getUriForFile(ShowVideoActivity.this, "com.simbaone.videomaker.provider", new File(videoPath));
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_TITLE, videoTitle);
                // Only this case adds EXTRA_TEXT, a promotional line built from this app's own
                // package name at run time.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Express your feeling : https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                if (isPackageInstalled("com.whatsapp")) {
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "Installed application first", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.fb:
                uri1 = FileProvider.getUriForFile(ShowVideoActivity.this, "com.simbaone.videomaker.provider", new File(videoPath));
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_TITLE, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                if (isPackageInstalled("com.facebook.katana")) {
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "Installed application first", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.insta:
                uri1 = FileProvider.getUriForFile(ShowVideoActivity.this, "com.simbaone.videomaker.provider", new File(videoPath));
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_TITLE, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                if (isPackageInstalled("com.instagram.android")) {
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "Installed application first", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.more:
                uri1 = FileProvider.getUriForFile(ShowVideoActivity.this, "com.simbaone.videomaker.provider", new File(videoPath));
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_TITLE, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                startActivity(Intent.createChooser(shareIntent, "Share Video"));
                break;
            case R.id.hike:
                uri1 = FileProvider.getUriForFile(ShowVideoActivity.this, "com.simbaone.videomaker.provider", new File(videoPath));
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_TITLE, videoTitle);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                if (isPackageInstalled("com.bsb.hike")) {
                    shareIntent.setPackage("com.bsb.hike");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(getApplicationContext(), "Installed application first", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is first laid out without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_show_video);
        // The "path" extra is optional; without it the metadata block below is skipped, and the
        // share buttons and the menu's file actions do nothing.
        if (getIntent().getExtras() != null) {
            videoPath = getIntent().getStringExtra("path");
        }
        clickerView = findViewById(R.id.list_item_video_clicker);
        thumbnailView = findViewById(R.id.list_item_video_thumb);
        durationView = findViewById(R.id.list_item_video_duration);
        titleView = findViewById(R.id.list_item_video_title);
        toolbar = findViewById(R.id.list_item_video_toolbar);

        whatsappButton = findViewById(R.id.whatsapp);
        facebookButton = findViewById(R.id.fb);
        instagramButton = findViewById(R.id.insta);
        hikeButton = findViewById(R.id.hike);
        moreButton = findViewById(R.id.more);
        // All five share buttons route to this activity's onClick, which tells them apart by view
        // id.
        whatsappButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        hikeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        // Shows the interstitial and opens HomeActivity only from onAdClosed. This activity is not
        // finished here, so it stays beneath Home on the back stack.
        findViewById(R.id.done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InterstitialAdHelper.Companion.getInstance(R.string.interstitial_id, ShowVideoActivity.this)
                        .show(new InterstitialAdHelper() {
                            @Override
                            public void onAdClosed() {
                                startActivity(new Intent(ShowVideoActivity.this, HomeActivity.class));

                            }
                        });
            }
        });

        toolbarTitle = findViewById(R.id.toolabr_title);
        toolbarBack = findViewById(R.id.toolbar_back);
        toolbarNext = findViewById(R.id.toolbar_next);
        // This screen has no next step, so the shared toolbar's next button is hidden.
        toolbarNext.setVisibility(View.GONE);
        toolbarTitle.setText(getResources().getString(R.string.cretedVideo));
        toolbarBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowVideoActivity.this.onBackPressed();
            }
        });

        if (videoPath != null) {
            try {
                // The retriever is released in the finally block, so it is freed even when
                // setDataSource or the duration parse throws.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(this, Uri.fromFile(new File(videoPath)));
                    videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    retriever.release();
                }
                // Takes the text between the last slash and the last dot; for example,
                // "/sdcard/Movies/clip01.mp4" gives "clip01".
                videoTitle = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.lastIndexOf("."));
                durationView.setText(MediaUtils.formatDuration(videoDuration));
                // Thumbnail.
                Glide.with(ShowVideoActivity.this).load(videoPath).into(thumbnailView);

                // Title
                titleView.setText(videoTitle);
                // Both listeners are attached only after every step above succeeds. If any of
                // those steps throws a caught exception, the thumbnail stays inert.
                clickerView.setOnClickListener(new OpenVideoClickListener());
                clickerView.setOnLongClickListener(new LongClickDeleteListener());
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (SecurityException | IOException ex) {
                ex.printStackTrace();
            }
        }


        // The menu is inflated even without a path; MenuItemListener then returns false for every
        // item.
        inflateToolbarMenu(toolbar, R.menu.home_item_exported_video_local_menu, new MenuItemListener());
    }

    /**
     * Opens the video in an external player. It passes a FileProvider content URI with a read
     * grant, because the receiving app cannot read this app's file path directly.
     */
    class OpenVideoClickListener implements OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {

            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.simbaone.videomaker.provider", new File(videoPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = "video/*";
            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Returns true, so the long press is consumed and the click listener does not also open the
     * video.
     */
    class LongClickDeleteListener implements OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ShowVideoActivity.this, R.style.Theme_MovieMaker_AlertDialog);
            builder.setTitle("Delete Video !");
            builder.setMessage("Are you sure to delete " + videoTitle + " ?");
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissal is guarded separately so a failure there still lets the deletion
                    // below run.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File videoFile = new File(videoPath);
                    // A missing file leaves the screen as it is. When the file exists, the screen
                    // hides the rv view and finishes whatever delete() returns, returning to the
                    // previous activity instead of starting HomeActivity as DeleteDialogListener
                    // does.
                    if (videoFile.exists()) {
                        videoFile.delete();
                        findViewById(R.id.rv).setVisibility(View.GONE);
                        finish();
                    }
                }
            });
            builder.setNegativeButton("Cancel", null).show();
            return true;
        }
    }

    /**
     * Handles the toolbar menu items and returns false for every item, including those it acts on.
     */
    private class MenuItemListener implements Toolbar.OnMenuItemClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (videoPath == null) {
                return false;
            }
            switch (menuItem.getItemId()) {
                case R.id.action_detail:
                    // Shows the title, path and duration stored in the fields, which reflect the
                    // latest rename.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShowVideoActivity.this);
                    View view = LayoutInflater.from(ShowVideoActivity.this).inflate(R.layout.custom_video_option_dialog, null);
                    builder.setView(view);

                    TextView videoTitleTextView = view.findViewById(R.id.video_title);
                    TextView videoPathTextView = view.findViewById(R.id.video_path);
                    TextView videoDurationTextView = view.findViewById(R.id.videol_duration);
                    TextView okButton = view.findViewById(R.id.ok_button);

                    videoTitleTextView.setText("Title: " + videoTitle);
                    videoPathTextView.setText("Path: " + videoPath);
                    videoDurationTextView.setText("Duration: " + MediaUtils.formatDuration(videoDuration));

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The listener is attached after show(); it captures the created dialog so the
                    // custom OK view can close it.
                    okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.action_delete:
                    // Unlike the long-press dialog, the confirm action here goes through
                    // DeleteDialogListener, which then opens HomeActivity.
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(ShowVideoActivity.this, R.style.Theme_MovieMaker_AlertDialog);
                    deleteDialog.setTitle("Delete Video !");
                    deleteDialog.setMessage("Are you sure to delete " + videoTitle + " ?");
                    deleteDialog.setPositiveButton("Delete", new DeleteDialogListener());
                    deleteDialog.setNegativeButton("Cancel", null).show();
                    break;
                case R.id.action_rename:
                    AlertDialog.Builder renameDialog = new AlertDialog.Builder(ShowVideoActivity.this);
                    View renameView = LayoutInflater.from(ShowVideoActivity.this).inflate(R.layout.custom_rename_dialog, null);
                    renameDialog.setView(renameView);

                    EditText inputNewFileName = renameView.findViewById(R.id.new_file_name);
                    TextView cancelButton = renameView.findViewById(R.id.cancel_button);
                    TextView okButtonRename = renameView.findViewById(R.id.ok_button);
                    // The field is prefilled with the current title, so confirming without edits
                    // renames the file to the same base name with ".mp4".
                    inputNewFileName.setText(videoTitle);

                    AlertDialog aDialog = renameDialog.create();
                    aDialog.show();

                    cancelButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aDialog.dismiss();
                        }
                    });

                    okButtonRename.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            aDialog.dismiss();
                            String newName = inputNewFileName.getText().toString();
                            File oldFile = new File(videoPath);

                            // The new file always gets ".mp4" in the old file's folder; for
                            // example, typing "party" for "/sdcard/Movies/clip01.mp4" targets
                            // "/sdcard/Movies/party.mp4", whatever the old extension was. If
                            // renameTo returns false, nothing else changes.
                            File newNamePath = new File(oldFile.getParent(), newName + ".mp4");
                            // On success the old MediaStore row is removed by its path, then a
                            // scan is requested for the new file, and videoPath, videoTitle and
                            // the title view take the new name.
                            if (oldFile.renameTo(newNamePath)) {
                                videoPath = newNamePath.getAbsolutePath();
                                videoTitle = newName;
                                titleView.setText(videoTitle);
                                // Removes the media store row whose DATA column equals the old
                                // absolute path, so galleries stop listing the name that no longer
                                // exists.
                                getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{oldFile.getAbsolutePath()});
                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                scanFileIntent.setData(Uri.fromFile(newNamePath));
                                ShowVideoActivity.this.sendBroadcast(scanFileIntent);
                            }
                        }
                    });
                    break;
                // Builds the same chooser share as the "more" button, without any target package.
                case R.id.action_share_native:
                    File videoPathFile = new File(videoPath);
                    Uri uri = FileProvider.getUriForFile(ShowVideoActivity.this, "com.simbaone.videomaker.provider", videoPathFile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_SUBJECT, videoTitle);
                    intent.putExtra(Intent.EXTRA_TITLE, videoTitle);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(intent, "Share Video"));
                    break;
                // Builds the same viewer intent as OpenVideoClickListener, with a content URI and
                // read grant.
                case R.id.action_open_with:
                    Uri uriOpenWith = FileProvider.getUriForFile(getApplicationContext(), "com.simbaone.videomaker.provider", new File(videoPath));
                    Intent intentOpenWith = new Intent(Intent.ACTION_VIEW);
                    String mimeType = "video/*";
                    intentOpenWith.setDataAndType(uriOpenWith, mimeType);
                    intentOpenWith.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intentOpenWith);
                default:
                    break;
            }
            return false;
        }

        /**
         * Runs when deletion is confirmed from the menu. It removes the file through
         * MediaUtils.deleteFile, hides the rv view, then opens HomeActivity with the fade
         * transition before finishing, so this screen does not stay on the back stack.
         */
        class DeleteDialogListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                File videoFile = new File(videoPath);
                MediaUtils.deleteFile(videoFile);
                findViewById(R.id.rv).setVisibility(View.GONE);
                startActivity(new Intent(ShowVideoActivity.this, HomeActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }
    }


}
