/*
 * Stand-in for the Google Mobile Ads request, which no package registry serves.
 */
package com.google.android.gms.ads;

/**
 * An ad request with no targeting.
 */
public final class AdRequest {
}
