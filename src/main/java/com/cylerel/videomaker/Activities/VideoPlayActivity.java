/*
 * Plays one video file, keeps a seek bar and time labels in step with it, and shares the file to
 * other apps. The path comes from the starting intent's EXTRA_TEXT. progressUpdater reposts itself
 * every 100 ms to refresh the labels and bar until playback completes; startProgressUpdates
 * removes any pending post before adding one, so only one chain runs. MyVideoView calls
 * showControls and hideControls, which fade the play/pause icon and stop or restart those updates.
 * Sharing turns the file into a FileProvider content URI and sends it either to one chosen package
 * or through a general chooser.
 */
package com.cylerel.videomaker.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.cylerel.videomaker.FolderGallery.view.MyVideoView;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.Utils.TransitionUtils;
import com.simbaone.videomaker.R;

import java.io.File;

public class VideoPlayActivity extends AppCompatActivity implements MyVideoView.OnPlayPauseListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private Toolbar toolbar;
    private TextView elapsedTimeView;
    private TextView durationView;
    private File videoFile;
    private String videoPath;
    private MyVideoView videoView;
    /**
     * Last position in milliseconds as read by the updater; onStopTrackingTouch also overwrites
     * it.
     */
    private int currentPosition;
    /**
     * Set on completion to stop the updater loop, and cleared whenever playback is started from a
     * tap.
     */
    private boolean playbackFinished;
    private ImageView playPauseIcon;
    private Handler progressHandler = new Handler();
    private Long elapsedMillis = 0L;

    private Runnable progressUpdater = new Runnable() {
        @Override
        @TargetApi(11)
        public void run() {
            // Once playback has finished the runnable does not repost itself, which ends the loop.
            if (!playbackFinished) {
                currentPosition = videoView.getCurrentPosition();
                elapsedMillis += 100L;
                elapsedTimeView.setText(MediaUtils.formatDuration(videoView.getCurrentPosition()));
                durationView.setText(MediaUtils.formatDuration(videoView.getDuration()));
                // The bar's max is the duration in milliseconds (set in onPrepared), so the
                // position can be used as progress unchanged.
                seekBar.setProgress(currentPosition);
                progressHandler.postDelayed(this, 100);
            }
        }
    };

    private void setupListeners() {
        videoView.setOnPlayPauseListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    // Playback starts 100 ms into the clip.
                    mediaPlayer.seekTo(100);
                    // Sets the bar's units to milliseconds for the whole session.
                    seekBar.setMax(mediaPlayer.getDuration());
                    computeSeekPosition(mediaPlayer.getDuration(), mediaPlayer.getDuration());
                    elapsedTimeView.setText(MediaUtils.formatDuration(mediaPlayer.getCurrentPosition()));
                    durationView.setText(MediaUtils.formatDuration(mediaPlayer.getDuration()));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        // All four views route to onClick, which picks the action by view id.
        findViewById(R.id.list_item_video_clicker).setOnClickListener(this);
        findViewById(R.id.ivMyVideo).setOnClickListener(this);
        videoView.setOnClickListener(this);
        playPauseIcon.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stopping the loop here leaves both labels showing the full duration instead of a
                // last partial tick.
                playbackFinished = true;
                progressHandler.removeCallbacks(progressUpdater);
                elapsedTimeView.setText(MediaUtils.formatDuration(mediaPlayer.getDuration()));
                durationView.setText(MediaUtils.formatDuration(mediaPlayer.getDuration()));
            }
        });
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        videoView = findViewById(R.id.videoView);
        elapsedTimeView = findViewById(R.id.tvDuration1);
        durationView = findViewById(R.id.tvDuration);
        playPauseIcon = findViewById(R.id.ivPlayPause);
        seekBar = findViewById(R.id.sbVideo);
    }

    private void initVideo() {
        setSupportActionBar(toolbar);
        // The starting intent must carry the path under EXTRA_TEXT; a null path makes new File
        // throw.
        videoPath = getIntent().getStringExtra("android.intent.extra.TEXT");
        videoFile = new File(videoPath);
        videoView.setVideoPath(videoPath);
    }

    @SuppressLint({"WrongConstant"})
    private boolean isAppInstalled(String packageName, Context context) {
        try {
            // Only whether the lookup throws matters here.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressLint({"WrongConstant"})
    private void openVideoList() {
        // Extra EXTRA_FROM_VIDEO is set to true, and the start goes through TransitionUtils with
        // the toolbar.
        Intent intent = new Intent(this, VideoListActivity.class);
        // An existing list screen is reused and everything above it is closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_FROM_VIDEO", true);
        TransitionUtils.start(toolbar, intent);
    }

    /**
     * Removing first keeps a second call from starting a parallel update loop. The first tick
     * comes 100 ms after the call.
     */
    public void startProgressUpdates() {
        try {
            progressHandler.removeCallbacks(progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressHandler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void showControls() {
        // Updates pause while the icon is visible. The 500 ms fade-in keeps its final alpha
        // because fillAfter is set.
        if (!(progressHandler == null || progressUpdater == null)) {
            progressHandler.removeCallbacks(progressUpdater);
        }
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        playPauseIcon.startAnimation(alpha);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            @SuppressLint({"WrongConstant"})
            public void onAnimationStart(Animation animation) {
                playPauseIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    @Override
    public void hideControls() {
        // Restarts the updates, then fades the icon out over 500 ms and marks it INVISIBLE when
        // the fade ends.
        startProgressUpdates();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setFillAfter(true);
        playPauseIcon.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            @SuppressLint({"WrongConstant"})
            public void onAnimationEnd(Animation animation) {
                playPauseIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            @SuppressLint({"WrongConstant"})
            public void onAnimationStart(Animation animation) {
                playPauseIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivMyVideo:
                openVideoList();
                break;
            case R.id.ivPlayPause:
            case R.id.list_item_video_clicker:
            case R.id.videoView:
                // A tap on the video, the icon or the clicker toggles playback. Pausing returns at
                // once and leaves playbackFinished untouched.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    return;
                }
                videoView.start();
                // Clearing the flag lets the updater run again the next time it is posted.
                playbackFinished = false;
                break;
            case R.id.tvFacebook:
                shareToApp("com.facebook.katana", "Facebook");
                break;
            case R.id.tvInstagram:
                shareToApp("com.instagram.android", "Instagram");
                break;
            case R.id.tvMore:
                // Unlike shareToApp, this send is not tied to one package, so the chooser lists
                // every app that takes video/mp4.
                Uri uri = FileProvider.getUriForFile(this, "com.simbaone.videomaker.provider", this.videoFile);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("video/mp4");
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.app_name) + " Try it Now : https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(intent, "Share Video"));
                break;
            case R.id.tvWhatsApp:
                shareToApp("com.whatsapp", "Whatsapp");
                break;
        }
    }

    /**
     * Finishes directly, without running onBackPressed.
     */
    public void onClickBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_play);
        findViews();
        initVideo();
        setupListeners();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        // Stops the player and drops pending ticks so the runnable never touches views after the
        // activity is gone.
        videoView.stopPlayback();
        progressHandler.removeCallbacks(progressUpdater);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home arrow behaves like the back key.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // Updates pause while the thumb is dragged so ticks do not move the bar under the finger.
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        progressHandler.removeCallbacks(progressUpdater);
        currentPosition = computeSeekPosition(bar.getProgress(), videoView.getDuration());
        // The player seeks to the bar's raw progress, which is in milliseconds. The updater
        // restarts only if the video is playing, so a paused video keeps still.
        videoView.seekTo(bar.getProgress());
        if (videoView.isPlaying()) {
            startProgressUpdates();
        }
    }

    /**
     * Treats currentProgress as a percentage and cuts both the duration and the result down to
     * whole seconds. For example, progress 25 with duration 61,500 gives 0.25 × 61 = 15.25, which
     * becomes 15 and then 15,000 ms. A duration under 1000 gives 0.
     */
    public int computeSeekPosition(int currentProgress, int duration) {
        double percentComplete = (double) currentProgress / 100;
        int durationInSeconds = duration / 1000;
        return ((int) (percentComplete * ((double) durationInSeconds))) * 1000;
    }

    @SuppressLint({"WrongConstant"})
    public void shareToApp(String packageName, String appName) {
        // The authority string must match a FileProvider this app declares, or getUriForFile
        // throws IllegalArgumentException. The text extra adds the app name and a store link built
        // from this package name.
        Uri uri = FileProvider.getUriForFile(this, "com.simbaone.videomaker.provider", this.videoFile);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("video/mp4");
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.app_name) + " Try it Now : https://play.google.com/store/apps/details?id=" + getPackageName());
        // The share goes only to the named package, and only if it is installed. Otherwise an
        // install hint with the display name is shown.
        if (isAppInstalled(packageName, this)) {
            intent.setPackage(packageName);
            startActivity(Intent.createChooser(intent, "Share Video"));
            return;
        }
        Toast.makeText(getApplicationContext(), "Please Install " + appName, Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
}
