/*
 * Static helpers for network fetching, date and number formatting, media file paths,
 * notifications, permissions and sharing, mostly reaching the system through PreferenceStore's
 * context. fetchUrl runs a GET on an AsyncTask and hands the body, or null, to a StringCallback on
 * the main thread, but only after isNetworkAvailable says a network is up. isNetworkAvailable and
 * getNetworkType share one lazily fetched ConnectivityManager. getVideoPath and getThumbnailPath
 * both build on toFileName, so a video and its thumbnail share a base name.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bridaria.R;
import com.bridaria.activities.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Never calls back on the calling stack when online: the result arrives later through
     * onPostExecute; offline, the callback runs at once with null.
     */
    public static void fetchUrl(final String url, final int timeOut, final StringCallback resultCallback) {
        if (isNetworkAvailable()) {
            // The local task captures url, timeOut and resultCallback from the enclosing call, so
            // the execute arguments go unused.
            class DownloadTask extends AsyncTask<String, Void, String> {

                StringCallback callback = null;

                @Override
                protected String doInBackground(String... params) {
                    return download(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    deliver(result);
                }

                /**
                 * Only 200 and 201 produce a body; any other status, a bad URL or an I/O error
                 * falls through to null after logging.
                 */
                protected String download(String... params) {
                    HttpURLConnection conn = null;
                    try {
                        URL url_obj = new URL(url);
                        conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url_obj.openConnection());

                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Content-length", "0");
                        conn.setUseCaches(false);
                        conn.setAllowUserInteraction(false);
                        // The same timeOut, in milliseconds, bounds both connecting and each read.
                        conn.setConnectTimeout(timeOut);
                        conn.setReadTimeout(timeOut);
                        conn.setAllowUserInteraction(true);

                        conn.connect();
                        int responseCode = conn.getResponseCode();

                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                            case HttpURLConnection.HTTP_CREATED:
                                BufferedReader br = new BufferedReader(new InputStreamReader(
                                        conn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // Each line gets a trailing newline, so a body without a final
                                    // newline still ends with one.
                                    sb.append(line + "\n");
                                }
                                br.close();
                                return sb.toString();
                        }

                    } catch (MalformedURLException ex) {
                        Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception ex) {
                                Logger.getLogger(AppUtils.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    return null;
                }

                /**
                 * Runs on the main thread, so the callback may touch views.
                 */
                protected void deliver(String result) {
                    super.onPostExecute(result);
                    callback = resultCallback;
                    callback.onResult(result);
                }
            }

            // Starts the task with no arguments.
            new DownloadTask().execute();
        } else {
            // Offline, a toast is shown and resultCallback gets null, as for a failed request.
            Toast.makeText(PreferenceStore.getContext(), PreferenceStore.getContext().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            resultCallback.onResult(null);
        }

    }

    /**
     * Both storage permissions, requested together by requestStoragePermission.
     */
    private static String storagePermissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Turns an ISO-8601 timestamp with milliseconds into a short month-day-year form; the 'Z' is
     * matched literally, so the time is read in the device's default zone. Input that does not
     * parse is returned unchanged.
     */
    public static String formatIsoDate(String dateStr) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String outDateStr = dateStr;

        try {

            Date inDate = sdf.parse(dateStr);

            SimpleDateFormat destFormat = new SimpleDateFormat("MMM d, yyyy");

            outDateStr = destFormat.format(inDate);

        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return outDateStr;
    }

    /**
     * A 10-digit value is taken as seconds and scaled to milliseconds; any other length is used as
     * milliseconds. A null timestamp throws inside the try and yields "xx".
     */
    public static String formatTimestamp(Long timestamp) {

        String dateStr = "xx";

        try {

            if (timestamp.toString().length() == 10) {
                timestamp = timestamp * 1000;
            }

            Date date = new java.util.Date(timestamp);

            SimpleDateFormat destFormat = new SimpleDateFormat("dd-MMM-yyyy");

            dateStr = destFormat.format(date);

        } catch (Exception e) {
        }

        return dateStr;
    }

    /**
     * Every character other than an ASCII letter, digit, parenthesis or square bracket becomes an
     * underscore, e.g. "a b.c" gives "a_b_c.mp4".
     */
    public static String toFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9()\\[\\]]", "_") + ".mp4";
    }

    public static String getVideoPath(String id) {
        return StoragePaths.storageRoot + AppUtils.toFileName(id);
    }

    public static String getThumbnailPath(String id) {
        // Since toFileName turns every dot in the id into an underscore, the only ".mp4" left is
        // the appended suffix, which becomes ".jpeg".
        return StoragePaths.imagesFolder + AppUtils.toFileName(id).replace(".mp4", ".jpeg");
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * True when at least one installed activity matches the intent; any failure during the query
     * counts as no match.
     */
    public static boolean canHandleIntent(Intent intent) {
        try {
            PackageManager packageManager = PreferenceStore.getContext().getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            return activities.size() > 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Fetched on first use and kept for the process, shared with getNetworkType.
     */
    private static ConnectivityManager connectivityManager;

    /**
     * A connecting network counts as available. If the check itself throws, true is returned, so
     * fetchUrl goes on to try the request.
     */
    public static boolean isNetworkAvailable() {
        try {
            if (connectivityManager == null) {
                connectivityManager
                        = (ConnectivityManager) PreferenceStore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

            return isAvailable;
        } catch (Exception e) {
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static void showNotification(Context context, String title, String message,
                                        Bitmap image, String contentType, int remoteId, String extraText) {
        try {

            // The notification title is always the app's label; the caller's title becomes the
            // big-picture summary.
            String contentTitle = context.getString(context.getApplicationInfo().labelRes);

            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.setSummaryText(title);
            style.setBigContentTitle(contentTitle).bigPicture(image);
            int icon = R.drawable.ic_launcher_small;

            Intent intent = new Intent();

            if (!TextUtils.isEmpty(contentType)) {
                intent.putExtra("content_type", contentType);
            }

            // A zero remoteId and an empty contentType leave their extras out.
            if (remoteId != 0) {
                intent.putExtra("remote_id", remoteId);
            }

            if (extraText != null) {
                intent.putExtra("extra_text", extraText);
            }

            // The clear-task and clear-top flags make tapping the notification reopen MainActivity
            // with these extras instead of stacking a new copy.
            intent.setClass(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The same random value is also the notify id, so a new notification never replaces an
            // earlier one unless the random values collide.
            int requestID = new Random().nextInt();
            // The notification's own random id is its request code, so each notification keeps its
            // own PendingIntent and extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(contentTitle)
                    .setSmallIcon(icon).setContentText(message)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentIntent(pendingIntent).setAutoCancel(true)
                    .setStyle(style)
                    .setColor(Color.parseColor("#002832"))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            Notification notification = builder.build();
            // Green light blinking 300 ms on, 2000 ms off, where the device honors notification
            // lights.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 300;
            notification.ledOffMS = 2000;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification.priority = Notification.PRIORITY_MAX;

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(requestID, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SpannableString underline(String text) {
        SpannableString content = new SpannableString(text);
        // The span covers the whole text, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        return content;
    }

    /**
     * A null input throws on trim and is caught, so null, empty and whitespace-only strings all
     * count as blank.
     */
    public static boolean isBlank(String text) {
        try {
            return TextUtils.isEmpty(text.trim());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Only the write permission is checked, but both read and write are asked for, with request
     * code 1 for the activity's result callback.
     */
    public static void requestStoragePermission(Activity activity) {
        int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }

    public static boolean hasStoragePermission() {
        return PreferenceStore.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns 0 for no connection, 1 for Wi-Fi, 2 for mobile and 3 for any other connected type.
     * Unlike isNetworkAvailable, a network that is only connecting counts as no connection, and
     * exceptions are not caught.
     */
    public static int getNetworkType() {
        final int NETWORK_NO_CONNECTION = 0;
        final int NETWORK_WIFI = 1;
        final int NETWORK_MOBILE = 2;
        final int NETWORK_UNKNOWN = 3;

        if (connectivityManager == null) {
            connectivityManager
                    = (ConnectivityManager) PreferenceStore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        int netClass = NETWORK_NO_CONNECTION;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                netClass = NETWORK_WIFI;
            else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                netClass = NETWORK_MOBILE;
            else
                netClass = NETWORK_UNKNOWN;
        }
        return netClass;
    }

    /**
     * Asking for identity encoding keeps the server from compressing, so the header gives the raw
     * size. Reading the header opens the connection. A length under 500 bytes, a missing header, a
     * non-numeric value or any error yields "0"; e.g. "400" gives "0" and "1048576" is returned as
     * is.
     */
    public static String getContentLength(String downloadUrl) {
        String length = "0";
        try {
            URL url = new URL(downloadUrl);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            if (urlConnection.getHeaderField("content-length") != null && !(Double.parseDouble(urlConnection.getHeaderField("content-length")) < 500)) {
                length = urlConnection.getHeaderField("content-length");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Blank input is rejected; otherwise the text is valid when it parses as either a JSON object
     * or a JSON array.
     */
    public static boolean isValidJson(String json) {
        if (isBlank(json)) {
            return false;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                } catch (JSONException e1) {
                    return false;
                }
                return true;
            }
            return true;
        }
    }

    public static int getScreenWidthDp() {
        return PreferenceStore.getContext().getResources().getConfiguration().screenWidthDp;
    }

    /**
     * The share sheet is built at click time, so title and url are the values captured when the
     * listener was set.
     */
    public static void setShareOnClick(View imageView, final String title, final String url) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Extras are added and the chooser opened only when some app accepts plain-text
                // sends; otherwise the click does nothing.
                if (canHandleIntent(intent)) {
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, PreferenceStore.getContext().getResources().getString(R.string.sharing) + " " + title);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                    // Needed because the start goes through PreferenceStore's context, not through
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PreferenceStore.getContext().startActivity(Intent.createChooser(intent, PreferenceStore.getContext().getResources().getString(R.string.share) + " " + title));
                }
            }
        });
    }

    /**
     * Groups digits in threes and drops fractional digits, e.g. 1234567 gives "1,234,567". The
     * argument must be a Number.
     */
    public static String formatNumber(Object number) {
        return new DecimalFormat("#,###,###").format(number);
    }
}
