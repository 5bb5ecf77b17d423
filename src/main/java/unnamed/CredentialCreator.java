/*
 * Rebuilds a Fido2Token from the single string stored in a Parcel; any zzbc thrown by
 * Fido2Token.fromString is wrapped in a RuntimeException.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.fido.fido2.api.common.zzbc;

public final class CredentialCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new Fido2Token[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String readString = parcel.readString();
        try {
            return Fido2Token.fromString(readString);
        } catch (zzbc e) {
            throw new RuntimeException(e);
        }
    }
}
