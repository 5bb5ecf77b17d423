package com.valreVel.cloudPlayer;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.server.AirPlayReceiver;
import stubs.server.DlnaRenderer;
import unnamed.DlnaRouteProvider;
import unnamed.FireTvRouteProvider;
import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.DlnaRouteTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen's media-route button opens the chooser with the devices found (an AirPlay
 * receiver and a DLNA renderer; no Cast device is around) and picking one selects it; a Fire TV
 * seen by the network search starts the Fire TV provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OtherRoutesTest {
    private AirPlayReceiver receiver;
    private DlnaRenderer renderer;
    private BasePlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        new DlnaRouteTest().setUp();
        Application app = RuntimeEnvironment.getApplication();
        receiver = new AirPlayReceiver("Hall Speaker", AirPlayReceiver.Mode.OPEN, null);
        renderer = new DlnaRenderer("Bedroom TV");
        SettingsStore.putString(app, "MdnsQueryAddress", receiver.getMdnsAddress());
        SettingsStore.putString(app, "SsdpSearchAddress", renderer.getSsdpAddress());
        DlnaRouteTest.wifiOnLoopback(app);
        TestPaid.setPaid(app);
        AppHost.bindPlayerService(app);
        // visible() attaches the window, so the decor view holds the route button the test
        // searches for.
        activity = Robolectric.buildActivity(AlbumsActivity.class).setup().visible().get();
        // The route tests need the player service connected to the activity first.
        waitFor("the player service", () -> BasePlayerActivity.getPlayerService(activity) != null);
    }

    @After
    public void tearDown() {
        receiver.close();
        renderer.close();
    }

    /**
     * Depth-first and pre-order: a matching group is added before its matching children.
     */
    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static List<View> find(View root, Class<?> type) {
        List<View> out = new ArrayList<View>();
        collect(root, type, out);
        return out;
    }

    @Test
    public void routeButtonListsDevicesAndSelectsOne() throws Exception {
        MediaRouteButton button = (MediaRouteButton) find(activity.getWindow().getDecorView(), MediaRouteButton.class).get(0);
        // both stand-ins are found before the chooser opens (it lists the routes there are)
        MediaRouter router = MediaRouter.getInstance(activity);
        waitFor("both routes", () -> router.getRoutes().stream().filter(r -> r.matchesSelector(activity.routeSelector)
                && (r.getName().equals(receiver.name) || r.getName().equals(renderer.name))).count() == 2);
        // performClick returns true only when the button has a click listener, which here opens
        // the chooser.
        assertTrue(button.performClick());
        // the chooser refreshes its list at most every 300 ms
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Looked up by the tag the support library's chooser dialog uses.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        Dialog dialog = chooser.getDialog();
        ListView list = (ListView) find(dialog.getWindow().getDecorView(), ListView.class).get(0);
        List<String> names = new ArrayList<String>();
        // Names in the adapter's order, which is the order the chooser shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName());
        }
        // Keeps the DLNA position before sorting, since the sort reorders the names but not the
        // adapter.
        int dlna = names.indexOf(renderer.name);
        names.sort(null);
        // Sorted order puts "Bedroom TV" before "Hall Speaker". Exactly two names means the
        // chooser lists no other route.
        assertEquals(java.util.Arrays.asList(renderer.name, receiver.name), names);
        // Clicking the item at the saved position selects the DLNA route.
        list.performItemClick(list.getAdapter().getView(dlna, null, list), dlna, dlna);
        waitFor("the DLNA route selected", () -> router.getSelectedRoute().getProvider().getProviderInstance() instanceof DlnaRouteProvider);
    }

    @Test
    public void fireTvFoundStartsItsProvider() throws Exception {
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        // the AirPlay provider starts its platform (NSD) searches a second after the first mDNS query
        waitFor("the Fire TV search", () -> {
            // Advances the main looper on each poll, so the provider's delayed searches can start.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return shadowOf(nsd).getDiscoveryListeners("_amzn-wplay._tcp.") != null;
        });
        MediaRouter router = MediaRouter.getInstance(activity);
        // No Fire TV provider exists before a Fire TV has been reported.
        assertFalse(router.getProviders().stream().anyMatch(p -> p.getProviderInstance() instanceof FireTvRouteProvider));
        // the platform reports a Fire TV on the network, then its resolved record
        NsdServiceInfo fireTv = new NsdServiceInfo();
        fireTv.setServiceName("Living Room Fire TV");
        fireTv.setServiceType("_amzn-wplay._tcp.");
        fireTv.setAttribute("t", "8");
        // Reports the service through the first discovery listener registered for that type.
        shadowOf(nsd).getDiscoveryListeners("_amzn-wplay._tcp.").get(0).onServiceFound(fireTv);
        // Found alone does not add the provider; the app must first ask to resolve the service.
        waitFor("the resolve request", () -> !shadowOf(nsd).getResolveListeners(fireTv).isEmpty());
        fireTv.setHost(java.net.InetAddress.getLoopbackAddress());
        fireTv.setPort(9080);
        // Resolving supplies the host and port, after which the Fire TV provider is awaited.
        shadowOf(nsd).getResolveListeners(fireTv).get(0).onServiceResolved(fireTv);
        waitFor("the Fire TV provider", () -> router.getProviders().stream().anyMatch(p -> p.getProviderInstance() instanceof FireTvRouteProvider));
    }
}
