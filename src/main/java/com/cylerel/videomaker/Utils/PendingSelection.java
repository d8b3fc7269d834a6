/*
 * Static fields that any screen may read or write; they keep their values until some screen resets
 * them, as the tests do before each run.
 */
package com.cylerel.videomaker.Utils;

import com.cylerel.videomaker.model.ImageItem;

/**
 * Hand-over between screens: an image picked to replace the one at position, and the path of a
 * video just made.
 */
public class PendingSelection {
    public static boolean hasPending = false;
    public static ImageItem image;
    public static int position = -1;
    public static String path;
}
