/*
 * Takes an execution id and ffmpeg arguments, and on construction passes the arguments to
 * FFmpeg.argumentsToString.
 */
package com.arthenica.mobileffmpeg;

public class FFmpegExecution {

    public FFmpegExecution(long executionId, String[] arguments) {
        FFmpeg.argumentsToString(arguments);
    }

}
