/*
 * Drives MainActivity under Robolectric against a local HTTP server from WebServiceStandIn,
 * checking the more-apps sheet, device token registration, notification launches and banner ad
 * unit ids. Before each test the server starts on a free port and the static ClsComman.SERVICE_URL
 * is pointed at it. After each test both are undone, so every test shares that static field only
 * in between. Background work is traced by popping started-service intents off the shadow
 * application, running those services by hand and polling with await. Calls the server recorded
 * are then read back through WebServiceStandIn.received.
 */
package com.elnonix.background.util;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnonix.background.MainActivity;
import com.elnonix.background.R;
import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStandIn;

/**
 * MainActivity against the web service stand-in of stubs/webservice started on a free port: more
 * apps, device registration, notification launch, ad ids.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * Initialised when JUnit builds the instance, before startServer overwrites the static field,
     * so stopServer can put back the original URL.
     */
    private final String defaultUrl = ClsComman.SERVICE_URL;
    private Application app;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Port 0 lets the system choose a free port. Starting also clears calls recorded by
        // earlier tests, so each test sees only its own.
        server = WebServiceStandIn.start(0);
        ClsComman.SERVICE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        ClsComman.SERVICE_URL = defaultUrl;
        server.stop(0);
    }

    private MainActivity launch(String notification) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (notification != null) {
            // These extras mark the launch as coming from a notification, with the JSON carrying
            // AppURL and NotificationID; both values are passed exactly as written.
            intent.putExtra("From", "NotiticationPage");
            intent.putExtra("NotificationJSONObject", notification);
        }
        // setup() moves the activity through create, start and resume, so whatever those steps
        // start has already happened on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Pops started services up to the next one of the given class (null if none). */
    private Intent nextService(Class<? extends Service> type) {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents of other classes
        // skipped here are lost, and a later call for the same class finds the next match.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Idles the main looper while AsyncTask work runs on its real thread, until done holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds with a 10 ms sleep, about five seconds of wall time. Idling the main
        // looper lets callbacks posted from worker threads run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Reached with done still false only after all rounds, so a timeout shows up as this
        // failed assertion.
        assertTrue(done.call());
    }

    private static void run(Class<? extends Service> type, Intent intent) throws Exception {
        // Flags 0 and start id 1; the wait ends only once the shadow reports that the service
        // stopped itself.
        final Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void moreAppsListsServerAppsAndTapOpensStoreAndReportsClick() throws Exception {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.button_more_apps).performClick();
        // Runs the work the click posted so the bottom sheet exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        final RecyclerView grid = (RecyclerView) sheet.findViewById(R.id.rvAppNavigations);
        // Waiting on the child count covers both the fetch from the server and the list layout;
        // three items are expected from the served app list.
        await(() -> grid.getChildCount() == 3);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Sample Photo Frames", "Sample Collage Maker", "Sample Sticker Studio"), names);
        assertEquals(View.GONE, sheet.findViewById(R.id.progress_container).getVisibility());

        // Index 1 is the second item, "Sample Collage Maker", which should map to id 102 and its
        // store link.
        grid.getChildAt(1).findViewById(R.id.cardView).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.collagemaker", store.getDataString());
        Intent report = nextService(MyService.class);
        assertEquals("102", report.getStringExtra("KEY1"));

        // The report only reaches the server once the service is run here.
        run(MyService.class, report);
        List<Map<String, String>> clicks = WebServiceStandIn.received("InsertAppClick");
        assertEquals(1, clicks.size());
        assertEquals("102", clicks.get(0).get("ID"));
        assertEquals("", clicks.get(0).get("Type"));
    }

    @Test
    public void deviceTokenIsRegisteredFiveSecondsAfterStart() throws Exception {
        launch(null);
        // Virtual time stops 100 ms short of five seconds. The real sleep gives any early request
        // time to arrive, so the empty check means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(200);
        assertTrue(WebServiceStandIn.received("InsertDeviceID").isEmpty());

        // These extra 100 ms bring the total to exactly 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> WebServiceStandIn.received("InsertDeviceID").size() == 1);
        Map<String, String> call = WebServiceStandIn.received("InsertDeviceID").get(0);
        // The token is random for each process, so the expected value comes from the same shared
        // instance.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), call.get("DeviceID"));
        assertEquals("Android", call.get("DeviceType"));
        assertEquals("132", call.get("AppID"));
    }

    @Test
    public void notificationLaunchOpensItsUrlAndReportsTheNotification() throws Exception {
        MainActivity activity = launch("{\"AppURL\":\"https://play.google.com/store/apps/details?id=com.example.photoframes&hl=en\",\"NotificationID\":\"77\"}");
        assertEquals("market://details?id=com.example.photoframes", shadowOf(activity).getNextStartedActivity().getDataString());
        Intent report = nextService(MyService.class);
        assertEquals("77", report.getStringExtra("KEY1"));
        assertEquals("Notification", report.getStringExtra("type"));

        // A URL that is not a store link is expected to open unchanged with ACTION_VIEW.
        activity = launch("{\"AppURL\":\"https://www.example.com/news\",\"NotificationID\":\"78\"}");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.example.com/news", page.getDataString());
        assertEquals("78", nextService(MyService.class).getStringExtra("KEY1"));
    }

    @Test
    public void adIdsAreFetchedOnceAndUsedByTheNextScreen() throws Exception {
        MainActivity activity = launch(null);
        // With no stored ids yet, the banner uses the built-in default unit id.
        assertEquals(ClsComman.ADV_BANNER_ID, banner(activity).getAdUnitId());
        Intent fetch = nextService(AdverticementAPICallingService.class);
        run(AdverticementAPICallingService.class, fetch);
        assertTrue(new SharePrefrClass(app).isContains());

        activity = launch(null);
        // The second launch uses the id served from adids.json and, with ids stored, starts no new
        // fetch.
        assertEquals("ca-app-pub-1111111111111111/2222222222", banner(activity).getAdUnitId());
        assertNull(nextService(AdverticementAPICallingService.class));
    }

    private static AdView banner(MainActivity activity) {
        RelativeLayout slot = (RelativeLayout) activity.findViewById(R.id.adViewBanner);
        // The banner is taken as the slot's last child.
        return (AdView) slot.getChildAt(slot.getChildCount() - 1);
    }

    @Test
    public void unreachableServiceShowsNoConnectionAndStoresNoAdIds() throws Exception {
        // Binding port 0 and then closing it yields a port with no listener, so requests are
        // refused.
        ServerSocket socket = new ServerSocket(0);
        ClsComman.SERVICE_URL = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        MainActivity activity = launch(null);
        activity.findViewById(R.id.button_more_apps).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Internet connection not available. Please try again later.", ShadowToast.getTextOfLatestToast());
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.progress_container).getVisibility());

        // The fetch fails against the closed port, so nothing may be stored.
        run(AdverticementAPICallingService.class, nextService(AdverticementAPICallingService.class));
        assertFalse(new SharePrefrClass(app).isContains());
    }
}
