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
        forgetLocalBroadcasts();
        ComponentName component = new ComponentName(app, AudioPlayerService.class);
        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class).create();
        // controllers reach the session as through the platform; a new process has no connection yet
        SessionHost.link(controller.get().mediaSession);
        MediaSessionConnection.setInstance(null);
        Intent browse = new Intent("android.media.browse.MediaBrowserService").setComponent(component);
        IBinder binder = controller.get().onBind(browse);
        // for this intent only: setComponentNameAndServiceForBindService sets the binder every bind gets (bindArtworkService's below)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, component, binder);
        bindArtworkService(app);
        return controller.get();
    }

    /** A new process has no LocalBroadcastManager yet (the static one holds an earlier test's app and main looper). */
    public static void forgetLocalBroadcasts() {
        try {
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the artwork service and hands its local binder to bindService (ArtworkService.sendMessages binds it). */
    public static ArtworkService bindArtworkService(Application app) {
        ComponentName component = new ComponentName(app, ArtworkService.class);
        // the companion's binding state is static and outlives the previous test's service
        ArtworkService.Companion.setInstance(null);
        ArtworkService.Companion.setPendingIds(null);
        ArtworkService.Companion.setBound(false);
        ArtworkService service = Robolectric.buildService(ArtworkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));
        return service;
    }
}
