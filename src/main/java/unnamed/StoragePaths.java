/*
 * Builds storage folder paths from the app name string resource, each computed once when the class
 * is loaded.
 */
package unnamed;

import android.os.Environment;

import com.bridaria.R;

import java.io.File;

public class StoragePaths {

    /**
     * Reading PreferenceStore's context at class load requires it to be set before any field here
     * is first touched.
     */
    public static final String appFolder = File.separator + PreferenceStore.getContext().getResources().getString(R.string.app_name);

    // Root storage folder.
    public static final String storageRoot = Environment.getExternalStorageDirectory()
            + File.separator
            + PreferenceStore.getContext().getResources().getString(R.string.app_name) + File.separator;

    // Images folder.
    public static final String imagesFolder = storageRoot + "images" + File.separator;

}
