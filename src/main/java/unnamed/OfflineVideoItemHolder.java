package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one offline video row so they are looked up once. Each field stays null until
 * assigned.
 */
public class OfflineVideoItemHolder {
    public ImageView deleteIcon;
    public ImageView thumbnail;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView openFolderIcon;
    public ImageView shareIcon;
}
