/*
 * Binds recommendation items to list rows, reusing each row's RecommendationItemHolder and filling
 * the name, a formatted date and an image.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridaria.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecommendationListAdapter extends ArrayAdapter<RecommendationItem> {

    Activity activity;

    /**
     * The list goes to ArrayAdapter, which getItem reads; the activity is kept for inflating rows
     * and for Picasso.
     */
    public RecommendationListAdapter(Activity activity, int resource, List<RecommendationItem> videos) {
        super(activity, resource, videos);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecommendationItemHolder holder;
        // A fresh row looks up its views once and stores them in a holder tag; a recycled row
        // reads the holder back.
        if (convertView == null) {
            holder = new RecommendationItemHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.recommendation_list_item, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.name_text_view);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_image_view);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.date_text_view);
            holder.actionButton = (Button) convertView.findViewById(R.id.like);
            convertView.setTag(holder);
        } else {
            holder = (RecommendationItemHolder) convertView.getTag();
        }

        final RecommendationItem item = getItem(position);
        holder.titleView.setText(item.name);
        holder.subtitleView.setText(AppUtils.formatTimestamp(item.date));
        // A blank image URL still loads the placeholder through Picasso instead of leaving the
        // view alone, so a recycled row never keeps the previous item's picture.
        if (! AppUtils.isBlank(item.imageUrl)) {
            Picasso.with(this.activity)
                    .load(item.imageUrl)
                    .placeholder(R.drawable.recommendation_placeholder_image)
                    .into(holder.imageView);
        }
        else {
            Picasso.with(this.activity)
                    .load(R.drawable.recommendation_placeholder_image)
                    .into(holder.imageView);
        }

        return convertView;
    }
}
