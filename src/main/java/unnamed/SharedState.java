package unnamed;

/**
 * Mutable global state. Both fields start as empty strings, never null.
 */
public class SharedState {
    public static String lastUrl = "";
    public static String lastKey = "";
}
