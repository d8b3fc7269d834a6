/*
 * Shows the progress of video creation running elsewhere, registering itself as App's progress
 * listener while resumed and dropping that registration when stopped. The two reported phases map
 * onto one 0–100 scale: the first fills 0–25 and the second 25–100, and each value is animated
 * from the last shown value and pushed to several progress widgets, with the wave colour blended
 * between two colours. When the video is done it opens ShowVideoActivity with the path, clears the
 * selection, deletes a temp file and finishes. Back is swallowed, so the only way out is the
 * cancel dialog, which stops the process on a background thread and returns to ImageEditActivity.
 */
package com.cylerel.videomaker.Activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.FolderGallery.view.CircleProgressbar;
import com.cylerel.videomaker.FolderGallery.view.CircularFillableLoaders;
import com.cylerel.videomaker.Services.CreateVideoService;
import com.cylerel.videomaker.Utils.PendingSelection;
import com.cylerel.videomaker.Utils.ProgressListener;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.simbaone.videomaker.R;
import com.white.progressview.CircleProgressView;

import java.io.File;

public class ProgressActivity extends AppCompatActivity implements ProgressListener {
    private AnimatedCircleLoadingView loadingView;
    private CircularFillableLoaders waveLoader;
    private CircleProgressbar circularProgressBar;
    private TextView progressText;
    private CircleProgressView fillProgressView;
    private int startColor;
    private int endColor;
    final float[] startHsv = new float[3];
    final float[] endHsv = new float[3];
    final float[] currentHsv = new float[3];
    TextView cancelAction;
    /**
     * Start value for the next animation; it is set to each accepted target as soon as that
     * animation starts.
     */
    float lastProgress = 0;
    /**
     * While an animation is running, new progress values are dropped rather than queued, and the
     * next accepted value animates from lastProgress.
     */
    boolean animationIdle = true;
    private App app;
    private String videoPath;

    /**
     * Scales only the alpha channel; an opaque colour at 0.3 gets alpha round(255 × 0.3) =
     * round(76.5) = 77.
     */
    private int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    private void initViews() {

        AnimationUtils.loadAnimation(this, R.anim.zoom_in_out_progress);
        waveLoader = findViewById(R.id.circularProgress);
        circularProgressBar = findViewById(R.id.circularProgressnew);
        progressText = findViewById(R.id.tvProgress);

        fillProgressView = findViewById(R.id.circle_progress_fill_in);
        fillProgressView.setReachBarColor(getResources().getColor(R.color.colorPrimary));
        fillProgressView.setNormalBarColor(withAlpha(getResources().getColor(R.color.colorPrimary), 0.3f));
        cancelAction = findViewById(R.id.cancel_action);
    }

