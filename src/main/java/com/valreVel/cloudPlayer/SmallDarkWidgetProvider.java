/*
 * Dark small home-screen widget; only its layout differs from SmallWidgetProvider.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.cloudPlayerPro.R;

public class SmallDarkWidgetProvider extends SmallWidgetProvider {
    @Override
    public int getLayoutId() {
        return R.layout.small_dark_widget;
    }
}
