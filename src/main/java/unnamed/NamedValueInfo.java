/*
 * Parcelable record of a name, a value string and an enabled flag, plus a map parsed from the
 * value at construction. writeToParcel writes name, value and flag as fields 1 to 3 inside one
 * header block, and CREATOR is the creator the platform uses to read parcels back. The map is not
 * written, so it exists only where the two-string constructor ran.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public final class NamedValueInfo implements ParcelableInfo {
    public final String name;
    public final String value;
    public Map map;
    public boolean enabled;
    public static final Parcelable.Creator<NamedValueInfo> CREATOR = new NamedValueInfoCreator();

    public final String getName() {
        return this.name;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

        // beginHeader returns the position that finishHeader needs to close the block; every field
        // write must sit between the two calls.
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 1, this.getName(), false);
        ParcelWriter.writeString(parcel, 2, this.value, false);
        ParcelWriter.writeBoolean(parcel, 3, this.isEnabled());
        ParcelWriter.finishHeader(parcel, header);
    }

    public NamedValueInfo(String name, String value, boolean enabled) {

        Preconditions.f(name);
        Preconditions.f(value);
        this.name = name;
        this.value = value;
        this.map = MapParser.parse(value);
        this.enabled = enabled;

    }

    /**
     * Flag-only form: name, value and map all stay null.
     */
    public NamedValueInfo(boolean enabled) {
        this.enabled = enabled;
        this.value = null;
        this.name = null;
        this.map = null;

    }


}
