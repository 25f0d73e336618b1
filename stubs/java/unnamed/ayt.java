package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging's topic subscriptions: no messaging connection, the
 * subscribed topics are only remembered for the process.
 */
public class ayt {

    private static ayt instance;
    private final Set<String> topics = new LinkedHashSet<>();

    public static synchronized ayt a() {
        if (instance == null) {
            instance = new ayt();
        }
        return instance;
    }

    /** Subscribes to the topic. */
    public synchronized void a(String topic) {
        topics.add(topic);
    }
}
