package com.bridaria.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bridaria.R;
import com.bridaria.activities.DownloadingActivity;
import com.bridaria.activities.WebViewActivity;
import com.bridaria.helpers.URLHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.AudioBook;
import unnamed.OfflineAudioBookDatabase;
import unnamed.PreferenceStore;
import unnamed.StoragePaths;
import unnamed.StringCallback;
import unnamed.ThumbnailSaver;
import unnamed.AudioBookItemHolder;

/**
 * Populates Audio Book List View
 */
public class AudioBookAdapter extends ArrayAdapter<AudioBook> {
    //Store DownloadManager for later use
    DownloadManager downloadManager;

    /**
     * Computed once in the constructor. Installing a file explorer later does not change it until
     * a new adapter is made, so the folder click handler checks again at click time.
     */
    private boolean canOpenFolder = false;
    Activity activity;
    List<AudioBook> items;

    //Used to read and update download status of items
    OfflineAudioBookDatabase databaseHelper;

    //Initializes for an activity and List
    public AudioBookAdapter(Activity activity, int titleTextViewResourceId, List<AudioBook> items){
        super(activity, titleTextViewResourceId, items);
        this.activity = activity;

        //Initialize download manager
        downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);

        this.items = items;

        //Cache whether app can handle folder intent to save processing later
        Intent folderIntent = new Intent(Intent.ACTION_VIEW);
        // The storage root is offered with the "resource/folder" type, so only apps that accept
        // that type count.
        folderIntent.setDataAndType(Uri.parse(StoragePaths.storageRoot), "resource/folder");