    /**
     * Always called on the UI thread through runOnUiThread; each accepted value animates linearly
     * over 300 ms from lastProgress to the new target.
     */
    private synchronized void animateProgress(float progress) {
        Log.e("progress", "progress__" + progress);
        if (animationIdle) {
            ValueAnimator animator = ValueAnimator.ofFloat(lastProgress, progress);
            animator.setDuration(300);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentHsv[0] = startHsv[0] + (endHsv[0] - startHsv[0]) * (float) animation.getAnimatedValue() / 100;
                    currentHsv[1] = startHsv[1] + (endHsv[1] - startHsv[1]) * (float) animation.getAnimatedValue() / 100;
                    currentHsv[2] = startHsv[2] + (endHsv[2] - startHsv[2]) * (float) animation.getAnimatedValue() / 100;

                    float progress = (float) animation.getAnimatedValue();
                    // The format zero-pads to five characters, so 7.5 shows as 07.50%.
                    progressText.setText(String.format("%05.2f%%", progress));
                    Log.d("TAG", "onAnimationUpdate: " + String.format("%05.2f%%", progress));
                    loadingView.setPercent(Math.round(progress));
                    // The 0–100 value is turned into a 0–1 fraction for the colour blend, so 50
                    // gives an even mix of start and end colours.
                    float fraction = (float) animation.getAnimatedValue() / 100;
                    waveLoader.setWaveColor(blendColor(fraction, startColor, endColor));
                    waveLoader.setProgress(progress);
                    circularProgressBar.setProgress(progress);
                    fillProgressView.setProgress((int) progress);

                }
            });
            // The flag is cleared by the start callback and restored on end or cancel, which is
            // what gates later calls.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animationIdle = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationIdle = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationIdle = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
            lastProgress = progress;
        }

    }

    private void initColors() {
        // The loading view is found here rather than in initViews, so this must run before
        // startLoading or any progress update.
        loadingView = findViewById(R.id.circle_loading_view);
        startColor = getResources().getColor(R.color.red_material);
        endColor = getResources().getColor(R.color.m_green_accent);
        Color.colorToHSV(startColor, startHsv);
        Color.colorToHSV(endColor, endHsv);
    }

    @SuppressLint("WrongConstant")
    private void openVideo(String path) {
        // The path goes both into PendingSelection and into the intent extra.
        PendingSelection.path = path;
        Intent intent = new Intent(this, ShowVideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("path", path);
        startActivity(intent);
        app.getSelectedImages().clear();
        // Deletes a .temp1 entry inside the Pic2Video folder on external storage if it exists.
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File mediaFile = new File(root, "Pic2Video");
        File temp = new File(mediaFile, ".temp1");
        if (temp.exists()) {
            temp.delete();
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void startLoading() {
        loadingView.startDeterminate();
    }

    private void simulateDelay() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                for (int i = 0; i <= 100; i++) {
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        // Keeps the screen on while this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = App.getInstance();
        initViews();
        initColors();
        startLoading();
        simulateDelay();

        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ProgressActivity.this);
                builder.setMessage("Are you sure want to cancel this process ?");
                builder.setPositiveButton("Go Back", new ConfirmCancelListener());
                builder.setNegativeButton("Stay here", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back keeps the activity open; leaving goes through the cancel dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true; //Do nothing!
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and cleared on stop so App only reports progress while this screen
        // is visible.
        app.setOnProgressListener(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        app.setOnProgressListener(null);
        // If the creation service is still running when the activity stops, the activity finishes
        // itself instead of staying in the back stack.
        if (App.isServiceRunning(this, CreateVideoService.class)) {
            finish();
        }
    }

    /**
     * Interpolates each ARGB channel linearly and truncates: for a channel going from 200 to 100
     * at fraction 0.25 it gives 200 + (int)(−25) = 175.
     */
    public Integer blendColor(float fraction, Integer startValue, Integer endValue) {
        int endA = (endValue >> 24) & 0xff;
        int startA = (startValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int endB = endValue & 0xff;
        int startB = startValue & 0xff;

        return ((startA + (int) (fraction * (endA - startA))) << 24) |
                ((startR + (int) (fraction * (endR - startR))) << 16) |
                ((startG + (int) (fraction * (endG - startG))) << 8) |
                (startB + (int) (fraction * (endB - startB)));
    }

    @Override
    public void onFirstPhaseProgress(final float progress) {
        if (waveLoader != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // First phase fills the first quarter of the bar: a reported 60 becomes 15.
                    float progressMain = progress * 25 / 100;
                    animateProgress(progressMain);
                }
            });

        }
    }

    @Override
    public void onVideoCreated(String videoPath) {
        // The path is stored in a field and read back inside the runnable, which opens the result
        // on the UI thread.
        this.videoPath = videoPath;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openVideo(ProgressActivity.this.videoPath);
            }
        });
    }

    /**
     * Confirming cancel broadcasts an "action.MAIN" intent, runs App.cancelProcess on a new thread
     * so the UI thread is not blocked, then opens ImageEditActivity and finishes.
     */
    class ConfirmCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent("action.MAIN").putExtra("some_msg", "I will be sent!");
            sendBroadcast(i);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    App.getInstance().cancelProcess();
                }
            }).start();
            Intent intent = new Intent(ProgressActivity.this, ImageEditActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    @Override
    public void onSecondPhaseProgress(float progress) {
        if (waveLoader != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Second phase fills the remaining three quarters: a reported 40 becomes 30 +
                    // 25 = 55, and 100 becomes 100.
                    float progressMain = (progress * 75 / 100) + 25;
                    animateProgress(progressMain);
                }
            });

        }
    }
}
