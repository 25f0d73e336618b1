/*
 * Lets Picasso load images whose URI points into the app's bundled assets. canHandleRequest picks
 * those requests, and load opens the asset stream and reports it as loaded from disk.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.io.InputStream;

// Loads images from file:///android_asset/ URIs.
public class AssetRequestHandler extends RequestHandler {

	/**
	 * Length of the scheme-plus-folder prefix that is cut off to get the path inside the assets.
	 */
	private static final int ASSET_PREFIX_LENGTH = ("file:///android_asset/")
			.length();
	private final AssetManager assetManager;

	public AssetRequestHandler(Context context) {
		assetManager = context.getAssets();
	}

	@Override
	public boolean canHandleRequest(Request data) {
		Uri uri = data.uri;
		// Matches only when the scheme is file and the first path segment is android_asset.
		return "file".equals(uri.getScheme())
				&& !uri.getPathSegments().isEmpty()
				&& "android_asset".equals(uri.getPathSegments().get(0));
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		InputStream inputStream = assetManager.open(getAssetPath(data));

		return new Result(inputStream, Picasso.LoadedFrom.DISK);
	}

	static String getAssetPath(Request data) {
		return data.uri.toString().substring(ASSET_PREFIX_LENGTH);
	}
}
