/*
 * Round-trips ParcelableSparseArray through a Bundle written into a Parcel under Robolectric. It
 * checks that keys, Rect values, a null value and an empty array all survive.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParcelableSparseArrayTest {

    @Test
    public void survivesAParcelRoundTrip() {
        ParcelableSparseArray states = new ParcelableSparseArray();
        states.put(42, new Rect(1, 2, 3, 4));
        states.put(-7, new Rect(5, 6, 7, 8));
        // A null value is stored as a real entry: the copy has size 3, and get(3, default) returns
        // null rather than the default.
        states.put(3, null);
        Bundle bundle = new Bundle();
        bundle.putParcelable("states", states);
        bundle.putParcelable("empty", new ParcelableSparseArray());

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // The read has to start from the beginning, where writeBundle began.
        parcel.setDataPosition(0);
        // The test class loader lets the Bundle create ParcelableSparseArray when it is
        // unparcelled.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        ParcelableSparseArray copy = restored.getParcelable("states");
        assertEquals(3, copy.size());
        // The keys come back sorted ascending (-7, 3, 42), whatever order they were put in (42,
        // -7, 3).
        assertEquals(-7, copy.keyAt(0));
        assertEquals(new Rect(5, 6, 7, 8), copy.get(-7));
        assertEquals(null, copy.get(3, new Rect()));
        assertEquals(new Rect(1, 2, 3, 4), copy.get(42));
        assertEquals(0, ((ParcelableSparseArray) restored.getParcelable("empty")).size());
    }
}
