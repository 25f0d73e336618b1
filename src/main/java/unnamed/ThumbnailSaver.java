package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores a book's cover at AppUtils.getThumbnailPath(title), so it can be shown while the device is
 * offline. Nothing happens when the file already exists or the URL is blank; failures leave no
 * file behind.
 */
public class ThumbnailSaver {

    public static void save(final Activity activity, final String imageUrl, final String title) {
        final File file = new File(AppUtils.getThumbnailPath(title));
        if (AppUtils.isBlank(imageUrl) || file.exists()) {
            return;
        }

        // Picasso's get() refuses the main thread, so the download and write run in the background.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileOutputStream out = null;
                try {
                    Bitmap bitmap = Picasso.with(activity).load(imageUrl).get();
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (Exception e) {
                    file.delete();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
                return null;
            }
        }.execute();
    }
}
