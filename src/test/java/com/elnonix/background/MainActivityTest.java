/*
 * Robolectric tests that drive the launcher activity and check what it does with and without
 * storage permissions and on back press. Each test builds a fresh MainActivity with
 * buildActivity(...).setup(), which runs create, start and resume. Results are then read through
 * Robolectric shadows: the last permission request, the next started intent and the latest dialog.
 * Permission answers are given by calling onRequestPermissionsResult directly, so each grant array
 * must line up with the requested permissions.
 */
package com.elnonix.background;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher activity opens the home screen once storage is granted, and asks otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithPermissionsWiresHomeButtons() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting before setup means both permissions are already held when the activity is
        // created, so no request round-trip is needed before the buttons are checked.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // The manifest's launch intent starts the activity the way the launcher would, not with an
        // empty intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.mainLoadButton).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.mainSavedImgButton).hasOnClickListeners());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_more_apps).getVisibility());
    }

    @Test
    public void startWithoutPermissionsAsksAgainWhenDenied() {
        // Nothing is granted here, so setup must leave a pending request whose first entry is
        // write storage. The load button must stay unwired until access is given.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(activity.findViewById(R.id.mainLoadButton).hasOnClickListeners());

        // A plain denial leaves the rationale on, and the app asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // The results {-1, 0} are PERMISSION_DENIED for write and PERMISSION_GRANTED for read, in
        // the order the permissions were requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {-1, 0});
        // A new request object being recorded is the proof that the activity asked again after the
        // denial.
        assertNotSame(request, shadow.getLastRequestedPermission());
        request = shadow.getLastRequestedPermission();
        assertFalse(activity.findViewById(R.id.mainLoadButton).hasOnClickListeners());

        // After "don't ask again" the rationale is off, and asking again would be denied at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {-1, 0});
        // With the rationale off, the same denial must record no new request, so the last request
        // is still the one from the second ask.
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void backShowsExitDialogWhereLaterFinishesAndRateOpensTheStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button is the rate choice: it must start an ACTION_VIEW intent and leave
        // the activity running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the started intent and
        // the finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        // A second back press shows the dialog again; its negative button, the later choice, must
        // finish the activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
