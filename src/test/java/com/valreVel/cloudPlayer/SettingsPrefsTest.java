/*
 * Robolectric tests for the settings preferences, with the static helpers that SettingsActionsTest
 * also uses: idle, fragment, pick, nextStarted and clickPositive. A test writes a value, builds
 * SettingsActivity and checks the widget shows it, then changes it the way the UI would. It checks
 * the stored value through SettingsUtils and its effect elsewhere: the screen HomeActivity starts,
 * the drawer items, the theme colour and the albums grid span. The gated preferences are tried
 * before and after TestPaid.setPaid: first they must open StoreActivity and keep the old value,
 * then they must store the change.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.valreVel.cloudPlayerPro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each preference shows its stored value, a change is stored and takes effect; gated ones open the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsPrefsTest {
    /**
     * The application whose settings store and started-activity queue every test reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper. Dialogs, fragment transactions, recreation and
     * posted work only happen then, so each UI action is followed by this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first SettingsFragment attached to the activity, or throws AssertionError if
     * there is none.
     */
    static SettingsActivity.SettingsFragment fragment(SettingsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsActivity.SettingsFragment) return (SettingsActivity.SettingsFragment) f;
        }
        throw new AssertionError("no settings fragment");
    }

    /** What the list dialog does when an entry is picked. */
    static void pick(Preference preference, Object value) {
        // callChangeListener runs the preference's listener; a false answer, as from a gated
        // preference that opens the store, leaves the value unset. Only ListPreference, which
        // takes a String, and MultiSelectListPreference, which takes a Set<String>, are handled;
        // any other preference fails the cast. The idle() afterwards lets posted effects such as
        // recreation run.
        if (preference.callChangeListener(value)) {
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue((String) value);
            else ((MultiSelectListPreference) preference).setValues((Set<String>) value);
        }
        idle();
    }

    /**
     * Takes the next started activity off the shadow queue and returns its class name, or null
     * when the queue is empty. Each call consumes one entry.
     */
    static String nextStarted(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void storedValuesShownChangesStoredAndApplied() {
        // Stored before the activity is built, so the checked state can only come from storage.
        SettingsUtils.setPortraitLock(app, true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsActivity.SettingsFragment settings = fragment(controller.get());
        assertTrue(((TwoStatePreference) settings.findPreference("portrait_lock")).isChecked());
        TwoStatePreference shuffle = settings.findPreference("remember_shuffle");
        assertFalse(shuffle.isChecked());
        // A click on a two-state preference toggles and stores it at once, with no idle() needed.
        shuffle.performClick();
        assertTrue(SettingsUtils.isRememberShuffle(app));

        pick(settings.findPreference("default_screen"), "songs");
        assertEquals("songs", SettingsUtils.getDefaultScreen(app));
        // A copy of the set without "genres" is picked, so the remaining screens stay enabled.
        Set<String> screens = SettingsUtils.getEnabledScreens(app);
        screens.remove("genres");
        pick(settings.findPreference("configure_nav"), new HashSet<>(screens));
        assertFalse(SettingsUtils.getEnabledScreens(app).contains("genres"));

        // Shown again with the new values.
        SettingsActivity.SettingsFragment again = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // A second, fresh activity reads the stored values back.
        assertEquals("songs", ((ListPreference) again.findPreference("default_screen")).getValue());
        assertFalse(((MultiSelectListPreference) again.findPreference("configure_nav")).getValues().contains("genres"));
        assertTrue(((TwoStatePreference) again.findPreference("remember_shuffle")).isChecked());

        // Effect: the start opens the chosen screen, whose drawer leaves out the hidden one.
        shadowOf(app).clearNextStartedActivities();
        // Stores the first-launch flag before HomeActivity is built; the test then expects
        // HomeActivity to start SongsActivity, the chosen default screen.
        SettingsStore_firstLaunchDone();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(SongsActivity.class.getName(), nextStarted(app));
        AppHost.bindPlayerService(app);
        SongsActivity songs = Robolectric.buildActivity(SongsActivity.class).setup().get();
        idle();
        // Only the hidden screen leaves the drawer; albums stays visible.
        assertFalse(songs.navigationView.getMenu().findItem(R.id.nav_genres).isVisible());
        assertTrue(songs.navigationView.getMenu().findItem(R.id.nav_albums).isVisible());
    }

    /**
     * Writes the "FirstLaunchDisplayed" flag straight into the settings store.
     */
    private void SettingsStore_firstLaunchDone() {
        unnamed.SettingsStore.putBoolean(app, "FirstLaunchDisplayed", true);
    }

    /** A stored default screen left out of the unpaid list (videos) shows the first screen instead. */
    @Test
    public void defaultScreenOutsideTheUnpaidListShowsTheFirst() {
        // Written straight to the store, past the preference, as a value the unpaid list lacks.
        unnamed.SettingsStore.putString(app, "DefaultScreen", "videos");
        SettingsActivity.SettingsFragment settings = fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        idle();
        ListPreference defaultScreen = settings.findPreference("default_screen");
        // The title shows the first available screen, and the value falls back to "albums".
        assertEquals(app.getString(R.string.default_screen_title) + ": " + SettingsUtils.getAvailableScreens(app)[0],
                defaultScreen.getTitle().toString());
        assertEquals("albums", defaultScreen.getValue());
    }

    @Test
    public void themeChangeRecreatesScreenInNewTheme() {
        // The controller is kept because recreation swaps the activity it holds; controller.get()
        // then returns the new instance.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        SettingsActivity before = controller.get();
        // The default theme's containerBackground resolves to opaque white, and dark's below to
        // 0xFF121212.
        assertEquals(0xFFFFFFFF, background(before));
        // Picking the theme stores it and recreates the activity, which idle() inside pick() lets
        // happen.
        pick(fragment(before).findPreference("app_theme"), "dark");
        assertEquals("dark", SettingsUtils.getAppTheme(app));
        SettingsActivity after = controller.get();
        assertNotSame(before, after);
        assertEquals(0xFF121212, background(after));
    }

    /**
     * Resolves containerBackground in the activity's theme, following references, and returns the
     * resolved data, which for a colour attribute is its ARGB value.
     */
    private static int background(SettingsActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.containerBackground, value, true);
        return value.data;
    }

    @Test
    public void gatedPreferencesOpenStoreUntilPaid() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsActivity.SettingsFragment settings = fragment(activity);
        // Cleared so nextStarted only sees activities started by this test's clicks.
        shadowOf(app).clearNextStartedActivities();

        TwoStatePreference flatGrid = settings.findPreference("flat_grid");
        // A gated switch turns back off, stores nothing and opens the store.
        flatGrid.performClick();
        idle();
        assertFalse(flatGrid.isChecked());
        assertFalse(SettingsUtils.isFlatGrid(app));
        assertEquals(StoreActivity.class.getName(), nextStarted(app));
        // Themes other than light and dark are gated too.
        pick(settings.findPreference("app_theme"), "red");
        // "red" is gated, so the theme stays at "light".
        assertEquals("light", SettingsUtils.getAppTheme(app));
        assertEquals(StoreActivity.class.getName(), nextStarted(app));
        // The grid columns dialog offers the store instead of saving.
        int columns = SettingsUtils.getGridColumns(app);
        settings.findPreference("grid_columns").performClick();
        idle();
        clickPositive(activity, "GridColumnsDialog");
        assertEquals(StoreActivity.class.getName(), nextStarted(app));
        assertEquals(columns, SettingsUtils.getGridColumns(app));

        // From here the same actions take effect and no store screen opens.
        TestPaid.setPaid(app);
        flatGrid.performClick();
        assertTrue(flatGrid.isChecked());
        assertTrue(SettingsUtils.isFlatGrid(app));
        settings.findPreference("grid_columns").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GridColumnsDialog")).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker_p)).setValue(4);
        ((NumberPicker) dialog.findViewById(R.id.number_picker_l)).setValue(7);
        // The two pickers set the portrait count (4) and the landscape count (7), checked just
        // below.
        clickPositive(activity, "GridColumnsDialog");
        assertNull(nextStarted(app));
        assertEquals(4, SettingsUtils.getGridColumns(app));
        assertEquals(7, SettingsUtils.getLandscapeGridColumns(app));
        // The albums grid takes the new column count.
        AppHost.bindPlayerService(app);
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        idle();
        androidx.recyclerview.widget.RecyclerView grid = findGrid(albums.getWindow().getDecorView());
        // The test runs in portrait (360 by 640 dp), so the span is the portrait count, 4.
        assertEquals(4, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * Depth-first search of the view tree for the first RecyclerView laid out by a
     * GridLayoutManager; null if there is none.
     */
    private static androidx.recyclerview.widget.RecyclerView findGrid(android.view.View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView
                && ((androidx.recyclerview.widget.RecyclerView) view).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Presses the positive button of the dialog held by the fragment with this tag, then drains
     * the looper so the click's work runs. A missing fragment throws NullPointerException.
     */
    static void clickPositive(androidx.fragment.app.FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
