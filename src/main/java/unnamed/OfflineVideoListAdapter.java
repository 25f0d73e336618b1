/*
 * Binds downloaded videos to list rows and handles the per-row actions. getView recycles rows
 * through an OfflineVideoItemHolder, loads the thumbnail with Picasso and wires three click
 * listeners that capture the row's entry. Deleting removes the stored record through a lazily
 * created OfflineVideoStore and then the file. Sharing sends the file or, when the file is gone,
 * drops its record. Each successful record removal broadcasts new_video_downloaded and then
 * video_list_modified.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridaria.R;
import com.bridaria.helpers.URLHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Lists downloaded video entries. Each row offers delete (deleteIcon), share (shareIcon) and
 * open-folder (openFolderIcon) actions.
 */
public class OfflineVideoListAdapter extends ArrayAdapter<DownloadEntry> implements StringCallback {

    Activity activity;
    List<DownloadEntry> videos;
    /**
     * Created on the first delete or missing-file share and reused afterwards by this adapter.
     */
    OfflineVideoStore fileRemover;
    /**
     * Decided once in the constructor by whether any app handles a folder view of the storage
     * root; getView only reads it.
     */
    private boolean canOpenFolder = false;

    public OfflineVideoListAdapter(Activity activity, int resource, List<DownloadEntry> videos) {
        super(activity, resource, videos);
        this.activity = activity;
        this.videos = videos;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(StoragePaths.storageRoot), "resource/folder");
        
        if(AppUtils.canHandleIntent(intent)){
            canOpenFolder = true;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view has its children looked up once and stored as a tag, while
        // a reused view takes its holder back from the tag.
        final OfflineVideoItemHolder holder;
        if (convertView == null) {
            holder = new OfflineVideoItemHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.video_list_item, parent, false);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.videoImageView);
            holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.lengthTextView);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.statusImageView);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.shareImageView);
            holder.openFolderIcon = (ImageView) convertView.findViewById(R.id.openInFolderImageView);
            convertView.setTag(holder);
        } else {
            holder = (OfflineVideoItemHolder) convertView.getTag();
        }

        final DownloadEntry entry = getItem(position);
        Picasso.with(activity)
                .load(entry.thumbnailUrl)
                .placeholder(R.drawable.ic_video_default_thumbnail)
                .into(holder.thumbnail);
        holder.titleView.setText(entry.title);
        holder.subtitleView.setText(AppUtils.formatIsoDate(entry.publishedAt));

        // Set on every bind, as is the folder icon's visibility below, because a recycled view
        // keeps whatever its previous row left.
        holder.deleteIcon.setImageResource(R.drawable.ic_vector_delete);

        if(canOpenFolder){
            holder.openFolderIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.openFolderIcon.setVisibility(View.GONE);
        }

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage permission the click only asks for it and returns; the user has
                // to tap delete again once it is granted.
                if (! AppUtils.hasStoragePermission()) {
                    AppUtils.requestStoragePermission(activity);
                    return;
                }

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.remove_video)
                        .setMessage(R.string.remove_video_warning)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (fileRemover == null) {
                                    fileRemover = new OfflineVideoStore(activity);
                                }
                                // The file is deleted only after the record removal succeeds; its
                                // path is rebuilt from the title, the same way the share action
                                // finds the file.
                                boolean success = fileRemover.deleteByVideoId(entry.videoId);

                                if (success) {
                                    AppUtils.deleteFile(AppUtils.getVideoPath(entry.title));
                                    // Two separate broadcasts go out, in this order, after each
                                    // successful removal.
                                    Intent intent = new Intent("new_video_downloaded");
                                    activity.sendBroadcast(intent);
                                    intent = new Intent("video_list_modified");
                                    activity.sendBroadcast(intent);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })
                        .setIcon(R.drawable.ic_vector_delete).show();
            }
        });


        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether the file exists decides between sharing it and removing its record.
                File file = new File(AppUtils.getVideoPath(entry.title));
                if (file.exists()) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + AppUtils.getVideoPath(entry.title)));
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Sharing File...");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,"Sharing File...");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");

                    // Only when some app can take the share does the adapter start the fetch, with
                    // itself as the StringCallback, and open the chooser; otherwise a toast
                    // explains.
                    if(AppUtils.canHandleIntent(shareIntent)){
                        AppUtils.fetchUrl(URLHelper.getDataUrl(entry.videoId, 1), 10000, OfflineVideoListAdapter.this);
                        activity.startActivity(Intent.createChooser(shareIntent, "Share File"));
                    }
                    else {
                        Toast.makeText(activity, R.string.video_share_app_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The file is gone, so the record is removed through the same store as delete,
                    // and the user is told the file is missing.
                    if (fileRemover == null) {
                        fileRemover = new OfflineVideoStore(activity);
                    }
                    boolean success = fileRemover.deleteByVideoId(entry.videoId);

                    if (success) {
                        Toast.makeText(activity, R.string.file_missing, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("new_video_downloaded");
                        activity.sendBroadcast(intent);
                        intent = new Intent("video_list_modified");
                        activity.sendBroadcast(intent);
                    }
                }
            }
        });

        holder.openFolderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // The check is repeated at click time rather than relying on canOpenFolder, which
                // was only evaluated at construction.
                openIntent.setDataAndType(Uri.parse(StoragePaths.storageRoot), "resource/folder");

                if(AppUtils.canHandleIntent(openIntent)){
                    activity.startActivity(openIntent);
                }
                else {
                    Toast.makeText(activity, R.string.no_file_explorer, Toast.LENGTH_LONG).show();
                }
            }
        });

        return convertView;
    }

    @Override
    public void onResult(String result) {

    }
}
