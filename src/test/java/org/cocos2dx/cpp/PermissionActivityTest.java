/*
 * Runs the launch path. It builds PermissionActivity from the package's launch intent, then either
 * grants WRITE_EXTERNAL_STORAGE beforehand or answers the request through
 * onRequestPermissionsResult. It then checks whether AppActivity was started and
 * PermissionActivity finished. startNext builds the started AppActivity, idles so its billing
 * connects, and prints the screen reached. A denial must leave PermissionActivity open with a
 * toast.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher as Android starts it: PermissionActivity, then AppActivity. The README's start
 * command runs this class and it prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private PermissionActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elbenia.bloodlinegame");
        return Robolectric.buildActivity(PermissionActivity.class, launcher).setup().get();
    }

    private AppActivity startNext(PermissionActivity permissionActivity) {
        // getNextStartedActivity removes the intent it returns, so each start can be checked only
        // once.
        Intent next = shadowOf(permissionActivity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(permissionActivity.isFinishing());
        // Builds AppActivity from the exact intent PermissionActivity sent.
        AppActivity appActivity = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        // Delivers the posted billing setup, so the connection log exists when the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Start reached " + appActivity.getLocalClassName()
                + " (" + appActivity.getPackageManager().getApplicationLabel(appActivity.getApplicationInfo()) + ")");
        return appActivity;
    }

    @Test
    public void grantedPermissionOpensTheGameWithBillingConnected() {
        Application application = RuntimeEnvironment.getApplication();
        // The permission is granted before launch, so PermissionActivity goes straight to the game
        // without asking.
        shadowOf(application).grantPermissions(PERMISSION);
        AppActivity appActivity = startNext(launch());
        assertTrue(appActivity.getWindow().getDecorView().isAttachedToWindow());
        // The log line comes from this launch's billing connection, found with the other test's
        // helper.
        assertTrue(BillingClientWrapperTest.logged("onBillingSetupFinished: 0 "));
    }

    private ShadowActivity.PermissionsRequest asked(PermissionActivity permissionActivity) {
        ShadowActivity.PermissionsRequest request = shadowOf(permissionActivity).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(PERMISSION, request.requestedPermissions[0]);
        // The system's permission screen is the only activity started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(permissionActivity).getNextStartedActivity().getAction());
        // The permission screen was just taken off the queue, so an empty queue proves AppActivity
        // has not been started yet.
        assertNull(shadowOf(permissionActivity).peekNextStartedActivity());
        return request;
    }

    @Test
    public void permissionIsAskedThenGrantingOpensTheGame() {
        PermissionActivity permissionActivity = launch();
        ShadowActivity.PermissionsRequest request = asked(permissionActivity);

        // Answers as the system would, with the same request code and permissions.
        permissionActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        startNext(permissionActivity);
    }

    @Test
    public void denialShowsToastAndStays() {
        PermissionActivity permissionActivity = launch();
        ShadowActivity.PermissionsRequest request = asked(permissionActivity);
        permissionActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Can't some permission, trident may not work!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(permissionActivity).peekNextStartedActivity());
        assertFalse(permissionActivity.isFinishing());
        System.out.println("Start stayed on " + permissionActivity.getLocalClassName() + " (permission denied)");
    }
}
