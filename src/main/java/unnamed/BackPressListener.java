package unnamed;

/**
 * Told of a back press, which MainActivity passes on to its fragments.
 */
public interface BackPressListener {
    void onBackPressed();
}
