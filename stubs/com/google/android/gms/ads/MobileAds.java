/*
 * Stand-in for the Google Mobile Ads entry point, which no package registry serves.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * SDK start stand-in: there is no ad network to start.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
