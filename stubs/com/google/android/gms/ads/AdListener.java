/*
 * Stand-in for the Google Mobile Ads listener, which no package registry serves.
 */
package com.google.android.gms.ads;

/**
 * Ad events with empty defaults; the stand-in ads never fire them.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
