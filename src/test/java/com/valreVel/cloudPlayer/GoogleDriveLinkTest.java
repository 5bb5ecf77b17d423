/*
 * Runs the Google Drive account flow from Settings against a local CloudStandInServer serving a
 * temp folder. Unpaid, the row opens the store; paid, it starts Play services' account picker,
 * whose answer is fed back with receiveResult. Then come the link, the account title, the import
 * of two MP3s, one song streamed and deleted, and the unlink, reusing DropboxLinkTest's waitFor
 * and playThenDelete. Through @Config, PlayServicesInstalled replaces GooglePlayServicesUtil's
 * availability check, so the app takes the Play services path.
 */
package com.valreVel.cloudPlayer;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.preference.Preference;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

import stubs.server.CloudStandInServer;
import unnamed.CloudHosts;
import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.DropboxLinkTest.waitFor;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.clickPositive;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.fragment;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive linked (behind the gate) with the account the picker returns (the picker is
 * Play services' screen: its answer is handed back), account and space, import, unlink.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = GoogleDriveLinkTest.PlayServicesInstalled.class)
public class GoogleDriveLinkTest {
    /** The device has Google Play services (Robolectric's has none): their availability check finds them. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesInstalled {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Always reports SUCCESS, whatever the context.
            return ConnectionResult.SUCCESS;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandInServer server;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        TestMedia.provider(app); // the provider starts on the main thread, as at app start
        File root = Files.createTempDirectory("gdrive").toFile();
        TestMedia.mp3(new File(root, "Music/Gale.mp3"), 1000, new TestMedia.Tags("Gale", "Gina", "Winds", "Pop", "Nobody", 1, 2020));
        TestMedia.mp3(new File(root, "Music/Zephyr.mp3"), 1000, new TestMedia.Tags("Zephyr", "Gina", "Winds", "Pop", "Nobody", 2, 2020));
        // The text file must not be imported, so exactly two cloud songs are expected.
        Files.write(new File(root, "Music/readme.txt").toPath(), "not music".getBytes());
        // 15L << 30 is 16,106,127,360 bytes, shown on the row as "(15 GB)".
        server = new CloudStandInServer(root, "Gina Drive", 15L << 30);
        // Sends the app's cloud requests to this server's base URL.
        SettingsStore.putString(app, CloudHosts.KEY_STAND_IN_URL, server.getBaseUrl());
        SettingsUtils.setDownloadArtwork(app, true);
        // Starts unlinked, so a paid click on the row opens the picker.
        SettingsUtils.clearGoogleDriveAccount(app);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void linkPickedAccountImportAndUnlink() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Empties the started-activity queue, so each getNextStartedActivity below returns what a
        // row click started.
        shadowOf(app).clearNextStartedActivities();
        Preference row = fragment(activity).findPreference("googledrive_account");

        // unpaid: the store shows; paid: the account picker opens
        row.performClick();
        idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TestPaid.setPaid(app);
        row.performClick();
        idle();
        Intent picker = shadowOf(app).getNextStartedActivity();
        // Only the picker's action is checked; the picker belongs to Play services and is never
        // run here.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gina@example.com");
        // Handing RESULT_OK and the account name to the Settings activity is what a real pick
        // would deliver.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked); // the picker's answer
        // Linking completes only after the result is handled, so the test waits for it instead of
        // asserting at once.
        waitFor("the link", () -> SettingsUtils.isGoogleDriveLinked(app));
        waitFor("the account and space", () -> "Gina Drive (15 GB)".equals(String.valueOf(row.getTitle())));

        TestMedia.runLibraryService(app);
        assertEquals(2, TestMedia.count(app, "RemoteId IS NOT NULL"));
        // Zephyr must be imported exactly once.
        assertEquals(1, TestMedia.count(app, "Title='Zephyr'"));

        // one streams from the drive; deleting it removes it from the drive and the library
        File gale = new File(server.root, "Music/Gale.mp3");
        // The stream counts as fetched once the server has logged a GET under the Drive v3 files
        // path. The delete counts once the file is gone from the server's folder.
        DropboxLinkTest.playThenDelete(app, "Gale", () -> server.requests.stream().anyMatch(r -> r.startsWith("GET /www.googleapis.com/drive/v3/files/")), () -> !gale.exists());
        assertEquals(1, TestMedia.count(app, "RemoteId IS NOT NULL"));

        row.performClick();
        idle();
        // While linked, the row opens the unlink dialog. Confirming it and running the library
        // service remove both the account and its rows.
        clickPositive(activity, "UnlinkCloudStorageDialog");
        TestMedia.runLibraryService(app);
        assertFalse(SettingsUtils.isGoogleDriveLinked(app));
        assertEquals(0, TestMedia.count(app, "RemoteId IS NOT NULL"));
    }
}
