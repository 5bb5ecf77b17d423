package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Another app's ACTION_VIEW on an audio file reaches the app and plays the file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OpenMediaTest {
    private Application app;
    /**
     * Bound in setUp; the helper polls its title and position.
     */
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        SettingsStore.putBoolean(app, "FirstLaunchDisplayed", true);
    }

    @Test
    public void viewAudioFilePlaysIt() throws Exception {
        File song = TestMedia.wav(new File(app.getFilesDir(), "Shared/Tune.wav"), 20000,
                new TestMedia.Tags("Tune", "Someone", "Shared", "Pop", "Nobody", 1, 2020));

        // Also checks that HomeActivity is the activity that resolves ACTION_VIEW for audio/wav.
        assertEquals(HomeActivity.class.getName(), openAndAwaitPlaying(Uri.fromFile(song), "Tune"));
    }

    /** A file offered as a content uri "/file/<path>" plays, a '#' in its name and all. */
    @Test
    public void viewFileContentUriWithHashInTheNamePlaysIt() throws Exception {
        File song = TestMedia.wav(new File(app.getFilesDir(), "Shared/track #1.wav"), 20000,
                new TestMedia.Tags("Track One", "Someone", "Shared", "Pop", "Nobody", 1, 2020));
        // Uri.Builder.path encodes characters such as '#' while keeping '/', so the '#' stays part
        // of the path and is not read as a fragment.
        Uri uri = new Uri.Builder().scheme("content").authority("com.example.files").path("/file" + song.getPath()).build();

        openAndAwaitPlaying(uri, "Track One");
    }

    /** A download offered by the downloads documents provider under a non-numeric id plays. */
    @Test
    public void viewDownloadsDocumentWithNonNumericIdPlaysIt() throws Exception {
        // Set before the provider is registered, since the provider serves whatever file this
        // field holds.
        DownloadsDocuments.file = TestMedia.wav(new File(app.getFilesDir(), "Download/Song.wav"), 20000,
                new TestMedia.Tags("Song", "Someone", "Shared", "Pop", "Nobody", 1, 2020));
        Robolectric.setupContentProvider(DownloadsDocuments.class, "com.android.providers.downloads.documents");

        // The document id "msf%3A12" decodes to "msf:12". That is the title expected, not the
        // file's "Song" tag, so the title comes from the uri.
        openAndAwaitPlaying(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A12"), "msf:12");
    }

    /** Serves its one file for every document. */
    public static class DownloadsDocuments extends ContentProvider {
        /**
         * Static, so the test can set it without holding the provider instance.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns no cursor, so callers get no display name or size from it.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        /**
         * Ignores the uri and the mode and opens the one file read-only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Resolves another app's ACTION_VIEW on the uri, starts that activity, then the screen it opens;
     * waits for the title to play. Returns the resolved activity's class name.
     */
    private String openAndAwaitPlaying(Uri uri, String title) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/wav");
        // Resolves against the manifest's intent filters with no extra flags.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        // Instantiates HomeActivity with an intent whose component names the resolved activity.
        // setClassName also changes the view intent itself.
        Robolectric.buildActivity(HomeActivity.class, view.setClassName(app, target.activityInfo.name)).setup();
        // The screen the first activity started, built next by reflection from its class name.
        Intent screen = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
        // (the position shows it played)
        PlaybackServiceTest.waitFor("the file to play", () -> title.equals(PlaybackServiceTest.title(service))
                && service.computeCurrentPosition() > 0);
        // Drains queued main-thread work before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return target.activityInfo.name;
    }
}
