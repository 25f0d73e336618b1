/*
 * Keeps local records of videos tied to a download id in the offline_videos table, through the
 * shared DatabaseHelper schema. Rows are added with a status, moved between states by
 * updateDownloadStatus, and read back as DownloadEntry lists filtered by status 2 or status 1. The
 * video id and the download id are the two keys the methods use to find, delete or map rows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class OfflineVideoStore extends DatabaseHelper {
    public OfflineVideoStore(Context context){
        super(context);
    }

    /**
     * Returns true whatever insert does, because SQLiteDatabase.insert reports failure as -1
     * rather than throwing; the finally block closes the database even when building the values
     * fails.
     */
    public boolean insertVideo(String title, String image_url, String video_id, String publishedAt, Long download_id, int download_status) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", title);
            contentValues.put("image_url", image_url);
            contentValues.put("video_id", video_id);
            contentValues.put("publishedAt", publishedAt);
            contentValues.put("download_id", download_id);
            contentValues.put("download_status", download_status);
            db.insert("offline_videos", null, contentValues);
        } finally {
            db.close();
        }
        return true;
    }

    /**
     * Returns an open cursor that the caller must close; it may hold zero or several rows, since
     * video_id is not unique.
     */
    public Cursor findByVideoId(String videoId){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM offline_videos WHERE video_id=?";
        return db.rawQuery(query, new String[]{String.valueOf(videoId)});
    }

    /**
     * Only the first matching row counts; when none matches, the method returns an empty string.
     */
    public String getVideoIdByDownloadId(long id){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM offline_videos WHERE download_id='" + id + "'";
        Cursor rs = db.rawQuery(query, null);
        String videoId = "";
        if (rs.moveToNext()) {
            videoId = rs.getString(rs.getColumnIndex("video_id"));
        }
        rs.close();
        return videoId;
    }

    /**
     * True when at least one row was removed, so a second call with the same id returns false.
     */
    public boolean deleteByDownloadId(Long download_id){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("offline_videos", "download_id = "+ download_id, null) > 0;
    }

    public boolean deleteByVideoId(String video_id){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.delete("offline_videos","video_id = ?", new String[]{String.valueOf(video_id)} ) > 0;
    }

    /**
     * Updates every row sharing this download_id and returns false when none matched, without
     * inserting a row.
     */
    public boolean updateDownloadStatus(long download_id, int download_status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("download_status", download_status);
        int affectedRows = db.update("offline_videos", contentValues, "download_id = ?", new String[]{Long.toString(download_id)});
        db.close();
        return affectedRows > 0;
    }

    /**
     * With a null filter, every status 2 row is returned. Otherwise the filter is wrapped in %
     * signs, so "cat" matches any title containing it, such as "Concatenate", and an empty filter
     * matches every non-null title. A % or _ inside the filter also acts as a wildcard.
     */
    public ArrayList<DownloadEntry> searchCompletedVideos(String filterString) {
        String query;
        String[] args = null;
        if (filterString == null) {
            query = "SELECT * FROM offline_videos WHERE download_status = 2";
        } else {
            query = "SELECT * FROM offline_videos WHERE download_status = 2 AND title LIKE ?";
            args = new String[]{"%" + filterString + "%"};
        }
        ArrayList<DownloadEntry> items = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor rs = database.rawQuery(query, args);
        // On an empty result, isAfterLast is already true after moveToFirst, so the loop is
        // skipped and an empty list is returned.
        rs.moveToFirst();

        while(!rs.isAfterLast()) {
            String image_url = rs.getString(rs.getColumnIndex("image_url"));
            String title = rs.getString(rs.getColumnIndex("title"));
            String publishedAt = rs.getString(rs.getColumnIndex("publishedAt"));
            String videoId = rs.getString(rs.getColumnIndex("video_id"));
            Long downloadId = rs.getLong(rs.getColumnIndex("download_id"));

            DownloadEntry downloadEntry = new DownloadEntry(image_url, title, publishedAt, videoId, downloadId);
            items.add(downloadEntry);
            rs.moveToNext();
        }
        rs.close();

        return items;
    }

    /**
     * Same row mapping as searchCompletedVideos, but fixed to status 1 with no title filter.
     */
    public ArrayList<DownloadEntry> getPendingVideos(){
        ArrayList<DownloadEntry> items = new ArrayList<>();
        String query = "SELECT * FROM offline_videos WHERE download_status = 1";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor rs = database.rawQuery(query, null);
        rs.moveToFirst();

        while(!rs.isAfterLast()) {
            String image_url = rs.getString(rs.getColumnIndex("image_url"));
            String title = rs.getString(rs.getColumnIndex("title"));
            String publishedAt = rs.getString(rs.getColumnIndex("publishedAt"));
            String videoId = rs.getString(rs.getColumnIndex("video_id"));
            Long downloadId = rs.getLong(rs.getColumnIndex("download_id"));

            DownloadEntry downloadEntry = new DownloadEntry(image_url, title, publishedAt, videoId, downloadId);
            items.add(downloadEntry);
            rs.moveToNext();
        }
        rs.close();

        return items;
    }
}
