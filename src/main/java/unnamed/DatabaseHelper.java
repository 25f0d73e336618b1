/*
 * Defines the schema of one SQLite database file at version 3 that the store classes share by
 * extending this helper. onCreate builds all five tables on a fresh install, and onUpgrade adds
 * only the tables an older file lacks. Every subclass opens the same file, so a schema change here
 * reaches all of them.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The version number drives the framework: raising it calls onUpgrade with the stored old
        // version, so any new value needs its own case in the switch below.
        super(context, "bridaria.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not yet exist; an existing file at version 1 or 2 gets its
        // missing tables from onUpgrade instead.
        db.execSQL("CREATE TABLE offline_audio_books( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "remote_id long, " +
                "title text, " +
                "image_url text, " +
                "length text, " +
                "download_status int, " +
                "wiki_link text, " +
                "download_id long, " +
                "download_link text, " +
                "visibility INTEGER);"
        );

        // OfflineVideoStore reads download_status 1 and 2 as its two row states, and it matches
        // and updates rows by download_id.
        db.execSQL("CREATE TABLE offline_videos( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "title text, " +
                "image_url text, " +
                "video_id text, " +
                "publishedAt text, " +
                "download_id long, " +
                "download_status int);"
        );

        db.execSQL("CREATE TABLE channel_meta( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "key text, " +
                "value text);"
        );

        // This column list is repeated in onUpgrade, and both copies must stay identical so that
        // fresh and upgraded databases end with the same table.
        db.execSQL("CREATE TABLE recommendation( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "remote_id long, " +
                "product_name text, " +
                "image_url text, " +
                "short_description text, " +
                "long_description text, " +
                "flipkart_url text, " +
                "amazon_url text, " +
                "ebay_url text, " +
                "custom_image_url text, " +
                "custom_url text, " +
                "price INTEGER, " +
                "visibility INTEGER, " +
                "is_new INTEGER, " +
                "timestamp long);"
        );

        // Also repeated twice in onUpgrade; keep all three definitions in step.
        db.execSQL("CREATE TABLE unlisted_video( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "remote_id long, " +
                "video_id text, " +
                "video_title text, " +
                "video_thumbnail text, " +
                "video_published text);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case creates exactly the tables missing from that old version. A file at version 1
        // lacks both recommendation and unlisted_video, while one at version 2 lacks only
        // unlisted_video. Any other old value matches no case and leaves the schema unchanged.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE recommendation( " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "remote_id long, " +
                        "product_name text, " +
                        "image_url text, " +
                        "short_description text, " +
                        "long_description text, " +
                        "flipkart_url text, " +
                        "amazon_url text, " +
                        "ebay_url text, " +
                        "custom_image_url text, " +
                        "custom_url text, " +
                        "price INTEGER, " +
                        "visibility INTEGER, " +
                        "is_new INTEGER, " +
                        "timestamp long);"
                );

                db.execSQL("CREATE TABLE unlisted_video( " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "remote_id long, " +
                        "video_id text, " +
                        "video_title text, " +
                        "video_thumbnail text, " +
                        "video_published text);"
                );
                // Case 1 has already created unlisted_video, so falling through into case 2 would
                // run that CREATE TABLE again and fail because the table exists.
                break;
            case 2:
                db.execSQL("CREATE TABLE unlisted_video( " +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "remote_id long, " +
                        "video_id text, " +
                        "video_title text, " +
                        "video_thumbnail text, " +
                        "video_published text);"
                );
                break;
        }
    }
}
