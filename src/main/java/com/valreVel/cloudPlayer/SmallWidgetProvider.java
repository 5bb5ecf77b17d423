/*
 * Small home-screen widget; it only supplies the small_widget layout to BaseWidgetProvider.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.cloudPlayerPro.R;

public class SmallWidgetProvider extends BaseWidgetProvider {
    @Override
    public int getLayoutId() {
        return R.layout.small_widget;
    }
}
