/*
 * Runs AssetRequestHandler through a real Picasso instance: it loads a bundled asset image,
 * applies RoundedCornersTransform, and fails on a missing asset, while the handler counts how many
 * loads reach it. A second test checks that PendingRequest holds its target through a weak
 * TargetReference that points back to the request, and that the request serves as its own tag when
 * none is given. Picasso's synchronous get() refuses to run on the main thread, so every load goes
 * through offMain.
 */
package unnamed;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ImagePartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetHandlerLoadsAnAssetImageThroughPicasso() throws Exception {
        // A one-element array lets the anonymous subclass increment the count.
        int[] loads = {0};
        AssetRequestHandler handler = new AssetRequestHandler(app) {
            @Override
            public Result load(Request data, int networkPolicy) throws IOException {
                loads[0]++;
                return super.load(data, networkPolicy);
            }
        };
        Picasso picasso = new Picasso.Builder(app).addRequestHandler(handler).build();
        String asset = "file:///android_asset/images/clock_font.png";
        // Blocks on a worker thread until the bitmap is decoded.
        Bitmap image = offMain(() -> picasso.load(asset).get());
        assertEquals(1, loads[0]);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
        // Picasso itself rejects a transformation that keeps or leaks its source bitmap.
        Bitmap rounded = offMain(() -> picasso.load(asset).transform(new RoundedCornersTransform(120, 4)).get());
        // Rounding the corners keeps the image's size, and the result is ARGB_8888.
        assertEquals(image.getWidth(), rounded.getWidth());
        assertEquals(image.getHeight(), rounded.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, rounded.getConfig());
        assertFalse(handler.canHandleRequest(new Request.Builder(Uri.parse("file:///sdcard/a.png")).build()));
        assertFalse(handler.canHandleRequest(new Request.Builder(Uri.parse("http://host/android_asset/a.png")).build()));
        try {
            offMain(() -> picasso.load("file:///android_asset/images/missing.png").get());
            fail("a missing asset loads nothing");
        } catch (ExecutionException expected) {
            // Future.get wraps whatever the callable threw, so the IOException from Picasso
            // arrives as the cause.
            assertTrue(expected.getCause() instanceof IOException);
        }
        // Each of the three requests, plain, transformed and missing, reached the handler exactly
        // once.
        assertEquals(3, loads[0]);
        picasso.shutdown();
    }

    @Test
    public void pendingRequestHoldsItsTargetWeaklyAndLeadsBack() {
        Picasso picasso = new Picasso.Builder(app).build();
        Request request = new Request.Builder(Uri.parse("file:///android_asset/a.png")).build();
        Object target = new Object();
        PendingRequest<Object> pending = pending(picasso, target, request, null);
        assertSame(target, pending.getTarget());
        // The weak reference's action field leads back to the pending request that owns it.
        assertSame(pending, ((PendingRequest.TargetReference<?>) pending.target).action);
        // With a null tag, the request returns itself as its tag.
        assertSame(pending, pending.getTag());
        // Clearing the reference stands in for the target being garbage collected.
        pending.target.clear();
        assertNull(pending.getTarget());
        PendingRequest<Object> untargeted = pending(picasso, null, request, "tag");
        assertNull(untargeted.getTarget());
        assertEquals("tag", untargeted.getTag());
        picasso.shutdown();
    }

    private static PendingRequest<Object> pending(Picasso picasso, Object target, Request request, Object tag) {
        // The anonymous subclass with empty complete and error exists only to make a concrete
        // PendingRequest for these checks.
        return new PendingRequest<Object>(picasso, target, request, 0, 0, 0, null, "key", tag, false) {
            @Override
            public void complete(Bitmap result, Picasso.LoadedFrom from) {
            }

            @Override
            public void error() {
            }
        };
    }

    private static <T> T offMain(Callable<T> work) throws Exception {
        // Each call gets its own thread, and the finally block shuts it down so no thread outlives
        // the call.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(work).get();
        } finally {
            thread.shutdown();
        }
    }
}
