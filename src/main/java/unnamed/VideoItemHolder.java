package unnamed;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the views of one video row so they are looked up once. Each field stays null until
 * assigned.
 */
public class VideoItemHolder {
    public ImageView thumbnail;
    public TextView titleView;
    public TextView subtitleView;
    public ProgressBar progressBar;
    public ImageView wikiIcon;
    public ImageView playIcon;
    public ImageView statusIcon;
    public ImageView downloadIcon;
}
