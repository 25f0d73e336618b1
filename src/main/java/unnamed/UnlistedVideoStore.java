/*
 * Keeps records of videos received with a remote id in the unlisted_video table. Rows are inserted
 * and deleted by remote id, checked by video id, and listed as VideoItem objects.
 * getLatestRemoteId reports the highest remote id stored, and it returns 0 when the table is
 * empty.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class UnlistedVideoStore extends DatabaseHelper {
    public UnlistedVideoStore(Context context) {
        super(context);
    }

    /**
     * Inserts without checking for an existing remote_id or video_id, so callers that want no
     * duplicates can check existsByVideoId first.
     */
    public void insertUnlistedVideo(Long remote_id, String video_id, String video_title, String video_thumbnail, String video_published) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("remote_id", remote_id);
        values.put("video_id", video_id);
        values.put("video_title", video_title);
        values.put("video_thumbnail", video_thumbnail);
        values.put("video_published", video_published);

        database.insert("unlisted_video", null, values);
        database.close();
    }

    /**
     * The caller owns and must close the returned cursor. A null remote_id produces
     * "remote_id=null", which matches no row.
     */
    public Cursor findByRemoteId(Long remote_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM unlisted_video WHERE remote_id=" + remote_id;
        return db.rawQuery(query, null);
    }

    public void deleteByRemoteId(Long remote_id) {
        SQLiteDatabase database = this.getReadableDatabase();
        database.delete("unlisted_video", "remote_id = " + remote_id, null);
        database.close();
    }

    /**
     * Ordering by the local autoincrement id puts the most recently inserted row first, not the
     * highest remote id.
     */
    public ArrayList<VideoItem> getUnlistedVideos() {
        ArrayList<VideoItem> items = new ArrayList<>();
        String query = "SELECT * FROM unlisted_video ORDER BY id DESC";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor rs = database.rawQuery(query, null);
        rs.moveToFirst();

        while (!rs.isAfterLast()) {
            String video_thumbnail = rs.getString(rs.getColumnIndex("video_thumbnail"));
            String video_title = rs.getString(rs.getColumnIndex("video_title"));
            String video_published = rs.getString(rs.getColumnIndex("video_published"));
            String videoId = rs.getString(rs.getColumnIndex("video_id"));

            // The last two constructor arguments are fixed at 0 and 0L for every row, since this
            // table stores no columns for them.
            VideoItem item = new VideoItem(video_thumbnail, video_title, video_published, videoId, 0, Long.valueOf(0));
            items.add(item);
            rs.moveToNext();
        }

        rs.close();
        return items;
    }

    /**
     * Returns on the first row of at most one. For remote ids 3 and 12 it gives 12, and 0 when the
     * table is empty.
     */
    public Long getLatestRemoteId() {
        String query = "SELECT * FROM unlisted_video ORDER BY remote_id DESC LIMIT 1";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor rs = database.rawQuery(query, null);

        try {
            while(rs.moveToNext()) {
                return rs.getLong(rs.getColumnIndex("remote_id"));
            }
            return Long.valueOf(0);
        } finally {
            rs.close();
        }
    }

    /**
     * True when at least one row has this video id. The finally block closes the cursor before the
     * result is returned.
     */
    public boolean existsByVideoId(String video_id) {
        String query = "SELECT * FROM unlisted_video WHERE video_id = ?";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor rs = database.rawQuery(query, new String[]{String.valueOf(video_id)});
        try {
            return rs.moveToNext();
        } finally {
            rs.close();
        }
    }
}
