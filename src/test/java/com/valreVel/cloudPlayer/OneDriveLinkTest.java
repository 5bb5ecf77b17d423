package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.Preference;

import com.valreVel.storage.OneDriveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OneDrive linked through its sign-in page (behind the gate), account and quota, delta import, a refused token, unlink. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OneDriveLinkTest {
    /**
     * One application instance shared by setUp and the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandInServer server;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        TestMedia.provider(app); // the provider starts on the main thread, as at app start
        File root = Files.createTempDirectory("onedrive").toFile();
        // One song sits in a nested folder and one at the drive root, so the import must walk
        // subfolders.
        TestMedia.mp3(new File(root, "Music/Album/Track A.mp3"), 1000, new TestMedia.Tags("Track A", "Owen", "Blue Hour", "Pop", "Nobody", 1, 2020));
        TestMedia.mp3(new File(root, "Track B.mp3"), 1000, new TestMedia.Tags("Track B", "Owen", "Blue Hour", "Pop", "Nobody", 2, 2020));
        // A non-audio file that the import should skip, so the count of remote songs stays at two.
        Files.write(new File(root, "Music/cover.txt").toPath(), "not music".getBytes());
        // The quota 5L << 30 is 5 × 2^30 bytes, which the settings row shows as "5 GB".
        server = new CloudStandInServer(root, "Owen Drive", 5L << 30);
        SettingsStore.putString(app, CloudHosts.KEY_STAND_IN_URL, server.getBaseUrl());
        SettingsUtils.setDownloadArtwork(app, true); // data use consented
        // Clears the account and the user id so the test starts unlinked.
        SettingsUtils.clearOneDriveAccount(app);
        SettingsUtils.setOneDriveUserId(app, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void linkThroughSignInPageImportAndUnlink() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clears earlier starts so getNextStartedActivity returns the activity this click started.
        shadowOf(app).clearNextStartedActivities();
        Preference row = fragment(activity).findPreference("onedrive_account");

        // Not paid yet, so the click opens the store instead of the sign-in page.
        row.performClick();
        idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TestPaid.setPaid(app);
        row.performClick();
        idle();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(OneDriveActivity.class.getName(), signIn.getComponent().getClassName());

        // the sign-in page's web view: load the page, follow it to the redirect that carries the code
        OneDriveActivity page = Robolectric.buildActivity(OneDriveActivity.class, signIn).setup().get();
        // The sign-in activity's web view is the first child of its content view.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Without following redirects, the Location header of the first response can be read
        // directly.
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        // Reports the redirect target as a finished page, as if the web view had reached it.
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);
        waitFor("the sign-in to finish", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(SettingsUtils.isOneDriveLinked(app));
        // Delivers the sign-in result to the settings screen, whose row title is then awaited.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        waitFor("the account and quota", () -> "Owen Drive (5 GB)".equals(String.valueOf(row.getTitle())));
        // the drive owner's id keys the account record
        assertTrue(SettingsUtils.getOneDriveUserId(app) != null);

        TestMedia.runLibraryService(app);
        // Two songs with a RemoteId: both MP3s are imported and cover.txt is not.
        assertEquals(2, TestMedia.count(app, "RemoteId IS NOT NULL"));
        // each song carries its file's own artist and album
        assertEquals(1, TestMedia.count(app, "Title='Track A' AND ArtistName='Owen' AND AlbumName='Blue Hour'"));

        // one streams from the drive; deleting it removes it from the drive and the library
        File b = new File(server.root, "Track B.mp3");
        // Plays Track B until the server logs a download request, then deletes it until the file
        // is gone from the drive root.
        DropboxLinkTest.playThenDelete(app, "Track B", () -> server.requests.stream().anyMatch(r -> r.startsWith("GET /download/")), () -> !b.exists());
        assertEquals(1, TestMedia.count(app, "RemoteId IS NOT NULL"));

        // a refused token: once the access token has run out, its refresh is refused -> the re-link notice
        server.revokeTokens();
        // Marking the token as expired makes the next call try a refresh, which the server now
        // refuses.
        SettingsUtils.getOneDriveClient(app).expiresAt = 0; // the token's hour has passed
        fragment(activity).findPreference("cloud_scan").performClick();
        TestMedia.runLibraryService(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The scan that follows a failed refresh must post a notification with this id.
        assertNotNull(shadowOf(nm).getNotification(67554999));

        // Once linked, the same row opens the unlink dialog rather than the sign-in page.
        row.performClick();
        idle();
        clickPositive(activity, "UnlinkCloudStorageDialog");
        // Unlinking is asserted only after the library service has run.
        TestMedia.runLibraryService(app);
        assertFalse(SettingsUtils.isOneDriveLinked(app));
        assertEquals(0, TestMedia.count(app, "RemoteId IS NOT NULL"));
    }
}
