// Stand-in for the servers the app talks to: its own backend (https://www.videoapp.example/mobile-app/...),
// the YouTube Data API v3 (https://www.googleapis.com/youtube/v3/search, videos, channels), the storage
// that serves the video files (URLHelper.getVideoStreamUrl) and the hosts of the thumbnail images.
// It listens on 127.0.0.1 (ephemeral port); tests route the app's https requests here keeping path and
// query, so the path alone picks the endpoint. Every answer is computed from the data file
// (stubs/server/data.json) and the request.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    private static final Pattern STREAM = Pattern.compile("/v0/b/[^/]+/o/videos%2F(.+)\\.mp4");
    private static final Pattern THUMBNAIL = Pattern.compile("/vi/([^/]+)/(default|mqdefault|hqdefault)\\.jpg");
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String[] FEEDBACK_FIELDS = {"name", "email", "phone", "type", "subject", "message"};

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, Integer> reports = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Reads the data file and starts serving on 127.0.0.1 at an ephemeral port. */
    public static BackendServer start(String dataFile) throws IOException {
        try {
            return new BackendServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    private BackendServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The feedback kept by insert-feedback.php, oldest first. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** How often data.php was told about this id with this operation. */
    public synchronized int reportCount(String id, int operation) {
        return reports.getOrDefault(id + ":" + operation, 0);
    }

    /** Every request received so far (path and query), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Changes one value of the data file's "settings" object. */
    public synchronized void setSetting(String key, String value) throws JSONException {
        data.getJSONObject("settings").put(key, value);
    }

    /** Appends a row to one of the data file's lists: audio_books, recommendations, unlisted_videos, videos. */
    public synchronized void addRow(String list, JSONObject row) throws JSONException {
        data.getJSONArray(list).put(row);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                requests.add(exchange.getRequestURI().toString());
                reply = route(exchange.getRequestURI().getRawPath(), parseQuery(exchange.getRequestURI().getRawQuery()));
            }
        } catch (JSONException e) {
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) {
            reply = new Reply(404, JSON, "{\"error\":{\"code\":404,\"message\":\"Not Found.\"}}".getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private Reply route(String path, Map<String, String> query) throws JSONException, IOException {
        switch (path) {
            case "/mobile-app/audio_books.php":
                return json("hash".equals(query.get("action")) ? settings(query) : data.getJSONArray("audio_books"));
            case "/mobile-app/insert-feedback.php":
                return json(insertFeedback(query));
            case "/mobile-app/data.php":
                return json(report(query));
            case "/mobile-app/recommendation/network.php":
                return json(new JSONObject().put("recommendation_list", recommendations(query)));
            case "/mobile-app/unlisted-video/network.php":
                return json(new JSONObject().put("unlisted_video_list", unlistedVideos(query, false)));
            case "/mobile-app/unlisted-video/network-dev.php":
                return json(new JSONObject().put("unlisted_video_list", unlistedVideos(query, true)));
            case "/youtube/v3/search":
                return json(search(query));
            case "/youtube/v3/videos":
                return json(videos(query));
            case "/youtube/v3/channels":
                return json(channels(query));
            default:
                break;
        }
        Matcher stream = STREAM.matcher(path);
        if (stream.matches()) {
            JSONObject video = findVideo(stream.group(1));
            // The body is made-up bytes of the row's fileSize, labelled video/mp4 but not a
            // playable file. Any Range header is ignored, so every request gets the whole body
            // with status 200 rather than a 206 part.
            return video == null ? null : new Reply(200, "video/mp4", fileBytes(stream.group(1), video.getInt("fileSize")));
        }
        Matcher thumbnail = THUMBNAIL.matcher(path);
        if ((thumbnail.matches() && findVideo(thumbnail.group(1)) != null)
                || ((path.endsWith(".jpg") || path.endsWith(".png")) && mentions(data, path))) {
            // Thumbnail hosts send the stored JPEG, but here every matching .jpg or .png path gets
            // a generated one-colour PNG. Its colour comes from the path's hash, with each byte
            // kept at 0x40 or above.
            return new Reply(200, "image/png", png(0x404040 | (path.hashCode() & 0xbfbfbf)));
        }
        return null;
    }

    // audio_books.php?action=hash: the settings object, audio_book_hash computed from the book list.
    private JSONObject settings(Map<String, String> query) throws JSONException {
        JSONObject settings = data.getJSONObject("settings");
        JSONObject answer = new JSONObject();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("min_version_code")) {
                answer.put(key, settings.getString(key));
            }
        }
        if (toInt(query.get("version_code"), Integer.MAX_VALUE) < settings.optInt("min_version_code")) {
            answer.put("app_force_update", "1");
        }
        answer.put("audio_book_hash", sha1(data.getJSONArray("audio_books").toString()));
        return answer;
    }

    private JSONObject insertFeedback(Map<String, String> query) throws JSONException {
        Map<String, String> entry = new LinkedHashMap<>();
        for (String field : FEEDBACK_FIELDS) {
            String value = query.get(field);
            if (value == null || value.isEmpty()) {
                return new JSONObject().put("succ", 0);
            }
            entry.put(field, value);
        }
        feedback.add(entry);
        return new JSONObject().put("succ", 1);
    }

    private JSONObject report(Map<String, String> query) throws JSONException {
        if (query.get("id") == null || toInt(query.get("operation"), -1) < 0) {
            return new JSONObject().put("succ", 0);
        }
        reports.merge(query.get("id") + ":" + toInt(query.get("operation"), -1), 1, Integer::sum);
        return new JSONObject().put("succ", 1);
    }

    // Rows whose id is above last_id, as DataSyncManager reads them.
    private JSONArray recommendations(Map<String, String> query) throws JSONException {
        JSONArray rows = data.getJSONArray("recommendations");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("id") > toInt(query.get("last_id"), 0)) {
                answer.put(rows.getJSONObject(i));
            }
        }
        return answer;
    }

    // network.php leaves out the rows marked dev_only; network-dev.php lists them too.
    private JSONArray unlistedVideos(Map<String, String> query, boolean dev) throws JSONException {
        JSONArray rows = data.getJSONArray("unlisted_videos");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("remote_id") > toInt(query.get("last_id"), 0) && (dev || !row.optBoolean("dev_only"))) {
                answer.put(new JSONObject().put("id", row.getLong("remote_id")).put("video_id", row.getString("id"))
                        .put("video_title", row.getString("title")).put("video_thumbnail", row.getString("thumbnail"))
                        .put("video_published", row.getString("publishedAt")));
            }
        }
        return answer;
    }

    // search: the channel's public videos matching q (every word in the title), in the asked order,
    // one page of maxResults from the offset given as pageToken.
    private JSONObject search(Map<String, String> query) throws JSONException {
        // Only q, channelId, order, maxResults and pageToken are read. The key and filters such as
        // type or publishedAfter are ignored, where YouTube would check or apply them.
        JSONObject channel = data.getJSONObject("channel");
        JSONArray videos = data.getJSONArray("videos");
        List<JSONObject> found = new ArrayList<>();
        // Each word must occur as a substring of the lowercased title, so q=cat matches
        // "Concatenate" and an empty q matches every video. YouTube's search also looks beyond
        // titles.
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (int i = 0; i < videos.length(); i++) {
            String title = videos.getJSONObject(i).getString("title").toLowerCase(Locale.ROOT);
            if (!query.containsKey("channelId") || channel.getString("id").equals(query.get("channelId"))) {
                if (Arrays.stream(words).allMatch(title::contains)) {
                    found.add(videos.getJSONObject(i));
                }
            }
        }
        Comparator<JSONObject> order = null;
        switch (query.getOrDefault("order", "relevance")) {
            case "date":
                order = Comparator.comparing((JSONObject video) -> video.optString("publishedAt")).reversed();
                break;
            case "viewCount":
                order = Comparator.comparingLong((JSONObject video) -> video.optLong("viewCount")).reversed();
                break;
            case "rating":
                order = Comparator.comparingLong((JSONObject video) -> video.optLong("likeCount")).reversed();
                break;
            case "title":
                order = Comparator.comparing((JSONObject video) -> video.optString("title"), String.CASE_INSENSITIVE_ORDER);
                break;
            default:
                break; // relevance, videoCount: the data file's order
        }
        if (order != null) {
            found.sort(order);
        }
        int maxResults = Math.max(0, Math.min(50, toInt(query.get("maxResults"), 5)));
        // pageToken is the plain decimal offset into the matches, unlike YouTube's opaque tokens,
        // so only tokens this server gave out work. With 12 matches and maxResults=5, pageToken=5
        // returns matches 5 to 9, nextPageToken "10" and prevPageToken "0".
        int offset = Math.max(0, toInt(query.get("pageToken"), 0));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + maxResults); i++) {
            JSONObject video = found.get(i);
            items.put(new JSONObject().put("kind", "youtube#searchResult").put("etag", sha1(video.toString()))
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")))
                    .put("snippet", snippet(video, video.getString("description").split("\n")[0])
                            .put("liveBroadcastContent", "none").put("publishTime", video.getString("publishedAt"))));
        }
        JSONObject answer = new JSONObject().put("kind", "youtube#searchListResponse").put("etag", sha1(items.toString()));
        if (offset + maxResults < found.size()) {
            answer.put("nextPageToken", String.valueOf(offset + maxResults));
        }
        if (offset > 0) {
            answer.put("prevPageToken", String.valueOf(Math.max(0, offset - maxResults)));
        }
        // The region is always US, whereas YouTube reports the region the search was run for.
        answer.put("regionCode", "US");
        // totalResults is the exact count of matches, where YouTube gives an estimate.
        answer.put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", maxResults));
        return answer.put("items", items);
    }

    // videos?id=A,B&part=snippet,statistics: channel and unlisted videos alike.
    private JSONObject videos(Map<String, String> query) throws JSONException {
        // A part naming neither snippet nor statistics, or no part at all, leaves only kind, etag
        // and id on each item, whereas YouTube refuses a request without part.
        String part = query.getOrDefault("part", "");
        JSONArray items = new JSONArray();
        for (String id : query.getOrDefault("id", "").split(",")) {
            JSONObject video = findVideo(id);
            if (video == null) {
                continue;
            }
            JSONObject item = new JSONObject().put("kind", "youtube#video").put("etag", sha1(video.toString())).put("id", id);
            if (part.contains("snippet")) {
                item.put("snippet", snippet(video, video.getString("description")));
            }
            if (part.contains("statistics")) {
                item.put("statistics", new JSONObject().put("viewCount", video.getString("viewCount"))
                        .put("likeCount", video.getString("likeCount")).put("dislikeCount", video.getString("dislikeCount"))
                        .put("favoriteCount", "0").put("commentCount", video.getString("commentCount")));
            }
            items.put(item);
        }
        return new JSONObject().put("kind", "youtube#videoListResponse").put("etag", sha1(items.toString()))
                .put("items", items).put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length()));
    }

    // channels?id=...&part=snippet,statistics: view and video counts summed over the channel's videos.
    private JSONObject channels(Map<String, String> query) throws JSONException {
        JSONObject channel = data.getJSONObject("channel");
        String part = query.getOrDefault("part", "");
        JSONArray items = new JSONArray();
        if (Arrays.asList(query.getOrDefault("id", "").split(",")).contains(channel.getString("id"))) {
            JSONObject item = new JSONObject().put("kind", "youtube#channel").put("etag", sha1(channel.toString())).put("id", channel.getString("id"));
            if (part.contains("snippet")) {
                JSONObject image = new JSONObject().put("url", channel.getString("thumbnail"));
                item.put("snippet", new JSONObject().put("title", channel.getString("title"))
                        .put("description", channel.getString("description")).put("customUrl", channel.getString("customUrl"))
                        .put("publishedAt", channel.getString("publishedAt"))
                        .put("thumbnails", new JSONObject().put("default", image).put("medium", image).put("high", image))
                        .put("country", channel.getString("country")));
            }
            if (part.contains("statistics")) {
                JSONArray videos = data.getJSONArray("videos");
                long views = 0;
                for (int i = 0; i < videos.length(); i++) {
                    views += videos.getJSONObject(i).getLong("viewCount");
                }
                item.put("statistics", new JSONObject().put("viewCount", String.valueOf(views))
                        .put("subscriberCount", channel.getString("subscriberCount")).put("hiddenSubscriberCount", false)
                        .put("videoCount", String.valueOf(videos.length())));
            }
            items.put(item);
        }
        return new JSONObject().put("kind", "youtube#channelListResponse").put("etag", sha1(items.toString()))
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", 5)).put("items", items);
    }

    private JSONObject snippet(JSONObject video, String description) throws JSONException {
        JSONObject channel = data.getJSONObject("channel");
        JSONObject thumbnails = new JSONObject();
        String[][] sizes = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"}, {"high", "hqdefault", "480", "360"}};
        for (String[] size : sizes) {
            thumbnails.put(size[0], new JSONObject().put("url", "https://i.ytimg.example/vi/" + video.getString("id") + "/" + size[1] + ".jpg")
                    .put("width", Integer.parseInt(size[2])).put("height", Integer.parseInt(size[3])));
        }
        return new JSONObject().put("publishedAt", video.getString("publishedAt")).put("channelId", channel.getString("id"))
                .put("title", video.getString("title")).put("description", description).put("thumbnails", thumbnails)
                .put("channelTitle", channel.getString("title"));
    }

    private JSONObject findVideo(String id) throws JSONException {
        for (String list : new String[]{"videos", "unlisted_videos"}) {
            JSONArray videos = data.getJSONArray(list);
            for (int i = 0; i < videos.length(); i++) {
                if (videos.getJSONObject(i).getString("id").equals(id)) {
                    return videos.getJSONObject(i);
                }
            }
        }
        return null;
    }

    // True when some https URL in the data has this path.
    private static boolean mentions(Object value, String path) throws JSONException {
        if (value instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                if (mentions(((JSONObject) value).get(keys.next()), path)) {
                    return true;
                }
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                if (mentions(((JSONArray) value).get(i), path)) {
                    return true;
                }
            }
        } else if (value instanceof String && ((String) value).startsWith("https://")) {
            String url = (String) value;
            return url.indexOf('/', 8) > 0 && url.substring(url.indexOf('/', 8)).equals(path);
        }
        return false;
    }

    private static byte[] fileBytes(String id, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (id.hashCode() + i * 31);
        }
        return bytes;
    }

    // A 160x90 PNG of one colour.
    private static byte[] png(int rgb) throws IOException {
        int width = 160, height = 90;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
