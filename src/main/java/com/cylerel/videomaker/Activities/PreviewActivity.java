/*
 * Plays a looping preview of slideshow frames that ImageCreatorService writes into the shared
 * App.frameImages list, with music, and lets the user change images, music, frame overlay, theme
 * and seconds per image before creating the video. onCreate starts the service, binds views and
 * loads the saved duration. PlaybackController then reposts itself on the main-thread Handler, and
 * each tick calls advanceFrame, which loads the next generated frame with Glide and updates the
 * seek bar and time labels. The seek bar's max is (images − 1) × 30 steps, and its secondary
 * progress counts the frames generated so far, so a tick holds still once progress reaches it.
 * Editing screens report back through onActivityResult, which restarts the service or the music as
 * needed, and Save starts CreateVideoService after an interstitial.
 */
package com.cylerel.videomaker.Activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Services.CreateVideoService;
import com.cylerel.videomaker.Services.ImageCreatorService;
import com.cylerel.videomaker.adapter.FrameAdapter;
import com.cylerel.videomaker.adapter.ThemeAdapter;
import com.cylerel.videomaker.ads.InterstitialManager;
import com.cylerel.videomaker.model.ImageItem;
import com.cylerel.videomaker.models.MusicTrack;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.simbaone.videomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Pixel size of the overlay view, written by the post in onCreate after the first layout; both
     * stay 0 until then.
     */
    public static int previewHeight;
    public static int previewWidth;
    /**
     * Static so MusicLoadThread can read it through the class; it is only overwritten when the
     * launching intent has extras, so otherwise it keeps the last value. FrameAdapter also
     * receives it.
     */
    private static String contentType;
    private App app;
    /**
     * Playback position in seek-bar steps, 30 per image. The tick, onProgressChanged, reset and
     * onActivityResult all write it.
     */
    int frameIndex = 0;
    LayoutInflater inflater;
    /**
     * True while the user drags the seek bar; advanceFrame then leaves the progress alone, and
     * onProgressChanged drives frames itself.
     */
    boolean seeking = false;
    SharedPreferences prefs;
    private BottomSheetBehavior<View> sheetBehavior;
    private View loaderView;
    private ImageView previewImageView;
    private ImageView frameView;
    private SeekBar playSeekBar;
    private TextView timeView;
    private TextView endTimeView;
    private View playPauseView;
    private MediaPlayer mediaPlayer;
    /**
     * Created when the activity is constructed on the main thread, so every PlaybackController
     * tick runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Choices for seconds per image, one row each in DurationAdapter. The checked row is found by
     * exact float equality, which holds because secondsPerFrame only takes values from this array
     * or its saved copy, and the default 1.5 is also listed.
     */
    private final Float[] durations = {1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f};
    private RequestManager requestManager;
    private RecyclerView themeList;
    private RecyclerView durationList;
    private RecyclerView frameList;
    private FrameAdapter frameAdapter;
    private ThemeAdapter themeAdapter;
    private ArrayList<ImageItem> selectedImages;
    TextView saveView;
    TextView cancelView;
    /**
     * Copy of the selection taken just before ImageSelectionActivity opens, compared later by
     * isImageListChanged.
     */
    ArrayList<ImageItem> originalImages = new ArrayList<>();

    // Playback control
    private PlaybackController playbackController = new PlaybackController();
    /**
     * Seconds each image is shown; it sets both the tick delay and the time labels, and is
     * persisted under the "second" preference key.
     */
    private float secondsPerFrame = 1.5f; // seconds

    /**
     * A shorter current list, or a different path at any index of the snapshot, counts as a change
     * and sets App.stopImageCreation. Images appended after the original ones leave every compared
     * index equal, so [a,b] → [a,b,c] returns false while [a,b] → [a,c] returns true.
     */
    private boolean isImageListChanged() {
        if (originalImages.size() > app.getSelectedImages().size()) {
            App.stopImageCreation = true;
            Log.e("isNeedRestart", "isNeedRestart size");
            return true;
        } else {
            for (int i = 0; i < originalImages.size(); i++) {
                if (!originalImages.get(i).imagePath.equals(app.getSelectedImages().get(i).imagePath)) {
                    App.stopImageCreation = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The pending tick is removed first so no advanceFrame runs after finish. The progress intent
     * is built on the application context and carries FLAG_ACTIVITY_NEW_TASK.
     */
    private void openProgressAndCreate() {
        // Start Processing Screen
        handler.removeCallbacks(playbackController);
        startService(new Intent(this, CreateVideoService.class));
        Intent progressIntent = new Intent(app, ProgressActivity.class);
        progressIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(progressIntent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * The positive button runs ExitDialogListener; the negative one has no listener and only
     * dismisses.
     */
    private void showExitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure ? \nYour video is not prepared yet!");
        builder.setPositiveButton("Go Back", new ExitDialogListener());
        builder.setNegativeButton("Stay here", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void pauseMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Music starts only once the loader is hidden, so it doesn't run ahead of the first frames;
     * advanceFrame starts it when it hides the loader.
     */
    private void resumeMusic() {
        if (loaderView.getVisibility() != View.VISIBLE) {
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            }
        }
    }

    private void prepareMusic() {
        MusicTrack musicTrack = app.getMusicData();

        if (musicTrack != null) {
            // Uses the track chosen in the app state, releasing the player it replaces. If none
            // is set, mediaPlayer keeps its previous value.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // MediaPlayer.create returns a player that is already prepared, so the prepare call
            // that follows can throw IllegalStateException, which is caught and printed along with
            // any other failure.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(musicTrack.trackPath));
            try {
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the generated frames, stops ticks and rewinds, empties Glide's memory cache here and
     * its disk cache on a background thread, deletes temp files and shows the loader before
     * playback restarts. The image service itself is not restarted here.
     */
    public void restartPreview() {
        App.stopImageCreation = false;
        app.frameImages.clear();
        handler.removeCallbacks(playbackController);
        playbackController.reset();
        Glide.get(this).clearMemory();

        GlideCacheClearThread glideCacheClearThread = new GlideCacheClearThread();
        glideCacheClearThread.start();

        MediaUtils.clearTempFiles();

        requestManager = Glide.with(this);
        loaderView.setVisibility(View.VISIBLE);

        startPlayback();
    }

    /**
     * Glide's clearDiskCache has to run off the main thread, hence a separate thread.
     */
    class GlideCacheClearThread extends Thread {

        @Override
        public void run() {
            Glide.get(PreviewActivity.this).clearDiskCache();
        }
    }

    /**
     * Puts all four bottom tabs back to their unselected icon and colour; the onClick cases then
     * highlight one tab.
     */
    private void resetBottomTabs() {
        ((ImageView) findViewById(R.id.iv_theme)).setImageResource(R.drawable.ic_theme_btn);
        ((ImageView) findViewById(R.id.iv_frame)).setImageResource(R.drawable.ic_frame_btn);
        ((ImageView) findViewById(R.id.iv_music)).setImageResource(R.drawable.ic_music);
        ((ImageView) findViewById(R.id.iv_time)).setImageResource(R.drawable.ic_clock_time);

        ((TextView) findViewById(R.id.tv_theme)).setTextColor(getResources().getColor(R.color.text_bottom));
        ((TextView) findViewById(R.id.tv_frame)).setTextColor(getResources().getColor(R.color.text_bottom));
        ((TextView) findViewById(R.id.tv_music)).setTextColor(getResources().getColor(R.color.text_bottom));
        ((TextView) findViewById(R.id.tv_time)).setTextColor(getResources().getColor(R.color.text_bottom));
    }

    /**
     * -1 means no overlay and clears the drawable. The value, including -1, is stored in App for
     * later use.
     */
    public void setFrameImage(final int res) {

        if (res == -1) {
            frameView.setImageDrawable(null);
        } else {
            frameView.setImageResource(res);
        }
        app.setFrameResId(res);
    }

    /**
     * Maps the frame position to a track offset, e.g. frameIndex 90 at 1.5 s → 3 images × 1.5 =
     * 4.5 s = 4500 ms. The result is taken modulo the track length, so positions past the end wrap
     * like the looping player.
     */
    private void seekMusicToFrame() {
        if (mediaPlayer != null) {
            try {
                // Calculate seek offset for music
                // frames / 30 = image index || * seconds per image = seconds || seconds * 1000 = millis
                int millis = (int) (((frameIndex / 30f) * secondsPerFrame * 1000f)) % mediaPlayer.getDuration();
                mediaPlayer.seekTo(millis);
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Theme and frame lists are single-row horizontal grids, and the duration list is a vertical
     * list with dividers. The theme list starts visible. contentType must already be read, which
     * onCreate does before initData.
     */
    private void setupLists() {
        // Theme list
        themeAdapter = new ThemeAdapter(this);
        GridLayoutManager themeLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        GridLayoutManager frameLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false);
        themeList.setLayoutManager(themeLayoutManager);
        themeList.setItemAnimator(new DefaultItemAnimator());
        themeList.setAdapter(themeAdapter);

        // Frame list
        frameAdapter = new FrameAdapter(this, contentType);
        frameList.setLayoutManager(frameLayoutManager);
        frameList.setItemAnimator(new DefaultItemAnimator());
        frameList.setAdapter(frameAdapter);

        // Theme duration list
        durationList.setHasFixedSize(true);
        durationList.setLayoutManager(new LinearLayoutManager(this));
        durationList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        durationList.setAdapter(new DurationAdapter());

        themeList.setVisibility(View.VISIBLE);
        frameList.setVisibility(View.GONE);
    }

    public int getFrameResId() {
        return this.app.getFrameResId();
    }

    /**
     * After a track is picked in SongEditActivity, playback resumes at once. Otherwise
     * MusicLoadThread copies the bundled track first and resumes when done; initData clears
     * musicSelected, so the first start always takes this path.
     */
    public void startPlayback() {
        if (this.app.musicSelected) {
            playbackController.resume();
        } else {
            MusicLoadThread musicLoadThread = new MusicLoadThread();
            musicLoadThread.start();
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Every button goes to onClick and the seek bar to this activity's listener methods.
     */
    private void setupClickListeners() {
        findViewById(R.id.ibAddImages).setOnClickListener(this);
        findViewById(R.id.video_clicker).setOnClickListener(this);

        playSeekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.ibAddMusic).setOnClickListener(this);
        findViewById(R.id.ibAddDuration).setOnClickListener(this);

        findViewById(R.id.ibEditMode).setOnClickListener(this);
        findViewById(R.id.ibAnimation).setOnClickListener(this);
        findViewById(R.id.ibThemes).setOnClickListener(this);
    }

    /**
     * Must run before initData, which reads these fields. Save is made visible here, and both
     * toolbar actions route to onClick.
     */
    private void bindViews() {
        loaderView = findViewById(R.id.flLoader);

        previewImageView = findViewById(R.id.previewImageView1);
        frameView = findViewById(R.id.ivFrame);
        playSeekBar = findViewById(R.id.sbPlayTime);
        endTimeView = findViewById(R.id.tvEndTime);

        timeView = findViewById(R.id.tvTime);
        playPauseView = findViewById(R.id.ivPlayPause);

        themeList = findViewById(R.id.rvThemes);
        durationList = findViewById(R.id.rvDuration);
        frameList = findViewById(R.id.rvFrame);
        saveView = findViewById(R.id.tv_save);
        cancelView = findViewById(R.id.toolbar_cancel);

        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));

        saveView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }

    /**
     * Synchronized. It is called both from the tick and from onProgressChanged while dragging, and
     * it moves the position by one step per call.
     */
    private synchronized void advanceFrame() {
        try {

            // Reaching the max ends playback: reset pauses and rewinds, and because paused is now
            // set, run doesn't repost.
            if (frameIndex >= playSeekBar.getMax()) {
                frameIndex = 0;
                playbackController.reset();
                return;
            } else if (frameIndex > 0) {
                if (loaderView.getVisibility() == View.VISIBLE) {
                    loaderView.setVisibility(View.GONE);

                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }
            }

            // Update seekbar
                    playSeekBar.setSecondaryProgress(app.frameImages.size());

            // Secondary progress is the number of frames generated so far. When progress has
            // caught up, the tick draws nothing and waits for the service. With no frames at all
            // it is 0, so this returns before the modulo below.
            if (playSeekBar.getProgress() >= playSeekBar.getSecondaryProgress())
                return;

            // Keeps the index inside the generated list when there are fewer frames than steps.
            frameIndex %= app.frameImages.size();

            // A signature holding the current time makes each request key unique, so Glide doesn't
            // reuse a cached bitmap for a file path whose contents were regenerated. The load is
            // asynchronous and the bitmap is set when ready.
            requestManager
                    .load(app.frameImages.get(frameIndex))
                    .asBitmap()
                    .signature(new MediaStoreSignature("image/*", System.currentTimeMillis(), 0))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            previewImageView.setImageBitmap(resource);
                        }
                    });

            frameIndex++;

            // During a drag the user owns the progress; writing it here would fight the thumb.
            if (!seeking)
            {
                playSeekBar.setProgress(frameIndex);
            }


            // Whole seconds. Each image spans 30 frame steps: frame 90 at 1.5 gives 3 × 1.5 = 4.5,
            // truncated to 4, shown as "00:04".
            int totalSeconds = (int) (((float) frameIndex / 30) * secondsPerFrame);
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;

            timeView.setText(String.format("%02d:%02d", minutes, seconds));

            // Matches the seek-bar max of (images − 1) × 30 steps: 5 images at 2.0 s give 8 s,
            // shown as "00:08".
            int totalEndSeconds = (int) ((selectedImages.size() - 1) * secondsPerFrame);
            endTimeView.setText(String.format("%02d:%02d", totalEndSeconds / 60, totalEndSeconds % 60));
        } catch (Exception e) {
            // Any failure in the tick only swaps in a fresh Glide request manager; the next tick
            // tries again.
            requestManager = Glide.with(this);
        }
    }

    /**
     * Reads the saved duration (default 1.5), sets the max, e.g. 5 images → 120 steps, and shows
     * the first selected image while frames are generated. Any exception, such as an empty
     * selection at get(0), skips the rest, including list setup and starting playback.
     */
    private void initData() {

        try {
            prefs = getSharedPreferences("service_validation", Context.MODE_PRIVATE);
            secondsPerFrame = prefs.getFloat("second", 1.5f);

            Log.d("TAG", "init seconds : " + secondsPerFrame);

            inflater = LayoutInflater.from(this);
            requestManager = Glide.with(this);
            app = App.getInstance();
            selectedImages = app.getSelectedImages();

            playSeekBar.setMax((selectedImages.size() - 1) * 30);
            int totalEndSeconds = (int) ((selectedImages.size() - 1) * secondsPerFrame);
            endTimeView.setText(String.format("%02d:%02d", totalEndSeconds / 60, totalEndSeconds % 60));


            requestManager.load(app.getSelectedImages().get(0).imagePath).into(previewImageView);

            sheetBehavior.setBottomSheetCallback(new SheetCallback());
            if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            // Cleared so startPlayback goes through MusicLoadThread and sets up the bundled track.
            app.musicSelected = false;

            setupLists();

            startPlayback();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes the sheet; only a back press with the sheet hidden asks to
        // confirm leaving.
        if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            showExitDialog();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.toolbar_cancel:
                // Cancel follows the same path as a back press.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                onBackPressed();
                break;

            case R.id.tv_save:
                // Video creation only starts in the ad callback.
                InterstitialManager.getInstance().showAd(() -> {
                    openProgressAndCreate();
                });
                break;

            case R.id.video_clicker: {
                if (playbackController.isPaused()) {
                    playbackController.resume();
                } else {
                    playbackController.pause();
                }
                break;
            }

            case R.id.ibAddImages:
                loaderView.setVisibility(View.GONE);

                // Snapshot the selection and flag the service to stop before picking images;
                // request 102 comes back to onActivityResult.
                App.stopImageCreation = true;
                app.isEditing = true;
                originalImages.clear();
                originalImages.addAll(selectedImages);

                intent = new Intent(PreviewActivity.this, ImageSelectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("extra_from_preview", true);
                startActivityForResult(intent, 102);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.ibThemes:
                // This button highlights the frame tab and shows the frame list.
                resetBottomTabs();
                ((ImageView) findViewById(R.id.iv_frame)).setImageResource(R.drawable.ic_frame_btn);
                ((TextView) findViewById(R.id.tv_frame)).setTextColor(getResources().getColor(R.color.colorPrimary));

                themeList.setVisibility(View.GONE);
                frameList.setVisibility(View.VISIBLE);
                break;

            case R.id.ibAddMusic:
                resetBottomTabs();
                ((ImageView) findViewById(R.id.iv_music)).setImageResource(R.drawable.ic_music);
                ((TextView) findViewById(R.id.tv_music)).setTextColor(getResources().getColor(R.color.colorPrimary));

                loaderView.setVisibility(View.GONE);

                // Request 101; on success onActivityResult marks music as chosen and rebuilds the
                // player.
                intent = new Intent(PreviewActivity.this, SongEditActivity.class);
                startActivityForResult(intent, 101);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.ibEditMode:
                loaderView.setVisibility(View.GONE);
                app.isEditing = true;
                // Playback is paused while images are edited; request 103 rewinds on return.
                playbackController.pause();

                intent = new Intent(PreviewActivity.this, ImageEditActivity.class)
                        .putExtra("extra_from_preview", true);
                startActivityForResult(intent, 103);
                break;

            case R.id.ibAnimation:
                // This button highlights the theme tab and shows the theme list.
                resetBottomTabs();
                ((ImageView) findViewById(R.id.iv_theme)).setImageResource(R.drawable.ic_theme_btn);
                ((TextView) findViewById(R.id.tv_theme)).setTextColor(getResources().getColor(R.color.colorPrimary));

                themeList.setVisibility(View.VISIBLE);
                frameList.setVisibility(View.GONE);
                break;

            case R.id.ibAddDuration:
                resetBottomTabs();
                ((TextView) findViewById(R.id.tv_time)).setTextColor(getResources().getColor(R.color.colorPrimary));
                ((ImageView) findViewById(R.id.iv_time)).setImageResource(R.drawable.ic_clock_time);

                // Expanding the sheet shows the duration list.
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The service starts before super.onCreate and the layout, with frames cleared, the stop
        // flag reset and the selected theme passed along, so frames begin generating while the
        // views are built.
        app = App.getInstance();
        app.frameImages.clear();
        App.stopImageCreation = false;
        Intent intent = new Intent(getApplicationContext(), ImageCreatorService.class);
        intent.putExtra("selected_theme", app.getSelectedTheme());
        startService(intent);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent().getExtras() != null) {
            contentType = getIntent().getStringExtra("type");
        }

        // Order matters: views are bound before initData uses them, and listeners are attached
        // last.
        bindViews();

        initData();
        setupClickListeners();

        ((TextView) findViewById(R.id.tv_theme)).setTextColor(getResources().getColor(R.color.colorPrimary));
        // Read once the view is laid out; in onCreate both are still 0.
        frameView.post(() -> {
            previewWidth = frameView.getWidth();
            previewHeight = frameView.getHeight();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every result; only RESULT_OK results change anything below.
        app.isEditing = false;
        if (resultCode == AppCompatActivity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    app.musicSelected = true;
                    // Only the index is rewound here; the seek bar keeps its current progress.
                    frameIndex = 0;

                    prepareMusic();
                    break;

                case 102: {
                    // A changed list stops the running service, rewinds, and restarts it after 1 s
                    // through RestartServiceRunnable, then updates the max and end time and
                    // returns.
                    if (isImageListChanged()) {
                        Log.e("isNeedRestart", "isNeedRestart true");
                        stopService(new Intent(getApplicationContext(), ImageCreatorService.class));
                        playbackController.reset();
                        playSeekBar.postDelayed(new RestartServiceRunnable(), 1000);

                        selectedImages = app.getSelectedImages();
                        int totalEndSeconds = (int) ((selectedImages.size() - 1) * secondsPerFrame);

                        playSeekBar.setMax((app.getSelectedImages().size() - 1) * 30);
                        endTimeView.setText(String.format("%02d:%02d", totalEndSeconds / 60, totalEndSeconds % 60));

                        return;
                    }

                    // Unchanged list: a service that already finished is started again from a
                    // cleared frame list and playback rewinds; a running one is left alone.
                    if (ImageCreatorService.isCompleted) {
                        Log.e("isNeedRestart", "Service complate");
                        App.stopImageCreation = false;
                        app.frameImages.clear();
                        app.restartIndex = Integer.MAX_VALUE;
                        Intent intent = new Intent(getApplicationContext(), ImageCreatorService.class);
                        intent.putExtra("selected_theme", app.getSelectedTheme());
                        startService(intent);
                        frameIndex = 0;
                        playSeekBar.setProgress(0);
                    }

                    selectedImages = app.getSelectedImages();
                    int totalEndSeconds = (int) ((selectedImages.size() - 1) * secondsPerFrame);
                    playSeekBar.setMax((app.getSelectedImages().size() - 1) * 30);
                    endTimeView.setText(String.format("%02d:%02d", totalEndSeconds / 60, totalEndSeconds % 60));
                }
                break;

                case 103: {
                    // Edits always rewind. The service is restarted if it finished or isn't
                    // running; a running one keeps going.
                    playbackController.reset();

                    if (ImageCreatorService.isCompleted || !App.isServiceRunning(app, ImageCreatorService.class)) {
                        App.stopImageCreation = false;
                        app.frameImages.clear();
                        app.restartIndex = Integer.MAX_VALUE;

                        Intent intent = new Intent(getApplicationContext(), ImageCreatorService.class);
                        intent.putExtra("selected_theme", app.getSelectedTheme());
                        startService(intent);
                    }

                    frameIndex = 0;
                    playSeekBar.setProgress(0);

                    selectedImages = app.getSelectedImages();
                    int totalEndSeconds = (int) ((selectedImages.size() - 1) * secondsPerFrame);
                    playSeekBar.setMax((app.getSelectedImages().size() - 1) * 30);
                    endTimeView.setText(String.format("%02d:%02d", totalEndSeconds / 60, totalEndSeconds % 60));
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses ticks and music and shows the play icon; playback resumes only when the video
        // area is tapped.
        playbackController.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Called for both user and programmatic changes, so frameIndex always follows the bar. While
     * dragging, progress is clamped to the frames generated, one frame is drawn, and music seeks
     * to match.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.frameIndex = progress;

        if (this.seeking) {
            seekBar.setProgress(Math.min(progress, seekBar.getSecondaryProgress()));
            this.advanceFrame();
            this.seekMusicToFrame();
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seeking = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seeking = false;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * The play icon is visible during its fade-out and hidden once it ends.
     */
    class HideAnimListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            PreviewActivity.this.playPauseView.setVisibility(View.INVISIBLE);
        }

        public void onAnimationStart(Animation animation) {
            PreviewActivity.this.playPauseView.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * The icon is shown when the fade-in starts, and fillAfter keeps it fully opaque afterwards.
     */
    class ShowAnimListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            PreviewActivity.this.playPauseView.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    class SheetCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            // On expansion it only reads the paused flag; the playback state is left as it is.
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                PreviewActivity.this.playbackController.isPaused();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    }

    /**
     * Clears frames, sets the stop flag for the image service, cancels notification 1001 and
     * closes the screen.
     */
    class ExitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            app.frameImages.clear();
            App.stopImageCreation = true;

            ((NotificationManager) PreviewActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001);

            PreviewActivity.this.finish();
        }
    }

    /**
     * Drives playback: each run advances one frame and reposts itself while not paused. pause only
     * sets the flag, so an already-posted tick still runs once but doesn't repost.
     */
    class PlaybackController implements Runnable {

        boolean paused = false;

        public PlaybackController() {
        }

        public boolean isPaused() {
            return this.paused;
        }

        /**
         * Besides stopping music it fades the play icon in over 500 ms.
         */
        public void pause() {
            this.paused = true;
            PreviewActivity.this.pauseMusic();


            Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
            showAnimation.setDuration(500);
            showAnimation.setFillAfter(true);
            PreviewActivity.this.playPauseView.startAnimation(showAnimation);

            showAnimation.setAnimationListener(new ShowAnimListener());
        }

        public void resume() {
            this.paused = false;
            PreviewActivity.this.resumeMusic();
            // Tick delay is secondsPerFrame × 50 ms, e.g. 1.5 → 75 ms.
            PreviewActivity.this.handler.postDelayed(this, Math.round(PreviewActivity.this.secondsPerFrame * 50));

            Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
            hideAnimation.setDuration(500);
            hideAnimation.setFillAfter(true);
            hideAnimation.setAnimationListener(new HideAnimListener());
            PreviewActivity.this.playPauseView.startAnimation(hideAnimation);
        }

        /**
         * Pauses, rewinds, stops the player and rebuilds it from the app's track so the next start
         * plays from the beginning; the bar is then set back to 0.
         */
        public void reset() {
            this.pause();
            PreviewActivity.this.frameIndex = 0;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            prepareMusic();
            PreviewActivity.this.playSeekBar.setProgress(PreviewActivity.this.frameIndex);
        }

        public void run() {
            PreviewActivity.this.advanceFrame();
            if (!this.paused) {
                PreviewActivity.this.handler.postDelayed(this, Math.round(PreviewActivity.this.secondsPerFrame * 50));
            }

        }
    }

    /**
     * Copies the bundled raw track to temp.mp3 in the temp directory, records it as the app's
     * track, then on the UI thread rebuilds the player and resumes playback.
     */
    class MusicLoadThread extends Thread {

        @Override
        public void run() {
            FileOutputStream out = null;
            try {
                File savePath = MediaUtils.tempDir;
                savePath.mkdirs();

                File tempFile = new File(savePath, "temp.mp3");

                // An earlier copy is deleted first so the new file starts empty.
                if (tempFile.exists()) {
                    MediaUtils.deleteFile(tempFile);
                }

                String music = PreviewActivity.contentType;
                InputStream in = null;
                byte[] b = new byte[1024];

                // Both branches open the same raw resource. A null contentType makes the switch
                // throw, and the catch below prints the message.
                switch(music) {
                    case "birth": {
                        in = PreviewActivity.this.getResources().openRawResource(R.raw.birthday);
                    } break;

                    default: {
                        in = PreviewActivity.this.getResources().openRawResource(R.raw.birthday);
                    } break;
                }

                out = new FileOutputStream(tempFile);

                int read;
                // Copies in 1 KB chunks until read returns 0 or -1.
                while ((read = in.read(b)) > 0) {
                    out.write(b, 0, read);
                }
                in.close();
                out.close();

                MediaPlayer tempMediaPlayer = new MediaPlayer();
                tempMediaPlayer.setDataSource(tempFile.getAbsolutePath());
                tempMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                tempMediaPlayer.prepare();

                final MusicTrack musicTrack = new MusicTrack();
                musicTrack.trackPath = tempFile.getAbsolutePath();

                tempMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        musicTrack.trackDuration = mp.getDuration();
                        mp.stop();
                        mp.release();
                    }
                });

                // Stored before the UI runnable is posted, so prepareMusic there picks this track
                // up.
                app.setMusicData(musicTrack);
                System.out.println("TAG   DATA " + musicTrack.trackDuration);
            } catch (Exception e) {
                System.out.println("TAG   DATA " + e.getMessage());
            }

            // Runs even after a failure, so playback still resumes with whatever player exists.
            PreviewActivity.this.runOnUiThread(new UiUpdateRunnable());
        }

        class UiUpdateRunnable implements Runnable{

            @Override
            public void run() {
                PreviewActivity.this.prepareMusic();
                PreviewActivity.this.playbackController.resume();

            }
        }

    }

    /**
     * One checkable row per entry in durations. A click saves the new duration to App and the
     * preferences, redraws the checks and rewinds playback so the timeline restarts on the new
     * scale.
     */
    private class DurationAdapter extends RecyclerView.Adapter<DurationAdapter.DurationViewHolder> {

        private DurationAdapter() {

        }

        @Override
        public int getItemCount() {
            return PreviewActivity.this.durations.length;
        }

        @Override
        public void onBindViewHolder(DurationViewHolder holder, final int itemIndex) {

            final float duration = PreviewActivity.this.durations[itemIndex];

            // For example 2.5 is shown as "2.5 Second"; the decimal separator follows the default
            // locale.
            holder.durationText.setText(String.format("%.1f Second", duration));

            Log.d("TAG", "duration: " + duration + " " + PreviewActivity.this.secondsPerFrame);
            holder.durationText.setChecked(duration == PreviewActivity.this.secondsPerFrame);
            holder.durationText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    PreviewActivity.this.secondsPerFrame = duration;
                    PreviewActivity.this.app.setImageDuration(PreviewActivity.this.secondsPerFrame);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("second", secondsPerFrame);
                    Log.d("TAG", "duration on click : " + secondsPerFrame);
                    editor.apply();
                    DurationAdapter.this.notifyDataSetChanged();

                    try {
                        playbackController.reset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public DurationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Uses the inflater set in initData.
            return new DurationViewHolder(PreviewActivity.this.inflater.inflate(R.layout.duration_list_item, parent, false));
        }

        public class DurationViewHolder extends RecyclerView.ViewHolder {
            CheckedTextView durationText;

            public DurationViewHolder(View itemView) {
                super(itemView);
                // The row layout's CheckedTextView carries the platform id text1.
                this.durationText = itemView.findViewById(android.R.id.text1);
            }
        }
    }

    /**
     * Posted 1 s after the service is stopped for a changed image list. It clears the stop flag
     * and the frames, sets restartIndex to Integer.MAX_VALUE and starts the service with the
     * current theme, the same steps the other restarts use.
     */
    class RestartServiceRunnable implements Runnable {
        public void run() {
            App.stopImageCreation = false;
            app.frameImages.clear();
            app.restartIndex = Integer.MAX_VALUE;

            Intent intent = new Intent(getApplicationContext(), ImageCreatorService.class);
            intent.putExtra("selected_theme", app.getSelectedTheme());
            startService(intent);
        }
    }
}
