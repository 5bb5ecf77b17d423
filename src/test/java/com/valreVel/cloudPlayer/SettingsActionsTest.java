/*
 * Robolectric tests for the settings rows that start an action rather than store a value: sending
 * logs, the about dialog with its legal link, and the banned folders list. Each test builds
 * SettingsActivity, clicks a row found through the shared fragment() helper, drains the main
 * looper with idle(), and presses dialog buttons looked up by fragment tag. Results are read from
 * the intents the shadow application records as started and from the stored settings. The looper,
 * fragment, pick and dialog-button helpers come from SettingsPrefsTest.
 */
package com.valreVel.cloudPlayer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valreVel.providers.MediaStoreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.SettingsStore;

import static com.valreVel.cloudPlayer.SettingsPrefsTest.clickPositive;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.fragment;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.idle;
import static com.valreVel.cloudPlayer.SettingsPrefsTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send logs, about and legal, banned folders (storage volume: Robolectric offers one volume, so the row is hidden). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsActionsTest {
    /**
     * The activities built here run on this application, so the intents they start are queued on
     * its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Finds the dialog fragment by tag and fails with the tag as the message if none is attached.
     * The AlertDialog is only there once the fragment has been shown, so callers run idle() after
     * the click that opens it.
     */
    private static AlertDialog dialog(SettingsActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void sendLogsMailsTheAppLogFiles() throws Exception {
        // This line is written before the activity exists and is searched for later in the
        // attached log files.
        Logger.info("SettingsActionsTest", "a line for the support mail");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Empties the started-activity queue, so the first intent found after the clicks is the
        // mail.
        shadowOf(app).clearNextStartedActivities();
        fragment(activity).findPreference("send_logs").performClick();
        idle();
        // Two dialogs in turn: the first one's positive button opens the prompt, whose text field
        // holds the problem description sent as the mail body.
        clickPositive(activity, "SendLogsDialog");
        EditText text = dialog(activity, "SendLogsPromptDialog").findViewById(com.valreVel.cloudPlayerPro.R.id.edittext);
        text.setText("Playback stops after the second song");
        idle();
        clickPositive(activity, "SendLogsPromptDialog");

        // The mail intent may only be started some time after the click. The loop sleeps and
        // drains the looper up to 100 times at 20 ms each, about 2 seconds, and the assert below
        // fails on null if nothing came.
        Intent mail = null;
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(20);
            idle();
            mail = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Playback stops after the second song", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Attachments can include files other than logs; only the ones ending in ".log" are read
        // back.
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String logs = "";
        for (Uri uri : files) {
            // Every attachment must be served by the app's own provider, whose authority is the
            // package name plus ".provider".
            assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
            if (uri.getPath().endsWith(".log")) {
                // the provider's "logs" path is <files root>/logs
                File file = new File(new File(FileUtils.getFilesRoot(app), "logs"), uri.getLastPathSegment());
                try (InputStream in = new FileInputStream(file)) {
                    logs += FileUtils.readAll(in);
                }
            }
        }
        // The collected text is the failure message, so a miss shows what the logs did hold.
        assertTrue(logs, logs.contains("a line for the support mail"));
    }

    @Test
    public void aboutShowsNoticesAndLegalOpensThePage() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The about row's title is built from the app name resource.
        assertEquals("About " + app.getString(com.valreVel.cloudPlayerPro.R.string.app_name), String.valueOf(fragment(activity).findPreference("about").getTitle()));
        fragment(activity).findPreference("about").performClick();
        idle();
        String notices;
        // The asset is trimmed because only its content has to appear somewhere inside the
        // dialog's message.
        try (InputStream in = app.getAssets().open("notices.txt")) {
            notices = FileUtils.readAll(in).trim();
        }
        TextView message = dialog(activity, "AboutDialog").findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(notices));
        // Cleared so the next started activity is the one the positive button opens.
        shadowOf(app).clearNextStartedActivities();
        clickPositive(activity, "AboutDialog");
        Intent legal = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertTrue(legal.getDataString().contains("/legal"));
    }

    @Test
    public void bannedFoldersListedAndPickedOnesUnbanned() {
        // Stored before the activity is built, so the row is created with these two entries.
        SettingsStore.putStringSet(app, "BannedFolders", new HashSet<>(Arrays.asList("/music/a", "/music/b")));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        androidx.preference.MultiSelectListPreference banned = fragment(activity).findPreference("banned_folders");
        assertEquals(Arrays.asList("/music/a", "/music/b"), Arrays.asList(banned.getEntryValues()));
        // Picking a folder unbans it: choosing "/music/a" leaves only "/music/b" banned, and the
        // second pick leaves none, after which the row is removed.
        pick(banned, new HashSet<>(Collections.singleton("/music/a")));
        assertArrayEquals(new String[]{"/music/b"}, MediaStoreHelper.getBannedFolders(app));
        pick(banned, new HashSet<>(Collections.singleton("/music/b")));
        assertEquals(0, MediaStoreHelper.getBannedFolders(app).length);
        // nothing left to list: the row goes away
        assertNull(fragment(activity).findPreference("banned_folders"));
    }
}
