/*
 * Renders the chosen images into an MP4 with FFmpeg on the IntentService worker thread, optionally
 * muxing a looped music track and a full-frame overlay picture. onHandleIntent registers a cancel
 * receiver and builds the notification, then calls createVideo. That method builds the audio,
 * waits for the image frames, writes a concat list, runs one FFmpeg command, and publishes the
 * result. The static recording flag is shared by the receiver, the wait loop and the final branch
 * that decides whether listeners hear of the result.
 */
package com.cylerel.videomaker.Services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.cylerel.videomaker.Application.App;
import com.cylerel.videomaker.Utils.BitmapUtils;
import com.cylerel.videomaker.Utils.MediaUtils;
import com.cylerel.videomaker.Utils.ProgressListener;
import com.simbaone.videomaker.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CreateVideoService extends IntentService {
    /**
     * Set true at the start of each run and false only by the receiver; volatile because the main
     * thread writes it while the worker thread spins on it.
     */
    public static volatile boolean recording = true;
    static String outputPath;
    App app;
    private File audioListFile;
    private File audioFile;

    /**
     * Video length passed to FFmpeg's -t and, times 1000, stored as the gallery duration.
     */
    private float duration;
    private BroadcastReceiver broadcastReceiver;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder builder;

    /**
     * The no-argument constructor lets the system create the service; the class name becomes the
     * worker thread name.
     */
    public CreateVideoService() {
        this(CreateVideoService.class.getName());
    }

    public CreateVideoService(String name) {
        super(name);
    }

    /**
     * Adds one line to temp audio.txt, creating the folder and file if absent; the writer appends,
     * so the list grows until createAudioTrack deletes it. A failed write is only printed, and
     * that line is lost.
     */
    public static void appendAudioEntry(String path) {
        File mediaStorageDir = MediaUtils.tempDir;
        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdirs();

        File listFile = new File(mediaStorageDir, "audio.txt");
        if (!listFile.exists()) {
            try {
                listFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(listFile, true));
            writer.append(path);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as appendAudioEntry but for video.txt, whose lines list the image frames for the concat
     * input.
     */
    public static void appendVideoEntry(String path) {
        File mediaStorageDir = MediaUtils.tempDir;
        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdirs();

        File listFile = new File(mediaStorageDir, "video.txt");

        Log.d("FFMPEG", "File append " + path);

        if (!listFile.exists()) {
            try {
                listFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(listFile, true));
            writer.append(path);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void createVideo() {
        CreateVideoService.recording = true;
        long startTime = System.currentTimeMillis();
        // Multiplication binds first: 5 images at 3 each give 3 * 5 - 1 = 14.
        duration = app.getImageDuration() * app.getSelectedImages().size() - 1;


        Log.e("createVideo", "Audio staaaaaart");
        //create audio track
        createAudioTrack();

        // The loop below spins without sleeping until the image service reports completion or a
        // cancel broadcast clears recording.
        Log.e("createVideo", "Audio created");

        //wait until all images created
        while (CreateVideoService.recording && !ImageCreatorService.isImageComplete) {
        }

        Log.e("createVideo", "video create start");


        File ffmpegFile = new File(MediaUtils.tempDir, "video.txt");
        // Cleared first because appendVideoEntry appends; a list left from a previous run would
        // otherwise prefix its frames.
        ffmpegFile.delete();

        //create video file with all images
        for (int i = 0; CreateVideoService.recording && i < app.videoImages.size(); i++) {
            appendVideoEntry(String.format("file '%s'", app.videoImages.get(i)));
        }
        outputPath = new File(MediaUtils.outputDir, buildVideoFileName()).getAbsolutePath();
        String[] videoCommand;
        // With no music data the command has no audio input and no -t limit, and the frame overlay
        // is used only when music is present.
        if (app.getMusicData() != null) {
            if (app.getFrameResId() != -1) {
                File resultFile = MediaUtils.overlayFile;
                // The scaled PNG is written only when absent; an existing file is used as it
                // stands.
                if (!resultFile.exists()) {

                    Bitmap bmp;
                    try {

                        bmp = BitmapFactory.decodeResource(getResources(), app.getFrameResId());
                        // Scaling to the video size makes the overlay at 0:0 cover the whole
                        // frame.
                        if (bmp.getWidth() != App.VIDEO_WIDTH || bmp.getHeight() != App.VIDEO_HEIGHT) {
                            bmp = BitmapUtils.scaleBitmap(bmp, App.VIDEO_WIDTH, App.VIDEO_HEIGHT);
                            Log.d("TAG", "createVideo: " + App.VIDEO_WIDTH + "   " + App.VIDEO_HEIGHT);
                        } else {
                            Log.d("TAG", "createVideo: " + App.VIDEO_WIDTH + "   " + App.VIDEO_HEIGHT);
                        }
                        FileOutputStream out = new FileOutputStream(resultFile);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        bmp.recycle();
                        System.gc();


                    } catch (Exception e) {
                    }


                }
                // Input 0 is the frame list, 1 the overlay PNG, 2 the audio; the filter draws
                // input 1 on input 0 at the top-left. With an image duration of 3 the rate
                // argument is "10.0".
                videoCommand = new String[]{MediaUtils.getFFmpegPath(this),
                        "-r", Float.toString(30.0F / app.getImageDuration()),
                        "-f", "concat", "-safe", "0", "-i", ffmpegFile.getAbsolutePath(),
                        "-i", resultFile.getAbsolutePath(), "-i", audioFile.getAbsolutePath(),
                        "-filter_complex", "overlay= 0:0", "-strict", "experimental"
                        , "-r", Float.toString(30.0F / app.getImageDuration()),
                        "-t", "" + duration, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", outputPath};

            } else {
                // Same inputs minus the overlay; output is fixed at 30 fps instead of the input
                // rate.
                videoCommand = new String[]{MediaUtils.getFFmpegPath(this),
                        "-r", Float.toString(30.0F / app.getImageDuration()),
                        "-f", "concat", "-safe", "0", "-i", ffmpegFile.getAbsolutePath(),
                        "-i", audioFile.getAbsolutePath(), "-strict", "experimental", "-r", "30",
                        "-t", "" + duration, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2", outputPath};
            }
        } else {
            videoCommand = new String[]{MediaUtils.getFFmpegPath(this),
                    "-r", Float.toString(30.0F / app.getImageDuration()),
                    "-f", "concat", "-safe", "0", "-i", ffmpegFile.getAbsolutePath(),
                    "-r", "30",
                    "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", outputPath};
        }

        System.gc();
        Log.i("TAG", "video path :" + outputPath);
        Log.i("TAG", "input path :" + ffmpegFile.getAbsolutePath());

        // the first element is not passed to the ffmpeg call
        int rc = 1;
        try {
            // FFmpeg.execute returns 0 on success; rc starts at 1 so a thrown exception counts as
            // failure.
            rc = FFmpeg.execute(Arrays.asList(videoCommand).subList(1, videoCommand.length).toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed encode made no video: nothing is announced, added to the gallery or reported.
        if (rc != 0) {
            app.setFrameResId(-1);
            stopSelf();
            return;
        }


        // The elapsed wall time since the run began is shown as the notification text.
        String title = "Video created :" + MediaUtils.formatDuration((System.currentTimeMillis() - startTime));
        builder.setContentText(title);
        // Zero max and progress with indeterminate false removes the progress bar from the
        // notification.
        builder.setProgress(0, 0, false);

        mNotifyManager.notify(1111, builder.build());


        //add saved file to the gallery
        try {

            // The row points the MediaStore at the file by path; a failed insert is ignored and
            // the scan broadcast below still runs.
            long fileSize = new File(outputPath).length();
            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DATA, outputPath);
            values.put(MediaStore.MediaColumns.SIZE, fileSize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.ARTIST, "" + getResources().getText(R.string.artist_name));
            // Seconds to milliseconds: 14 becomes 14000.
            values.put(MediaStore.Video.Media.DURATION, duration * 1000);


            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            getContentResolver().insert(uri, values);

        } catch (Exception e) {
        }

        try {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(outputPath))));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Still true means no cancel broadcast came, so the listener is told on the main thread.
        if (CreateVideoService.recording) {
            onVideoPathReady(outputPath);
            new Handler(Looper.getMainLooper()).post(new VideoCompletionTask(outputPath));
        } else {
            // Cancelled runs drop the notification and skip the listener.
            mNotifyManager.cancel(1111);
            try {
                MediaUtils.copyToGallery(outputPath);
                MediaUtils.clearTempFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the frame choice so the next run starts without an overlay unless one is chosen
        // again.
        app.setFrameResId(-1);
        stopSelf();

    }

    private void onVideoPathReady(String videoPath) {
    }

    /**
     * The pattern uses English month abbreviations whatever the device locale, so names do not
     * vary by language.
     */
    private String buildVideoFileName() {

        return "video_" + new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH).format(new Date()) + ".mp4";
    }

    private void createAudioTrack() {
        try {
            // Both files are deleted first: the list because entries are appended, the MP3 so a
            // stale track is not reused.
            audioListFile = new File(MediaUtils.tempDir, "audio.txt");
            audioFile = new File(MediaUtils.outputDir, "audio.mp3");
            audioFile.delete();
            audioListFile.delete();
            // repeat the track until it covers the whole video; a track of unknown length (0) is
            // listed once
            for (int i = 0; ; i++) {
                appendAudioEntry(String.format("file '%s'", app.getMusicData().trackPath));
                // The track duration is compared with 1000 * duration, so it is taken in
                // milliseconds. Example: 14 s of video and a 5000 ms track give checks 0, 5000,
                // 10000, 15000; the loop breaks at i = 3 after four entries.
                if (1000 * duration <= (app.getMusicData().trackDuration) * i || app.getMusicData().trackDuration <= 0) {
                    break;
                }
            }


            // The -c copy option joins the repeated track without re-encoding it.
            String[] audioCommand = {MediaUtils.getFFmpegPath(this), "-f", "concat", "-safe", "0", "-i", audioListFile.getAbsolutePath(),
                    "-c", "copy", "-preset", "ultrafast", "-ac", "2", audioFile.getAbsolutePath()};

            try {
                FFmpeg.execute(Arrays.asList(audioCommand).subList(1, audioCommand.length).toArray(new String[0]));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.i("TAG", "finally");

            }


        } catch (Exception e) {
            Log.i("TAG", "final exption");
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Removes the cancel receiver and the progress notification when the service ends.
        unregisterReceiver(broadcastReceiver);
        mNotifyManager.cancel(1111);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        app = App.getInstance();
        if (app == null) {
            Toast.makeText(app, "something went wrong, try again", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any "action.MAIN" broadcast cancels the run. The image wait and list loop stop early,
        // and the partial output goes to the gallery without being reported. A receiver left by
        // an earlier intent is unregistered first, so onDestroy has only the last one to remove.
        if (broadcastReceiver != null) {
            // A receiver from an earlier intent is dropped before a new one is made.
            unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    CreateVideoService.recording = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter("action.MAIN"));
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the same channel as the push messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotifyManager.createNotificationChannel(new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH));
        }
        // The builder is kept in a field so createVideo can update the same notification, id 1111,
        // when encoding ends.
        builder = new NotificationCompat.Builder(this, "channel-01");
        builder.setContentTitle("Creating Video");
        builder.setContentText("Making in progress");
        builder.setSmallIcon(R.drawable.icon);

        createVideo();

    }

    /**
     * Posted to the main looper so the progress listener is called on the UI thread: first 100 for
     * the second phase, then the finished path.
     */
    class VideoCompletionTask implements Runnable {
        private final String videoPath;

        VideoCompletionTask(String videoPath) {
            this.videoPath = videoPath;
        }

        @Override
        public void run() {
            ProgressListener progressListener = app.getProgressListener();
            if (progressListener != null) {
                progressListener.onSecondPhaseProgress(100);
                progressListener.onVideoCreated(videoPath);
            }
        }
    }
}
