/*
 * Saved view state that carries a map from string keys to bundles alongside the parent state, and
 * moves both through a Parcel. CREATOR rebuilds instances from a parcel, the Parcel constructor
 * reads the map back, and writeToParcel writes it in the matching order.
 */
package b.b.a.a.x;

import androidx.collection.SimpleArrayMap;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Saved state that keeps an extra bundle of state for each key.
 */
public class a_2 extends androidx.customview.view.AbsSavedState {

    /**
     * Both createFromParcel variants use the same constructor. The one without a loader passes
     * null.
     */
    public static final Parcelable.Creator<a_2> CREATOR = new Parcelable.ClassLoaderCreator<a_2>() {

        @Override
        public a_2 createFromParcel(Parcel in) {
            return new a_2(in, null);
        }

        @Override
        public a_2[] newArray(int size) {
            return new a_2[size];
        }

        @Override
        public a_2 createFromParcel(Parcel in, ClassLoader loader) {
            return new a_2(in, loader);
        }

    };

    public final SimpleArrayMap<String, Bundle> d;

    /**
     * Reads in the same order that writeToParcel writes: super state, count, keys, then bundles.
     * Changing one side without the other would misalign the parcel.
     */
    public a_2(Parcel source, ClassLoader loader) {
        super(source, loader);
        final int size = source.readInt();

        final String[] keys = new String[size];
        // readStringArray needs an array of exactly the written length, which the count read first
        // supplies.
        source.readStringArray(keys);

        final Bundle[] bundles = new Bundle[size];
        source.readTypedArray(bundles, Bundle.CREATOR);

        d = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; ++i) {
            d.put(keys[i], bundles[i]);
        }
    }

    /**
     * Starts with an empty map around the given parent state.
     */
    public a_2(Parcelable superState) {
        super(superState);
        d = new SimpleArrayMap<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(getSuperState(), flags);

        final int size = d.size();
        dest.writeInt(size);

        final String[] keys = new String[size];
        final Bundle[] values = new Bundle[size];

        // Fills both arrays by the same index, so position i in each refers to the same map entry.
        for (int i = 0; i < size; ++i) {
            keys[i] = d.keyAt(i);
            values[i] = d.valueAt(i);
        }

        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ExtendableSavedState{");
        builder.append(Integer.toHexString(System.identityHashCode(this)));
        builder.append(" states=");
        builder.append(d);
        builder.append("}");
        return builder.toString();
    }

}
