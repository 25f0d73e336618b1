/*
 * A SparseArray of Parcelable values that can travel through a Parcel. writeToParcel flattens it
 * into a count, an int key array and a value array. The Parcel constructor reads them back in that
 * same order, so any change to one side must be mirrored on the other.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.SparseArray;

public class ParcelableSparseArray extends SparseArray<Parcelable> implements Parcelable {
	
	public static final Parcelable.Creator<ParcelableSparseArray> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<ParcelableSparseArray>() {

		@Override
		public ParcelableSparseArray[] newArray(int size) {
			return new ParcelableSparseArray[size];
		}

		@Override
		public ParcelableSparseArray createFromParcel(Parcel source, ClassLoader loader) {
			return new ParcelableSparseArray(source, loader);
		}
		
	});
	
	public ParcelableSparseArray() {
		
	}
	
	/**
	 * Rebuilds the map by putting keys[i] with values[i]. The loader is passed to
	 * readParcelableArray so the value classes can be resolved.
	 */
	public ParcelableSparseArray(Parcel source, ClassLoader loader) {
		int count = source.readInt();
		int keys[] = new int[count];
		source.readIntArray(keys);
		Parcelable values[] = source.readParcelableArray(loader);
		for (int i = 0; i < count; i++)
			this.put(keys[i], values[i]);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// keyAt and valueAt walk the entries by index, so keys[i] and values[i] always come from
		// the same entry.
		int count = this.size();
		int keys[] = new int[count];
		Parcelable values[] = new Parcelable[count];
		for (int i = 0; i < count; i++) {
			keys[i] = this.keyAt(i);
			values[i] = this.valueAt(i);
		}
		// writeIntArray also stores the array's own length, so the count effectively appears twice
		// in the parcel.
		dest.writeInt(count);
		dest.writeIntArray(keys);
		dest.writeParcelableArray(values, flags);
	}

}
