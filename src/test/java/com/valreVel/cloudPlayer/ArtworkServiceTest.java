/*
 * Checks what the artwork service does after an import and how the album grid shows the result.
 * The helper albumArt reads an album's ArtworkLocalPath, flags reads a song's Flags column by file
 * path, and cell finds a grid cell by its first line. The first test imports an album with an
 * embedded red cover, one with no picture, and one whose folder holds a blue cover.png. It then
 * checks the stored files, the flag bits, the grid drawables, and a fresh extraction after the
 * file is deleted. The second test uses a local AlbumSearchServer to check that only coverless
 * albums are searched, and that an import made with no network waits for Wi-Fi before searching.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.io.File;

import stubs.server.AlbumSearchServer;
import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.ArtworkPickerTest.colour;
import static com.valreVel.cloudPlayer.ArtworkShownTest.gridArt;
import static com.valreVel.cloudPlayer.ArtworkShownTest.headerColour;
import static com.valreVel.cloudPlayer.ArtworkShownTest.openAlbum;
import static com.valreVel.cloudPlayer.MetadataEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The artwork service extracts the embedded picture of newly imported songs (and marks songs
 * without one as done); the album grid shows that art, and the placeholder for an album without.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ArtworkServiceTest {

    static String albumArt(Application app, String album) {
        // The name is passed as a selection argument, so album names containing quotes still
        // match.
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Albums.contentUri, new String[]{"ArtworkLocalPath"},
                "Name=?", new String[]{album}, null)) {
            // Returns null when the cursor is null, when no album has that name, or when its path
            // column is null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static long flags(Application app, File file) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.contentUri, new String[]{"Flags"},
                "LocalPath=?", new String[]{file.getPath()}, null)) {
            // A missing song row fails the test here instead of reading as flags 0.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    static View cell(RecyclerView list, String title) {
        // Only cells that are currently laid out are searched, so callers must lay the list out
        // first.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line1 = list.getChildAt(i).findViewById(R.id.line1);
            if (line1 != null && title.contentEquals(line1.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void embeddedArtIsExtractedAndShownInTheGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No search URL is set in this test, so the binding points the album search at an unused
        // local port, and no online cover can arrive.
        AppHost.bindPlayerService(app);
        File dir = ArtworkFiles.musicDir(app);
        File red = ArtworkFiles.mp3(dir, "red.mp3", "Red Song", "Band", "Cover Album", 1, 0xFF0000);
        File plain = ArtworkFiles.mp3(dir, "plain.mp3", "Plain Song", "Band", "Bare Album", 1, null);
        File folder = new File(dir, "Folder Album");
        folder.mkdirs();
        ArtworkFiles.mp3(folder, "inner.mp3", "Inner Song", "Band", "Folder Album", 1, null);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, "cover.png"))) {
            out.write(ArtworkFiles.png(0x0000FF)); // no embedded picture: the folder's cover is used
        }
        ArtworkFiles.importAll(app);

        // the import pass hands the new rows to the artwork service
        await(() -> albumArt(app, "Cover Album") != null && albumArt(app, "Folder Album") != null && (flags(app, plain) & 1) != 0);
        // The folder album has no embedded picture, so its blue cover.png is used.
        assertEquals('b', ArtworkPickerTest.colour(albumArt(app, "Folder Album")));
        java.awt.image.BufferedImage art = javax.imageio.ImageIO.read(new File(albumArt(app, "Cover Album")));
        int rgb = art.getRGB(art.getWidth() / 2, art.getHeight() / 2);
        // The red channel must be above 0xF0 and the low 16 bits (green and blue) below 0x1010.
        // For example, the pixel 0xFFFE0305 passes, and the hex value of the pixel is the failure
        // message.
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xFF) > 0xF0 && (rgb & 0xFFFF) < 0x1010); // red (saved as JPEG)
        // Of the mask 6, only bit 2 may be set for the song that has a cover.
        assertEquals(2, flags(app, red) & 6); // picture found in the tags
        // Of the mask 5, both bits 4 and 1 must be set for the song without a picture.
        assertEquals(4 | 1, flags(app, plain) & 5);
        assertNull(albumArt(app, "Bare Album"));

        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        RecyclerView list = albums.findViewById(R.id.recycler_view);
        // Grid cells are created only during layout, so every poll measures and lays out again
        // until the cell's image is a cached artwork.
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            View cell = cell(list, "Cover Album");
            return cell != null && ((ImageView) cell.findViewById(R.id.image)).getDrawable() instanceof ArtworkCache.CachedArtwork;
        });
        View plainCell = cell(list, "Bare Album");
        assertNotNull(plainCell);
        Drawable placeholder = ((ImageView) plainCell.findViewById(R.id.image)).getDrawable();
        // Either of the cache's two default album drawables counts as the placeholder.
        assertTrue(placeholder == ArtworkCache.getInstance().getDefaultAlbumArtwork()
                || placeholder == ArtworkCache.getInstance().getDefaultAlbumArtwork2x());

        // Settings > Extract artwork after the extracted file is gone: the album gets the new file
        assertTrue(new File(albumArt(app, "Cover Album")).delete());
        // The test waits until a new path is stored and that file really exists.
        ArtworkService.Companion.verifyArtwork(app);
        await(() -> albumArt(app, "Cover Album") != null && new File(albumArt(app, "Cover Album")).exists());
    }

    @Test
    public void albumsWithoutArtGetTheOnlineCoverAfterAnImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AlbumSearchServer server = new AlbumSearchServer()) {
            server.addAlbum("Lost Signal", "Vera Nox", ArtworkFiles.png(0x00FF00));
            server.addAlbum("Cover Album", "Band", ArtworkFiles.png(0x0000FF));
            server.addAlbum("Nomad", "Ziv", ArtworkFiles.png(0x0000FF));
            // This is set before binding, because bindArtworkService only fills in the search URL
            // when none is set yet.
            SettingsStore.putString(app, ArtworkUtils.ALBUM_SEARCH_URL_KEY, server.getBaseUrl());
            AppHost.bindPlayerService(app);
            File dir = ArtworkFiles.musicDir(app);
            ArtworkFiles.mp3(dir, "red.mp3", "Red Song", "Band", "Cover Album", 1, 0xFF0000);
            ArtworkFiles.mp3(dir, "lost.mp3", "Static", "Vera Nox", "Lost Signal", 1, null);
            ArtworkFiles.importAll(app);

            // the import looks up the album without art; the one with its own art keeps it, unsearched
            await(() -> albumArt(app, "Lost Signal") != null);
            assertEquals('g', colour(albumArt(app, "Lost Signal")));
            // The server also holds a blue "Cover Album" entry, so a search for that album would
            // have shown up as blue here.
            assertEquals('r', colour(albumArt(app, "Cover Album")));
            // No request may even mention the album that already has its own art.
            for (String request : server.requests) assertFalse(request, request.contains("Cover"));
            AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
            // The new cover must reach both the grid cell and the album header, not just the
            // database.
            await(() -> Character.valueOf('g').equals(ArtworkShownTest.colour(gridArt(albums, "Lost Signal"))));
            AlbumFragment header = openAlbum(albums, "Lost Signal");
            await(() -> Character.valueOf('g').equals(headerColour(header)));

            // imported offline: the look-up waits for Wi-Fi
            shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            ArtworkFiles.mp3(dir, "nomad.mp3", "Dune", "Ziv", "Nomad", 1, null);
            ArtworkFiles.importAll(app);
            await(() -> App.artworkDeferred);
            // While the search is deferred, the album still has no stored artwork.
            assertNull(albumArt(app, "Nomad"));
            DownloadRulesTest.joinWifi(app);
            await(() -> albumArt(app, "Nomad") != null);
            // Blue comes from the server's entry for Nomad, so this shows the deferred search ran
            // after Wi-Fi was joined.
            assertEquals('b', colour(albumArt(app, "Nomad")));
        }
    }
}
