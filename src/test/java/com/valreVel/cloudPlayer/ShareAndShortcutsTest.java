/*
 * Robolectric tests for the ways into the app from outside its own screens: a voice search intent,
 * sharing the playing song, setting it as ringtone and launcher shortcuts. setUp clears the media
 * database, binds the player service, writes two tagged WAV files (Alpha and Beta) and imports
 * them. Most tests poll with waitFor on the service and the shadow application, since playback and
 * shortcut publishing finish after the calls that start them. MediaIndex is registered under the
 * media store authority for the ringtone step: it answers id lookups by path and opens files by
 * id.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.valreVel.cloudPlayerPro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.PlaybackOptionsTest.idle;
import static com.valreVel.cloudPlayer.PlaybackOptionsTest.pickPlayerMenu;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.title;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice search, share a song, set it as ringtone, launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShareAndShortcutsTest {
    /**
     * Shared by setUp and the tests: the application, the bound player service, and Beta's file,
     * whose bytes and path the tests check.
     */
    private Application app;
    private AudioPlayerService service;
    private File beta;

    /** The device's media index (the platform's "media" provider): the files its scanner found. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static, so it is shared across instances and tests; the voice search test clears it
         * before filling it. A file's id is its index plus one.
         */
        static final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Returns a single _ID column and ignores the selection. With no arguments every file is
         * listed; otherwise only files whose absolute path equals args[0]. With files holding only
         * Beta and args[0] equal to its path, one row with id 1 comes back.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Files.FileColumns._ID});
            for (int i = 0; i < files.size(); i++) {
                if (args == null || files.get(i).getAbsolutePath().equals(args[0])) c.addRow(new Object[]{i + 1L});
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is read as the id and maps to index id minus one, so
            // ".../file/1" opens the first file, read-only. A segment that is not a number throws
            // NumberFormatException.
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every URI reports the same type.
         */
        @Override public String getType(Uri uri) { return "audio/wav"; }
        /**
         * Writes are accepted and ignored.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Called first, before the library is imported.
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        SettingsStore.putBoolean(app, "FirstLaunchDisplayed", true);
        File music = new File(TestMedia.storage(), "Music/Mix");
        for (String t : new String[]{"Alpha", "Beta"}) {
            File f = TestMedia.wav(new File(music, t + ".wav"), 20000, new TestMedia.Tags(t, "The Band", "Mix", "Rock", "Bach", 1, 2001));
            // Beta's file is kept for the share and ringtone checks.
            if (t.equals("Beta")) beta = f;
        }
        // The import reports how many songs it added: both files.
        assertEquals(2, TestMedia.importLibrary(app));
    }

    /** Starts, as the system does, the screen HomeActivity hands the intent on to. */
    private BasePlayerActivity launch(Intent intent) throws Exception {
        // Checks that the manifest routes this intent to HomeActivity.
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // The explicit class name lets Robolectric build HomeActivity with the same action and
        // extras. HomeActivity then starts the screen, whose intent is taken from the shadow queue
        // and built as that class.
        Robolectric.buildActivity(HomeActivity.class, intent.setClassName(app, HomeActivity.class.getName())).setup();
        Intent screen = shadowOf(app).getNextStartedActivity();
        BasePlayerActivity activity = (BasePlayerActivity) Robolectric.buildActivity(
                Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
        // Lets the screen's posted start-up work run before it is used.
        idle();
        return activity;
    }

    /** What the user allows on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        // Sets the write-settings app op for this uid and package: MODE_ERRORED refuses it, and
        // MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void voiceSearchPlaysTheMatchThenShareAndRingtone() throws Exception {
        // The lowercase query must still find the song titled "Beta".
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "beta");
        BasePlayerActivity activity = launch(search);
        // A position above zero shows the match is playing, not just selected.
        waitFor("the match to play", () -> "Beta".equals(title(service)) && service.computeCurrentPosition() > 0);

        // share: a chooser for ACTION_SEND with the song's file as a readable content URI
        // (on a device the library folder is the external storage root; the sandbox keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(TestMedia.storage().toPath());
        // Tapping share starts a chooser.
        activity.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app gets read access to the content URI through this flag.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading the URI back must give the file's exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(beta.toPath()), in.readAllBytes());
        }

        // set as ringtone from the player menu: the app first asks to write system settings, then sets it
        MediaIndex.files.clear();
        // With Beta the only file, its id is 1, which the ringtone URI checked at the end must
        // carry.
        MediaIndex.files.add(beta);
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // Refused at first, so the menu action has to ask for the permission.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pickPlayerMenu(activity, R.string.set_as_ringtone);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Delivers the settings screen's result as if the user came back after allowing it.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        waitFor("the ringtone", () -> app.getString(R.string.ringtone_success).equals(ShadowToast.getTextOfLatestToast()));
        // The default ringtone now points at Beta's entry, id 1.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString().endsWith("/file/1"));
    }

    @Test
    public void launcherShortcutsOpenTheirScreens() throws Exception {
        BasePlayerActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // published (off the main thread) a second after the screen resumes
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // Waits until all four shortcuts are published.
        waitFor("the shortcuts", () -> manager.getDynamicShortcuts().size() == 4);
        // The TreeMap orders the ids, so the list comparison does not depend on the manager's
        // order.
        java.util.Map<String, Intent> shortcuts = new java.util.TreeMap<>();
        for (ShortcutInfo s : manager.getDynamicShortcuts()) {
            shortcuts.put(s.getId(), s.getIntent());
        }
        assertEquals(List.of("radio", "recently_added", "top_rated", "up_next"), new ArrayList<>(shortcuts.keySet()));
        // "up next" opens the player sheet on the play queue
        albums.playItemIds(new long[]{com.valreVel.providers.MediaStoreHelper.getMediaIdForPath(app, beta.getPath())},
                com.valreVel.providers.NGMediaStore.Media.contentUri);
        // Beta, found by path, must be playing before the "up next" shortcut, so the queue has
        // something to show.
        waitFor("playing", () -> "Beta".equals(title(service)));
        // The shortcut's intent is handed straight to a new albums screen, which must open its
        // sheet on the queue.
        BasePlayerActivity upNext = (BasePlayerActivity) Robolectric.buildActivity(AlbumsActivity.class, shortcuts.get("up_next")).setup().get();
        waitFor("the queue", () -> upNext.isBottomSheetExpanded() && upNext.isPlayQueueVisible());
        // the "recently added" shortcut opens that smart playlist's songs
        PlaylistsActivity playlists = Robolectric.buildActivity(PlaylistsActivity.class, shortcuts.get("recently_added")).setup().get();
        // Both songs imported in setUp are listed as recently added.
        BrowseScreensTest.expect(playlists, List.of("Alpha", "Beta"));
    }
}
