/*
 * Fetches JSON from remote URLs and saves it into local stores. fetch creates fresh store objects
 * and starts one or three fetches, each of which calls back into onResult on this shared instance.
 * onResult chooses what to do by the top-level key in the JSON. A recommendation list fills the
 * recommendation store. An unlisted video list fills the video store and then sends a broadcast. A
 * channel response is written key by key into the channel meta database through storeValue. fetch
 * must run before any result arrives, because the stores are only created there.
 */
package unnamed;

import android.content.Intent;

import com.bridaria.helpers.URLHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncManager implements StringCallback{
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static DataSyncManager instance;
    private UnlistedVideoStore videoStore;
    private RecommendationStore recommendationStore;
    private ChannelMetaDatabase channelStore;

    public static DataSyncManager getInstance (){
        if(instance==null){
            instance = new DataSyncManager();
        }
        return instance;
    }

    /**
     * forWhat 0 fetches audio books, 1 fetches recommendations, and 2 fetches recommendations,
     * unlisted videos and the channel. Any other value only recreates the stores.
     */
    public void fetch(int forWhat) {
        // Each call replaces all three stores, so results that arrive later are written through
        // the newest ones.
        recommendationStore = new RecommendationStore(PreferenceStore.getContext());
        videoStore = new UnlistedVideoStore(PreferenceStore.getContext());
        channelStore = new ChannelMetaDatabase(PreferenceStore.getContext());

        switch (forWhat){
            case 0:
                AppUtils.fetchUrl(URLHelper.getAudioBooksUrl(),10000, this);
                break;
            case 1:
                AppUtils.fetchUrl(URLHelper.getRecommendationNetworkUrl(recommendationStore),10000, this);
                break;
            case 2:
                // All three requests share this same callback, and onResult tells their payloads
                // apart by content.
                AppUtils.fetchUrl(URLHelper.getRecommendationNetworkUrl(recommendationStore),10000, this);
                AppUtils.fetchUrl(URLHelper.getUnlistedVideoUrl(videoStore),10000, this);
                AppUtils.fetchUrl(URLHelper.getChannelUrl(),10000, this);
                break;
        }
    }



    @Override
    public void onResult(String data) {
        // Anything that is not valid JSON is silently ignored.
        if(AppUtils.isValidJson(data)){
            try{
                JSONObject dataObject = new JSONObject(data),object;
                // The keys are checked in this order, and a payload is handled by the first key it
                // contains.
                if(dataObject.has("recommendation_list")) {
                    JSONArray dataArray = dataObject.getJSONArray("recommendation_list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        object = dataArray.getJSONObject(i);

                        // Every field is read with a getter that throws if the field is missing.
                        // One bad element ends the loop, but the rows inserted before it stay.
                        Long id = object.getLong("id");
                        String productName = object.getString("product_name");
                        String imageUrl = object.getString("image_url");
                        String shortDescription = object.getString("short_description");
                        String longDescription = object.getString("long_description");
                        String flipkartUrl = object.getString("flipkart_url");
                        String amazonUrl = object.getString("amazon_url");
                        String ebayUrl = object.getString("ebay_url");
                        String customImageUrl = object.getString("custom_image_url");
                        String customUrl = object.getString("custom_url");
                        int price = object.getInt("price");
                        int visibility = object.getInt("visibility");
                        int isNew = object.getInt("new");
                        long timestamp = object.getLong("timestamp");

                        recommendationStore.insertRecommendation(id, productName, imageUrl,
                                shortDescription, longDescription, flipkartUrl, amazonUrl, ebayUrl,
                                customImageUrl, customUrl, price, visibility, isNew, timestamp);
                    }
                } else if(dataObject.has("unlisted_video_list")) {
                    JSONArray dataArray = dataObject.getJSONArray("unlisted_video_list");
                    for (int i = 0; i < dataArray.length(); i++) {
                        object = dataArray.getJSONObject(i);

                        Long id = object.getLong("id");
                        String videoId = object.getString("video_id");
                        String videoTitle = object.getString("video_title");
                        String videoThumbnail = object.getString("video_thumbnail");
                        String videoPublished = object.getString("video_published");
                        videoStore.insertUnlistedVideo(id,videoId,videoTitle,videoThumbnail,videoPublished);
                    }
                    // Sent only after the whole list has been inserted, so listeners read a
                    // complete set.
                    Intent broadcastIntent = new Intent("video_list_modified");
                    broadcastIntent.putExtra("unlisted_video_broadcast_added", "1");
                    PreferenceStore.getContext().sendBroadcast(broadcastIntent);

                }else if(dataObject.has("items")) {
                    // The defaults are empty strings, so a missing snippet or statistics block
                    // stores empty values rather than skipping keys.
                    String channel_id="",title="",image_url="",description="",
                            joined="",views="",subscribers="",channel_videos_count="",custom_url="",country_code="";
                    JSONArray items = dataObject.getJSONArray("items");
                    // Only the first item is used; if the array is empty this throws and nothing
                    // is stored.
                    JSONObject channelObject = items.getJSONObject(0);
                    if(channelObject.has("snippet")){
                        JSONObject snippet = channelObject.getJSONObject("snippet");
                        channel_id = channelObject.getString("id");
                        title = snippet.getString("title");
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                        JSONObject medium = thumbnails.getJSONObject("medium");
                        image_url = medium.getString("url");
                        // optString gives an empty string when country or customUrl is absent,
                        // unlike the required fields read with getString.
                        country_code = snippet.optString("country");
                        description = snippet.getString("description");
                        joined = snippet.getString("publishedAt");
                        custom_url = snippet.optString("customUrl");
                    }
                    if(channelObject.has("statistics")){
                        JSONObject statistics = channelObject.getJSONObject("statistics");
                        views = statistics.getString("viewCount");
                        subscribers = statistics.getString("subscriberCount");
                        channel_videos_count = statistics.getString("videoCount");
                    }

                    // The stores happen only after every required field has parsed, so a parse
                    // failure leaves all ten keys unchanged.
                    storeValue("value",channel_id,"key","channel_id");
                    storeValue("value",title,"key","title");
                    storeValue("value",image_url,"key","image_url");
                    storeValue("value",description,"key","description");
                    storeValue("value",views,"key","views");
                    storeValue("value",subscribers,"key","subscribers");
                    storeValue("value",joined,"key","joined");
                    storeValue("value",channel_videos_count,"key","videos_count");
                    storeValue("value",custom_url,"key","custom_url");
                    storeValue("value",country_code,"key","country_code");
                }
            }catch (Exception e){
                // Any exception ends the processing of this payload; the error is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Upsert keyed by findData: updates the row whose key matches, otherwise inserts (findData,
     * valueData).
     */
    public void storeValue(String valueName,String valueData,String findName,String findData){
        // The existence check uses only findData. valueName and findName matter only on the update
        // path.
        if(channelStore.hasMeta(findData))
            channelStore.updateMeta(valueName,valueData,findName,findData);
        else
            channelStore.insertMeta(findData,valueData);
    }

}
