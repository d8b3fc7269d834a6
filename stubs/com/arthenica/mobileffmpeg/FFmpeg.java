// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg: runs Debian's ffmpeg binary.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    /**
     * Runs ffmpeg with the arguments (plus -nostdin, so it never waits on a prompt), logs its
     * output and returns its exit code.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d("mobile-ffmpeg", line);
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            // Here ffmpeg is a separate process, so failing to start it or an interrupted wait
            // gives 1; the library runs FFmpeg in-process.
            Log.e("mobile-ffmpeg", "ffmpeg failed", e);
            return 1;
        }
    }

    public static String argumentsToString(String[] arguments) {
        return arguments == null ? "null" : String.join(" ", arguments);
    }
}
