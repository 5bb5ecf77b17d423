/*
 * Runs the app under Robolectric as a start command, not as an assertion. start() gives the device
 * an id, binds the player service and starts two local directory servers. Their URLs are written
 * into settings before run() builds the first activity. run() builds the start intent, follows
 * each explicit activity launch for at most five hops, then prints the texts of the last screen
 * and writes it as a PNG. The try-with-resources keeps both servers running until run() returns or
 * throws.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: surefire leaves it out unless asked for by name). Boots the real
 * Application from the manifest, launches the launcher activity (or -Dstart.activity=CLASS, with
 * -Dstart.data=URI and -Dstart.action=ACTION), follows the activities it opens, then prints the
 * texts of the visible views and saves a screenshot to target/screen.png.
 *
 *   mvn -q test -Dtest=StartApp [-Dstart.activity=com.valreVel.cloudPlayer.SettingsActivity]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // a device has an ANDROID_ID (Robolectric leaves it unset; signing in keys the device by it)
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3b8e51d07a2c9f64");
        AppHost.bindPlayerService(RuntimeEnvironment.getApplication());
        // The podcast directory and radio directory stand-ins, for the run's lifetime.
        try (stubs.server.PodcastStandInServer podcasts = new stubs.server.PodcastStandInServer();
             stubs.server.RadioStandInServer radio = new stubs.server.RadioStandInServer()) {
            // Servers are filled and their URLs saved before any screen starts, so the first loads
            // already reach them.
            podcasts.addSamples();
            radio.addSamples();
            unnamed.SettingsStore.putString(context, "PodcastDirectoryUrl", podcasts.getDirectoryUrl());
            unnamed.SettingsStore.putString(context, "RadioDirectoryUrl", radio.getBaseUrl());
            run(context);
        }
    }

    private void run(android.content.Context context) throws Exception {
        Intent intent;
        // An empty property, including an unset one, selects the launcher intent.
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            // Returns null when the manifest has no launcher activity for this package, hence the
            // check below.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("the manifest declares no launcher activity");
            }
        } else {
            // The class name is not checked here; Class.forName in the loop fails if it does not
            // exist or is not an Activity.
            intent = new Intent().setClassName(context, name);
        }
        // Action and data apply to either kind of intent.
        if (!System.getProperty("start.action", "").isEmpty()) {
            intent.setAction(System.getProperty("start.action"));
        }
        if (!System.getProperty("start.data", "").isEmpty()) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        Activity activity = null;
        // Each hop builds the activity the previous one started. The loop stops after five hops or
        // when nothing else was started. Example: a launcher that opens AlbumsActivity takes two
        // hops and leaves activity as AlbumsActivity.
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== start " + cls.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // idle() runs what is due now; settle() then gives background threads real time to
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            settle();
            activity = controller.get();
            // The next activity the application was asked to start; null ends the loop.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component, such as an implicit view intent, cannot be built
            // here, so it is only printed.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("== opens " + intent);
                intent = null;
            }
        }
        if (activity == null) {
            return;
        }
        System.out.println("== screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // 720 x 1280 px is the 360 x 640 dp screen of @Config at xhdpi (2 px per dp); measure and
        // layout must run before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // With NATIVE graphics mode, drawing into this bitmap renders real pixels.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; FileOutputStream throws if
        // target/ does not exist.
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    /** Lets background loads (loaders, stand-in servers) deliver to the main looper: up to ~2 s. */
    private static void settle() throws InterruptedException {
        // 20 rounds: the real 100 ms sleep lets other threads work, and idleFor advances the
        // looper clock by the same 100 ms.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /**
     * Walks the tree depth first. An invisible view and its whole subtree are skipped. A TextView
     * with text prints that text; any other view, including an empty TextView, prints its content
     * description if it has one. A ViewGroup's children are visited either way.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
