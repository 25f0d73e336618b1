package unnamed;

/**
 * Callback with no arguments, signalling readiness; it carries no result.
 */
public interface VoidCallback {
    void onReady();
}
