package unnamed;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the views of one audio book row so they are looked up once. Each field stays null until
 * assigned.
 */
public class AudioBookItemHolder {
    public ImageView thumbnail;
    public TextView titleView;
    public TextView subtitleView;
    public ProgressBar progressBar;
    public ImageView openFolderIcon;
    public ImageView statusIcon;
    public ImageView googleIcon;
    public ImageView infoIcon;
}