        if(AppUtils.canHandleIntent(folderIntent)){
            canOpenFolder = true;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        AudioBookItemHolder holder;

        //Inflate layout if the view is not recycled
        if(convertView == null){
            holder = new AudioBookItemHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.audio_book_list_item, parent, false);

            //Cache layout views for later use in populating
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.audioBookImageView);
            holder.titleView = (TextView)convertView.findViewById(R.id.titleTextView);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.lengthTextView);
            holder.statusIcon = (ImageView)convertView.findViewById(R.id.statusImageView);
            holder.infoIcon = (ImageView)convertView.findViewById(R.id.infoImageView);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.downloadProgressBarView);
            holder.googleIcon = (ImageView)convertView.findViewById(R.id.googleImageView);
            holder.openFolderIcon = (ImageView)convertView.findViewById(R.id.openInFolderImageView);

            // The holder is stored as the tag, so recycled rows skip these lookups.
            convertView.setTag(holder);
        }else{
            holder = (AudioBookItemHolder)convertView.getTag();
        }

        //Fill views with data
        final AudioBook book = getItem(position);

        //Download and store thumbnail on device (used when device is offline)
        ThumbnailSaver.save(activity, book.imageUrl, book.title);

        //Load thumbnail from remote image url using the default thumbnail
        Picasso.with(activity).load(book.imageUrl).resize(100,150).placeholder(R.drawable.ic_book_default_thumbnail).into(holder.thumbnail);
        holder.titleView.setText(book.title);
        holder.subtitleView.setText(book.length);

        //Create database if it is null
        if(databaseHelper == null)
            databaseHelper = new OfflineAudioBookDatabase(activity);

        //Determine download status of current item
        int downloadStatus;

        //Query by remote id and try fetching the status from database
        Cursor downloadCursor = databaseHelper.getBookByRemoteId(book.remoteId);
        // Status codes are 0 for not downloaded, 1 for downloading and 2 for downloaded. With no
        // row for the remote id, getInt throws CursorIndexOutOfBoundsException, which counts as 0.
        // Other exceptions are not caught.
        try{
            downloadCursor.moveToFirst();
            downloadStatus = downloadCursor.getInt(downloadCursor.getColumnIndex("download_status"));
        }catch(CursorIndexOutOfBoundsException e){
            downloadStatus = 0;
        }finally{
            downloadCursor.close();
        }

        //Show different icons based on status
        if(downloadStatus == 1){
            // Any status other than 1 or 2 is shown like 0, with the download icon.
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }else if(downloadStatus == 2){
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_vector_delete);
        }
        else{
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_vector_download);
        }

        //Show open in folder icon if a file explorer is available and the item is downloaded
        if(this.canOpenFolder && downloadStatus == 2)
            holder.openFolderIcon.setVisibility(View.VISIBLE);
        else
            holder.openFolderIcon.setVisibility(View.GONE);

        //Download or remove audio book on status icon click
        holder.statusIcon.setOnClickListener(new View.OnClickListener() {
            // The status is read again at click time rather than reusing the value from binding,
            // because a download may have started or finished since the row was drawn. The stored
            // download id is loaded onto the book as well.
            @Override
            public void onClick(View v) {

                //Check for storage permission
                if(!AppUtils.hasStoragePermission()){
                    //Request Storage permission
                    AppUtils.requestStoragePermission(activity);
                }else{
                    //Start if permission is granted
                    //Create/initialize database helper if it is null
                    if (databaseHelper == null)
                        databaseHelper = new OfflineAudioBookDatabase(activity);


                    //Determine download status of current item and store it immediately for later use
                    //Query remote id and try fetching the status and downloadId from database
                    int downloadStatus;
                    // Starts as null so the finally block closes the cursor only when the query
                    // returned one.
                    Cursor downloadCursor = null;
                    try {
                        downloadCursor = databaseHelper.getBookByRemoteId(book.remoteId);
                        downloadCursor.moveToFirst();
                        downloadStatus = downloadCursor.getInt(downloadCursor.getColumnIndex("download_status"));
                        book.downloadId = downloadCursor.getLong(downloadCursor.getColumnIndex("download_id"));
                    } catch (CursorIndexOutOfBoundsException e) {
                        downloadStatus = 0;
                    } finally {
                        if (downloadCursor != null)
                            downloadCursor.close();
                    }

                    // Status 1 has no action here; cancelling a running download goes through the
                    // progress bar.
                    if (downloadStatus == 0) {
                        //First check if network is available else show toast
                        if (AppUtils.isNetworkAvailable()) {
                            //Queue book for downloading
                            try {
                                String url = book.downloadUrl;

                                // DownloadManager.Request throws for URLs that are not http or
                                // https. Setting the public destination throws when the folder
                                // cannot be created. Both end in the catch below. The file name
                                // comes from the title.
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                request.setTitle(book.title);
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                request.setDestinationInExternalPublicDir(StoragePaths.appFolder, AppUtils.toFileName(book.title));

                                //Allow audio book to be scanned by media app
                                request.allowScanningByMediaScanner();

                                //Enqueue the file for downloading
                                book.downloadId = downloadManager.enqueue(request);

                                //Update status and id if the insert operation was successful
                                if (databaseHelper.updateDownloadStatusAndId(book.remoteId, 1, book.downloadId)) {
                                    //Prompt activity to re-read database and update relevant list views
                                    Intent updateIntent = new Intent("new_audio_book_downloaded");
                                    // Every status change sends this same action, including those
                                    // from the receiver. A listener that re-reads the database
                                    // must use this exact string.
                                    activity.sendBroadcast(updateIntent);

                                    //Start downloading activity and show progress
                                    Intent downloadingActivityIntent = new Intent(activity, DownloadingActivity.class);
                                    // Tells DownloadingActivity which list started it. The value
                                    // is this class's simple name, so renaming the class changes
                                    // it.
                                    downloadingActivityIntent.putExtra("class_unique_id", AudioBookAdapter.class.getSimpleName());

                                    activity.startActivity(downloadingActivityIntent);
                                }
                            } catch (Exception e) {
                                Toast.makeText(activity, activity.getString(R.string.sending_failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        }
                    } else if (downloadStatus == 2) {
                        //Ask users if they really want to delete downloaded item
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.remove_audio_book)
                                .setMessage(R.string.remove_audio_book_warning)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    // The row is reset before the file is removed, so a failed
                                    // update leaves the file on disk and the row at 2.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Create database helper if it is null
                                        if (databaseHelper == null)
                                            databaseHelper = new OfflineAudioBookDatabase(activity);

                                        //Delete downloaded file only if database is updated successfully
                                        if (databaseHelper.updateStatusByRemoteId(0, book.remoteId)) {
                                            AppUtils.deleteFile(AppUtils.getVideoPath(book.title));
                                        }

                                        // Rebinds every row whether or not the removal succeeded.
                                        notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(R.drawable.ic_vector_delete)
                                .show();
                    }
                }
            }
        });


        //Ask the user whether the download should be cancelled on download progress button click
        holder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.cancel_download_warning)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // databaseHelper is non-null here because getView creates it
                                // before setting this listener. The download is removed only after
                                // the row is reset to 0. Exceptions are swallowed, and the list is
                                // rebound either way.
                                try {
                                    //Update status in database and remove item from Download Manager
                                    if (databaseHelper.updateStatusByRemoteId(0, book.remoteId)) {
                                        downloadManager.remove(book.downloadId);
                                    }
                                } catch (Exception e) {

                                } finally {
                                    notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.ic_vector_delete)
                        .show();
            }
        });

        //Open audio book page in WebViewActivity on info icon click
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start WebViewActivity if internet access is available else show toast
                if(AppUtils.isNetworkAvailable()){
                    //Get audio book page URL
                    Intent intent = new Intent(activity,WebViewActivity.class);
                    // Only this screen passes a title; the search screen opened below shows no
                    // custom title.
                    intent.putExtra("url", book.pageUrl);
                    intent.putExtra("title", book.title);

                    activity.startActivity(intent);
                }else{
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Search the book title in WebViewActivity on google icon click
        holder.googleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start WebViewActivity if internet access is available else show toast
                if(AppUtils.isNetworkAvailable()){
                    //Get book title and create search url for google
                    Intent intent = new Intent(activity,WebViewActivity.class);
                    intent.putExtra("url",URLHelper.getGoogleSearchUrl(book.title));

                    activity.startActivity(intent);
                }else{
                    Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Open directory where downloaded audio books are stored on user click
        holder.openFolderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Input intent
                Intent folderIntent = new Intent(Intent.ACTION_VIEW);
                folderIntent.setDataAndType(Uri.parse(StoragePaths.storageRoot), "resource/folder");

                // Checked again because the icon's visibility was decided from canOpenFolder,
                // which was computed at construction.
                if(AppUtils.canHandleIntent(folderIntent))
                    activity.startActivity(folderIntent);
                else
                    Toast.makeText(activity, R.string.no_file_explorer, Toast.LENGTH_LONG).show();
            }
        });

        return convertView;
    }

    /**
     * Receives download broadcasts from Download Manager and updates the download status in the database
     */
    public static class AudioBookDownloadedReceiver extends BroadcastReceiver implements StringCallback{

        /**
         * Runs for download broadcasts that carry an id in EXTRA_DOWNLOAD_ID. The receiver may run
         * without the app's shared state set up, so AppConfig is initialized first.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            //Initialize AppConfig if context is null
            if (AppConfig.getContext() == null)
                AppConfig.init(context);

            //Query the system for download status
            DownloadManager.Query query = new DownloadManager.Query();
            // getLong returns 0 when the extra is missing.
            query.setFilterById(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID));

            //Store download cursor and move to first
            DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // A cursor with no row means the system no longer knows this id, for example after a
            // cancelled download was removed.
            Cursor cursor = manager.query(query);

            //Update status in database based on local download status
            if(cursor.moveToFirst()){
                //Check download status by column index
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                //Get reason for pause, error or completion
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonIndex);

                switch(status){
                    // Paused downloads change nothing, so the row keeps status 1.
                    case DownloadManager.STATUS_PAUSED:
                        switch(reason){
                            default:
                                break;
                        }
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        //If download of file was successful update status
                        OfflineAudioBookDatabase databaseHelper = new OfflineAudioBookDatabase(context);

                        // Status 2 is set only for the id in the broadcast. The update broadcast
                        // and the report follow only when a row was actually updated.
                        if(databaseHelper.updateStatusByDownloadId(2, intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID))){
                            //Prompt activity to re-read database and update relevant list views
                            Intent updateIntent = new Intent("new_audio_book_downloaded");
                            context.sendBroadcast(updateIntent);

                            //Initialize preference store if it is null
                            if(PreferenceStore.getContext() == null)
                                PreferenceStore.init(context);

                            //Report the finished download
                            OfflineAudioBookDatabase currentDatabase = new OfflineAudioBookDatabase(context);
                            // A second database instance maps the download id back to the remote
                            // id, which is passed with 4 to getDataUrl to build the report
                            // address.
                            String url = URLHelper.getDataUrl(currentDatabase.getRemoteIdByDownloadId(intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID)).toString(), 4);
                            // The timeout argument is 10 * 1000 = 10000. The response goes to
                            // onResult, which ignores it.
                            AppUtils.fetchUrl(url, 10 * 1000, AudioBookDownloadedReceiver.this);
                        }

                        break;
                    // Every failure reason resets the row to 0, so the status icon offers the
                    // download again.
                    case DownloadManager.STATUS_FAILED:
                        switch(reason){
                            default:
                                //Mark as not downloaded so that it can be downloaded again
                                if(new OfflineAudioBookDatabase(context).updateStatusByDownloadId(0,intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID)))
                                {
                                    //Prompt activity to re-read database and update relevant list views
                                    Intent updateIntent = new Intent("new_audio_book_downloaded");
                                    context.sendBroadcast(updateIntent);
                                }

                                break;
                        }
                        break;
                }
            }else{
                //If Download Manager has no entry for the download id mark it as not downloaded
                if(new OfflineAudioBookDatabase(context).updateStatusByDownloadId(0, intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID))){
                    //Prompt activity to re-read database and update relevant list views
                    Intent updateIntent = new Intent("new_audio_book_downloaded");
                    context.sendBroadcast(updateIntent);
                }
            }
            cursor.close();
        }

        /**
         * Report responses are not used.
         */
        @Override
        public void onResult(String responseString) {

        }
    }
}
