// Stand-in for com.google.android.gms.ads.MobileAds (play-services-ads is not served; ads are off in
// this build, App.adsDisabled): initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
