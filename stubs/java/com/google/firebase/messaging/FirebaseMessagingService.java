package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no messaging connection. A
 * message delivered to the service as an intent has its string extras handed to
 * onMessageReceived(RemoteMessage) on
 * a worker thread, as the real service does.
 */
public class FirebaseMessagingService extends Service {

    /** Receives each delivered message, on a worker thread; the app overrides it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Map<String, String> data = new HashMap<>();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            // Copies every extra, including keys such as "from" that the real message leaves out
            // of getData(). An extra that is not a String becomes a null value.
            for (String key : extras.keySet()) {
                data.put(key, extras.getString(key));
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new RemoteMessage(data));
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
