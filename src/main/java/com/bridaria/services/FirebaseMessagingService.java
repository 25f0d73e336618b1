/*
 * Handles incoming Firebase data messages in two stages. First, a numeric type field selects a
 * change to the local RecommendationStore or UnlistedVideoStore. Then a notification is shown
 * unless the push field says otherwise. Each store change is followed by a broadcast,
 * "refresh_recommendation_list" for recommendations and "video_list_modified" for unlisted videos,
 * so open screens can reload. The type stage may also set the notification id, which otherwise
 * stays 0. PreferenceStore and AppConfig are initialized here when still null, so the code below
 * can use them however the process was started.
 */
package com.bridaria.services;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.bridaria.R;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.PreferenceStore;
import unnamed.RecommendationStore;
import unnamed.UnlistedVideoStore;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Created on the first message and kept for later messages on this service instance.
     */
    private RecommendationStore recommendationDb;
    private UnlistedVideoStore unlistedVideoDb;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        if (PreferenceStore.getContext() == null ) {
            PreferenceStore.init(this);
        }

        if (AppConfig.getContext() == null) {
            AppConfig.init(this);
        }

        // Stays 0 unless a recommendation id (types 1 and 2) or a remote_id (type 4) replaces it.
        int notificationId = 0;
        if (recommendationDb == null) {
            recommendationDb = new RecommendationStore(this);
        }

        if (unlistedVideoDb == null) {
            unlistedVideoDb = new UnlistedVideoStore(this);
        }

        String type;
        if ((type = remoteMessage.getData().get("type")) != null) {
            // The type must parse as a decimal int. A value outside 0 to 6 matches no case and
            // changes no store, but the notification stage still runs.
            switch (Integer.parseInt(type)) {
                case 0:
                    break;
                case 1: // new recommendation
                    try {
                        // An object that is not valid JSON skips the insert and the broadcast
                        // without any message.
                        if (AppUtils.isValidJson(remoteMessage.getData().get("object"))) {
                            JSONObject obj = new JSONObject(remoteMessage.getData().get("object"));
                            Long id = obj.getLong("id");
                            // The long id is narrowed to int for the notification id, so 42 gives
                            // 42 and values beyond the int range wrap. It is set before the other
                            // fields are read, so if a later field is missing, the JSONException
                            // skips the insert and broadcast but the notification still uses this
                            // id.
                            notificationId = (int) obj.getLong("id");
                            String product_name = obj.getString("product_name");
                            String image_url = obj.getString("image_url");
                            String short_description = obj.getString("short_description");
                            String long_description = obj.getString("long_description");
                            String flipkart_url = obj.getString("flipkart_url");
                            String amazon_url = obj.getString("amazon_url");
                            String ebay_url = obj.getString("ebay_url");
                            String custom_image_url = obj.getString("custom_image_url");
                            String custom_url = obj.getString("custom_url");
                            // getInt and getLong also accept numeric strings, but a missing key or
                            // a non-numeric value throws JSONException.
                            int price = obj.getInt("price");
                            int visibility = obj.getInt("visibility");
                            int isNew = obj.getInt("new");
                            long timestamp = obj.getLong("timestamp");
                            recommendationDb.insertRecommendation(id, product_name, image_url, short_description, long_description,
                                    flipkart_url, amazon_url, ebay_url, custom_image_url, custom_url, price, visibility, isNew, timestamp);
                            // refresh the recommendation fragment
                            Intent intent = new Intent("refresh_recommendation_list");
                            sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Reads exactly the same fields as type 1, but updates the existing row instead of
                // inserting a new one.
                case 2: // updated recommendation
                    try {
                        if (AppUtils.isValidJson(remoteMessage.getData().get("object"))) {
                            JSONObject obj = new JSONObject(remoteMessage.getData().get("object"));
                            Long id = obj.getLong("id");
                            notificationId = (int) obj.getLong("id");
                            String product_name = obj.getString("product_name");
                            String image_url = obj.getString("image_url");
                            String short_description = obj.getString("short_description");
                            String long_description = obj.getString("long_description");
                            String flipkart_url = obj.getString("flipkart_url");
                            String amazon_url = obj.getString("amazon_url");
                            String ebay_url = obj.getString("ebay_url");
                            String custom_image_url = obj.getString("custom_image_url");
                            String custom_url = obj.getString("custom_url");
                            int price = obj.getInt("price");
                            int visibility = obj.getInt("visibility");
                            int isNew = obj.getInt("new");
                            long timestamp = obj.getLong("timestamp");
                            recommendationDb.updateRecommendation(id, product_name, image_url, short_description, long_description,
                                    flipkart_url, amazon_url, ebay_url, custom_image_url, custom_url, price, visibility, isNew, timestamp);
                            // refresh the recommendation fragment
                            Intent intent = new Intent("refresh_recommendation_list");
                            sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3: // deleted recommendation
                    try {
                        if (remoteMessage.getData().get("remote_id") != null) {
                            recommendationDb.deleteRecommendation(Long.parseLong(remoteMessage.getData().get("remote_id")));
                            // refresh the recommendation fragment
                            Intent intent = new Intent("refresh_recommendation_list");
                            sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4: // notification id taken from remote_id
                    if (!TextUtils.isEmpty(remoteMessage.getData().get("remote_id"))) {
                        // Only sets the notification id; no store is touched.
                        notificationId = Integer.parseInt(remoteMessage.getData().get("remote_id"));
                    }
                    break;
                case 5: // new unlisted video
                    try {
                        if (AppUtils.isValidJson(remoteMessage.getData().get("object"))) {
                            JSONObject obj = new JSONObject(remoteMessage.getData().get("object"));
                            Long id = obj.getLong("id");
                            String video_id = obj.getString("video_id");
                            String video_title = obj.getString("video_title");
                            String video_thumbnail = obj.getString("video_thumbnail");
                            String video_published = obj.getString("video_published");
                            unlistedVideoDb.insertUnlistedVideo(id, video_id, video_title, video_thumbnail, video_published);
                            // refresh the local videos list
                            Intent intent = new Intent("video_list_modified");
                            // This extra's key tells listeners of video_list_modified that a video
                            // was added, in contrast to the deleted key used in type 6.
                            intent.putExtra("unlisted_video_broadcast_added", "1");
                            // Sent through the context held by PreferenceStore, which was
                            // initialized at the top if it was null.
                            PreferenceStore.getContext().sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6: // deleted unlisted video
                    if (!TextUtils.isEmpty(remoteMessage.getData().get("remote_id"))) {
                        Long remote_id = Long.parseLong(remoteMessage.getData().get("remote_id"));
                        Cursor cursor = unlistedVideoDb.findByRemoteId(remote_id);
                        // The title is read before the row is deleted, since after deletion it
                        // could no longer be looked up. When no row matches, nothing is sent or
                        // deleted.
                        if (cursor.moveToNext()) {
                            // send a broadcast to refresh local video list
                            Intent intent = new Intent("video_list_modified");
                            intent.putExtra("unlisted_video_broadcast_deleted", cursor.getString(cursor.getColumnIndex("video_title")));
                            PreferenceStore.getContext().sendBroadcast(intent);
                            // delete the row
                            unlistedVideoDb.deleteByRemoteId(remote_id);
                        }
                        // Closed whether or not a row matched.
                        cursor.close();
                    }
                    break;
            }
        }

        // A notification is shown when push is absent or exactly "1"; any other value makes the
        // message a silent data-only update.
        if ((remoteMessage.getData().get("push")) == null || remoteMessage.getData().get("push").equals("1")) {
            String title = remoteMessage.getData().get("summary");
            String message = remoteMessage.getData().get("message");
            String imageUrl = remoteMessage.getData().get("url");
            String extraText = remoteMessage.getData().get("extra");
            String contentType = remoteMessage.getData().get("content_type"); // type of notification

            Bitmap image = null;

            Picasso.Builder builder = new Picasso.Builder(this);
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                    e.printStackTrace();
                }
            });

            try {
                builder.build();
                // get() loads the image synchronously, which Picasso does not allow on the main
                // thread. Firebase calls onMessageReceived off the main thread.
                image = Picasso.with(this).load(imageUrl).get();
            } catch (Exception e  ) {
                // Any failure while loading falls back to the bundled default notification icon.
                image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_notification);
            } finally {
                // Placed in finally, so the notification is posted whether the download succeeded
                // or the fallback icon was used.
                AppUtils.showNotification(FirebaseMessagingService.this, title, message, image, contentType, notificationId, extraText);
            }
        }
    }
}
