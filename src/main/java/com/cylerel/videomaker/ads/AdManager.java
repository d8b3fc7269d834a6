/*
 * One eager instance serves all callers, and showInterstitial runs onClosed synchronously on the
 * calling thread before it returns.
 */
package com.cylerel.videomaker.ads;

/**
 * Stand-in for the interstitial ads: no ad SDK runs here, so no ad is shown and the continuation
 * runs at once.
 */
public class AdManager {
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void showInterstitial(Runnable onClosed) {
        onClosed.run();
    }
}
