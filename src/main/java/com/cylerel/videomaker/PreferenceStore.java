/*
 * Wraps the app's "PRIVATE" shared preferences with accessors for a started flag and an ad-shown
 * flag; writes use apply, so they are saved asynchronously.
 */
package com.cylerel.videomaker;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("PRIVATE", Context.MODE_PRIVATE);
    }

    public boolean isStarted() {
        // Defaults to true when the key has never been written.
        return preferences.getBoolean("START", true);
    }

    public void setAdShown(boolean adShown) {
        preferences.edit().putBoolean("AD", adShown).apply();
    }

    public void setStarted(boolean started) {
        preferences.edit().putBoolean("START", started).apply();
    }

}
