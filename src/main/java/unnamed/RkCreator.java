/*
 * Parcelable creator that rebuilds a ScheduleConfig from a SafeParcel-encoded parcel by reading
 * field headers until the object's end position and assigning each known field id to its variable.
 * Fields missing from the parcel keep the defaults set before the loop.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class RkCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		boolean enabled = true;
		long period = 50;
		float minChange = 0.0f;
		long expirationTime = Long.MAX_VALUE;
		int maxUpdates = Integer.MAX_VALUE;
		while(parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1:
					enabled = SafeParcelReader.readBoolean(parcel, header);
					break;
				case 2:
					period = SafeParcelReader.readLong(parcel, header);
					break;
				case 3:
					minChange = SafeParcelReader.readFloat(parcel, header);
					break;
				case 4:
					expirationTime = SafeParcelReader.readLong(parcel, header);
					break;
				case 5:
					maxUpdates = SafeParcelReader.readInt(parcel, header);
					break;
				default:
					// Unknown field ids are skipped by their length, so parcels carrying extra
					// fields still decode.
					SafeParcelReader.skipUnknownField(parcel, header);
					break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new ScheduleConfig(enabled, period, minChange, expirationTime, maxUpdates);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ScheduleConfig[size];
	}
}
