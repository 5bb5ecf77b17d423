/*
 * Media-route action provider that builds a DTMediaRouteButton in place of the default button,
 * using the provider's own context.
 */
package com.valreVel.app;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;

import androidx.mediarouter.app.MediaRouteButton;

import com.valreVel.widget.DTMediaRouteButton;

import kotlin.jvm.internal.Intrinsics;

public final class DTMediaRouteActionProvider extends MediaRouteActionProvider {
    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        Context context = getContext();
        // Throws with the call name in the message if the context is null, before the button is
        // built.
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        return new DTMediaRouteButton(context);
    }

    public DTMediaRouteActionProvider(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }
}
