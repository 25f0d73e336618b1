/*
 * Receives one String result, null when a fetch fails or the device is offline.
 */
package unnamed;

public interface StringCallback {
    void onResult(String result);
}
