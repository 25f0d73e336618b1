/*
 * Shows a waiting screen with a native ad while a download or a feedback submission finishes, and
 * turns a 25-second countdown into a "download started" state. onCreate binds the views, starts
 * the countdown and calls loadNativeAd, which picks an ad unit from the "class_unique_id" extra
 * and, for most callers, ends the countdown at once. AdReceiver listens for
 * "download_rewarded_video_ad" broadcasts and finishes or cancels the countdown depending on the
 * reported status. The static adFinished and keepReceiver flags are public, and keepReceiver
 * decides whether onPause unregisters the receiver.
 */
package com.bridaria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.bridaria.adapters.AudioBookAdapter;
import com.bridaria.adapters.VideoListAdapter;

import unnamed.PreferenceStore;

public class DownloadingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to true only in the timer's onFinish, including when onFinish is called directly; being
     * static, it is not reset here and stays true for later instances in the same process.
     */
    public static Boolean adFinished = false;
    /**
     * When true at pause time, onPause skips unregistering the receiver; onResume sets it back to
     * false, so it has to be set again after each resume to take effect.
     */
    public static Boolean keepReceiver = false;
    Button backButton;
    TextView adTimerTextView, adMessageTextView;
    ImageView cancelImageView;
    TextView appreciateTextView;
    NativeExpressAdView nativeAdView;
    RelativeLayout adLayout;
    ProgressBar adProgressBar;
    VideoController videoController;
    CountDownTimer adCountDownTimer;
    /**
     * Created lazily by getAdReceiver so that every register and unregister call passes the same
     * instance.
     */
    AdReceiver adReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.DownloadingActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);

        cancelImageView = (ImageView) findViewById(R.id.cancelImageView);
        appreciateTextView = (TextView) findViewById(R.id.appreciateTextView);
        adTimerTextView = (TextView) findViewById(R.id.adTimerTextView);
        adMessageTextView = (TextView) findViewById(R.id.adMessageTextView);
        backButton = (Button) findViewById(R.id.backButton);
        adProgressBar = (ProgressBar) findViewById(R.id.adProgress);
        adLayout = (RelativeLayout) findViewById(R.id.adRelativeLayout);

        cancelImageView.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Counts down 25 seconds in 1-second ticks; onFinish swaps the countdown for the "download
        // started" text, hides the message, shows the back button and marks adFinished.
        adCountDownTimer = new CountDownTimer(25000, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division truncates the milliseconds left, so 24300 ms remaining shows
                // 24.
                adTimerTextView.setText(getString(R.string.loading_ad) + l / 1000);
            }
            @Override
            public void onFinish() {
                adTimerTextView.setText(getString(R.string.download_started));
                adMessageTextView.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                adFinished = true;
            }
        }.start();

        // Must come after the timer is created, because loadNativeAd may call onFinish and cancel
        // on it.
        loadNativeAd();

        // The null check comes first so a missing preference leaves the text hidden instead of
        // throwing on equals.
        if (PreferenceStore.getString("ad_message_enabled") != null && PreferenceStore.getString("ad_message_enabled").equals("1")) {
            appreciateTextView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.DownloadingActivity");
        super.onResume();
        // Registers for the rewarded-video result broadcasts; onPause unregisters unless
        // keepReceiver is set.
        registerReceiver(getAdReceiver(), new IntentFilter("download_rewarded_video_ad"));
        keepReceiver = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelImageView:
                // Cancelling stops further ticks, so the timer no longer updates views after the
                // activity finishes.
                adCountDownTimer.cancel();
                finish();
                break;
            case R.id.backButton:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.DownloadingActivity");
        super.onStart();
        registerReceiver(getAdReceiver(), new IntentFilter("download_rewarded_video_ad"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped when keepReceiver is true, leaving the receiver registered while the activity is
        // paused so broadcasts still reach it.
        if (!keepReceiver) {
            unregisterReceiver(getAdReceiver());
        }
    }

    private void loadNativeAd() {

        Intent intent = getIntent();
        nativeAdView = new NativeExpressAdView(DownloadingActivity.this);
        nativeAdView.setAdSize(new AdSize(280, 300));

        // For AudioBookAdapter, VideoActivity and FeedbackActivity callers the countdown ends at
        // once: onFinish is called by hand for its UI changes, then cancel stops the ticking. Only
        // VideoListAdapter callers keep the 25-second wait. With no extra or an unknown value, no
        // ad unit id is set.
        if (intent.hasExtra("class_unique_id")) {
            if (intent.getStringExtra("class_unique_id").equals(AudioBookAdapter.class.getSimpleName())) {
                nativeAdView.setAdUnitId(getString(R.string.audio_book_download_preparing_native_ad_unit_id));
                adCountDownTimer.onFinish();
                adCountDownTimer.cancel();
            } else if (intent.getStringExtra("class_unique_id").equals(VideoActivity.class.getSimpleName())) {
                nativeAdView.setAdUnitId(getString(R.string.video_download_preparing_native_ad_unit_id));
                adCountDownTimer.onFinish();
                adCountDownTimer.cancel();
            } else if (intent.getStringExtra("class_unique_id").equals(VideoListAdapter.class.getSimpleName())) {
                nativeAdView.setAdUnitId(getString(R.string.video_download_preparing_native_ad_unit_id));
            } else if (intent.getStringExtra("class_unique_id").equals(FeedbackActivity.class.getSimpleName())) {
                nativeAdView.setAdUnitId(getString(R.string.submit_feedback_native_id));
                adCountDownTimer.onFinish();
                adCountDownTimer.cancel();
                // onFinish above has just hidden the message view, so it is made visible again
                // here to show the thank-you text in place of the timer.
                adTimerTextView.setVisibility(View.GONE);
                adMessageTextView.setVisibility(View.VISIBLE);
                if (intent.hasExtra("name")) {
                    // The name is HTML-escaped before it is wrapped in bold tags, so markup typed
                    // into the name field shows as plain text; String.valueOf turns a null extra
                    // into the text "null".
                    adMessageTextView.setText(Html.fromHtml(getString(R.string.thank_you) + " <b>" + TextUtils.htmlEncode(String.valueOf(intent.getStringExtra("name"))) + "</b> for your feedback and suggestion."));
                }
            }
        }

        // Video ads start muted.
        nativeAdView.setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build());
        videoController = nativeAdView.getVideoController();
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (videoController.hasVideoContent()) {
                }
                // On a successful load the spinner is hidden and the ad view shown.
                adProgressBar.setVisibility(View.INVISIBLE);
                nativeAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // On failure a new request is sent straight away, with no count or delay, so
                // loading repeats until a request succeeds.
                nativeAdView.loadAd(new AdRequest.Builder().build());
            }
        });

        nativeAdView.loadAd(new AdRequest.Builder().build());
        adLayout.addView(nativeAdView);

    }

    /**
     * Maps the status extra to UI states: "completed" acts like the timer finishing, while "not
     * completed" and "video not available" stop the timer, show a message in place of the
     * countdown and show the back button. Intents without the extra or with any other value change
     * nothing.
     */
    public class AdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("download_rewarded_video_ad_status")) {
                switch (intent.getStringExtra("download_rewarded_video_ad_status")) {
                    case "download_rewarded_video_ad_completed":
                        // onFinish also sets adFinished to true.
                        adCountDownTimer.onFinish();
                        adCountDownTimer.cancel();
                        break;
                    case "download_rewarded_video_ad_not_completed":
                        adCountDownTimer.cancel();
                        adTimerTextView.setText(getString(R.string.watch_ad));
                        adMessageTextView.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case "download_rewarded_video_ad_video_not_available":
                        adCountDownTimer.cancel();
                        adTimerTextView.setText(getString(R.string.video_not_available));
                        adMessageTextView.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lazily creates one receiver per activity instance, so onStart, onResume and onPause all pass
     * the same object to register and unregister.
     */
    public AdReceiver getAdReceiver() {
        if (adReceiver == null) {
            adReceiver = new AdReceiver();
        }
        return adReceiver;
    }

}
