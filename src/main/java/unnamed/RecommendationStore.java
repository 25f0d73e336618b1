/*
 * Mirrors remote recommendation records in the recommendation table, keyed by remote_id rather
 * than by the local autoincrement id. Rows are inserted, updated or deleted by remote id, and
 * visible rows are read back as RecommendationItem lists or raw cursors. getLatestRemoteId gives
 * the highest remote id stored. Each write method opens the database and closes it before
 * returning.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class RecommendationStore extends DatabaseHelper {
    public RecommendationStore(Context context) {
        super(context);
    }

    /**
     * Nothing stops a second row with the same remote_id, and update and delete then act on all
     * such rows together.
     */
    public void insertRecommendation(Long id, String product_name, String image_url, String short_description, String long_description, String flipkart_url, String amazon_url, String ebay_url, String custom_image_url, String custom_url, int price, int visibility, int is_new, long timestamp){
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("remote_id", id);
        values.put("product_name", product_name);
        values.put("image_url", image_url);
        values.put("short_description", short_description);
        values.put("long_description", long_description);
        values.put("flipkart_url", flipkart_url);
        values.put("amazon_url", amazon_url);
        values.put("ebay_url", ebay_url);
        values.put("custom_image_url", custom_image_url);
        values.put("custom_url", custom_url);
        values.put("price", price);
        values.put("visibility", visibility);
        values.put("is_new", is_new);
        values.put("timestamp", timestamp);

        database.insert("recommendation", null, values);
        database.close();
    }

    /**
     * id must not be null, because Long.toString unboxes it. The update matches every row with
     * this remote_id and writes the same remote_id back; when no row matches, nothing changes and
     * no row is inserted.
     */
    public void updateRecommendation(Long id, String product_name, String image_url, String short_description, String long_description, String flipkart_url, String amazon_url, String ebay_url, String custom_image_url, String custom_url, int price, int visibility, int is_new, long timestamp) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("remote_id", id);
        values.put("product_name", product_name);
        values.put("image_url", image_url);
        values.put("short_description", short_description);
        values.put("long_description", long_description);
        values.put("flipkart_url", flipkart_url);
        values.put("amazon_url", amazon_url);
        values.put("ebay_url", ebay_url);
        values.put("custom_image_url", custom_image_url);
        values.put("custom_url", custom_url);
        values.put("price", price);
        values.put("visibility", visibility);
        values.put("is_new", is_new);
        values.put("timestamp", timestamp);

        database.update("recommendation", values, "remote_id = ?", new String[]{Long.toString(id)});
        database.close();
    }

    public void deleteRecommendation(Long remote_id) {
        SQLiteDatabase database = this.getReadableDatabase();
        // The id is concatenated into the clause. A null id becomes "remote_id = null", which
        // matches no row in SQL.
        database.delete("recommendation", "remote_id = " + remote_id, null);
        database.close();
    }

    /**
     * Only rows with visibility 1 are returned, highest remote_id first. Rows with another value
     * stay stored but are left out.
     */
    public ArrayList<RecommendationItem> getVisibleRecommendations() {
        ArrayList<RecommendationItem> items = new ArrayList<>();
        String query = "SELECT * FROM recommendation WHERE visibility=1 ORDER BY remote_id DESC";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor rs = database.rawQuery(query, null);
        rs.moveToFirst();

        while (!rs.isAfterLast()) {
            // The local row id is passed to RecommendationItem alongside remote_id, so both
            // identities reach the caller.
            int id = rs.getInt(rs.getColumnIndex("id"));
            Long remote_id = rs.getLong(rs.getColumnIndex("remote_id"));
            String product_name = rs.getString(rs.getColumnIndex("product_name"));
            String image_url = rs.getString(rs.getColumnIndex("image_url"));
            String short_description = rs.getString(rs.getColumnIndex("short_description"));
            String long_description = rs.getString(rs.getColumnIndex("long_description"));
            String flipkart_url = rs.getString(rs.getColumnIndex("flipkart_url"));
            String amazon_url = rs.getString(rs.getColumnIndex("amazon_url"));
            String ebay_url = rs.getString(rs.getColumnIndex("ebay_url"));
            String custom_image_url = rs.getString(rs.getColumnIndex("custom_image_url"));
            String custom_url = rs.getString(rs.getColumnIndex("custom_url"));
            int price = rs.getInt(rs.getColumnIndex("price"));
            int visibility = rs.getInt(rs.getColumnIndex("visibility"));
            int is_new = rs.getInt(rs.getColumnIndex("is_new"));
            long timestamp = rs.getLong(rs.getColumnIndex("timestamp"));

            RecommendationItem item = new RecommendationItem(
                    id, remote_id, product_name, image_url, short_description, long_description, flipkart_url, amazon_url, ebay_url, custom_image_url, custom_url, price, visibility, is_new, timestamp);
            items.add(item);
            rs.moveToNext();
        }

        rs.close();
        return items;
    }

    /**
     * ORDER BY with LIMIT 1 leaves at most one row, so the loop returns on its first pass. For
     * stored remote ids 5, 9 and 7 it returns 9; an empty table skips the loop and gives 0.
     */
    public Long getLatestRemoteId() {
        String query = "SELECT * FROM recommendation ORDER BY remote_id DESC LIMIT 1";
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
     * Matches the local id, not remote_id, and only when the row has visibility 1. The caller must
     * close the returned cursor.
     */
    public Cursor findById(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM recommendation WHERE id=" + id + " AND visibility=1";
        return db.rawQuery(query, null);
    }

    /**
     * Compares remote_id against an int argument while the other methods pass a Long; the cursor
     * is limited to visible rows and the caller closes it.
     */
    public Cursor findByRemoteId(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM recommendation WHERE remote_id=" + id + " AND visibility=1";
        return db.rawQuery(query, null);
    }
}
