package com.valreVel.app;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;

import unnamed.CastButton;
import unnamed.Intrinsics;
import unnamed.ThemedCastButton;

public final class DTMediaRouteActionProvider extends MediaRouteActionProvider {
    @Override
    public CastButton onCreateMediaRouteButton() {
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        return new ThemedCastButton(context);
    }

    public DTMediaRouteActionProvider(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
