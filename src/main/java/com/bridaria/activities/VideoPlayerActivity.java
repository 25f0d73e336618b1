/*
 * Plays the video named by the intent's "path" extra in a VideoView, with the "title" extra shown
 * on the toolbar and in a buffering dialog that cannot be cancelled. onCreate wires everything.
 * The dialog stays up until either the prepared listener or the error listener dismisses it. The
 * prepared listener also starts playback, recolours the media controller and shows it. For intents
 * whose integer "type" is 1, the screen orientation is fixed and a stored thumbnail, or the
 * bundled default, becomes the video background. A tap on the container brings the controller
 * back, and configuration changes hide the app bar in landscape and restore it otherwise.
 */
package com.bridaria.activities;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;

import java.io.File;

import unnamed.AppUtils;

/**
 * Plays a video from the path or URL given in the intent
 */
public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Tap target that re-shows the media controller.
     */
    RelativeLayout videoContainer;
    /**
     * Created inside the try block in onCreate; the prepared and click listeners call show() on
     * it, so they depend on that creation having succeeded.
     */
    MediaController mediaController;
    private Toolbar toolbar;
    private VideoView videoView;
    /**
     * Shown while onCreate runs and dismissed by whichever of the prepared or error listeners
     * fires.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the onCreate time for app-start tracing before the superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.VideoPlayerActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        //Initialize toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Works only because the toolbar was just installed as the support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Set title on toolbar
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        videoView = findViewById(R.id.videoView);
        videoContainer = findViewById(R.id.videoContainer);

        //Create buffering progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getIntent().getStringExtra("title"));
        progressDialog.setMessage(getString(R.string.buffering));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so it stays up until the prepared or error listener
        // dismisses it.
        progressDialog.show();

        // Any exception while parsing the path or attaching the controller is only printed, and
        // onCreate carries on registering listeners.
        try{
            //Create media controller
            mediaController = new MediaController(this);
            // The anchor view decides where the controller is drawn over the video.
            mediaController.setAnchorView(videoView);

            //Use video online url/local path for video
            Uri video = Uri.parse(getIntent().getStringExtra("path"));
            videoView.setMediaController(mediaController);
            // Local file paths and online URLs both go through Uri.parse, so either form of "path"
            // works here.
            videoView.setVideoURI(video);

        }catch(Exception e){
            e.printStackTrace();
        }

        // Gives the video view focus so key events reach it and its controller.
        videoView.requestFocus();
        // Preparation started by setVideoURI finishes asynchronously, and this callback is the
        // point where playback may begin.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                videoView.start();

                //Apply theme
                applyThemeColors(mediaController);

                //Show media controller
                mediaController.show();
            }
        });
        // Returns false, so the player still shows its own error message.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                return false;
            }
        });

        //Set thumbnail as background for videos of type 1
        if(getIntent().hasExtra("type") && getIntent().getExtras().getInt("type") == 1){

            //Ignore the orientation sensor
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            //Get thumbnail path
            String thumbnailPath = AppUtils.getThumbnailPath(getIntent().getStringExtra("title"));

            Drawable backgroundImage;
            // A missing thumbnail file falls back to the default image bundled as a resource.
            if(new File(thumbnailPath).exists()){
                //If a thumbnail is stored set it as the background
                backgroundImage = Drawable.createFromPath(thumbnailPath);
            }else{
                //Otherwise use the default thumbnail
                Bitmap thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_book_default_thumbnail);
                backgroundImage = new BitmapDrawable(getResources(), thumbnail);
            }

            videoView.setBackgroundDrawable(backgroundImage);
        }

        //Show media controller on user click
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MediaController.show() uses its default timeout, so each tap only brings the
                // controls back briefly.
                mediaController.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow behaves like the back key, and the call still falls through to the
                // superclass, whose result is returned.
                super.onBackPressed();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Hide app bar in landscape and show it in portrait
        super.onConfigurationChanged(newConfig);
        // Only landscape hides the bar and sets fullscreen; portrait and any other orientation
        // value take the else branch and undo both.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            //Hide App Bar
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else{
            //Show app bar
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Walks the controller's view tree recursively, descending only through the MediaController
     * itself and LinearLayouts. Each LinearLayout gets the primary colour as background, SeekBars
     * get a white progress tint (SRC_IN), and TextViews get white text. Any other view, including
     * other ViewGroup types and their children, is left untouched.
     */
    private void applyThemeColors(View parentView){
        if(parentView instanceof MediaController){
            MediaController mediaController = ((MediaController)parentView);
            for(int i = 0; i < mediaController.getChildCount(); i++){
                View child = mediaController.getChildAt(i);
                applyThemeColors(child);
            }
        }else if(parentView instanceof LinearLayout){
            LinearLayout linearLayout = (LinearLayout)parentView;
            for(int i = 0; i < linearLayout.getChildCount(); i++){
                View child = linearLayout.getChildAt(i);
                applyThemeColors(child);
            }

            linearLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        else if(parentView instanceof SeekBar){
            ((SeekBar)parentView).getProgressDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }else if(parentView instanceof TextView){
            ((TextView)parentView).setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onResume() {
        // Records the onResume time before the superclass runs, matching onCreate.
        AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.VideoPlayerActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the onStart time for the same app-start trace.
        AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.VideoPlayerActivity");
        super.onStart();
    }
}
