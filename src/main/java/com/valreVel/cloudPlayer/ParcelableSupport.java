/*
 * Parcelable interface carrying a static describeContents default that always returns 0.
 */
package com.valreVel.cloudPlayer;

import android.os.Parcelable;

public interface ParcelableSupport extends Parcelable {
    abstract class DefaultImpls {
        public static int describeContents(ParcelableSupport parcelable) {
            return 0;
        }
    }
}
