package com.bridaria;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bridaria.activities.DownloadingActivity;
import com.bridaria.fragments.HomeFragment;
import com.bridaria.fragments.OfflineFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;
import unnamed.ActivityScopedHolder;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.DataSyncManager;
import unnamed.PreferenceStore;
import unnamed.SharedState;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: a fresh stand-in server per test, the app's https
 * requests routed to it, and the app's process-wide state cleared as a new process would have it,
 * then set up by a first screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected BackendServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = BackendServer.start("stubs/server/data.json");
        System.setProperty("stub.port", String.valueOf(server.port()));
        routeHttps();
        for (Class<?> c : new Class<?>[]{PreferenceStore.class, AppConfig.class, DataSyncManager.class,
                AppUtils.class, ActivityScopedHolder.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && !java.lang.reflect.Modifier.isFinal(f.getModifiers()) && !f.getType().isArray()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        SharedState.nextPageToken = "";
        SharedState.blogLink = "";
        HomeFragment.searchQuery = null;
        OfflineFragment.searchQuery = null;
        DownloadingActivity.adFinished = false;
        DownloadingActivity.keepReceiver = false;
        app = RuntimeEnvironment.getApplication();
        // A phone's download ids start at 1; Robolectric's at 0, which the app's rows use for none.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/"))));
        // As in the app, the first screen's context is the one the stores keep.
        Activity launcher = Robolectric.buildActivity(Activity.class).create().get();
        AppConfig.init(launcher);
        PreferenceStore.init(launcher);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Once per JVM: https goes to the stand-in server on this machine, path and query kept. */
    static synchronized void routeHttps() {
        if (System.getProperty("stub.routed") != null) {
            return;
        }
        System.setProperty("stub.routed", "1");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("stub.port"), u.getFile()).openConnection();
            }
        });
    }

    /** Runs the main looper until the condition holds, as background fetches answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
