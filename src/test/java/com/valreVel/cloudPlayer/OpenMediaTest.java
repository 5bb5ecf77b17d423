package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import unnamed.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Another app's ACTION_VIEW on an audio file reaches the app and plays the file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OpenMediaTest {
    @Before
    public void setUp() {
        TestMedia.forgetDatabase();
    }

    @Test
    public void viewAudioFilePlaysIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = AppHost.bindPlayerService(app);
        SettingsStore.putBoolean(app, "FirstLaunchDisplayed", true);
        File song = TestMedia.wav(new File(app.getFilesDir(), "Shared/Tune.wav"), 20000,
                new TestMedia.Tags("Tune", "Someone", "Shared", "Pop", "Nobody", 1, 2020));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/wav");
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);

        openAndAwaitPlaying(app, service, view.setClassName(app, target.activityInfo.name), "Tune");
    }

    /** A file offered as a content uri "/file/<path>" plays, a '#' in its name and all. */
    @Test
    public void viewFileContentUriWithHashInTheNamePlaysIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = AppHost.bindPlayerService(app);
        SettingsStore.putBoolean(app, "FirstLaunchDisplayed", true);
        File song = TestMedia.wav(new File(app.getFilesDir(), "Shared/track #1.wav"), 20000,
                new TestMedia.Tags("Track One", "Someone", "Shared", "Pop", "Nobody", 1, 2020));
        Uri uri = new Uri.Builder().scheme("content").authority("com.example.files").path("/file" + song.getPath()).build();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/wav");
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);

        openAndAwaitPlaying(app, service, view.setClassName(app, target.activityInfo.name), "Track One");
    }

    /** Starts the resolved activity with the intent, then the screen it opens; waits for the title to play. */
    private static void openAndAwaitPlaying(Application app, AudioPlayerService service, Intent view, String title) throws Exception {
        Robolectric.buildActivity(HomeActivity.class, view).setup();
        Intent screen = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
        // (the position shows it played)
        PlaybackServiceTest.waitFor("the file to play", () -> title.equals(PlaybackServiceTest.title(service))
                && service.computeCurrentPosition() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
