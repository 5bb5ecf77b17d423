package com.valreVel.cloudPlayer;

import com.valreVel.cloudPlayerPro.R;

/**
 * Supplies the large layout to BaseWidgetProvider.
 */
public class LargeWidgetProvider extends BaseWidgetProvider {
    @Override
    public int getLayoutId() {
        return R.layout.large_widget;
    }
}
