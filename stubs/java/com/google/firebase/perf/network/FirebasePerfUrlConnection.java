/*
 * Returns every connection unchanged, whereas Firebase Performance wraps HTTP connections to time
 * them.
 */
package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's URL connection wrapper: measures nothing and gives back the
 * connection it is handed.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
