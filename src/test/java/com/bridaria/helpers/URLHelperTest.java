/*
 * Pins the exact URLs URLHelper builds. Feed and search URLs take their page token from
 * SharedState.nextPageToken and end with the channel query and URLHelper.apiKey. The search
 * keyword is form-encoded, with spaces as "+", "&" as %26 and "?" as %3F. The feedback URL encodes
 * every field but type. The unlisted-video URL uses the highest stored id and a different endpoint
 * when AppConfig's dev property is "1".
 */
package com.bridaria.helpers;

import android.net.Uri;

import com.bridaria.AppTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import unnamed.AppConfig;
import unnamed.SharedState;
import unnamed.UnlistedVideoStore;

import static org.junit.Assert.assertEquals;

public class URLHelperTest extends AppTest {

    private static final String CHANNEL = "&part=snippet&channelId=UCbridariaChannel0000001&maxResults=20&key=";

    @Test
    public void feedAndSearchCarryThePagingTokenAndTheEncodedKeyword() {
        // Both URLs must carry this token, placed before the channel part.
        SharedState.nextPageToken = "40";
        assertEquals("https://www.googleapis.com/youtube/v3/search?order=date&type=video&pageToken=40" + CHANNEL + URLHelper.apiKey,
                URLHelper.getLatestVideosUrl());
        assertEquals("https://www.googleapis.com/youtube/v3/search?order=viewCount&type=video&q=cat+videos+%26+more%3F&pageToken=40"
                + CHANNEL + URLHelper.apiKey, URLHelper.getSearchUrl("cat videos & more?"));
    }

    @Test
    public void randomOrderPicksEachOfTheSixOrders() {
        Set<String> orders = new HashSet<>();
        // With 300 draws, a given order of the six is missed with probability (5/6)^300, so a
        // failure almost surely means an order can never be picked.
        for (int i = 0; i < 300; i++) {
            orders.add(Uri.parse(URLHelper.getRandomOrderSearchUrl()).getQueryParameter("order"));
        }
        assertEquals(Set.of("date", "rating", "relevance", "title", "videoCount", "viewCount"), orders);
    }

    @Test
    public void feedbackEncodesEveryFieldButType() {
        // Type stays raw as "a b" while the other fields are encoded: "+" becomes %2B, "@" %40,
        // "%" %25 and a space "+".
        assertEquals("https://www.videoapp.example/mobile-app/insert-feedback.php?name=Ann+Lee&email=a%2Bb%40x.example"
                        + "&phone=%2B1+555&type=a b&subject=Hi+%26+bye&message=100%25+sure",
                URLHelper.getFeedbackUrl("Ann Lee", "a+b@x.example", "+1 555", "a b", "Hi & bye", "100% sure"));
    }

    @Test
    public void backendUrlsTakeTheLatestStoredIdTheDevEndpointAndTheVersion() {
        UnlistedVideoStore store = new UnlistedVideoStore(app);
        String base = "https://www.videoapp.example/mobile-app/unlisted-video/";
        // An empty store gives last_id=0.
        assertEquals(base + "network.php?action=get_all&last_id=0", URLHelper.getUnlistedVideoUrl(store));
        store.insertUnlistedVideo(7L, "a", "A", "", "");
        store.insertUnlistedVideo(3L, "b", "B", "", "");
        // Ids 7 then 3 give last_id=7, the highest id rather than the last one inserted.
        assertEquals(base + "network.php?action=get_all&last_id=7", URLHelper.getUnlistedVideoUrl(store));
        ((Properties) ReflectionHelpers.getStaticField(AppConfig.class, "properties")).setProperty("dev", "1");
        // Writing dev=1 into AppConfig's static properties switches the script to network-dev.php
        // with the same query.
        assertEquals(base + "network-dev.php?action=get_all&last_id=7", URLHelper.getUnlistedVideoUrl(store));
        // The audio-books hash URL carries the app's version code and version name.
        assertEquals("https://www.videoapp.example/mobile-app/audio_books.php?action=hash&version_code=1&version_name=1.0",
                URLHelper.getAudioBooksHashUrl());
    }
}
