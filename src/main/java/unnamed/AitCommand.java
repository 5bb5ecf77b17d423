/*
 * Holds a control code and a URL as a Media3 metadata entry that can travel through a Parcel. The
 * creator reads the URL first and the control code second, which is the order writeToParcel writes
 * them, so the two methods must be changed together.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;

public final class AitCommand implements Metadata.Entry {
    public static final Parcelable.Creator<AitCommand> CREATOR = new Parcelable.Creator<AitCommand>() {
        @Override
        public final AitCommand createFromParcel(Parcel parcel) {
            // A null URL in the parcel fails this assertion, so no entry is ever built without a
            // URL.
            String url = (String) Assertions.checkNotNull(parcel.readString());
            int controlCode = parcel.readInt();
            return new AitCommand(controlCode, url);
        }

        @Override
        public final AitCommand[] newArray(int i) {
            return new AitCommand[i];
        }
    };
    public final int controlCode;
    public final String url;

    public AitCommand(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "Ait(controlCode=" + this.controlCode + ",url=" + this.url + ")";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.url);
        parcel.writeInt(this.controlCode);
    }
}
