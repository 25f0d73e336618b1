/*
 * Shows one recommendation's details from a local store row chosen by intent extras, then sets up
 * to four link sections, each with an open button and a share button. onCreate binds every view,
 * queries RecommendationStore by remote id or local id, and fills the name, image and descriptions
 * from the cursor. For each URL column it either attaches listeners or hides that section. A
 * missing row shows a toast and closes the screen. The URL fields are written during onCreate and
 * read later by the click listeners, so they hold their values before any click can happen.
 */
package com.bridaria.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.bridaria.R;
import com.squareup.picasso.Picasso;

import unnamed.AppUtils;
import unnamed.RecommendationStore;

public class RecommendationInfoActivity extends AppCompatActivity
{
	/**
	 * Store the data and provide interface to the
	 * recommendation information
	 */
	RecommendationStore repository;

	/**
	 * Holds the recommendations details
	 */
	ImageView recommendationImage;
	TextView nameText;
	TextView shortDescriptionText;
	TextView longDescriptionText;
	Button flipkartButton;
	Button amazonButton;
	Button ebayButton;
	Button customButton;
	Button flipkartShareButton;
	Button amazonShareButton;
	Button ebayShareButton;
	Button customShareButton;
	ImageView customImage;
	/**
	 * Name from the cursor row, reused as the action bar title, the name text and the share text
	 * for every link.
	 */
	String productName;
	/**
	 * Each URL field is set in onCreate from its cursor column; the open-button listeners read
	 * these fields at click time instead of reading the cursor, which is closed by then.
	 */
	String flipkartUrl;
	String amazonUrl;
	String ebayUrl;
	String customUrl;
	/**
	 * Each container wraps one link section and is set to GONE when its URL is blank or not a
	 * valid URL.
	 */
	RelativeLayout flipkartContainer;
	RelativeLayout amazonContainer;
	RelativeLayout ebayContainer;
	RelativeLayout customContainer;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		AppStartTrace.setLauncherActivityOnCreateTime("com.bridaria.activities.RecommendationInfoActivity");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_recommendation_info);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Relies on the toolbar set just above as the action bar; the up arrow it enables is
		// handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recommendationImage = (ImageView) findViewById( R.id.recommendation_image );
		nameText = (TextView) findViewById( R.id.recommendation_name );
		shortDescriptionText = (TextView) findViewById( R.id.recommendation_short_description );
		longDescriptionText = (TextView) findViewById( R.id.recommendation_long_description );
		flipkartButton = (Button) findViewById( R.id.recommendation_flipkart_button );
		amazonButton = (Button) findViewById( R.id.recommendation_amazon_button );
		ebayButton = (Button) findViewById( R.id.recommendation_ebay_button );
		customButton = (Button) findViewById( R.id.recommendation_custom_button );

		flipkartShareButton = (Button) findViewById( R.id.recommendation_flipkart_share );
		amazonShareButton = (Button) findViewById( R.id.recommendation_amazon_share );
		ebayShareButton = (Button) findViewById( R.id.recommendation_ebay_share );
		customShareButton = (Button) findViewById( R.id.recommendation_custom_share );


		customImage = (ImageView) findViewById( R.id.recommendation_custom_image );
		flipkartContainer = (RelativeLayout) findViewById( R.id.flipkart_container );
		amazonContainer = (RelativeLayout) findViewById( R.id.amazon_container );
		ebayContainer = (RelativeLayout) findViewById( R.id.ebay_container );
		customContainer = (RelativeLayout) findViewById( R.id.custom_container );

		repository = new RecommendationStore( this );
		Intent intent = getIntent();

		// With neither extra, the views keep their layout defaults and the screen stays open with
		// no data and no listeners.
		if (intent.hasExtra("recommendation_id") || intent.hasExtra("recommendation_remote_id"))
		{

			Cursor cursor = null;
			// The remote id wins when both extras are present; the 0 default is only returned if
			// the extra exists but is not an int.
			if (intent.hasExtra("recommendation_remote_id"))
			{
				cursor = repository.findByRemoteId( intent.getIntExtra( "recommendation_remote_id", 0 ) );
			}
			else
			{
				cursor = repository.findById( intent.getIntExtra("recommendation_id",0) );
			}

			// moveToFirst is false when the query matched no row, which sends control to the
			// not-found branch; only the first row is ever read.
			if(cursor.moveToFirst())
			{
				productName = cursor.getString(cursor.getColumnIndex("product_name"));
				getSupportActionBar().setTitle(productName);
				nameText.setText(productName);

				// The main image is loaded only for a non-blank URL; unlike the link URLs it is
				// not checked with isValidUrl, and the placeholder shows while Picasso loads.
				if(!AppUtils.isBlank(cursor.getString(cursor.getColumnIndex("image_url")))) {
					Picasso.with(this)
							.load(cursor.getString(cursor.getColumnIndex("image_url")))
							.placeholder(R.drawable.recommendation_placeholder_image)
							.into(recommendationImage);
				}

				shortDescriptionText.setText(cursor.getString(cursor.getColumnIndex("short_description")));
				longDescriptionText.setText(cursor.getString(cursor.getColumnIndex("long_description")));

				flipkartUrl = cursor.getString(cursor.getColumnIndex("flipkart_url"));
				// A link section stays visible only if its URL is non-blank and passes
				// URLUtil.isValidUrl; a null or empty column hides the whole container, both
				// buttons included, and the same check repeats for the other three columns.
				if(!AppUtils.isBlank( flipkartUrl ) && URLUtil.isValidUrl( flipkartUrl ))
				{
					AppUtils.setShareOnClick( flipkartShareButton, productName, flipkartUrl );
					flipkartButton.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( flipkartUrl ) );
							// The view intent is started only when AppUtils.canHandleIntent
							// returns true, so a click with no matching handler does nothing.
							if( AppUtils.canHandleIntent( intent ) )
							{
								startActivity( intent );
							}
						}
					} );
				}
				else
				{
					flipkartContainer.setVisibility( View.GONE );
				}

				amazonUrl = cursor.getString(cursor.getColumnIndex("amazon_url"));
				if(!AppUtils.isBlank( amazonUrl ) && URLUtil.isValidUrl( amazonUrl ))
				{
					AppUtils.setShareOnClick( amazonShareButton, productName, amazonUrl );
					amazonButton.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( amazonUrl ) );
							if( AppUtils.canHandleIntent( intent ) )
							{
								startActivity( intent );
							}
						}
					} );
				}
				else
				{
					amazonContainer.setVisibility( View.GONE );
				}

				ebayUrl = cursor.getString( cursor.getColumnIndex( "ebay_url" ) );
				if(!AppUtils.isBlank( ebayUrl ) && URLUtil.isValidUrl( ebayUrl ))
				{
					AppUtils.setShareOnClick( ebayShareButton, productName, ebayUrl );
					ebayButton.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( ebayUrl ) );
							if( AppUtils.canHandleIntent( intent ) )
							{
								startActivity( intent );
							}
						}
					} );
				}
				else
				{
					ebayContainer.setVisibility( View.GONE );
				}

				customUrl = cursor.getString(cursor.getColumnIndex("custom_url"));
				// Only the custom section carries its own image, loaded only when both the custom
				// link and custom_image_url are valid; a valid link with a bad image URL still
				// shows the section without that image.
				if(!AppUtils.isBlank( customUrl ) && URLUtil.isValidUrl( customUrl ))
				{
					String customImageUrl = cursor.getString(cursor.getColumnIndex("custom_image_url"));
					if(!AppUtils.isBlank( customImageUrl ) && URLUtil.isValidUrl( customImageUrl ))
					{
						Picasso.with( this ).load( customImageUrl ).into( customImage );
					}

					AppUtils.setShareOnClick( customShareButton, productName, customUrl );
					customButton.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( customUrl ) );
							if( AppUtils.canHandleIntent( intent ) )
							{
								startActivity( intent );
							}
						}
					} );
				}
				else
				{
					customContainer.setVisibility( View.GONE );
				}
			}
			else
			{
				// No matching row, so the user sees a short message and the activity finishes; the
				// cursor is still closed below.
				Toast.makeText( this, getResources().getString( R.string.recommendation_not_found ), Toast.LENGTH_SHORT ).show();
				finish();
			}
			// Closed on both branches after every needed value was copied into fields, so the
			// listeners never touch the cursor.
			cursor.close();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow finishes this screen, and the item is still passed to super, whose return
		// value is used.
		switch( item.getItemId() )
		{
			case android.R.id.home:

				finish();
				break;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime("com.bridaria.activities.RecommendationInfoActivity");
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime("com.bridaria.activities.RecommendationInfoActivity");
		super.onStart();
	}
}
