package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one card row so they are looked up once. Each field stays null until
 * assigned.
 */
public class CardViewHolder {
    public ImageView checkIcon;
    public ImageView thumbnail;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView overflowIcon;
    public ImageView deleteIcon;
}
