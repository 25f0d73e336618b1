/*
 * Checks that the manifest routes the instance-ID event to FirebaseInstanceIDService, and that the
 * service stops itself once a start command has run.
 */
package com.bridaria.services;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.bridaria.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseInstanceIDServiceTest extends AppTest {

    @Test
    public void tokenRefreshEventStartsTheServiceWhichRunsAndStops() {
        // setPackage limits resolution to this app, so the match must come from its own manifest.
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(FirebaseInstanceIDService.class.getName(), info.serviceInfo.name);
        ServiceController<FirebaseInstanceIDService> service =
                Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        // Polls until the service has called stopSelf, meaning its work has finished.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // the refresh itself once more on this thread, where a failure fails the test
        service.get().onTokenRefresh();
    }
}
