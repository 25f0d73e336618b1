/*
 * Holds the views of one progress row so they are looked up once; each field starts null.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressItemHolder {
    public ImageView thumbnail;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView shareIcon;
    public ImageView statusIcon;
    public ProgressBar progressBar;
}
