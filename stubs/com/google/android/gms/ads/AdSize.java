/*
 * Stand-in for the Google Mobile Ads banner size, which no package registry serves.
 */
package com.google.android.gms.ads;

/**
 * Banner size stand-in; only the smart banner size is used.
 */
public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
