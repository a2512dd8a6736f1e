package com.elnonix.background.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnonix.background.MainActivity;
import com.google.android.gms.ads.AdRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shared helpers: the built-in ad unit ids, the ad request, the network check and the calls to the
 * web service. A web call is params[0] = web method, then name/value pairs; the answer is the
 * response text, or "NetworkException" when the call fails.
 */
public class ClsComman {

    // Placeholders in the ad-unit id shape; the real ids come from the web service
    // (AdverticementAPICallingService) and are kept in SharePrefrClass.
    public static final String ADV_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String ADV_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String ADV_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000001";

    /**
     * Address of the web service; by default the stand-in server of stubs/webservice on this
     * machine. Each web method is POSTed to SERVICE_URL + "/" + method.
     */
    public static String SERVICE_URL = "http://127.0.0.1:8765";

    public static AdRequest GetAdRequest() {
        return new AdRequest();
    }

    /**
     * A connecting network counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static String CallWebservice(String... params) {
        return post(params);
    }

    /**
     * The app list call of the more-apps sheet.
     */
    public static String CallWebserviceApps(String... params) {
        return post(params);
    }

    private static String post(String... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 1; i + 1 < params.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(SERVICE_URL + "/" + params[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            MainActivity.copyStream(in, response);
            in.close();
            return response.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "NetworkException";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
