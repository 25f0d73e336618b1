/*
 * Builds the request URLs the app uses for the YouTube Data API, the app's own backend scripts,
 * Firebase storage and Google search. The channel id and API key are read once from AppConfig and
 * shared by every YouTube URL. The two paged YouTube searches read SharedState.nextPageToken at
 * call time, so callers set or clear that token before asking for the URL. Search keywords and
 * feedback fields other than type go through urlEncode; ids and other values are concatenated as
 * given.
 */
package com.bridaria.helpers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.RecommendationStore;
import unnamed.SharedState;
import unnamed.UnlistedVideoStore;

public class URLHelper {

    /**
     * Evaluated once at class initialization, so later changes in AppConfig are not picked up.
     */
    public final static String channelId = AppConfig.getYoutubeChannelId();
    public final static String apiKey = AppConfig.getYoutubeApiKey();

    /**
     * Constant names become the order parameter through the enum's toString, so they must keep the
     * API's spelling, such as viewCount.
     */
    enum OrderBy {
        date, rating, relevance, title, videoCount, viewCount
    }

    public static String getLatestVideosUrl() {
        // Callers clear SharedState.nextPageToken to start again from the first page. This request
        // returns 20 results per page.
        String url = "https://www.googleapis.com/youtube/v3/search?order=date&type=video"
                + "&pageToken=" + SharedState.nextPageToken + "&part=snippet&channelId="
                + channelId + "&maxResults=20&key=" + apiKey;
        return url;
    }

    public static String getRandomOrderSearchUrl() {
        Random random = new Random();
        // nextInt(6) yields 0 to 5, one index for each of OrderBy's six constants; a constant
        // added without raising the bound would never be picked. For example, index 4 selects
        // videoCount.
        OrderBy randomOrder = OrderBy.values()[random.nextInt(6)];
        // There is no pageToken here, so each call returns the first 10 results in the chosen
        // order.
        String url = "https://www.googleapis.com/youtube/v3/search?order=" + randomOrder + "&type=video"
                + "&part=snippet&channelId=" + channelId + "&maxResults=10&key=" + apiKey;
        return url;
    }

    public static String getVideoStreamUrl(String videoId) {
        return "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/videos%2F" + videoId + ".mp4?alt=media";
    }

    public static String getAudioBooksUrl() {
        return "https://www.videoapp.example/mobile-app/audio_books.php";
    }

    public static String getAudioBooksHashUrl() {
        String action = "?action=hash";
        String VERSION_CODE = AppConfig.getVersionCode();
        String VERSION_NAME = AppConfig.getVersionName();
        // With version code 12 and version name 1.2, this gives
        // ?action=hash&version_code=12&version_name=1.2, which is appended to the audio books URL.
        String urlParameters = action + "&version_code=" + VERSION_CODE + "&version_name=" + VERSION_NAME;
        return getAudioBooksUrl() + urlParameters;
    }

    public static String getSearchUrl(String keyword) {
        // Results are ordered by view count. The keyword is encoded, so a space becomes + and &
        // becomes %26.
        return "https://www.googleapis.com/youtube/v3/search?order=viewCount"
                + "&type=video&q=" + urlEncode(keyword) + "&pageToken=" + SharedState.nextPageToken +
                "&part=snippet&channelId=" + channelId + "&maxResults=20&key=" + apiKey;
    }

    public static String getVideoDetailsUrl(String videoId) {
        return "https://www.googleapis.com/youtube/v3/videos?part=snippet,statistics&id=" + videoId + "&key=" + apiKey;
    }

    public static String getYoutubeWatchUrl(String videoId) {
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    public static String getFeedbackUrl(String name, String email, String phone, String type, String subject, String comment) {
        String encodedName = urlEncode(name);
        String encodedEmail = urlEncode(email);
        String encodedPhone = urlEncode(phone);
        String encodedSubject = urlEncode(subject);
        String encodedComment = urlEncode(comment);
        return "https://www.videoapp.example/mobile-app/insert-feedback.php?name=" + encodedName + "&email="
                + encodedEmail + "&phone=" + encodedPhone + "&type=" + type + "&subject=" + encodedSubject + "&message=" + encodedComment;
    }

    public static String getChannelUrl() {
        return "https://www.googleapis.com/youtube/v3/channels?part=snippet,statistics&id="
                + channelId + "&key=" + apiKey;
    }

    public static String getGoogleSearchUrl(String query) {
        return "http://www.google.com/search?q=" + urlEncode(query);
    }

    public static String getDataUrl(String id, int op) {
        return "https://www.videoapp.example/mobile-app/data.php?id=" + id +
                "&operation=" + op + "&network=" + AppUtils.getNetworkType();
    }

    public static String getBlogUrl() {
        return "https://www.videoapp.example/tag/blog/";
    }
    public static String getRecommendationNetworkUrl(RecommendationStore store) {
        // Sends the newest remote id held by the store as last_id.
        return "https://www.videoapp.example/mobile-app/recommendation/network.php?action=get_all" + "&last_id=" + store.getLatestRemoteId();
    }

    public static String getUnlistedVideoUrl(UnlistedVideoStore store) {
        // A dev flag of exactly "1" selects the network-dev.php script; any other value uses
        // network.php.
        if (AppConfig.getDev().equals("1")) {
            return "https://www.videoapp.example/mobile-app/unlisted-video/network-dev.php?action=get_all&last_id=" + store.getLatestRemoteId();
        } else {
            return "https://www.videoapp.example/mobile-app/unlisted-video/network.php?action=get_all&last_id=" + store.getLatestRemoteId();
        }
    }

    public static String urlEncode(String string) {
        try {
            // Uses form encoding as URLEncoder defines it: letters, digits and . - * _ stay as
            // they are, a space becomes +, and every other character becomes a UTF-8 percent
            // escape.
            string = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch does not run in
            // practice. If it did run, the input would be returned unencoded.
            e.printStackTrace();
        }
        return string;
    }
}
