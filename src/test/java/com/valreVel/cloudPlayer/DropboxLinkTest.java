/*
 * Drives the Dropbox account flow end to end against a local CloudStandInServer that serves a temp
 * folder. The Settings row sends an unpaid user to the store and starts the Dropbox sign-in once
 * paid. The credential placed in AuthActivity.result is picked up when the screen resumes. The
 * link then feeds an import whose rows carry a RemoteId, one song is streamed and deleted, revoked
 * tokens bring a notice on rescan, and unlink clears both account and rows. The database, settings
 * and AuthActivity.result outlive a test, so setUp resets each one, and waitFor and playThenDelete
 * are static so the Google Drive test can reuse them.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.CloudStandInServer;
import unnamed.CloudHosts;
import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.SettingsPrefsTest.clickPositive;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.fragment;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox linked from Settings (behind the gate), its music imported, a refused token, unlinked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DropboxLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandInServer server;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        TestMedia.provider(app); // the provider starts on the main thread, as at app start
        File root = Files.createTempDirectory("dropbox").toFile();
        TestMedia.mp3(new File(root, "Music/Song One.mp3"), 1000, new TestMedia.Tags("Song One", "Cloud", "Sky", "Pop", "Nobody", 1, 2020));
        TestMedia.mp3(new File(root, "Music/Song Two.mp3"), 1000, new TestMedia.Tags("Song Two", "Cloud", "Sky", "Pop", "Nobody", 2, 2020));
        // Two tagged MP3s and one text file: the import later counts 2 cloud songs, so the text
        // file must be skipped.
        Files.write(new File(root, "Music/notes.txt").toPath(), "not music".getBytes());
        // 2L << 30 is 2,147,483,648 bytes, the quota the Settings row later shows as "(2 GB)".
        server = new CloudStandInServer(root, "Dana Drop", 2L << 30);
        // Points the app's cloud hosts at this server's base URL, so the app's cloud requests go
        // to it.
        SettingsStore.putString(app, CloudHosts.KEY_STAND_IN_URL, server.getBaseUrl());
        SettingsUtils.setDownloadArtwork(app, true); // data use consented
        // Starts unlinked, so the first paid click on the row takes the sign-in path.
        SettingsUtils.clearDropboxAccount(app);
        // AuthActivity.result is static, so a credential left by an earlier test would otherwise
        // link the account on the first resume.
        AuthActivity.result = null;
    }

    @After
    public void tearDown() {
        // Each test makes a fresh server over a new temp folder, so this one is stopped here.
        server.close();
    }

    /**
     * Checks the condition first, so one that is already true returns at once. Each later round
     * idles the main looper, so posted main-thread work runs, then sleeps 20 ms so background
     * threads can progress. After 15000 ms it fails with an AssertionError naming what.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The song's Media row id. */
    static long songId(Application app, String title) {
        // Only the first match's id is read. With no row titled exactly so, the result is -1,
        // which playThenDelete takes as proof that the row is gone.
        android.database.Cursor c = app.getContentResolver().query(com.valreVel.providers.NGMediaStore.Media.contentUri,
                new String[]{"_id"}, "Title=?", new String[]{title}, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * From a player screen: plays the cloud song (waits until its file is fetched from the
     * stand-in), then deletes it from the cloud and the library through the delete dialog.
     */
    static void playThenDelete(Application app, String title, BooleanSupplier fetched, BooleanSupplier goneFromServer) throws Exception {
        // The service is bound before the player screen starts, so getPlayerService can become
        // non-null. The steps must run in order: service, play, wait for the fetch, then delete,
        // because deleting earlier would never exercise the stream.
        AppHost.bindPlayerService(app);
        BasePlayerActivity player = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        waitFor("the player service", () -> BasePlayerActivity.getPlayerService(player) != null);
        long id = songId(app, title);
        player.playItemIds(new long[]{id}, com.valreVel.providers.NGMediaStore.Media.contentUri);
        waitFor("the song's stream", fetched);
        player.deleteSelection(com.valreVel.providers.NGMediaStore.Media.contentUri, new Long[]{id}, false);
        // The dialog is added asynchronously, so the test waits for it before clicking its
        // positive button.
        waitFor("the delete dialog", () -> player.getSupportFragmentManager().findFragmentByTag("DeleteDialog") != null);
        clickPositive(player, "DeleteDialog");
        // Both must hold: the file is gone from the server's folder and the library row is gone,
        // meaning songId returns -1.
        waitFor("the delete", () -> goneFromServer.getAsBoolean() && songId(app, title) == -1);
    }

    private int cloudSongs() {
        // Counts only rows with a RemoteId, so local media never adds to these totals.
        return TestMedia.count(app, "RemoteId IS NOT NULL");
    }

    @Test
    public void linkImportRefusedTokenAndUnlink() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // Empties the started-activity queue, so each getNextStartedActivity below returns what a
        // row click started.
        shadowOf(app).clearNextStartedActivities();
        Preference row = fragment(activity).findPreference("dropbox_account");

        // unpaid: the store shows
        row.performClick();
        idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // paid: the Dropbox sign-in starts; it hands back a credential, as the SDK records it
        TestPaid.setPaid(app);
        row.performClick();
        idle();
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The server's own access and refresh tokens go in, so its API accepts the link's
        // requests. EXPIRES_AT is set an hour ahead.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", server.dropbox.getAccessToken())
                .putExtra("UID", "dbid:dana").putExtra("CONSUMER_KEY", "YOUR_DROPBOX_APP_KEY")
                .putExtra("REFRESH_TOKEN", server.dropbox.getRefreshToken()).putExtra("EXPIRES_AT", System.currentTimeMillis() + 3600_000L);
        // Pausing and resuming mimics coming back from the sign-in screen. The link is asserted
        // right after, so it must be read on this resume.
        controller.pause().resume();
        assertTrue(SettingsUtils.isDropboxLinked(app));
        assertEquals("dbid:dana", SettingsUtils.getDropboxUserId(app));
        // The title is filled in after an account request, hence the wait; "2 GB" comes from the
        // quota set in setUp.
        waitFor("the account name", () -> "Dana Drop (2 GB)".equals(String.valueOf(row.getTitle())));

        // the link started the import of the account's music
        TestMedia.runLibraryService(app);
        assertEquals(2, cloudSongs());
        assertEquals(1, TestMedia.count(app, "Title='Song One' AND RemoteId LIKE 'id:%'"));

        // one streams from the account; deleting it removes it from the account and the library
        File two = new File(server.root, "Music/Song Two.mp3");
        // The stream counts as fetched once the server has logged a /dropbox-download/ request.
        // The delete counts once the file is gone from the server's folder.
        playThenDelete(app, "Song Two", () -> server.requests.stream().anyMatch(r -> r.contains("/dropbox-download/")), () -> !two.exists());
        // 2 imported minus the deleted song leaves 1.
        assertEquals(1, cloudSongs());

        // a refused token: the rescan posts the re-link notice
        server.dropbox.revokeTokens();
        // With the tokens revoked the server refuses them, so the rescan started from the
        // cloud_scan row fails on auth.
        fragment(activity).findPreference("cloud_scan").performClick();
        TestMedia.runLibraryService(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only checks that a notification exists under this id, not what its text says.
        assertNotNull(shadowOf(nm).getNotification(67556999));

        // unlink: account and media go
        row.performClick();
        idle();
        // While linked, the same row opens the unlink dialog instead of the sign-in. Confirming it
        // queues removal of the cloud rows, which the next service run carries out.
        clickPositive(activity, "UnlinkCloudStorageDialog");
        TestMedia.runLibraryService(app);
        assertFalse(SettingsUtils.isDropboxLinked(app));
        assertEquals(0, cloudSongs());
    }
}
