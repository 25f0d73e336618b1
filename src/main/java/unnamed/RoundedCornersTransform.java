/*
 * A Picasso transformation that redraws a bitmap into a new bitmap of the same size, showing only
 * a rounded rectangle inset from every edge. Pixels outside that rectangle stay transparent in the
 * fresh ARGB_8888 bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransform implements Transformation {

    private final int radius;
    private final int inset;

    public RoundedCornersTransform(int radius, int inset) {
        this.radius = radius;
        this.inset = inset;
    }


    @Override
    public Bitmap transform(Bitmap source) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The clamped shader paints each source pixel at its own position, so the image is
        // clipped, not scaled.
        paint.setShader(new BitmapShader( source , Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // For example, a 100x80 source with inset 5 draws the rectangle from (5,5) to (95,75).
        canvas.drawRoundRect(new RectF(inset, inset, source.getWidth()
                - inset, source.getHeight() - inset), radius, radius, paint);

        if (source != output) {
            // Picasso expects a transformation that returns a new bitmap to recycle its input.
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Picasso uses this string to tell results of this transformation apart in its cache.
        return "rounded";
    }

}
