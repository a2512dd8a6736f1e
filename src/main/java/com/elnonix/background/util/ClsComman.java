package com.elnonix.background.util;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
public class ClsComman {
    public static final String ADV_APP_ID = "a";
    public static final String ADV_BANNER_ID = "b";
    public static final String ADV_INTERSTITIAL_ID = "c";
    public static AdRequest GetAdRequest() { return new AdRequest(); }
    public static boolean isNetworkAvailable(Context c) { return false; }
    public static String CallWebservice(String... p) { return "NetworkException"; }
    public static String CallWebserviceApps(String... p) { return "NetworkException"; }
}
