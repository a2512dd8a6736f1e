package com.elnonix.background.util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

/**
 * Reports a click to the web service: extra "KEY1" is the id (an app's AppID from the more-apps
 * sheet, or a NotificationID) and "type" is "" for an app or "Notification". The call runs off the
 * main thread; the service stops itself when it is done.
 */
public class MyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return ClsComman.CallWebservice(params);
            }

            @Override
            protected void onPostExecute(String response) {
                Log.d("MyService", "InsertAppClick " + response);
                stopSelf(startId);
            }
        }.execute("InsertAppClick", "ID", intent.getStringExtra("KEY1"), "Type", intent.getStringExtra("type"));
        return START_NOT_STICKY;
    }
}
