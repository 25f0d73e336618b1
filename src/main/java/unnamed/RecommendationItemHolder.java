package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one recommendation row so they are looked up once. Each field stays null
 * until assigned.
 */
public class RecommendationItemHolder {
    public TextView titleView;
    public Button actionButton;
    public TextView subtitleView;
    public ImageView imageView;
}
