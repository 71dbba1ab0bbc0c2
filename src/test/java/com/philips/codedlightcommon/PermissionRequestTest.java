/*
 * Tests PermissionRequest and PermissionActivity on Robolectric's application. A request either
 * reports the current permission state at once, or starts PermissionActivity. That activity's
 * result comes back as a PERMISSION_RESULT broadcast, which the request turns into a Boolean for
 * its callback. answer() plays the user inside that activity, and idling the main looper lets the
 * receiver and the callbacks run. Each test reads results, the queue of started activities and the
 * sent broadcasts to see which path was taken.
 */
package com.philips.codedlightcommon;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One entry per callback, in order of arrival.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final PermissionRequest request = new PermissionRequest(application, Manifest.permission.CAMERA, results::add);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers in the activity that the request started. */
    private PermissionActivity answer(int requestCode, int grantResult) {
        Intent asked = shadowOf(application).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, asked).create().get();
        // PermissionActivity asks with request code 37; an answer with any other code is ignored,
        // as the broadcast test shows.
        assertEquals(37, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cleared so that later checks for another launch see only new activities.
        shadowOf(application).clearNextStartedActivities();
        if (grantResult == PERMISSION_GRANTED) {
            // Granted in the shadow first, so the permission is really held when the broadcast
            // arrives and the request reports true.
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(requestCode, CAMERA, new int[] {grantResult});
        // Runs the broadcast receiver and then the callback.
        idle();
        return activity;
    }

    @Test
    public void grantedPermissionIsReportedWithoutAsking() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        request.request();
        idle();
        assertEquals(List.of(true), results);
        // Already held, so no activity was started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void permissionActivityAsksAndItsBroadcastBringsTheRealResult() {
        // From target 34 on, registering a receiver without saying whether it is exported fails.
        application.getApplicationInfo().targetSdkVersion = 35;
        request.request();
        answer(37, PERMISSION_GRANTED);
        assertEquals(List.of(true), results);
    }

    @Test
    public void afterADenialTheResultIsFalseWithoutAskingAgain() {
        request.request();
        answer(37, PERMISSION_DENIED);
        // A second request after the denial reports false again.
        request.request();
        idle();
        assertEquals(List.of(false, false), results);
        // No second PermissionActivity is started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void permissionActivityBroadcastsItsPermissionsAndFinishes() {
        request.request();
        // Code 1 is not the activity's request code, so nothing is broadcast and the activity
        // stays open.
        PermissionActivity activity = answer(1, PERMISSION_DENIED);
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());

        // With the matching code 37, the activity broadcasts its permission list rather than the
        // grant results, then finishes.
        activity.onRequestPermissionsResult(37, CAMERA, new int[] {PERMISSION_DENIED});
        Intent result = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(PermissionActivity.PERMISSION_RESULT, result.getAction());
        assertArrayEquals(CAMERA, result.getStringArrayExtra(PermissionActivity.EXTRA_PERMISSIONS));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachPendingRequestWaitsForTheResultOfItsOwnPermissions() {
        List<Boolean> locationResults = new ArrayList<>();
        PermissionRequest location = new PermissionRequest(application, Manifest.permission.ACCESS_FINE_LOCATION, locationResults::add);
        // Requests for two different permissions are pending at once.
        location.request();
        request.request();
        answer(37, PERMISSION_GRANTED);
        assertEquals(List.of(true), results);
        // The CAMERA broadcast does not complete the location request.
        assertTrue(locationResults.isEmpty());

        // Its own broadcast, with the permission never granted, completes it with false.
        application.sendBroadcast(new Intent(PermissionActivity.PERMISSION_RESULT)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}));
        idle();
        assertEquals(List.of(false), locationResults);
    }

    @Test
    public void aRecreatedPermissionActivityDoesNotAskAgain() {
        request.request();
        Intent asked = shadowOf(application).getNextStartedActivity();
        // A non-null saved state marks the activity as recreated, so it does not request again.
        PermissionActivity recreated = Robolectric.buildActivity(PermissionActivity.class, asked).create(new Bundle()).get();
        assertNull(shadowOf(recreated).getLastRequestedPermission());
    }
}
