/*
 * Stand-in for the Google Mobile Ads interstitial, which no package registry serves. It never
 * loads, so isLoaded() is always false and callers take their no-ad path.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Full-screen ad stand-in that never loads.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
