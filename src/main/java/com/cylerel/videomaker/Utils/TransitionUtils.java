/*
 * Launches an activity through a view's context, so callers need only a view and no Activity
 * reference.
 */
package com.cylerel.videomaker.Utils;

import android.content.Intent;
import android.view.View;

public class TransitionUtils {
    /**
     * Starts the intent from the activity that shows the view.
     */
    public static void start(View view, Intent intent) {
        view.getContext().startActivity(intent);
    }
}
