package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import static com.valreVel.cloudPlayer.ArtworkServiceTest.albumArt;
import static com.valreVel.cloudPlayer.ArtworkServiceTest.cell;
import static com.valreVel.cloudPlayer.ArtworkServiceTest.flags;
import static com.valreVel.cloudPlayer.MetadataEditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * An album's embedded art in the album header, the player's cover strip and the playback
 * notification; an album without shows the placeholder there. A picked image survives a
 * restart, and picking the embedded picture again restores it everywhere.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ArtworkShownTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.bindPlayerService(app);
        File dir = ArtworkFiles.musicDir(app);
        ArtworkFiles.mp3(dir, "red.mp3", "Red Song", "Band", "Cover Album", 1, 0xFF0000);
        File plain = ArtworkFiles.mp3(dir, "plain.mp3", "Plain Song", "Band", "Bare Album", 1, null);
        ArtworkFiles.importAll(app);
        await(() -> albumArt(app, "Cover Album") != null && (flags(app, plain) & 1) != 0);
    }

    /** 'r', 'g' or 'b': the colour of the image file a cached artwork was decoded from (null: none). */
    static Character colour(Drawable art) {
        if (!(art instanceof ArtworkCache.CachedArtwork)) return null;
        try {
            return ArtworkPickerTest.colour(((ArtworkCache.CachedArtwork) art).getUri().substring("file://".length()));
        } catch (Exception e) {
            return '?';
        }
    }

    /** The album grid cell's picture (null: none yet). */
    static Drawable gridArt(Activity albums, String album) {
        RecyclerView list = albums.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View cell = cell(list, album);
        return cell == null ? null : ((ImageView) cell.findViewById(R.id.image)).getDrawable();
    }

    /** Opens the album from the grid (a tap, as the user does); returns its screen's fragment. */
    static AlbumFragment openAlbum(AlbumsActivity albums, String album) throws InterruptedException {
        await(() -> gridArt(albums, album) != null);
        cell(albums.findViewById(R.id.recycler_view), album).performClick();
        await(() -> albums.getSupportFragmentManager().findFragmentByTag("AlbumFragment") != null);
        return (AlbumFragment) albums.getSupportFragmentManager().findFragmentByTag("AlbumFragment");
    }

    static Character headerColour(AlbumFragment header) {
        return colour(header.artwork);
    }

    private Notification notification(String title) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private void play(BasePlayerActivity player, String title) throws InterruptedException {
        player.playItemIds(new long[]{DropboxLinkTest.songId(app, title)}, NGMediaStore.Media.contentUri);
        await(() -> notification(title) != null);
    }

    @Test
    public void embeddedArtInHeaderPlayerAndNotification() throws Exception {
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        AlbumFragment header = openAlbum(albums, "Cover Album");
        await(() -> Character.valueOf('r').equals(headerColour(header)));

        play(albums, "Red Song");
        await(() -> Character.valueOf('r').equals(cover(albums)));
        // the notification carries the song's cover as its picture
        assertEquals(android.graphics.drawable.Icon.TYPE_BITMAP, notification("Red Song").getLargeIcon().getType());

        // an album without art: the header shows the album colour only, the player the default cover, the notification no picture
        albums.getOnBackPressedDispatcher().onBackPressed();
        AlbumFragment bare = openAlbum(albums, "Bare Album");
        play(albums, "Plain Song");
        await(() -> "Bare Album".contentEquals(bare.titleView.getText()));
        assertNull(bare.artwork);
        assertNull(cover(albums));
        assertSame(ArtworkCache.getInstance().getDefaultAlbumArtwork(), albums.queueView.defaultCover);
        assertNull(notification("Plain Song").getLargeIcon());
    }

    /** The player's cover strip: the colour of the current song's cover (null: the default cover is drawn). */
    static Character cover(BasePlayerActivity player) {
        com.valreVel.widget.DTSlidingQueueView.DataSource source = player.queueView.dataSource;
        com.valreVel.widget.DTSlidingQueueView.Cover cover = source.getItem(source.getCurrentIndex());
        return colour((Drawable) cover);
    }

    /** The colour of the album's stored artwork file ('?' if none). */
    static char stored(Application app, String album) {
        try {
            String path = albumArt(app, album);
            return path == null ? '?' : ArtworkPickerTest.colour(path);
        } catch (Exception e) {
            return '?';
        }
    }

    @Test
    public void pickedArtSurvivesARestartAndEmbeddedRestoresIt() throws Exception {
        long albumId;
        try (android.database.Cursor c = app.getContentResolver().query(NGMediaStore.Albums.contentUri, new String[]{"_id"}, "Name='Cover Album'", null, null)) {
            c.moveToFirst();
            albumId = c.getLong(0);
        }
        Intent pickerIntent = ArtworkPickerActivity.createIntent(app, NGMediaStore.Albums.contentUri, new Long[]{albumId});
        File blue = new File(app.getCacheDir(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(blue)) {
            out.write(ArtworkFiles.png(0x0000FF));
        }
        ArtworkPickerActivity picker = Robolectric.buildActivity(ArtworkPickerActivity.class, pickerIntent).setup().get();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.photo_library_menu_item));
        Intent open = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blue)));
        await(() -> stored(app, "Cover Album") == 'b');

        // a restart: a new process starts with an empty artwork cache
        ArtworkCache.instance = null;
        ArtworkCache.initialize(app);
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        await(() -> Character.valueOf('b').equals(colour(gridArt(albums, "Cover Album"))));
        AlbumFragment header = openAlbum(albums, "Cover Album");
        await(() -> Character.valueOf('b').equals(headerColour(header)));

        // the embedded picture, picked again, is shown in the grid and the header
        ArtworkPickerActivity again = Robolectric.buildActivity(ArtworkPickerActivity.class, pickerIntent).setup().get();
        RecyclerView list = again.findViewById(R.id.recycler_view);
        await(() -> ArtworkPickerTest.item(list, R.string.embedded) != null);
        ArtworkPickerTest.item(list, R.string.embedded).performClick();
        await(() -> stored(app, "Cover Album") == 'r');
        AlbumsActivity after = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        await(() -> Character.valueOf('r').equals(colour(gridArt(after, "Cover Album"))));
        AlbumFragment header2 = openAlbum(after, "Cover Album");
        await(() -> Character.valueOf('r').equals(headerColour(header2)));
    }
}
