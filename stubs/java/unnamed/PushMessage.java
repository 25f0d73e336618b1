package unnamed;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a delivered message's data, as strings.
 */
public class PushMessage {

    private final Map<String, String> data;

    public PushMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
