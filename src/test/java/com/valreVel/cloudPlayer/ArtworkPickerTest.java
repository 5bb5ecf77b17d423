/*
 * Checks the artwork picker from end to end. A tagged MP3 with a red embedded cover is imported,
 * and then ArtworkPickerActivity is driven through three choices in turn: an image file returned
 * by the document picker, the embedded picture, and the online result from a local
 * AlbumSearchServer. After each choice the test waits until the album's stored artwork file has
 * the expected colour. Each step expects a colour different from the one before it (red, blue,
 * red, green), so a passing wait proves the artwork changed. The artwork service must be bound
 * first, because the picker's choices are applied through it.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.AlbumSearchServer;
import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.ArtworkServiceTest.albumArt;
import static com.valreVel.cloudPlayer.MetadataEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An image file picked for an album becomes its artwork (kept in the library); the picker
 * offers the embedded picture (which restores it) and the online search results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ArtworkPickerTest {

    /** The dominant colour of a saved artwork file: 'r', 'g' or 'b'. */
    static char colour(String path) throws Exception {
        // The JVM's ImageIO decodes the saved file, and the centre pixel stands for the whole
        // one-colour image.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new File(path));
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        // getRGB packs ARGB into one int, so for example 0xFF0000FF gives r=0, g=0, b=0xFF.
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // One channel must be above 0xC0 and the other two below 0x40, so small drift from
        // re-encoding still classifies; any mixed colour returns '?' and never matches.
        return r > 0xC0 && g < 0x40 && b < 0x40 ? 'r' : g > 0xC0 && r < 0x40 && b < 0x40 ? 'g' : b > 0xC0 && r < 0x40 && g < 0x40 ? 'b' : '?';
    }

    /**
     * Always looks at the album named "Red Album", the only album both tests in this class care
     * about.
     */
    static void awaitColour(Application app, char c) throws InterruptedException {
        await(() -> {
            try {
                String path = albumArt(app, "Red Album");
                return path != null && colour(path) == c;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static View item(RecyclerView list, int label) {
        String text = list.getContext().getString(label);
        // The list is measured and laid out at a fixed 720x1280 on every call, so its child views
        // reflect the adapter's current rows before they are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView labelView = list.getChildAt(i).findViewById(R.id.text);
            if (labelView != null && text.contentEquals(labelView.getText())) return list.getChildAt(i);
        }
        // Null lets callers poll until the row shows up.
        return null;
    }

    @Test
    public void pickFileThenEmbeddedThenOnline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        // The server is closed when the test ends, even if the test fails.
        try (AlbumSearchServer server = new AlbumSearchServer()) {
            server.addAlbum("Red Album", "Band", ArtworkFiles.png(0x00FF00));
            // This is set before the import, so the picker's online search reaches this server,
            // whose cover for the album is green.
            SettingsStore.putString(app, "AlbumSearchUrl", server.getBaseUrl());
            ArtworkFiles.mp3(ArtworkFiles.musicDir(app), "red.mp3", "Red Song", "Band", "Red Album", 1, 0xFF0000);
            ArtworkFiles.importAll(app);
            // The embedded red cover, extracted during the import, is the starting point.
            awaitColour(app, 'r');
            long albumId;
            try (Cursor c = app.getContentResolver().query(NGMediaStore.Albums.contentUri, new String[]{"_id"}, "Name='Red Album'", null, null)) {
                assertTrue(c.moveToFirst());
                albumId = c.getLong(0);
            }
            // The same intent opens all three pickers, each for this one album id.
            Intent pickerIntent = ArtworkPickerActivity.createIntent(app, NGMediaStore.Albums.contentUri, new Long[]{albumId});

            // from a file: the menu item opens the document picker, its result is applied
            File blue = new File(app.getCacheDir(), "blue.png");
            try (FileOutputStream out = new FileOutputStream(blue)) {
                out.write(ArtworkFiles.png(0x0000FF));
            }
            ArtworkPickerActivity picker = Robolectric.buildActivity(ArtworkPickerActivity.class, pickerIntent).setup().get();
            picker.onOptionsItemSelected(new RoboMenuItem(R.id.photo_library_menu_item));
            // The photo menu item must start an ACTION_OPEN_DOCUMENT request for a result; the
            // test answers it as if the user had picked the blue file.
            Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
            // Applying a file choice closes the picker.
            assertTrue(picker.isFinishing());
            awaitColour(app, 'b');

            // the embedded picture is offered again and restores it
            ArtworkPickerActivity again = Robolectric.buildActivity(ArtworkPickerActivity.class, pickerIntent).setup().get();
            RecyclerView list = again.findViewById(R.id.recycler_view);
            // The list fills in asynchronously, so the test waits until both the embedded and the
            // online rows exist before clicking.
            await(() -> item(list, R.string.embedded) != null && item(list, R.string.online) != null);
            item(list, R.string.embedded).performClick();
            awaitColour(app, 'r');

            // an online result of the album search
            ArtworkPickerActivity third = Robolectric.buildActivity(ArtworkPickerActivity.class, pickerIntent).setup().get();
            RecyclerView list3 = third.findViewById(R.id.recycler_view);
            await(() -> item(list3, R.string.online) != null);
            item(list3, R.string.online).performClick();
            // Green can only come from the server's search result.
            awaitColour(app, 'g');
        }
    }

    /** A track without an album tag is still offered its embedded picture. */
    @Test
    public void trackWithoutAlbumOffersEmbedded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.bindArtworkService(app);
        // A null album tag gives a track with no album, but it still has a red embedded cover.
        ArtworkFiles.mp3(ArtworkFiles.musicDir(app), "loose.mp3", "Loose Song", "Band", null, 1, 0xFF0000);
        ArtworkFiles.importAll(app);
        long trackId = Long.parseLong(MetadataEditorTest.row(app, "Title='Loose Song'")[0]);

        // The picker is opened on the media table with the track's id, not on the albums table.
        Intent pickerIntent = ArtworkPickerActivity.createIntent(app, NGMediaStore.Media.contentUri, new Long[]{trackId});
        ArtworkPickerActivity picker = Robolectric.buildActivity(ArtworkPickerActivity.class, pickerIntent).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // The only check is that an embedded row appears for the track.
        await(() -> item(list, R.string.embedded) != null);
    }
}
