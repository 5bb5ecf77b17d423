package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import unnamed.SettingsStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android itself does around the app and Robolectric leaves out: bound services get their
 * binders (the player screens connect to AudioPlayerService through a MediaBrowser). The services
 * search the network (the route providers' SSDP and mDNS, the artwork service's album search); here
 * they search this machine.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Creates the playback service and hands its media-browser binder to bindService. */
    public static AudioPlayerService bindPlayerService(Application app) {
        forgetLocalBroadcasts();
        searchThisMachine(app);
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

    /** Points the SSDP and mDNS searches at 127.0.0.1: a test's stand-in where it set one, else a free local port. */
    private static void searchThisMachine(Application app) {
        for (String key : new String[]{"SsdpSearchAddress", "MdnsQueryAddress"}) {
            if (SettingsStore.getString(app, key, null) == null) {
                SettingsStore.putString(app, key, "127.0.0.1:" + freePort());
            }
        }
    }

    private static int freePort() {
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        } catch (SocketException e) {
            throw new AssertionError(e);
        }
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
        // its online album search goes to this machine: a test's AlbumSearchServer where it set one, else a free local port
        if (SettingsStore.getString(app, ArtworkUtils.ALBUM_SEARCH_URL_KEY, null) == null) {
            SettingsStore.putString(app, ArtworkUtils.ALBUM_SEARCH_URL_KEY, "http://127.0.0.1:" + freePort() + "/");
        }
        ArtworkService service = Robolectric.buildService(ArtworkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent().setComponent(component)));
        return service;
    }
}
