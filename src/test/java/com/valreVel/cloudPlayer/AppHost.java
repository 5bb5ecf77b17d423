package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android itself does around the app and Robolectric leaves out: bound services get their
 * binders (the player screens connect to AudioPlayerService through a MediaBrowser).
 */
public final class AppHost {
    private AppHost() {
    }

    /** Creates the playback service and hands its media-browser binder to bindService. */
    public static AudioPlayerService bindPlayerService(Application app) {
        ComponentName component = new ComponentName(app, AudioPlayerService.class);
        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class).create();
        IBinder binder = controller.get().onBind(new Intent("android.media.browse.MediaBrowserService").setComponent(component));
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        return controller.get();
    }
}
