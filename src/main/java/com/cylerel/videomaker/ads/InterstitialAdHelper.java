/*
 * Callers get a helper from Companion.getInstance, which returns a new one on every call. They
 * override onAdClosed and pass that object to show, which calls its onAdClosed synchronously.
 */
package com.cylerel.videomaker.ads;

import android.app.Activity;

/**
 * Stand-in for the interstitial ads: no ad SDK runs here, so show() shows no ad and tells the
 * listener at once that the ad is closed. Callers override onAdClosed for what comes next.
 */
public class InterstitialAdHelper {
    public static final Companion Companion = new Companion();

    public void onAdClosed() {
    }

    public void show(InterstitialAdHelper listener) {
        // The listener's onAdClosed runs, not this object's, so the helper and the listener may be
        // different objects.
        listener.onAdClosed();
    }

    public static final class Companion {
        public InterstitialAdHelper getInstance(int adUnitRes, Activity activity) {
            return new InterstitialAdHelper();
        }
    }
}
