/*
 * Runs the launch flow: it sets up crash reporting, app config and preferences, then, when the
 * network is up, fetches a remote reply of app flags and receives it in onResult through the
 * StringCallback interface. onResult either shows a blocking update dialog or copies flags into
 * PreferenceStore, starts a data sync and opens MainActivity. Offline, the force-update flag saved
 * from an earlier reply decides between the dialog and MainActivity. Every path finishes this
 * activity, either directly or once the dialog's button is pressed.
 */
package com.bridaria.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.bridaria.helpers.URLHelper;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.DataSyncManager;
import unnamed.PreferenceStore;
import unnamed.StringCallback;

public class SplashScreenActivity extends AppCompatActivity implements StringCallback
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.SplashScreenActivity");
		super.onCreate( savedInstanceState );
		Fabric.with(this, new Crashlytics() );
		// Remove title bar
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		// Remove notification bar
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// The window features above must be requested before this call; requesting them after
		// setContentView throws.
		setContentView( R.layout.activity_splash_screen );

		// Initialize Important Components
		AppConfig.init(this);
		// Both stores are initialised here, before any hasKey, putString or remove call below or
		// in onResult.
		PreferenceStore.init(this);

		if(AppUtils.isNetworkAvailable())
		{
			// The reply arrives later in onResult; until then the splash layout stays on screen.
			AppUtils.fetchUrl(URLHelper.getAudioBooksHashUrl(), 10000, this);
		}
		else
		{
			// A force-update flag stored from an earlier reply keeps blocking the app while
			// offline; onResult removes it when a later reply does not set it to "1".
			if(PreferenceStore.hasKey("app_force_update"))
			{
				showUpdateDialog();
			}
			else
			{
				startActivity(new Intent(this,MainActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onResult(String result)
	{
		// A null result skips parsing but still falls through to the sync and MainActivity below.
		if( result != null )
		{
			try
			{
				// Invalid JSON goes straight to MainActivity and, unlike the null case, skips
				// DataSyncManager.fetch.
				if(!AppUtils.isValidJson(result))
				{
					startActivity(new Intent(this,MainActivity.class));
					finish();
					return;
				}

				JSONObject jsonObject = new JSONObject( result);
				// Only the exact string "1" forces an update; for example "0", "true" or a missing
				// key take the else branch.
				if(jsonObject.has("app_force_update") &&
						jsonObject.getString("app_force_update") != null &&
						jsonObject.getString("app_force_update").equals("1"))
				{
					// Store important information in Preference store
					PreferenceStore.putString("app_force_update", jsonObject.getString("app_force_update").trim());
					if(jsonObject.has("app_force_update_url"))
					{
						PreferenceStore.putString("app_force_update_url", jsonObject.getString("app_force_update_url").trim());
					}

					// Returning here leaves this activity open behind the non-cancelable dialog,
					// so no sync runs and MainActivity is not started.
					showUpdateDialog();

					// Nothing else is required to be done from here;
					return;
				}
				else
				{
					// Removing forced variable if present from previous response
					PreferenceStore.remove("app_force_update");
					// Clearing both keys stops the offline path in onCreate from showing the
					// dialog again.
					PreferenceStore.remove("app_force_update_url");

					// Each flag is copied only when present, so a key missing from this reply
					// keeps whatever value an earlier reply stored.
					if(jsonObject.has("app_under_maintains"))
					{
						PreferenceStore.putString("app_under_maintains", jsonObject.getString("app_under_maintains").trim());
					}

					if(jsonObject.has("audio_book_hash"))
					{
						PreferenceStore.putString("audio_book_hash", jsonObject.getString("audio_book_hash").trim());
					}

					if(jsonObject.has("audio_books_enabled"))
					{
						PreferenceStore.putString("audio_books_enabled", jsonObject.getString("audio_books_enabled"));
					}

					if(jsonObject.has("video_download_enabled"))
					{
						PreferenceStore.putString("video_download_enabled", jsonObject.getString("video_download_enabled"));
					}

					if(jsonObject.has("video_play_enabled"))
					{
						PreferenceStore.putString("video_play_enabled", jsonObject.getString("video_play_enabled"));
					}

					if(jsonObject.has("recommendation_enabled"))
					{
						PreferenceStore.putString("recommendation_enabled", jsonObject.getString("recommendation_enabled"));
					}
					if(jsonObject.has("blog_enabled"))
					{
						PreferenceStore.putString("blog_enabled", jsonObject.getString("blog_enabled"));
					}

					if(jsonObject.has("ad_message_enabled"))
					{
						PreferenceStore.putString("ad_message_enabled", jsonObject.getString("ad_message_enabled"));
					}

				}

			}
			catch( Exception e )
			{
				// A JSON error part-way leaves the flags written so far in place and continues to
				// the sync and MainActivity below.
				e.printStackTrace();
			}
		}


		// Reached after a null, parsed or failed reply, but not after invalid JSON or a forced
		// update.
		DataSyncManager.getInstance().fetch(2);

		// Redirect to main activity
		startActivity( new Intent( this, MainActivity.class ));
		finish();
	}

	private void showUpdateDialog()
	{
		AlertDialog.Builder alertDialogBuilder;

		// The Material alert theme exists only from Lollipop on; older versions use the default
		// dialog theme.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			alertDialogBuilder = new AlertDialog.Builder( this, android.R.style.Theme_Material_Dialog_Alert );
		}
		else
		{
			alertDialogBuilder = new AlertDialog.Builder( this );
		}

		alertDialogBuilder.setTitle( getString( R.string.update ) );
		alertDialogBuilder.setMessage( getString( R.string.update_message ) );
		alertDialogBuilder.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Tries the market details URI for this package first.
					startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + getPackageName() ) ) );
				}
				catch( ActivityNotFoundException activityNotFoundException )
				{
					// With no handler for the market URI, the stored fallback URL is opened only
					// if it is present and valid; otherwise nothing opens.
					if( PreferenceStore.hasKey( "app_force_update_url" ) &&
							PreferenceStore.getString( "app_force_update_url" ) != null &&
							URLUtil.isValidUrl( PreferenceStore.getString( "app_force_update_url" ) ) )
					{
						startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( PreferenceStore.getString( "app_force_update_url" ) ) ) );
					}
				}

				// The splash screen finishes after the button whether or not a page opened, so
				// MainActivity is never started from this path.
				finish();
			}
		} )
				.setCancelable( false )
				.show();
	}

	@Override
	protected void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.SplashScreenActivity");
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.SplashScreenActivity");
		super.onStart();
	}
}
