/*
 * Keeps the three ad unit ids in one private preferences file. AdverticementAPICallingService
 * writes them through setAdvIds after a successful web call, and each getter returns the matching
 * ClsComman id until a value has been stored.
 */
package com.elnonix.background.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad unit ids fetched from the web service, kept in SharedPreferences.
 */
public class SharePrefrClass {

    private static final String PREF_NAME = "AdvPreference";
    private static final String KEY_APP_ID = "AdvAppId";
    private static final String KEY_BANNER_ID = "AdvBannerId";
    private static final String KEY_INTER_ID = "AdvInterId";

    private SharedPreferences preferences;

    public SharePrefrClass(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True once the ids have been stored.
     */
    public boolean isContains() {
        // All three keys must be present; setAdvIds puts all three in one edit, so they appear
        // together.
        return preferences.contains(KEY_APP_ID) && preferences.contains(KEY_BANNER_ID)
                && preferences.contains(KEY_INTER_ID);
    }

    public void setAdvIds(String appId, String bannerId, String interId) {
        // apply changes the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after already sees the new ids.
        preferences.edit()
                .putString(KEY_APP_ID, appId)
                .putString(KEY_BANNER_ID, bannerId)
                .putString(KEY_INTER_ID, interId)
                .apply();
    }

    public String getAdvAppId() {
        return preferences.getString(KEY_APP_ID, ClsComman.ADV_APP_ID);
    }

    public String getAdvBannerId() {
        return preferences.getString(KEY_BANNER_ID, ClsComman.ADV_BANNER_ID);
    }

    public String getAdvInterId() {
        return preferences.getString(KEY_INTER_ID, ClsComman.ADV_INTERSTITIAL_ID);
    }
}
