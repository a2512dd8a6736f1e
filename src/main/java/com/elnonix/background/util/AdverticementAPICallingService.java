package com.elnonix.background.util;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
public class AdverticementAPICallingService extends Service {
    public IBinder onBind(Intent i) { return null; }
}
