/*
 * Drives DataSyncManager against the AppTest server and three local stores. A first fetch fills
 * recommendations, unlisted videos and channel meta, and a second fetch, after new server rows are
 * added, should bring in only those rows. The second test feeds replies straight into onResult to
 * see which null, non-JSON or partly broken replies change any store. A receiver registered in
 * listen records every "video_list_modified" broadcast, so the tests can see whether new unlisted
 * videos were announced.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.bridaria.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataSyncManagerTest extends AppTest {

    /**
     * Receivers run on the main looper, so this list is read only after that looper has been
     * idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private RecommendationStore recommendations;
    private UnlistedVideoStore videos;
    private ChannelMetaDatabase channel;

    @Before
    public void listen() {
        recommendations = new RecommendationStore(app);
        videos = new UnlistedVideoStore(app);
        channel = new ChannelMetaDatabase(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("video_list_modified"));
    }

    @Test
    public void syncStoresRecommendationsUnlistedVideosAndChannelDataThenOnlyWhatIsNew() throws Exception {
        DataSyncManager.getInstance().fetch(2);
        // fetch does not finish synchronously, so waitFor polls until all three stores hold the
        // expected latest remote ids.
        waitFor(() -> channel.hasMeta("title") && videos.getLatestRemoteId() == 3 && recommendations.getLatestRemoteId() == 7);
        // Runs the queued broadcast deliveries so that broadcasts.get(0) exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, recommendations.getVisibleRecommendations().size());
        assertEquals("Behind the Scenes: Filming the Tool Chest", videos.getUnlistedVideos().get(0).title);
        assertEquals(3, videos.getUnlistedVideos().size());
        assertEquals("1", broadcasts.get(0).getStringExtra("unlisted_video_broadcast_added"));
        assertEquals("Pine Hollow Workshop", channel.getMeta("title"));
        assertEquals("184300", channel.getMeta("subscribers"));
        assertEquals("30", channel.getMeta("videos_count"));

        server.addRow("unlisted_videos", new JSONObject().put("remote_id", 5).put("id", "vid5").put("title", "New")
                .put("thumbnail", "t").put("publishedAt", "p"));
        server.addRow("videos", new JSONObject().put("id", "vid6").put("viewCount", 1));
        // The second fetch should ask only for rows after the stored latest ids, as the last_id=7
        // request below shows.
        DataSyncManager.getInstance().fetch(2);
        // The new "videos" row raises the channel's video count from 30 to 31, and the new
        // unlisted row raises the latest id to 5.
        waitFor(() -> "31".equals(channel.getMeta("videos_count")) && videos.getLatestRemoteId() == 5);
        assertEquals(4, videos.getUnlistedVideos().size());
        assertTrue(server.requests().contains("/mobile-app/recommendation/network.php?action=get_all&last_id=7"));
        // Writing channel meta a second time replaces the row for each key and does not add
        // another.
        try (Cursor rows = channel.getReadableDatabase().rawQuery("SELECT * FROM channel_meta WHERE key = 'title'", null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void badRepliesAreDroppedAndPartialListsKeepTheRowsBeforeTheFault() {
        DataSyncManager sync = DataSyncManager.getInstance();
        sync.fetch(-1);
        // A null reply and a non-JSON reply are both dropped without touching any store.
        sync.onResult(null);
        sync.onResult("<html>busy</html>");
        // Single quotes keep the template readable; they are swapped for double quotes before the
        // reply is parsed.
        String row = "{'id':%d,'product_name':'P','image_url':'','short_description':'','long_description':'',"
                + "'flipkart_url':'','amazon_url':'','ebay_url':'','custom_image_url':'','custom_url':'','price':1,"
                + "'visibility':1,'new':0,'timestamp':1}";
        // Row 1 is complete, row 2 lacks every field and row 3 is complete, yet only one
        // recommendation is stored: parsing stops at the faulty row and the rows after it are
        // lost.
        sync.onResult(("{'recommendation_list':[" + String.format(row, 1) + ",{'id':2}," + String.format(row, 3) + "]}")
                .replace('\'', '"'));
        assertEquals(1, recommendations.getVisibleRecommendations().size());
        // The same rule holds for unlisted videos: the first row is kept and the broken second row
        // ends the list.
        sync.onResult(("{'unlisted_video_list':[{'id':1,'video_id':'a','video_title':'A','video_thumbnail':'t',"
                + "'video_published':'p'},{'id':2}]}").replace('\'', '"'));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, videos.getUnlistedVideos().size());
        // This partial list sends no broadcast.
        assertTrue(broadcasts.isEmpty());
        // a channel reply without a snippet still writes every key, the missing ones empty
        sync.onResult("{\"items\":[{\"id\":\"UC1\",\"statistics\":{\"viewCount\":\"1\",\"subscriberCount\":\"2\",\"videoCount\":\"3\"}}]}");
        assertEquals("2", channel.getMeta("subscribers"));
        assertEquals("", channel.getMeta("title"));
        // country and custom url are optional in a snippet
        sync.onResult(("{'items':[{'id':'UC1','snippet':{'title':'T','thumbnails':{'medium':{'url':'u'}},"
                + "'description':'D','publishedAt':'p'}}]}").replace('\'', '"'));
        assertEquals("T", channel.getMeta("title"));
        assertEquals("", channel.getMeta("country_code"));
    }
}
