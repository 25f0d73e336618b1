/*
 * Feeds data messages to FirebaseMessagingService and checks their effects on the recommendation
 * and unlisted-video stores, the broadcasts and the notifications. listen() records every
 * broadcast of the two app actions. deliver() starts the service with the message, waits until it
 * stops itself and then drains the main looper, so all broadcasts have arrived before the checks.
 * Types 1 to 3 add, update and remove a recommendation, and types 5 and 6 add and remove an
 * unlisted video. Type 4 only notifies, and push "0" suppresses the notification.
 */
package com.bridaria.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.bridaria.AppTest;
import com.bridaria.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import unnamed.RecommendationItem;
import unnamed.RecommendationStore;
import unnamed.UnlistedVideoStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseMessagingServiceTest extends AppTest {

    /**
     * Holds broadcasts in arrival order across every delivery in one test, so the checks read
     * counts and indexes.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("refresh_recommendation_list");
        filter.addAction("video_list_modified");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Hands the data to the service as a delivered message and waits until it has been handled. */
    private void deliver(String... pairs) {
        Intent intent = new Intent();
        // Pairs alternate key then value; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        ServiceController<FirebaseMessagingService> service =
                Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // The service's broadcasts reach the receiver only when the main looper runs, so without
        // this the counts could lag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String recommendation(String name) {
        // Single quotes are swapped for double quotes afterwards to keep the JSON literal
        // readable; only the name varies, while id 42 and visibility 1 are fixed.
        return ("{'id':42,'product_name':'" + name + "','image_url':'','short_description':'s','long_description':'l',"
                + "'flipkart_url':'','amazon_url':'','ebay_url':'','custom_image_url':'','custom_url':'','price':10,"
                + "'visibility':1,'new':1,'timestamp':1700000000}").replace('\'', '"');
    }

    @Test
    public void recommendationTypesChangeTheStoreBroadcastAndNotify() {
        RecommendationStore store = new RecommendationStore(app);
        // A type 1 message stores one visible row with remote id 42, sends one broadcast and posts
        // a notification. The notification's intent carries content_type, remote_id and the extra
        // as extra_text, and its attached picture is 160 pixels wide.
        deliver("type", "1", "object", recommendation("Dovetail Saw"), "summary", "New pick", "message", "See it",
                "url", "https://www.videoapp.example/mobile-app/images/recommendation/1.png",
                "content_type", "recommendation", "extra", "saws");
        List<RecommendationItem> rows = store.getVisibleRecommendations();
        assertEquals(1, rows.size());
        assertEquals(42L, (long) rows.get(0).remoteId);
        assertEquals(1, broadcasts.size());
        Notification notification = notifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("recommendation", open.getStringExtra("content_type"));
        assertEquals(42, open.getIntExtra("remote_id", 0));
        assertEquals("saws", open.getStringExtra("extra_text"));
        assertEquals(160, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());

        // Type 2 with push "0" renames the stored row without a new notification.
        deliver("type", "2", "object", recommendation("Dovetail Saw II"), "push", "0");
        assertEquals("Dovetail Saw II", store.getVisibleRecommendations().get(0).name);
        // Type 3 removes the row. The third broadcast is a recommendation refresh, and the single
        // notification count shows that push "0" posted nothing new.
        deliver("type", "3", "remote_id", "42", "push", "0");
        assertTrue(store.getVisibleRecommendations().isEmpty());
        assertEquals(3, broadcasts.size());
        assertEquals("refresh_recommendation_list", broadcasts.get(2).getAction());
        assertEquals(1, notifications().size());
    }

    @Test
    public void unlistedVideoTypesChangeTheStoreAndBroadcast() {
        UnlistedVideoStore store = new UnlistedVideoStore(app);
        deliver("type", "5", "push", "0", "object", ("{'id':9,'video_id':'vid9','video_title':'Shop Tour',"
                + "'video_thumbnail':'t','video_published':'p'}").replace('\'', '"'));
        assertEquals("vid9", store.getUnlistedVideos().get(0).videoId);
        assertEquals("1", broadcasts.get(0).getStringExtra("unlisted_video_broadcast_added"));
        // Removing remote id 10, which was never stored, sends no broadcast; removing 9 broadcasts
        // the deleted video's title.
        deliver("type", "6", "remote_id", "10", "push", "0");
        assertEquals(1, broadcasts.size());
        deliver("type", "6", "remote_id", "9", "push", "0");
        assertEquals("Shop Tour", broadcasts.get(1).getStringExtra("unlisted_video_broadcast_deleted"));
        assertTrue(store.getUnlistedVideos().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void typeFourSetsTheNotificationIdAndAFailedPictureFallsBack() {
        // Type 4 posts a notification whose intent carries remote id 77. Its picture URL fails to
        // load, so the picture must equal the default notification drawable.
        deliver("type", "4", "remote_id", "77", "url", "https://www.videoapp.example/mobile-app/images/missing.png");
        Notification notification = notifications().get(0);
        assertEquals(77, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("remote_id", 0));
        Bitmap fallback = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_default_notification);
        assertTrue(fallback.sameAs((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)));
    }
}
