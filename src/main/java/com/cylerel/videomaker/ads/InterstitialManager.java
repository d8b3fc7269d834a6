/*
 * One eager instance serves all callers, and showAd runs onClosed at once on the calling thread,
 * before it returns.
 */
package com.cylerel.videomaker.ads;

/**
 * Stand-in for the interstitial ads: no ad SDK runs here, so no ad is shown and the continuation
 * runs at once.
 */
public class InterstitialManager {
    private static final InterstitialManager instance = new InterstitialManager();

    public static InterstitialManager getInstance() {
        return instance;
    }

    public void showAd(Runnable onClosed) {
        onClosed.run();
    }
}
