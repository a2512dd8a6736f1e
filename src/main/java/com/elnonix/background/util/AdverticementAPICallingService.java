package com.elnonix.background.util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Fetches this app's ad unit ids (AppID 132) from the web service off the main thread, stores them
 * with SharePrefrClass and stops itself. On any failure nothing is stored, so the built-in
 * ClsComman ids stay in use and the next start of MainActivity tries again.
 */
public class AdverticementAPICallingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new AsyncTask<String, Void, String[]>() {
            @Override
            protected String[] doInBackground(String... params) {
                try {
                    JSONObject result = new JSONObject(ClsComman.CallWebservice(params));
                    if (result.getString("Message").equals("")) {
                        JSONObject ids = result.getJSONArray("Data").getJSONObject(0);
                        return new String[]{ids.getString("AdvAppID"), ids.getString("AdvBannerID"),
                                ids.getString("AdvInterstitialID")};
                    }
                } catch (Exception e) {
                    // "NetworkException", the error answer, an empty list or a missing id: nothing to store.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String[] ids) {
                if (ids != null) {
                    new SharePrefrClass(getApplicationContext()).setAdvIds(ids[0], ids[1], ids[2]);
                }
                stopSelf(startId);
            }
        }.execute("getAdvertisementID", "AppID", "132");
        return START_NOT_STICKY;
    }
}
