/*
 * Checks that PreferenceStore keeps the context from its first init and ignores later ones. It
 * also checks that its writes reach the app's default SharedPreferences at once.
 */
package unnamed;

import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import com.bridaria.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class PreferenceStoreTest extends AppTest {

    @Test
    public void keepsTheFirstContextAndWritesThroughAtOnce() {
        Object first = PreferenceStore.getContext();
        // A second init with a different context is ignored: getContext still returns the same
        // object.
        PreferenceStore.init(new ContextWrapper(app));
        assertSame(first, PreferenceStore.getContext());
        PreferenceStore.putString("audio_book_hash", "h1");
        // The value can be read through PreferenceManager right after putString, with no wait.
        assertEquals("h1", PreferenceManager.getDefaultSharedPreferences(app).getString("audio_book_hash", null));
        PreferenceStore.remove("audio_book_hash");
        // A removed key reads as null.
        assertNull(PreferenceStore.getString("audio_book_hash"));
        assertFalse(PreferenceStore.hasKey("audio_book_hash"));
    }
}
