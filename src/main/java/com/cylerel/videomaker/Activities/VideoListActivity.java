/*
 * Shows the app's saved videos and lets the user delete them in a selection mode. loadVideos
 * builds a fresh list: first the clip named by PendingSelection.path, if set, then MediaStore
 * videos under MediaUtils.folder, newest first, skipping files that no longer exist and titles
 * already listed. Each load ends by attaching a new PublishedVideoAdapter. Selection state lives
 * in static fields: selectionMode and allSelected here, and the adapter's static selectedVideos
 * map keyed by list index, which the toolbar buttons and back arrow reset or fill. onCreate must
 * run findViews before the first load, since the load fills the recycler view.
 */
package com.cylerel.videomaker.Activities;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cylerel.videomaker.FolderGallery.view.EmptyRecyclerView;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.Utils.PendingSelection;
import com.cylerel.videomaker.adapter.PublishedVideoAdapter;
import com.cylerel.videomaker.model.VideoItem;
import com.simbaone.videomaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoListActivity extends AppCompatActivity implements PublishedVideoAdapter.VideoListChangeListener, PublishedVideoAdapter.SelectionListener {
    /**
     * Static, so the value outlives this activity instance and is shared with any other instance.
     * It says whether the select-all icon last selected every row.
     */
    public static boolean allSelected = false;
    /**
     * True while rows can be picked for deletion. It is turned on by the remove button and off by
     * the remove confirmation or the back arrow.
     */
    public static boolean selectionMode = false;
    ImageView selectAllIcon;
    TextView toolbarTitle;
    ImageView toolbarBack;
    private PublishedVideoAdapter adapter;
    private ArrayList<VideoItem> videoList;
    private EmptyRecyclerView videoRecycler;

    /**
     * The remove button is a two-step toggle. The first tap enters selection mode, and a second
     * tap with rows picked asks before deleting them. The select-all icon fills or clears the
     * selection.
     */
    private void setupClickListeners() {
        findViewById(R.id.video_list_remove_all).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View view) {
                // With an empty list neither tap does anything.
                if (VideoListActivity.this.videoList.size() > 0) {
                    if (VideoListActivity.selectionMode) {
                        // With no rows picked, the tap only shows a "Select video." toast and the
                        // list stays in selection mode.
                        if (PublishedVideoAdapter.selectedVideos.size() > 0) {
                            // Selection mode is left before the dialog is answered, so choosing
                            // "no" still returns the toolbar to the plain title.
                            VideoListActivity.selectionMode = false;
                            VideoListActivity.this.toolbarTitle.setText(VideoListActivity.this.getResources().getString(R.string.video_list));
                            // INVISIBLE hides the icon but keeps its layout space.
                            VideoListActivity.this.selectAllIcon.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(VideoListActivity.this);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(VideoListActivity.this.getResources().getString(R.string.app_name));
                            builder.setMessage("Do you want to remove selected video?");
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // Each selected item's file is deleted from disk, and paths
                                    // whose file is already gone are skipped. The list is then
                                    // rebuilt from scratch, so deleted rows drop out because their
                                    // files no longer exist.
                                    for (Integer key : PublishedVideoAdapter.selectedVideos.keySet()) {
                                        String path = PublishedVideoAdapter.selectedVideos.get(key).getPath();
                                        File file = new File(path);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                    VideoListActivity.this.loadVideos();
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.show();
                            return;
                        }
                        Toast.makeText(VideoListActivity.this, "Select video.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Entering selection mode always starts from an empty map and clears
                    // allSelected, so old picks never carry over.
                    VideoListActivity.selectionMode = true;
                    VideoListActivity.this.toolbarTitle.setText("0 Selected");
                    VideoListActivity.this.selectAllIcon.setVisibility(View.VISIBLE);
                    VideoListActivity.allSelected = false;
                    PublishedVideoAdapter.selectedVideos = new HashMap<>();
                    VideoListActivity.this.adapter.refresh();
                }
            }
        });
        findViewById(R.id.select_all_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoListActivity.this.videoList.size() > 0) {
                    if (!VideoListActivity.allSelected) {
                        VideoListActivity.allSelected = true;
                        // Keys are list indices 0 to size-1, so put overwrites rows already picked
                        // instead of adding twice. For example, a 3-row list with row 1 picked
                        // ends with 3 entries.
                        for (int i = 0; i < VideoListActivity.this.videoList.size(); i++) {
                            PublishedVideoAdapter.selectedVideos.put(i, VideoListActivity.this.videoList.get(i));
                        }
                        VideoListActivity.this.toolbarTitle.setText(String.valueOf(PublishedVideoAdapter.selectedVideos.size() + " Selected"));
                        VideoListActivity.this.adapter.refresh();
                        return;
                    }
                    VideoListActivity.allSelected = false;
                    // The int index is boxed to an Integer key, so this removes by key rather than
                    // by position.
                    for (int i = 0; i < VideoListActivity.this.videoList.size(); i++) {
                        PublishedVideoAdapter.selectedVideos.remove(i);
                    }
                    // The title shows what is left in the map, normally "0 Selected" after a
                    // clear.
                    VideoListActivity.this.toolbarTitle.setText(String.valueOf(PublishedVideoAdapter.selectedVideos.size() + " Selected"));
                    VideoListActivity.this.adapter.refresh();
                }
            }
        });
    }

    /**
     * Binds the views used by every later step; loadVideos and the click listeners fail if this
     * has not run. The back arrow first cancels selection mode, and only a press outside that mode
     * leaves the screen.
     */
    private void findViews() {
        this.videoRecycler = findViewById(R.id.rvVideoAlbum1);
        this.selectAllIcon = findViewById(R.id.select_all_icon);
        this.toolbarTitle = findViewById(R.id.toolabr_title);
        this.toolbarTitle.setText(getResources().getString(R.string.video_list));
        this.toolbarBack = findViewById(R.id.toolbar_back);
        this.toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoListActivity.selectionMode) {
                    VideoListActivity.selectionMode = false;
                    VideoListActivity.allSelected = false;
                    VideoListActivity.this.selectAllIcon.setVisibility(View.INVISIBLE);
                    PublishedVideoAdapter.selectedVideos = new HashMap<>();
                    VideoListActivity.this.toolbarTitle.setText(VideoListActivity.this.getResources().getString(R.string.video_list));
                    VideoListActivity.this.adapter.refresh();
                    return;
                }
                VideoListActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Linear scan with a case-insensitive compare, so "Clip" and "clip" clash. An empty list
     * always gives true.
     */
    private boolean isTitleUnique(String title, ArrayList<VideoItem> videos) {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getTitle().equalsIgnoreCase(title)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces videoList with a new list on every call, so nothing from an earlier load survives.
     */
    private void loadVideos() {
        this.videoList = new ArrayList<>();
        try {
            // Any failure in this block, such as a missing duration or a path without a ".", is
            // caught below. In that case PendingSelection.path stays set, and the next load tries
            // it again.
            if (PendingSelection.path != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                long duration;
                try {
                    retriever.setDataSource(this, Uri.fromFile(new File(PendingSelection.path)));
                    // The duration is in milliseconds. A missing value makes parseLong throw,
                    // which lands in the catch below.
                    duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    retriever.release();
                }
                // The title runs from after the last "/" up to the last "." in the path.
                // For example, "/a/b/clip.mp4" gives "clip".
                String title = PendingSelection.path.substring(PendingSelection.path.lastIndexOf("/") + 1, PendingSelection.path.lastIndexOf("."));
                VideoItem videoItem = new VideoItem();
                videoItem.setPath(PendingSelection.path);
                videoItem.setDuration(duration);
                videoItem.setTitle(title);
                this.videoList.add(videoItem);
                // The path is cleared only after the item is added, so a pending clip is listed by
                // exactly one successful load.
                PendingSelection.path = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ContentResolver contentResolver = getContentResolver();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {"_data", "_id", "bucket_display_name", "duration", "title", "datetaken", "_display_name"};
        // LIKE matches any path containing the folder path followed by "/", so files in
        // subfolders are included too, and a folder whose name only starts the same is not.
        String selection = "_data like '%" + MediaUtils.folder.getAbsolutePath() + "/%'";
        // "datetaken DESC" puts the newest recordings first. With no matching rows, moveToFirst is
        // false and the list holds at most the pending clip.
        Cursor cursor = contentResolver.query(uri, projection, selection, null, "datetaken DESC");
        if (cursor.moveToFirst()) {
            int durationColumn = cursor.getColumnIndexOrThrow("duration");
            int pathColumn = cursor.getColumnIndexOrThrow("_data");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int dateTakenColumn = cursor.getColumnIndexOrThrow("datetaken");
            do {
                VideoItem videoItem = new VideoItem();
                videoItem.duration = cursor.getLong(durationColumn);
                videoItem.path = cursor.getString(pathColumn);
                videoItem.title = cursor.getString(titleColumn);
                videoItem.dateTaken = cursor.getLong(dateTakenColumn);
                Log.e("New file Path", String.valueOf(videoItem.title));
                // Rows whose file is gone are dropped, because MediaStore can still list a file
                // after it is deleted until a rescan. The title check also covers the pending clip
                // added above, so the same recording is not shown twice.
                if (new File(videoItem.path).exists() && isTitleUnique(cursor.getString(titleColumn), this.videoList)) {
                    this.videoList.add(videoItem);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Runs on every load, so the recycler always gets an adapter over the newest list.
        setupRecyclerView();
    }

    private void refreshVideos() {
        loadVideos();
    }

    /**
     * Builds a new layout manager and adapter each time it is called and hands the recycler the
     * list_empty view for when there are no rows.
     */
    private void setupRecyclerView() {
        this.videoRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.videoRecycler.setEmptyView(findViewById(R.id.list_empty));
        this.videoRecycler.setItemAnimator(new DefaultItemAnimator());
        this.adapter = new PublishedVideoAdapter(this, this.videoList);
        this.videoRecycler.setAdapter(this.adapter);
        this.adapter.refresh();
    }

    @Override
    public void onSelectionChanged() {
        // Called by the adapter when a row is picked or unpicked. The title shows the map size,
        // for example "2 Selected".
        this.toolbarTitle.setText(String.valueOf(PublishedVideoAdapter.selectedVideos.size() + " Selected"));
    }

    @Override
    public void onListChanged() {
        // Asks the media scanner to rescan the video folder; before KitKat the only route is a
        // MEDIA_MOUNTED broadcast for all external storage. The reload follows a fixed 1000 ms
        // delay, not a signal that the scan has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(MediaUtils.folder));
            sendBroadcast(intent);
        } else {
            sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoListActivity.this.loadVideos();
            }
        }, 1000);
    }

    @Override
    @SuppressLint({"WrongConstant"})
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The scan request goes out before the list loads, but the first load queries MediaStore
        // at once without waiting for the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(MediaUtils.folder));
            sendBroadcast(intent);
        } else {
            sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_list);
        findViews();
        refreshVideos();
        setupClickListeners();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
}
