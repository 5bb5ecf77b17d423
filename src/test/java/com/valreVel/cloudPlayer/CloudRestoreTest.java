package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.RatingCompat;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaProvider;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastProvider;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.PodcastStandInServer;
import stubs.server.RadioStandInServer;
import unnamed.PremiumUtils;
import unnamed.QueryIds;
import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A playlist, a radio favourite and a podcast subscription one install wrote for a signed-in
 * (paying) user come back into a fresh install signed in as the same user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CloudRestoreTest {
    private static final String DEVICE = "5f3c1a2b9d8e7f60";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        clearCloud();
        newProcess();
        TestMedia.forgetDatabase();
        // a device has an id (Robolectric leaves it unset)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        TestPaid.setPaid(app, "twistpass_monthly");
    }

    @After
    public void clearCloud() throws InterruptedException {
        // the app's last cloud writes land before the cloud is cleared for the next test
        PodcastDirectoryTest.settle();
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().clearAll();
        FirebaseDatabase.getInstance().clearAll();
    }

    /**
     * A new process: the SDKs start afresh (the sign-in state listeners of earlier ones, providers of
     * earlier tests too, are gone); the service keeps what it stored.
     */
    private static void newProcess() throws ReflectiveOperationException {
        for (Class<?> sdk : new Class<?>[]{FirebaseAuth.class, FirebaseFirestore.class, FirebaseDatabase.class}) {
            java.lang.reflect.Field instance = sdk.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private void signIn() {
        Robolectric.buildActivity(GoogleSignInActivity.class).setup();
        settle();
    }

    /**
     * The app installed anew on the device with this id, for the same user: the old install stops,
     * its databases and settings are gone (the cloud keeps what it stored); billing reports the
     * purchase again, the providers start afresh.
     */
    private void freshInstall(String androidId) throws Exception {
        FirebaseAuth.getInstance().signOut();
        settle();
        TestMedia.idleProvider(app);
        newProcess();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        app.deleteDatabase("DtPodcastDatabase.sqlite3");
        Robolectric.setupContentProvider(NGPodcastProvider.class, NGPodcastStore.AUTHORITY);
        Robolectric.setupContentProvider(NGMediaProvider.class, NGMediaStore.authority);
        TestMedia.forgetDatabase();
        TestPaid.setPaid(app, "twistpass_monthly");
    }

    /** The titles of the playlist's songs, in play order (none when there is no such playlist). */
    private List<String> playlist(String name) {
        long id = QueryIds.queryLong(app, NGMediaStore.Collection2.contentUri, "_id", "Name=?", new String[]{name}, null, -1);
        List<String> titles = new ArrayList<>();
        if (id == -1) return titles;
        try (Cursor m = app.getContentResolver().query(NGMediaStore.Collection2.Members.getItemUri(id), new String[]{"Title"}, null, null, null)) {
            while (m != null && m.moveToNext()) titles.add(m.getString(0));
        }
        return titles;
    }

    /** A playlist made as the screens make it (signed in, library imported). */
    private void makePlaylist() {
        long gamma = QueryIds.queryLong(app, NGMediaStore.Media.contentUri, "_id", "Title='Gamma'", null, null, -1);
        long alpha = QueryIds.queryLong(app, NGMediaStore.Media.contentUri, "_id", "Title='Alpha'", null, null, -1);
        assertEquals(2, MediaStoreHelper.createPlaylist(app, "Road Trip", new Object[]{gamma, alpha}));
        TestMedia.idleProvider(app);
        settle();
    }

    /** A station's heart, as the player's favourite action sets it. */
    private void markFavourite() {
        assertTrue(new RadioTimeHelper.RadioMediaDomain(app).toggleFavorite("s1002", RatingCompat.newHeartRating(true)));
        settle();
    }

    private void subscribe(String feed) {
        PodcastUpdateService.subscribeUrl(app, feed, true);
        runPodcastService();
        assertTrue(PodcastUpdateService.isSubscribed(app, PodcastUpdateService.findPodcastId(app, feed)));
    }

    @Test
    public void playlistComesBack() throws Exception {
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        signIn();
        makePlaylist();
        assertEquals(List.of("Gamma", "Alpha"), playlist("Road Trip"));

        freshInstall(DEVICE);
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        assertEquals(List.of(), playlist("Road Trip"));
        signIn();
        TestMedia.idleProvider(app);
        assertEquals(List.of("Gamma", "Alpha"), playlist("Road Trip"));
    }

    /** Settings and a playlist made before signing out come back on a new install of the same device. */
    @Test
    public void settingsAndPlaylistComeBackAfterSignOut() throws Exception {
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        signIn();
        SettingsUtils.setPortraitLock(app, true);
        SettingsUtils.setDefaultScreen(app, "genres");
        makePlaylist();
        Robolectric.buildActivity(GoogleSignOutActivity.class).setup();
        settle();

        freshInstall(DEVICE);
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        signIn();
        TestMedia.idleProvider(app);
        assertTrue(SettingsUtils.isPortraitLock(app));
        assertEquals("genres", SettingsUtils.getDefaultScreen(app));
        assertEquals(List.of("Gamma", "Alpha"), playlist("Road Trip"));
    }

    /** A rescan while signed out leaves the once-only restore for the next sign-in. */
    @Test
    public void playlistComesBackOnSignInAfterARescan() throws Exception {
        TestMedia.writeSamples();
        TestMedia.importLibrary(app);
        signIn();
        makePlaylist();
        Robolectric.buildActivity(GoogleSignOutActivity.class).setup();
        settle();
        long id = QueryIds.queryLong(app, NGMediaStore.Collection2.contentUri, "_id", "Name=?", new String[]{"Road Trip"}, null, -1);
        app.getContentResolver().delete(NGMediaStore.Collection2.getCollectionUri(id), null, null);
        TestMedia.importLibrary(app);
        signIn();
        TestMedia.idleProvider(app);
        assertEquals(List.of("Gamma", "Alpha"), playlist("Road Trip"));
    }

    @Test
    public void radioFavouriteComesBack() throws Exception {
        try (RadioStandInServer radio = new RadioStandInServer()) {
            radio.addSamples();
            SettingsStore.putString(app, "RadioDirectoryUrl", radio.getBaseUrl());
            signIn();
            markFavourite();

            freshInstall(DEVICE);
            SettingsStore.putString(app, "RadioDirectoryUrl", radio.getBaseUrl());
            AppHost.bindPlayerService(app);
            signIn();
            RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
            RadioTest.settle();
            assertEquals(List.of("Favorites", "Music", "News"), RadioTest.rows(activity));
            RadioTest.click(activity, "Favorites");
            assertEquals(List.of("Rock Radio"), RadioTest.rows(activity));
        }
    }

    private void runPodcastService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                PodcastUpdateService.handleIntent(app, intent);
            }
        }
        settle();
    }

    @Test
    public void podcastSubscriptionComesBack() throws Exception {
        try (PodcastStandInServer podcasts = new PodcastStandInServer()) {
            podcasts.addSamples();
            String feed = podcasts.getFeedUrl("jazz");
            signIn();
            subscribe(feed);

            freshInstall(DEVICE);
            assertEquals(-1, PodcastUpdateService.findPodcastId(app, feed));
            signIn();
            runPodcastService();
            assertTrue(PodcastUpdateService.isSubscribed(app, PodcastUpdateService.findPodcastId(app, feed)));
        }
    }

    /** The gates hold: without the purchase a signed-in user's favourite and subscription stay on the device. */
    @Test
    public void unpaidUserKeepsThemOnTheDevice() throws Exception {
        PremiumUtils.saveAllPurchases(app, new ArrayList<>()); // billing reports no purchase
        try (PodcastStandInServer podcasts = new PodcastStandInServer()) {
            podcasts.addSamples();
            signIn();
            markFavourite();
            subscribe(podcasts.getFeedUrl("jazz"));
            com.google.firebase.firestore.DocumentReference user = FirebaseFirestore.getInstance().collection("users")
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid());
            assertTrue(user.collection("stations").get().getResult().isEmpty());
            assertTrue(user.collection("podcasts").get().getResult().isEmpty());
        }
    }

    /** With another device seen in the last week, the new install follows the cloud live instead of restoring once. */
    @Test
    public void secondDeviceFollowsTheCloud() throws Exception {
        try (PodcastStandInServer podcasts = new PodcastStandInServer()) {
            podcasts.addSamples();
            String feed = podcasts.getFeedUrl("jazz");
            TestMedia.writeSamples();
            TestMedia.importLibrary(app);
            signIn();
            makePlaylist();
            markFavourite();
            subscribe(feed);

            freshInstall("0a1b2c3d4e5f6789");
            TestMedia.writeSamples();
            TestMedia.importLibrary(app);
            signIn();
            TestMedia.idleProvider(app);
            runPodcastService();
            assertEquals(Integer.valueOf(2), TestMedia.provider(app).mUserDeviceCount);
            assertEquals(List.of("Gamma", "Alpha"), playlist("Road Trip"));
            assertEquals(java.util.Set.of("s1002"), RadioTimeHelper.getFavorites(app));
            assertTrue(PodcastUpdateService.isSubscribed(app, PodcastUpdateService.findPodcastId(app, feed)));

            // signed out, another device's new favourite no longer arrives
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            FirebaseAuth.getInstance().signOut();
            settle();
            FirebaseFirestore.getInstance().collection("users").document(uid).collection("stations").document("s1001")
                    .set(java.util.Map.of("favorite", true));
            settle();
            assertEquals(java.util.Set.of("s1002"), RadioTimeHelper.getFavorites(app));
        }
    }
}
