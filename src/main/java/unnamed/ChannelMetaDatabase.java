/*
 * Stores string values by key in the channel_meta table of DatabaseHelper's SQLite database;
 * getMeta expects the key to exist, so hasMeta is the check to make first.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ChannelMetaDatabase extends DatabaseHelper {

    public ChannelMetaDatabase(Context context) {
        super(context);
    }

    public boolean insertMeta(String key, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);
        db.insert("channel_meta", null, contentValues);
        db.close();
        return true;
    }

    /**
     * Sets targetColumn to data on matching rows; the two column names are spliced into the SQL
     * and only the values are bound. Example: updateMeta("value", "on", "key", "mode") runs UPDATE
     * channel_meta SET value = 'on' WHERE key = 'mode'.
     */
    public boolean updateMeta(String targetColumn, String data, String column, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(targetColumn, data);
        db.update("channel_meta", contentValues, column + " = ?", new String[] { value });
        db.close();
        return true;
    }

    public boolean hasMeta(String key) {
        String sql = "SELECT * FROM channel_meta WHERE key = ?";
        // String.valueOf turns a null key into the text "null", so hasMeta(null) looks for that
        // literal key.
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(key) });
        int numOfRows = cursor.getCount();
        cursor.close();
        return numOfRows > 0;
    }

    public String getMeta(String key) {
        // With no matching row, moveToFirst fails and getString throws, so call this only after
        // hasMeta returns true.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT value FROM channel_meta WHERE key = ?", new String[] { String.valueOf(key) });
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex("value"));
        cursor.close();
        return value;
    }
}
