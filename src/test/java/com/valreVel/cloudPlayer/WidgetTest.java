/*
 * Places a small and a small dark widget through Robolectric's app widget manager and checks their
 * views against the playback service bound in setUp. setUp forgets the database, binds the service
 * and imports two tagged songs of one album with artwork. The test reads each widget's current
 * view through getViewFor after every step. Presses go through click, which performs the click,
 * runs the main looper, hands each AudioPlayerService start request to the bound service and
 * returns the launched activity. Updates land asynchronously, so every check after playback starts
 * is polled with PlaybackServiceTest.waitFor.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;

import static com.valreVel.cloudPlayer.PlaybackServiceTest.title;
import static com.valreVel.cloudPlayer.PlaybackServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets show the playing song, their buttons control playback, an idle widget opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WidgetTest {
    private Application app;
    private AudioPlayerService service;
    private File music;

    @Before
    public void setUp() throws Exception {
        TestMedia.forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.bindPlayerService(app);
        music = new File(TestMedia.storage(), "Music/Widget");
        TestMedia.wav(new File(music, "Alpha.wav"), 300000,
                new TestMedia.Tags("Alpha", "The Band", "Widget", "Rock", "Bach", 1, 2001).art(0xCC3333));
        TestMedia.wav(new File(music, "Beta.wav"), 300000,
                new TestMedia.Tags("Beta", "The Band", "Widget", "Rock", "Bach", 2, 2001).art(0xCC3333));
        assertEquals(2, TestMedia.importLibrary(app));
    }

    /**
     * Returns the widget's single title line, which the test expects as song title, " - " and
     * artist, or empty when nothing plays.
     */
    private static String text(View widget) {
        return String.valueOf(((TextView) widget.findViewById(R.id.title)).getText());
    }

    /**
     * Returns the bitmap behind the artwork ImageView, or null for no drawable or a non-bitmap
     * one, so the result can be compared by identity with the cached default artwork.
     */
    private static Bitmap artwork(View widget) {
        Object d = ((ImageView) widget.findViewById(R.id.artwork)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Returns the resource id the button's drawable was created from, or 0 while it has none, so
     * waitFor simply retries until the redraw is done.
     */
    private static int icon(View widget, int id) {
        android.graphics.drawable.Drawable d = ((ImageView) widget.findViewById(id)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId(); // (null while the worker thread redraws it)
    }

    /** Clicks a widget button as the home screen does and runs what it starts (service requests, activities). */
    private Intent click(View widget, int id) {
        // Clearing earlier launches first means the intent returned at the end belongs to this
        // click alone.
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so each request for AudioPlayerService is
        // passed to onStartCommand by hand; requests for other services are taken off the queue
        // and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioPlayerService.class.getName().equals(i.getComponent().getClassName())) service.onStartCommand(i, 0, 1);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void widgetShowsThePlayingSongAndItsButtonsControlPlayback() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // Two instances of different providers are created so every update can be checked on both
        // layouts.
        int small = widgets.createWidget(SmallWidgetProvider.class, R.layout.small_widget);
        int dark = widgets.createWidget(SmallDarkWidgetProvider.class, R.layout.small_dark_widget);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 72);
        manager.updateAppWidgetOptions(small, size);
        shadowOf(Looper.getMainLooper()).idle();

        // idle: the buttons open the app
        Intent opened = click(widgets.getViewFor(small), R.id.button_playpause);
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("", text(widgets.getViewFor(small)));
        waitFor("the default artwork", () -> BaseWidgetProvider.artworkCache != null
                && artwork(widgets.getViewFor(small)) == BaseWidgetProvider.artworkCache[0]);

        BasePlayerActivity activity = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MediaSessionConnection.getInstance().getTransportControls().setRepeatMode(2);
        // Both songs are queued by media id in Alpha, Beta order through a player activity, the
        // same call the screens use to start playback.
        activity.playItemIds(new long[]{MediaStoreHelper.getMediaIdForPath(app, new File(music, "Alpha.wav").getPath()),
                MediaStoreHelper.getMediaIdForPath(app, new File(music, "Beta.wav").getPath())}, NGMediaStore.Media.contentUri);
        // the song's own artwork (not the default) beside its title and artist
        waitFor("the widgets to show the song", () -> text(widgets.getViewFor(small)).equals(title(service) + " - The Band")
                && text(widgets.getViewFor(dark)).equals(title(service) + " - The Band")
                && artwork(widgets.getViewFor(small)) != null && artwork(widgets.getViewFor(small)) != BaseWidgetProvider.artworkCache[0]);

        // The title is captured before next is pressed on the dark widget, so the change is
        // detected by comparison and the small widget must follow it.
        String first = title(service);
        click(widgets.getViewFor(dark), R.id.button_next);
        waitFor("next from the widget", () -> !first.equals(title(service))
                && text(widgets.getViewFor(small)).startsWith(title(service) + " - "));
        waitFor("playing", () -> service.playState == AudioPlayerService.PlayState.Playing);
        // Pause is confirmed in the service and in the small widget's play icon, since the icon
        // redraw comes after the state change.
        click(widgets.getViewFor(small), R.id.button_playpause);
        waitFor("paused from the widget", () -> !service.isPlayRequested()
                && icon(widgets.getViewFor(small), R.id.button_playpause) == R.drawable.ic_play_arrow_black_36dp);
        click(widgets.getViewFor(small), R.id.button_playpause);
        waitFor("playing from the widget", () -> service.isPlayRequested());
        click(widgets.getViewFor(small), R.id.button_shuffle);
        waitFor("shuffle from the widget", () -> service.getCurrentQueue().isShuffleEnabled()
                && icon(widgets.getViewFor(small), R.id.button_shuffle) == R.drawable.button_shuffle_on);
        // the artwork opens the player screen
        Intent player = click(widgets.getViewFor(small), R.id.artwork);
        assertEquals("com.valreVel.cloudPlayer.PUI", player.getAction());
        assertEquals(AlbumsActivity.class.getName(), player.getComponent().getClassName());

        // emptying the play queue (as its panel's remove does, one song at a time) ends playback: the widgets go idle again
        ((ArrayPlayQueue) service.getCurrentQueue()).removeItem(0);
        waitFor("the song left", () -> service.playState == AudioPlayerService.PlayState.Playing && title(service).equals(
                service.getCurrentQueue().getCurrentItem().getMetadata().getString("android.media.metadata.TITLE")));
        ((ArrayPlayQueue) service.getCurrentQueue()).removeItem(0);
        waitFor("idle widgets", () -> text(widgets.getViewFor(dark)).isEmpty() && text(widgets.getViewFor(small)).isEmpty());
        // Once idle again, the next button opens HomeActivity, just as play/pause did before
        // anything played.
        assertEquals(HomeActivity.class.getName(), click(widgets.getViewFor(dark), R.id.button_next).getComponent().getClassName());
    }
}
