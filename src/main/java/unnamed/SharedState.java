/*
 * Two static strings shared across the whole process, both starting empty.
 */
package unnamed;

public class SharedState {
    public static String nextPageToken = "";
    public static String blogLink = "";
}
