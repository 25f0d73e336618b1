/*
 * Reads key-value settings from the bundled config.properties asset into a static table and hands
 * them out by fixed key names. init must run first: it stores the context and loads the table, and
 * every getter then reads through getProperty. The table and context are static, so all callers in
 * the process share them. The YouTube key getter picks one of eight keys by the current hour.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * Static-only holder; nothing here needs an instance.
 */
public class AppConfig {

    /**
     * Stays null until init loads the asset.
     */
    private static Properties properties;
    /**
     * Set by the first init call only; later calls keep the first context.
     */
    private static Context context = null;

    // get the application context
    public static Context getContext() {
        return context;
    }

    // initialize config values from config.properties
    public static void init(Context c) {
        try {
            // Only the first context is kept, but the properties are reloaded on every call using
            // the context passed in.
            if (context == null) {
                context = c;
            }

            AssetManager am = c.getAssets();
            // Opens config.properties from the app's assets folder, not from a file path.
            InputStream inputStream = am.open("config.properties");
            properties = new Properties();
            properties.load(inputStream);
            inputStream.close();
        } catch (Exception e) {
            // If the asset cannot be opened, the earlier table stays in place, or stays null on
            // the first call.
            e.printStackTrace();
        }
    }

    public static String getProperty(String key) {
        String value = null;
        try {
            // Returns null for a missing key. If init never ran, the null table makes this call
            // throw, the empty catch swallows it, and null is returned.
            value = properties.getProperty(key,null);
        } catch (Exception e) {
        }
        return value;
    }

    public static String getAppName() {
        return getProperty("app_name");
    }

    public static String getVersionCode() {
        return getProperty("version_code");
    }

    public static String getVersionName() {
        return getProperty("version_name");
    }

    public static String getEmail() {
        return getProperty("email");
    }

    /**
     * Picks youtube_api_key_1 to _8 by the hour of day. The checks run in order and the first
     * match wins, so an hour that ends one range goes to the earlier key. For example, hour 3
     * gives key 1, hour 4 gives key 2, and hour 22 gives key 8.
     */
    public static String getYoutubeApiKey() {
        String api ;
        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        if((hours >= 0) && (hours <= 3)) {
            api = getProperty("youtube_api_key_1");
        } else if((hours >= 3) && (hours <= 6)){
            api = getProperty("youtube_api_key_2");
        } else if((hours >= 6) && (hours <= 9)){
            api = getProperty("youtube_api_key_3");
        } else if((hours >= 9) && (hours <= 12)){
            api = getProperty("youtube_api_key_4");
        } else if((hours >= 12) && (hours <= 15)){
            api = getProperty("youtube_api_key_5");
        } else if((hours >= 15) && (hours <= 18)){
            api = getProperty("youtube_api_key_6");
        } else if((hours >= 18) && (hours <= 21)){
            api = getProperty("youtube_api_key_7");
        } else if((hours >= 21) && (hours <= 24)){
            api = getProperty("youtube_api_key_8");
        } else {
            api = getProperty("youtube_api_key_1");
        }
        return api;
    }

    public static String getYoutubeChannelId() {
        return getProperty("youtube_channel_id");
    }

    public static String getYoutube() {
        return getProperty("youtube");
    }

    public static String getYoutubeAddress() {
        return getProperty("youtube_address");
    }

    public static String getFacebook() {
        return getProperty("facebook");
    }

    public static String getFacebookAddress() {
        return getProperty("facebook_address");
    }

    public static String getTwitter() {
        return getProperty("twitter");
    }

    public static String getTwitterAddress() {
        return getProperty("twitter_address");
    }

    public static String getInstagram() {
        return getProperty("instagram");
    }

    public static String getInstagramAddress() {
        return getProperty("instagram_address");
    }

    public static String getGooglePlus() {
        return getProperty("googlePlus");
    }

    public static String getGooglePlusAddress() {
        return getProperty("googlePlus_address");
    }

    public static String getSnapchat() {
        return getProperty("snapchat");
    }

    public static String getSnapchatAddress() {
        return getProperty("snapchat_address");
    }

    public static String getTumblr() {
        return getProperty("tumblr");
    }

    public static String getTumblrAddress() {
        return getProperty("tumblr_address");
    }

    public static String getDev() {
        return getProperty("dev");
    }

}
