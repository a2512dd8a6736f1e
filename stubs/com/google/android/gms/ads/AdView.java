/*
 * Stand-in for the Google Mobile Ads banner view, which no package registry serves. It is an empty
 * view that keeps its size and unit id, never loads or shows an ad, and measures 0 x 0.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Banner slot stand-in: an empty view that never loads an ad.
 */
public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * A banner with no ad loaded takes no room.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * There is no ad network here, so nothing is ever loaded.
     */
    public void loadAd(AdRequest request) {
    }
}
