/*
 * Keeps one row per audio book in the offline_audio_books table, looked up by remote_id or, for
 * download tracking, by download_id. Writers open the writable database, change rows and close it.
 * Readers either turn rows into AudioBook lists, return a single id, or hand back an open Cursor.
 * Both list methods return only rows with visibility 1.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class OfflineAudioBookDatabase extends DatabaseHelper {

    public OfflineAudioBookDatabase(Context context) {
        super(context);
    }

    /**
     * Nothing here checks for an existing remote_id; hasBook answers that. The return is true
     * whatever insert reports.
     */
    public boolean insertBook(Long remoteId, String title, String imageUrl, String length, int status, String wikiLink, Long downloadId, String downloadLink, int visibility) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("remote_id", remoteId);
        contentValues.put("title", title);
        contentValues.put("image_url", imageUrl);
        contentValues.put("length", length);
        contentValues.put("download_status", status);
        contentValues.put("wiki_link", wikiLink);
        contentValues.put("download_id", downloadId);
        contentValues.put("download_link", downloadLink);
        contentValues.put("visibility", visibility);
        db.insert("offline_audio_books", null, contentValues);
        db.close();
        return true;
    }

    public boolean hasBook(Long remoteId) {
        // remoteId is concatenated into the SQL; a null becomes remote_id = null, which SQL never
        // matches, so hasBook(null) returns false.
        String sql = "SELECT * FROM offline_audio_books WHERE remote_id = " + remoteId;
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, null);
        int numOfRows = cursor.getCount();
        cursor.close();
        return numOfRows > 0;
    }

    /**
     * Overwrites every column except remote_id and matches by remote_id; Long.toString unboxes
     * remoteId, so a null id throws NullPointerException.
     */
    public boolean updateBook(Long remoteId, String title, String imageUrl, String length, int status, String wikiLink, Long downloadId, String downloadLink, int visibility) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("image_url", imageUrl);
        contentValues.put("length", length);
        contentValues.put("download_status", status);
        contentValues.put("wiki_link", wikiLink);
        contentValues.put("download_id", downloadId);
        contentValues.put("download_link", downloadLink);
        contentValues.put("visibility", visibility);
        db.update("offline_audio_books", contentValues, "remote_id = ?", new String[] { Long.toString(remoteId) });
        db.close();
        return true;
    }

    public Long getRemoteIdByDownloadId(long downloadId) {
        // The first row with this download_id supplies the answer, and 0 means no row matched; the
        // finally block closes the cursor on both paths.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM offline_audio_books WHERE download_id='" + downloadId + "'", null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(cursor.getColumnIndex("remote_id"));
            }
            return 0L;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the cursor open and unpositioned; the caller must move it and close it.
     */
    public Cursor getBookByRemoteId(Long remoteId) {
        return this.getReadableDatabase().rawQuery("SELECT * FROM offline_audio_books WHERE remote_id=" + remoteId, null);
    }

    /**
     * Updates status and download id together by remote_id, so a row gets its new download id and
     * status in one write.
     */
    public boolean updateDownloadStatusAndId(long remoteId, int status, long downloadId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_status", status);
        contentValues.put("download_id", downloadId);
        db.update("offline_audio_books", contentValues, "remote_id = ?", new String[] { Long.toString(remoteId) });
        db.close();
        return true;
    }

    public boolean updateStatusByDownloadId(int status, long downloadId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_status", status);
        // The only updater whose result reflects the database: true only if at least one row
        // carried this download_id.
        int affectedRows = db.update("offline_audio_books", contentValues, "download_id = ?", new String[] { Long.toString(downloadId) });
        db.close();
        return affectedRows > 0;
    }

    /**
     * Returns true even if no row has this remote_id.
     */
    public boolean updateStatusByRemoteId(int status, long remoteId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_status", status);
        db.update("offline_audio_books", contentValues, "remote_id = ?", new String[] { Long.toString(remoteId) });
        db.close();
        return true;
    }

    public ArrayList<AudioBook> getVisibleBooks() {
        ArrayList<AudioBook> entries = new ArrayList<AudioBook>();
        // Highest remote_id first; the visibility column filters rows but is not passed into
        // AudioBook.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM offline_audio_books WHERE visibility=1 ORDER BY remote_id DESC", null);
        cursor.moveToFirst();

        // On an empty result isAfterLast is already true after moveToFirst, so the loop is skipped
        // and an empty list comes back.
        while (!cursor.isAfterLast()) {
            Long remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
            String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String length = cursor.getString(cursor.getColumnIndex("length"));
            int status = cursor.getInt(cursor.getColumnIndex("download_status"));
            String wikiLink = cursor.getString(cursor.getColumnIndex("wiki_link"));
            Long downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
            String downloadLink = cursor.getString(cursor.getColumnIndex("download_link"));

            entries.add(new AudioBook(remoteId, imageUrl, title, length, status, wikiLink, downloadId, downloadLink));
            cursor.moveToNext();
        }
        cursor.close();

        return entries;
    }

    public ArrayList<AudioBook> getCompletedBooks() {
        ArrayList<AudioBook> entries = new ArrayList<AudioBook>();
        // Same row-to-AudioBook mapping as getVisibleBooks, restricted to download_status 1 and
        // with no ORDER BY, so row order is up to SQLite.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM offline_audio_books WHERE visibility=1 AND download_status = 1", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Long remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
            String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String length = cursor.getString(cursor.getColumnIndex("length"));
            int status = cursor.getInt(cursor.getColumnIndex("download_status"));
            String wikiLink = cursor.getString(cursor.getColumnIndex("wiki_link"));
            Long downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
            String downloadLink = cursor.getString(cursor.getColumnIndex("download_link"));

            entries.add(new AudioBook(remoteId, imageUrl, title, length, status, wikiLink, downloadId, downloadLink));
            cursor.moveToNext();
        }
        cursor.close();

        return entries;
    }
}
