package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging's topic subscriptions: no messaging connection, the
 * subscribed topics are only remembered for the process.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Set<String> topics = new LinkedHashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Accepts any topic, null included. The real FirebaseMessaging rejects an invalid topic name
     * with IllegalArgumentException.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
