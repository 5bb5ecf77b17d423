/*
 * Runs the settings screen: the activity hosts a preference fragment whose change and click
 * handlers save values through SettingsUtils. Premium-only choices are gated by PremiumUtils
 * checks, which open StoreActivity or start a purchase instead of saving. Longer work is handed
 * back to the activity, which owns the confirmation dialogs, cloud-account linking and runtime
 * permission requests. Each small AlertDialogFragment subclass calls back into the activity from
 * its positive button. Multi-step jobs such as sending logs and cleaning up missing media pass
 * through handleUiMessage as numbered messages: the first pass gathers data and reposts it under
 * the same code. Account linking resumes in onActivityResult or onResume, depending on the
 * provider.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.preference.NumberPickerPreference;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGMediaStore.Media;
import com.valreVel.providers.NGMediaStore.SourceType;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.sync.AuthUtils;
import com.valreVel.sync.SyncService;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import unnamed.ConnectivityUtils;
import unnamed.FileExtensions;
import unnamed.FileUtils;
import unnamed.FormatUtils;
import unnamed.GoogleDriveClient;
import unnamed.InstallInfo;
import unnamed.IoUtils;
import unnamed.NumberPickerDialogFragment;
import unnamed.PremiumUtils;
import unnamed.QueryIds;
import unnamed.AlertDialogFragment;
import unnamed.BackgroundExecutor;
import unnamed.SettingsStore;

/**
 * Keeps the fragment in R.id.main_container and is the callback target for the dialog classes
 * below. Those that cast getActivity() to this type must be shown from this activity, or the cast
 * fails.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Log tag shared by the activity, SettingsFragment and DropboxAccountTask.
     */
    private static final String TAG = "SettingsActivity";

    /**
     * Shown by showAboutDialog with its positive button labelled legal; that button opens the
     * legal page in a browsable activity.
     */
    public static class LegalDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            // A null activity means the dialog is no longer attached to its host; returning here
            // avoids using a missing activity.
            if (activity == null) return;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // CATEGORY_BROWSABLE limits the target to activities that accept being opened from a
            // web link, such as a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("http://www.company.example/legal/"));
            activity.startActivity(intent);
        }
    }

    /**
     * Confirms deleting library rows whose local files no longer exist; showCleanupDialog stores
     * the row ids under "MediaIds" before showing it.
     */
    public static class CleanupDialog extends AlertDialogFragment {
        @SuppressWarnings("unchecked")
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;

            // The ids come back from the fragment's stored arguments rather than a field, so they
            // are still there if the dialog is recreated. The raw ArrayList cast is why the
            // unchecked warning is suppressed.
            ArrayList ids = (ArrayList) getSerializable("MediaIds");
            // Code 1004 matches the case in handleUiMessage that turns each id into one delete
            // operation and applies them all in a single batch.
            activity.sendBackgroundMessageWithObject(1004, ids);
        }
    }

    /**
     * Confirms unlinking one cloud account; showUnlinkDialog puts the SourceType into the
     * arguments bundle before showing, and this reads it back.
     */
    public static class UnlinkCloudStorageDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            Bundle args = getArguments();
            SettingsActivity activity = (SettingsActivity) getActivity();
            // Without arguments there is no source type to unlink, so the click does nothing.
            if (activity == null || args == null) return;

            SourceType sourceType = (SourceType) args.getSerializable("SourceType");
            activity.unlinkCloudStorage(sourceType);
        }
    }

    /**
     * Edits portrait and landscape grid column counts. showGridColumnsDialog chooses the layout
     * and button label by premium access, and both callbacks here check access again on their own.
     */
    public static class GridColumnsDialog extends AlertDialogFragment {
        @Override public void onDialogCreated(Dialog dialog, View view) {
            NumberPicker pickerP = (NumberPicker) view.findViewById(R.id.number_picker_p);
            NumberPicker pickerL = (NumberPicker) view.findViewById(R.id.number_picker_l);
            Context appContext = pickerP.getContext().getApplicationContext();
            // Without access the pickers are shown disabled, so the current values can be seen but
            // not changed.
            boolean hasAccess = PremiumUtils.hasAnyAccess(appContext);

            // Portrait allows 1 to 6 columns and landscape 1 to 10; the saved values are loaded
            // into the pickers after the ranges are set.
            pickerP.setMinValue(1);
            pickerP.setMaxValue(6);
            pickerP.setValue(SettingsUtils.getPortraitGridColumns(appContext));
            pickerP.setEnabled(hasAccess);
            pickerP.clearFocus();

            pickerL.setMinValue(1);
            pickerL.setMaxValue(10);
            pickerL.setValue(SettingsUtils.getLandscapeGridColumns(appContext));
            pickerL.setEnabled(hasAccess);

            // prevent focus on the editing widgets
            view.requestFocus();
        }
        @Override public void onPositiveClicked() {
            FragmentActivity activity = getActivity();
            if (activity == null) return;
            Context appContext = activity.getApplicationContext();

            // Without access the positive button reads open_store, so it opens StoreActivity and
            // returns without saving anything.
            if (!PremiumUtils.hasAnyAccess(appContext)) {
                Intent intent = new Intent(appContext, StoreActivity.class);
                activity.startActivity(intent);
                return;
            }

            // Both picker values must be non-null, or nothing is saved; a single column count
            // never reaches setGridColumns on its own.
            Integer columnsP = getNumberPickerValue(R.id.number_picker_p);
            Integer columnsL = getNumberPickerValue(R.id.number_picker_l);
            if (columnsP != null && columnsL != null) {
                SettingsUtils.setGridColumns(appContext, columnsP, columnsL);
            }
        }
    }

    /**
     * Second step of turning cellular_data on: onPreferenceChange refuses the switch and shows
     * this dialog, and only its positive button saves the setting and checks the switch through
     * enableCellularData.
     */
    public static class CellularDataDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;
            activity.enableCellularData();
        }
    }

    /**
     * Second step of enabling playlist_autoimport; onPreferenceChange returns false and shows
     * this, and the positive button calls enablePlaylistAutoImport.
     */
    public static class PlaylistAutoImportDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;
            activity.enablePlaylistAutoImport();
        }
    }

    /**
     * Shown by setLocalMediaImport when local import is turned off; confirming broadcasts the
     * request to remove the imported local media.
     */
    public static class RemoveLocalMediaDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;
            activity.removeLocalMedia();
        }
    }

    /**
     * Confirms the reset offered by the "reset" preference; its positive button broadcasts the
     * database reset and clears saved view settings.
     */
    public static class ResetDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;
            Context appContext = activity.getApplicationContext();

            // Sent through LocalBroadcastManager, so only receivers registered inside this app
            // process get the reset request.
            Intent intent = new Intent("com.valreVel.action.RESET_DATABASE");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

            // Removes the saved sorting choices and list-view flags for the library screens, so
            // those screens no longer use the values chosen before the reset.
            SettingsStore.removeKeys(appContext, new String[] {
                "AlbumsSorting",
                "ArtistsSorting",
                "SongsSorting",
                "GenresSorting",
                "ComposersSorting",
                "AlbumsListView",
                "ArtistsListView",
            });

            // Records an analytics event for the reset, after the broadcast and key removal above.
            App.logEvent(appContext, "dt_reset");
        }
    }

    /**
     * First of two send-logs steps: OK here opens SendLogsPromptDialog, where the user types a
     * message.
     */
    public static class SendLogsDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;
            activity.showSendLogsPromptDialog();
        }
    }

    /**
     * Second send-logs step: its text field only accepts input of at least 16 characters, as set
     * by showSendLogsPromptDialog.
     */
    public static class SendLogsPromptDialog extends AlertDialogFragment {
        @Override public void onPositiveClicked() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return;
            // The typed text is posted under code 1001; handleUiMessage sees a String, collects
            // the log files, then reposts a Pair that reaches sendLogs.
            activity.postMessage(1001, getText(), true);
        }
    }

    /**
     * Builds the preference tree from R.xml.preferences, removes entries by build type and access,
     * and loads the current values. Changes go through onPreferenceChange, where false keeps the
     * old value, and clicks go through onPreferenceTreeClick. Both reach the activity by casting
     * getActivity().
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener {

        /**
         * Fetches the Dropbox account and space usage off the main thread, then writes "name (size
         * GB)" into the dropbox_account title and caches it.
         */
        public class DropboxAccountTask extends AsyncTask<DbxClientV2, Void, Pair<FullAccount, SpaceUsage>> {
            @Override public Pair<FullAccount, SpaceUsage> doInBackground(DbxClientV2... dbx) {
                // Get account and space usage information
                for (int i = 0; i < 2; i++) {
                    try {
                        // Both calls share one try block, so a failure in either one makes the
                        // next attempt repeat both.
                        FullAccount account = dbx[0].users().getCurrentAccount();
                        SpaceUsage space = dbx[0].users().getSpaceUsage();
                        return new Pair<>(account, space);
                    } catch (Exception ex) {
                        Log.e(TAG, "error getting dropbox account", ex);
                    }
                }
                return null;
            }
            @Override public void onPostExecute(Pair<FullAccount, SpaceUsage> result) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                // The title is left alone when the fragment has lost its activity or the account
                // lookup failed; a missing space usage still produces a title, with 0 GB.
                if (activity == null || result == null || result.first == null) return;

                SpaceUsage space = result.second;
                // Stays 0 when space usage is missing or the allocation is neither individual nor
                // team.
                long allocatedBytes = 0;
                if (space != null) {
                    SpaceAllocation spaceAllocation = space.getAllocation();
                    if (spaceAllocation.isIndividual()) {
                        allocatedBytes = spaceAllocation.getIndividualValue().getAllocated();
                    } else if (spaceAllocation.isTeam()) {
                        allocatedBytes = spaceAllocation.getTeamValue().getAllocated();
                    }
                }
                Context appContext = activity.getApplicationContext();
                Preference dropboxAccount = findPreference("dropbox_account");
                // Worked example: 2147483648 allocated bytes divided by 1.0737418E9 is about 2.0,
                // and %.0f rounds it, so the title reads "Display Name (2 GB)".
                String summary = String.format("%s (%.0f GB)",
                        result.first.getName().getDisplayName(), allocatedBytes / 1.0737418E9F);
                // Caching the summary lets updateDropboxPreference show it at once the next time,
                // before a new task has finished.
                SettingsUtils.setDropboxAccountName(appContext, summary);
                dropboxAccount.setTitle(summary);
            }
        }

        /**
         * Holds the task started by the last updateDropboxPreference call, so a newer update can
         * cancel it first.
         */
        public DropboxAccountTask dropboxTask = null;

        /**
         * Theme keys; onCreatePreferences and onPreferenceChange use indexOf on this list to index
         * R.array.Athemes, so both must list themes in the same order.
         */
        public List themeValues = null;
        /**
         * Screen tags from SettingsUtils.navTags; their index is used to pick the label from
         * getAvailableScreens, so the two arrays must stay aligned.
         */
        public List screenValues = null;
        /**
         * Kept after lookup so updateCloudStorageCategory can remove cloud_scan from its category
         * and add it back as accounts are linked and unlinked.
         */
        public Preference cloudScanPreference = null;
        /**
         * Null in the pro build, because the airsync category is removed before this is looked up;
         * updateAirSyncPasscode checks for that.
         */
        public Preference airSyncPasscodePreference = null;

        /**
         * Sets a "Linked" extra that onPreferenceTreeClick reads to choose between unlinking and
         * linking, and that updateCloudStorageCategory reads to decide whether cloud_scan is
         * shown.
         */
        public void updateDropboxPreference(Context appContext) {
            DbxClientV2 client = SettingsUtils.getDropboxClient(appContext);
            boolean linked = client != null;

            Preference dropboxAccount = findPreference("dropbox_account");
            dropboxAccount.getExtras().putBoolean("Linked", linked);
            dropboxAccount.setTitle(R.string.dropbox);
            dropboxAccount.setSummary(linked ? R.string.dropbox_remove : R.string.dropbox_add);
            if (linked) {
                String accountName = SettingsUtils.getDropboxAccountName(appContext);
                // The summary cached by an earlier DropboxAccountTask is shown right away; the new
                // task replaces it when it finishes.
                if (accountName != null) dropboxAccount.setTitle(accountName);

                // Update dropbox account info in background
                if (dropboxTask != null) {
                    // cancel(true) makes AsyncTask skip onPostExecute for the old task, so an
                    // older result cannot overwrite a newer title.
                    dropboxTask.cancel(true);
                }
                dropboxTask = new DropboxAccountTask();
                dropboxTask.execute(client);
            }

            // Runs after the "Linked" extra is set, so the cloud-scan visibility reflects the new
            // link state.
            updateCloudStorageCategory();
        }

        /**
         * Puts the current passcode into the airsync_passcode title through the
         * airsync_passcode_title format; the preference can only be used with airsync access.
         */
        public final void updateAirSyncPasscode(Context appContext) {
            if (airSyncPasscodePreference == null) return;
            airSyncPasscodePreference.setEnabled(PremiumUtils.hasAirsyncAccess(appContext));

            // Read again on each call, so after the click handler clears the auth state the title
            // shows whatever passcode AuthUtils now reports.
            int passcode = AuthUtils.getPasscode(appContext);
            String title = String.format(getString(R.string.airsync_passcode_title), passcode);
            airSyncPasscodePreference.setTitle(title);
        }

        /**
         * Only removes the gdpr preference and never adds it back, so once hidden it stays hidden
         * until the fragment builds its preferences again.
         */
        public final void hideGdprPreference(Context appContext) {
            // keep the consent option only for non-subscribers whose consent status is 3
            ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(appContext);
            boolean hasSubscription = PremiumUtils.hasAnySubscription(appContext);
            boolean hideGDPR = hasSubscription || consentInfo.getConsentStatus() != 3;
            if (hideGDPR) {
                PreferenceCategory advanced = (PreferenceCategory) findPreference("advanced");
                Preference gdpr = findPreference("gdpr");
                // The null checks make repeat calls harmless: after the first removal
                // findPreference("gdpr") returns null and nothing happens.
                if (advanced != null && gdpr != null) {
                    advanced.removePreference(gdpr);
                }
            }
        }

        /**
         * Static entry point the activity uses from onPurchasesProcessed, where a new subscription
         * may now hide the consent option.
         */
        public static void updateGdprPreference(SettingsFragment o, Context appContext) {
            o.hideGdprPreference(appContext);
        }

        /**
         * Labels a path internal when "0/" appears anywhere in it, otherwise external, and appends
         * its total size. Example: a path containing "/0/" with 64424509440 total bytes gives the
         * internal label followed by " (60 GB)".
         */
        public static String formatStorageVolume(final Context appContext, final String path) {
            int volumeResId = R.string.storage_volume_external;
            if (path.indexOf("0/") != -1) {
                volumeResId = R.string.storage_volume_internal;
            }
            return String.format("%s (%.0f GB)",
                    appContext.getString(volumeResId),
                    FileExtensions.getTotalBytes(path) / 1.0737418E9F);
        }

        /**
         * Google Drive version of the account preference update. It returns early when
         * onCreatePreferences removed the preference; when linked, it fetches the display name and
         * total space in the background and then retitles the preference.
         */
        public void updateGoogleDrivePreference(final Context appContext) {
            boolean linked = SettingsUtils.isGoogleDriveLinked(appContext);
            final Preference googledrivePreference = findPreference("googledrive_account");
            if (googledrivePreference == null) return;
            googledrivePreference.getExtras().putBoolean("Linked", linked);

            googledrivePreference.setTitle(R.string.googledrive);
            googledrivePreference.setSummary(linked ? R.string.googledrive_remove : R.string.googledrive_add);
            if (linked) {
                String accountName = SettingsUtils.getGoogleDriveAccountName(appContext);
                if (accountName != null) googledrivePreference.setTitle(accountName);

                GoogleDriveClient gdriveClient = SettingsUtils.getGoogleDriveClient(appContext);
                gdriveClient.fetchAbout(new GoogleDriveClient.AboutCallback() {
                    @Override public void onSuccess(GoogleDriveClient.DriveAbout about) {
                        // The preference is looked up again by key when the callback runs, rather
                        // than reusing the reference captured above.
                        Preference pref = findPreference("googledrive_account");
                        String summary = String.format("%s (%.0f GB)",
                                about.displayName, about.totalSpace / 1.0737418E9F);
                        // Cached so the next visit shows the name and size before fetchAbout
                        // answers again.
                        SettingsUtils.setGoogleDriveAccountName(appContext, summary);
                        pref.setTitle(summary);
                    }
                    @Override public void onError() {
                        Log.e(TAG, "error getting google drive about");
                    }
                });
            }

            updateCloudStorageCategory();
        }

        /**
         * OneDrive version of the account preference update; unlike the Google Drive one, the
         * callback retitles the preference reference captured here.
         */
        public void updateOneDrivePreference(final Context appContext) {
            boolean linked = SettingsUtils.isOneDriveLinked(appContext);
            final Preference onedrivePreference = findPreference("onedrive_account");
            onedrivePreference.getExtras().putBoolean("Linked", linked);

            onedrivePreference.setTitle(R.string.onedrive);
            onedrivePreference.setSummary(linked ? R.string.onedrive_remove : R.string.onedrive_add);
            if (linked) {
                String accountName = SettingsUtils.getOneDriveAccountName(appContext);
                if (accountName != null) onedrivePreference.setTitle(accountName);

                OneDriveClient onedriveClient = SettingsUtils.getOneDriveClient(appContext);
                // The title set here may come from an earlier visit's cache until fetchDriveInfo
                // succeeds; an error only logs and keeps that title.
                onedriveClient.fetchDriveInfo(new OneDriveClient.DriveInfoCallback() {
                    @Override public void onSuccess(OneDriveClient.DriveInfo info) {
                        String summary = String.format("%s (%.0f GB)",
                                info.displayName, info.totalSpace / 1.0737418E9F);
                        SettingsUtils.setOneDriveAccountName(appContext, summary);
                        onedrivePreference.setTitle(summary);
                    }
                    @Override public void onError() {
                        Log.e(TAG, "error getting onedrive info");
                    }
                });
            }

            updateCloudStorageCategory();
        }

        /**
         * One linked account is enough to show cloud_scan; account preferences removed from the
         * tree return null and count as unlinked.
         */
        public final void updateCloudStorageCategory() {
            // check if any cloud storage linked
            String[] cloudPrefs = new String[] { "dropbox_account", "onedrive_account", "googledrive_account" };
            boolean anyLinked = false;
            for (String cloudPref : cloudPrefs) {
                Preference preference = findPreference(cloudPref);
                if (preference == null) continue;
                anyLinked = anyLinked || preference.getExtras().getBoolean("Linked", false);
            }
            // show cloud scan only when an account is linked
            PreferenceCategory cloudCategory = (PreferenceCategory) findPreference("cloud_storage");
            if (!anyLinked) {
                // Example: Dropbox unlinked and OneDrive linked gives anyLinked true, so
                // cloud_scan is placed in the cloud_storage category.
                cloudCategory.removePreference(cloudScanPreference);
            } else {
                cloudCategory.addPreference(cloudScanPreference);
            }
        }

        /**
         * Refreshes the passcode preference's enabled state on each resume, since airsync access
         * can change while the user is elsewhere, such as in StoreActivity.
         */
        @Override public void onResume() {
            super.onResume();

            // Only the classic build keeps the airsync category; elsewhere
            // airSyncPasscodePreference is null.
            if (App.isClassicBuild) {
                Context context = getActivity();
                if (context != null) {
                    Context appContext = context.getApplicationContext();
                    airSyncPasscodePreference.setEnabled(PremiumUtils.hasAirsyncAccess(appContext));
                }
            }
        }

        /**
         * Returning true lets the preference save newValue and update its widget; false keeps the
         * old value. Several branches return false after opening a dialog, the store, a purchase
         * or a permission request, and the later confirmation saves the value and checks the
         * switch directly.
         */
        @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return false;
            Context appContext = activity.getApplicationContext();
            Resources res = appContext.getResources();
            String key = preference.getKey();

            // Do preference specific stuff (including user confirmation) here
            if ("airsync_enabled".equals(key)) {
                // Two-state preferences deliver a Boolean; this branch starts or stops the sync
                // service to match.
                boolean enabled = ((Boolean) newValue).booleanValue();
                // Enabling without airsync access opens the store and leaves the switch off;
                // turning it off is never blocked.
                if (enabled && !PremiumUtils.hasAirsyncAccess(appContext)) {
                    StoreActivity.companion.launch(activity);
                    return false;
                }
                SettingsUtils.setAirSyncEnabled(appContext, enabled);
                if (enabled) {
                    SyncService.startSyncService(appContext);
                } else {
                    SyncService.stopSyncService(appContext);
                }
            } else if ("playlist_autoimport".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                // Enabling waits for PlaylistAutoImportDialog; disabling is saved at once.
                if (enabled) {
                    activity.showPlaylistAutoImportDialog();
                    return false;
                } else {
                    SettingsUtils.setPlaylistAutoImport(appContext, enabled);
                }
            } else if ("local_media_import".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                // When the permission is missing, requestStoragePermission asks for it and returns
                // false; a grant under the same code in onRequestPermissionsResult then calls
                // setLocalMediaImport(true).
                if (enabled && !activity.requestStoragePermission(327303732, true)) {
                    return false;
                }
                // setLocalMediaImport also checks the switch, toggles playlist_autoimport and
                // either starts a local scan or offers to remove imported media.
                activity.setLocalMediaImport(enabled);
            } else if ("cellular_data".equals(key)) {
                boolean allowed = ((Boolean) newValue).booleanValue();
                if (allowed) {
                    activity.showCellularDataDialog();
                    return false;
                } else {
                    // The cellular_data switch is backed by SettingsUtils' download-artwork value,
                    // which onCreatePreferences also reads to check the switch.
                    SettingsUtils.setDownloadArtwork(appContext, allowed);
                }
            } else if ("portrait_lock".equals(key)) {
                SettingsUtils.setPortraitLock(appContext, ((Boolean) newValue).booleanValue());
            } else if ("listview".equals(key)) {
                SettingsUtils.setDefaultToListView(appContext, ((Boolean) newValue).booleanValue());
            } else if ("lock_player".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                // Classic builds and switching the lock off need no access; only enabling it in
                // the pro build without access opens the store.
                if (App.isClassicBuild || !enabled || PremiumUtils.hasAnyAccess(appContext)) {
                    SettingsUtils.setLockPlayer(appContext, enabled);
                } else {
                    StoreActivity.companion.launch(activity);
                    return false;
                }
            } else if ("respect_audioducking".equals(key)) {
                SettingsUtils.setRespectAudioDucking(appContext, (Boolean) newValue);
            } else if ("respect_audiofocus".equals(key)) {
                SettingsUtils.setRespectAudioFocus(appContext, (Boolean) newValue);
            } else if ("lastfm_scrobble".equals(key)) {
                boolean lastfmScrobble = ((Boolean) newValue).booleanValue();
                SettingsUtils.setLastFmScrobble(appContext, lastfmScrobble);
                if (!lastfmScrobble) {
                    // send playback complete so Last.fm scrobbler stops
                    ComponentName scrobbler = AudioPlayerService.findScrobblerReceiver(appContext);
                    // The playback-complete broadcast is sent only when a scrobbler receiver is
                    // found, and it is addressed directly to that component.
                    if (scrobbler != null) {
                        Intent intent = new Intent("com.android.music.playbackcomplete");
                        intent.setComponent(scrobbler);
                        appContext.sendBroadcast(intent);
                    }
                }
            } else if ("headset_autoplay".equals(key)) {
                SettingsUtils.setHeadsetAutoplay(appContext, ((Boolean) newValue).booleanValue());
            } else if ("bluetooth_autoplay".equals(key)) {
                if (newValue == Boolean.TRUE) {
                    // Collects only the permissions still missing: READ_PHONE_STATE, plus
                    // BLUETOOTH_CONNECT on Android 12 (S) and later.
                    ArrayList<String> permsToRequest = new ArrayList<>();
                    if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        permsToRequest.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    if (VERSION.SDK_INT >= VERSION_CODES.S
                        && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        permsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
                    }
                    // If anything was requested the switch stays off; code 595739190 in
                    // onRequestPermissionsResult turns the setting on only when every requested
                    // permission was granted.
                    if (permsToRequest.size() != 0) {
                        activity.requestPermissions(permsToRequest.toArray(new String[permsToRequest.size()]),
                                595739190);
                        return false;
                    }
                }
                SettingsUtils.setBluetoothAutoplay(appContext, (Boolean) newValue);
            } else if ("bookmarking".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                SettingsUtils.setBookmarking(appContext, enabled);

                // The threshold can be edited only while bookmarking is on; onCreatePreferences
                // applies the same rule when the screen opens.
                Preference bookmarkThreshold = findPreference("bookmark_threshold");
                bookmarkThreshold.setEnabled(enabled);
            } else if ("bookmark_threshold".equals(key)) {
                // NumberPickerPreference delivers an Integer count of minutes, which is saved and
                // shown in the title through bookmark_threshold_named.
                Integer minutes = (Integer) newValue;
                SettingsUtils.setBookmarkThreshold(appContext, minutes);
                preference.setTitle(res.getString(R.string.bookmark_threshold_named, minutes));
            } else if ("app_theme".equals(key)) {
                String currentTheme = SettingsUtils.getAppTheme(appContext);
                // Picking the theme already in use does nothing and returns true.
                if (!currentTheme.equals(newValue)) {
                    // light and dark are free; any other theme key needs access, or the store
                    // opens and the old theme stays.
                    if ("light".equals(newValue) || "dark".equals(newValue)
                            || PremiumUtils.hasAnyAccess(appContext)) {
                        String[] themeNames = res.getStringArray(R.array.Athemes);
                        String newTheme = (String) newValue;
                        SettingsUtils.setAppTheme(appContext, newTheme);
                        // Example: newTheme "black" sits at index 2 of themeValues, so the title
                        // uses themeNames[2].
                        String themeName = themeNames[themeValues.indexOf(newTheme)];
                        preference.setTitle(res.getString(R.string.app_theme_title) + ": " + themeName);
                        // The theme is saved before recreate(), so the rebuilt activity starts
                        // with the new choice already stored.
                        activity.recreate();
                    } else {
                        StoreActivity.companion.launch(activity);
                        return false;
                    }
                }
            } else if ("default_screen".equals(key)) {
                // update the title
                String[] screenNames = SettingsUtils.getAvailableScreens(appContext);
                String newScreen = (String) newValue;
                SettingsUtils.setDefaultScreen(appContext, newScreen);
                // The label is taken at the tag's index in screenValues, so getAvailableScreens
                // must list screens in the same order as navTags.
                String screenName = screenNames[screenValues.indexOf(newScreen)];
                preference.setTitle(res.getString(R.string.default_screen_title) + ": " + screenName);
            } else if ("configure_nav".equals(key)) {
                SettingsUtils.setEnabledScreens(appContext, (Set) newValue);
            } else if ("storage_volume".equals(key)) {
                // The value is one of the external files directory paths that onCreatePreferences
                // set as entry values.
                String storageVolume = (String) newValue;
                String volume = formatStorageVolume(appContext, storageVolume);
                FileUtils.setStorageDir(appContext, new File(storageVolume));
                preference.setTitle(res.getString(R.string.storage_volume_title) + ": " + volume);
                // Classic builds post 1002 after the storage directory moves; its handler prepares
                // the airsync database and restarts the sync service if airsync is on.
                if (App.isClassicBuild) {
                    activity.postMessage(1002, null, true);
                }
            } else if ("banned_folders".equals(key)) {
                Set<String> entries = (Set<String>) newValue;
                // An empty selection is ignored: nothing is saved and no rescan starts.
                if (entries.size() > 0) {
                    MediaStoreHelper.setBannedFolders(appContext, entries);
                    // When nothing stays banned, the preference is removed from general, as
                    // onCreatePreferences does when there are no banned folders.
                    if (!MediaStoreHelper.hasBannedFolders(appContext)) {
                        PreferenceCategory general = (PreferenceCategory) findPreference("general");
                        general.removePreference(preference);
                    }
                    MediaLibraryService.MediaDao library = MediaLibraryService.library;
                    library.startWithAction(appContext);

                    // A cloud rescan also runs, but only when some cloud account is linked and the
                    // artwork flag is on, the same flag checkDataUseConsent tests.
                    if (SettingsUtils.isAnyCloudLinked(appContext)
                            && SettingsUtils.isArtworkEnabled(appContext)) {
                        library.startWithSourceType(appContext, null, library.getSchemaVersion());
                    }
                }
            } else if ("podcast_download_count".equals(key)) {
                int downloadCount = ((Integer) newValue).intValue();
                SettingsUtils.setPodcastDownloadCount(appContext, downloadCount);
                // getQuantityString picks the plural form for the count and fills in the same
                // number.
                preference.setSummary(res.getQuantityString(R.plurals.Nepisodes, downloadCount, downloadCount));
            } else if ("podcast_refresh_interval".equals(key)) {
                String valueStr = (String) newValue;
                // The string is parsed for storage; the entry values set in onCreatePreferences
                // come from the same fixed list used below.
                int value = Integer.valueOf(valueStr);
                SettingsUtils.setPodcastRefreshInterval(appContext, value);

                String[] labels = res.getStringArray(R.array.podcast_refresh_intervals);
                // Must match intervalValues in onCreatePreferences; a value outside the list is
                // still saved, but the summary is left unchanged.
                String[] values = new String[] { "1", "2", "4", "6", "12", "24" };
                int idx = Arrays.asList(values).indexOf(valueStr);
                if (idx != -1) {
                    preference.setSummary(labels[idx]);
                }
            } else if ("streaming_cache".equals(key)) {
                int cacheSizeMb = ((Integer) newValue).intValue();
                SettingsUtils.setStreamingCache(appContext, cacheSizeMb);
                // The cache size is handled in megabytes and shown in the title through
                // streaming_cache_title.
                preference.setTitle(appContext.getString(R.string.streaming_cache_title, cacheSizeMb));
            } else if ("gapless_playback".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                // Switching off is always allowed; switching on needs access, else the store opens
                // and the switch stays off.
                if (!enabled || PremiumUtils.hasAnyAccess(appContext)) {
                    SettingsUtils.setGaplessPlayback(appContext, enabled);
                } else {
                    StoreActivity.companion.launch(activity);
                    return false;
                }
            } else if ("loudness_norm".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                if (!enabled || PremiumUtils.hasLoudnessAccess(appContext)) {
                    SettingsUtils.setLoudnessNorm(appContext, enabled);
                } else {
                    // Without loudness access, a purchase starts for a SKU that depends on the
                    // build, and the switch stays off. onPurchasesProcessed re-reads the setting
                    // afterwards.
                    String premiumSku = App.isClassicBuild ? "loudness_normalization" : PremiumUtils.defaultSku;
                    activity.purchaseInApp(premiumSku);
                    return false;
                }
            } else if ("flat_grid".equals(key)) {
                boolean enabled = ((Boolean) newValue).booleanValue();
                // Same rule as gapless playback: turning it on without access opens the store and
                // is refused.
                if (!enabled || PremiumUtils.hasAnyAccess(appContext)) {
                    SettingsUtils.setFlatGrid(appContext, enabled);
                } else {
                    StoreActivity.companion.launch(activity);
                    return false;
                }
            } else if ("remember_shuffle".equals(key)) {
                SettingsUtils.setRememberShuffle(appContext, ((Boolean) newValue).booleanValue());
            } else {
                // Keys with no branch are still accepted (true falls through below) and only
                // logged.
                Log.d(TAG, "onPreferenceChange unknown: " + key);
            }
            return true;
        }

        /**
         * Returns true for clicks handled here; for any other key it returns false, so the
         * preference's default handling applies.
         */
        @Override public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null) return false;
            Context appContext = activity.getApplicationContext();
            // The extras hold the "Linked" flag set by the update*Preference methods; it decides
            // between the unlink dialog and a new link flow.
            Bundle args = preference.getExtras();

            if ("twistpass_manage".equals(key)) {
                // The first TwistPass SKU and this package name are filled into the Play Store
                // subscription management address.
                String skuArgs = PremiumUtils.twistPassSkus[0];
                Uri uri = Uri.parse(String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                        skuArgs, appContext.getPackageName()));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } else if ("dropbox_account".equals(key)) {
                boolean linked = args.getBoolean("Linked", false);
                if (linked) {
                    activity.showUnlinkDialog(SourceType.Dropbox);
                } else {
                    activity.linkDropbox();
                }
            } else if ("onedrive_account".equals(key)) {
                boolean linked = args.getBoolean("Linked", false);
                if (linked) {
                    activity.showUnlinkDialog(SourceType.OneDrive);
                } else {
                    activity.linkOneDrive();
                }
            } else if ("googledrive_account".equals(key)) {
                boolean linked = args.getBoolean("Linked", false);
                if (linked) {
                    activity.showUnlinkDialog(SourceType.GoogleDrive);
                } else {
                    activity.linkGoogleDrive();
                }
            } else if ("cloud_scan".equals(key)) {
                // checkDataUseConsent shows a dialog and returns false when data use is off, in
                // which case no scan starts and no toast appears.
                if (activity.checkDataUseConsent(appContext)) {
                    MediaLibraryService.MediaDao library = MediaLibraryService.library;
                    // A null source type with the schema version, the same call the banned_folders
                    // branch makes after a change.
                    library.startWithSourceType(appContext, null, library.getSchemaVersion());
                    Toast toast = Toast.makeText(appContext, R.string.cloud_scanning, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else if ("scan_folder".equals(key)) {
                // If permission has to be requested, the click stops here; a grant under 327303733
                // in onRequestPermissionsResult opens the document tree.
                if (!activity.requestStoragePermission(327303733, false)) return false;
                activity.openDocumentTree();
            } else if ("airsync_passcode".equals(key)) {
                // Clears the airsync auth state, then re-reads the passcode so the title shows the
                // current value.
                AuthUtils.clearAuthState(appContext);
                updateAirSyncPasscode(appContext);
            } else if ("grid_columns".equals(key)) {
                // Reached through the static helper, which calls showGridColumnsDialog on the
                // activity.
                SettingsActivity.showGridColumnsDialogFor(activity);
            } else if ("cleanup".equals(key)) {
                // Starts the two-pass cleanup: the 1003 case in handleUiMessage, given no list,
                // finds rows whose local file is missing and sends the ids back under 1003, which
                // shows CleanupDialog.
                activity.sendBackgroundMessage(1003);
            } else if ("reset".equals(key)) {
                activity.showResetDialog();
            } else if ("send_logs".equals(key)) {
                activity.showSendLogsDialog();
            } else if ("about".equals(key)) {
                activity.showAboutDialog();
            } else if ("community".equals(key)) {
                InstallInfo.openCommunityPage(activity);
            } else if ("rating".equals(key)) {
                InstallInfo.openRatingPage(activity);
            } else if ("twistpass_report".equals(key)) {
                activity.reportTwistPass();
            } else if ("gdpr".equals(key)) {
                // true asks requestConsentInfo to handle the consent request from this explicit
                // user click.
                activity.requestConsentInfo(true);
            } else if ("extract_artwork".equals(key)) {
                ArtworkService.Companion.verifyArtwork(appContext);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Order matters here: preferences are removed by build type first, listeners attach only
         * to keys that remain, the cloud_scan and airsync_passcode references are taken after
         * removal, then values load, and finally the cloud account previews update, which need
         * cloudScanPreference.
         */
        @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            // Relies on the fragment being attached when preferences are created; the application
            // context is used for all lookups below.
            Context appContext = activity.getApplicationContext();
            Resources res = appContext.getResources();

            addPreferencesFromResource(R.xml.preferences);
            PreferenceGroup screen = getPreferenceScreen();
            PreferenceCategory general = (PreferenceCategory) findPreference("general");
            // The about title includes the app name through the about_title format.
            findPreference("about").setTitle(res.getString(R.string.about_title, res.getString(R.string.app_name)));

            if (App.isClassicBuild) {
                // remove cloud storage support for classic build
                screen.removePreference(findPreference("cloud_storage"));

                // remove local media import support for classic build
                PreferenceCategory advancedCategory = (PreferenceCategory) findPreference("advanced");
                // In classic builds both keys are removed from the advanced category, so later
                // code finds them as null and skips them.
                for (String localPref : new String[] { "local_media_import", "playlist_autoimport" }) {
                    Preference p = advancedCategory.findPreference(localPref);
                    advancedCategory.removePreference(p);
                }
            } else {
                // remove podcast and airsync options for pro
                screen.removePreference(findPreference("podcast"));
                screen.removePreference(findPreference("airsync"));

                // hide Google Drive linking for installs after this time unless already linked
                if (!SettingsUtils.isGoogleDriveLinked(appContext)
                        && InstallInfo.getInstallTime(appContext) > 1735675477000L) {
                    // Once removed, updateGoogleDrivePreference finds no preference and returns
                    // early, and updateCloudStorageCategory skips the key.
                    PreferenceCategory cloudstorageCategory = (PreferenceCategory) findPreference("cloud_storage");
                    Preference gdriveAccount = findPreference("googledrive_account");
                    if (cloudstorageCategory != null && gdriveAccount != null) {
                        cloudstorageCategory.removePreference(gdriveAccount);
                    }
                }
            }

            // remove twistpass preference based on access and firebase sign-in
            Preference twistPass = findPreference("twistpass");
            // Kept only with TwistPass access and a signed-in Firebase user; reportTwistPass
            // returns without doing anything when there is no user.
            if (!PremiumUtils.hasTwistPass(appContext) || FirebaseAuth.getInstance().getCurrentUser() == null) {
                if (twistPass != null) {
                    screen.removePreference(twistPass);
                }
            }

            // Both lists feed the title and entry setup below as well as onPreferenceChange.
            screenValues = Arrays.asList(SettingsUtils.navTags);
            themeValues = Arrays.asList(new String[] { "light", "dark", "black", "red", "blue" });

            // attach a change listener to certain preferences
            String[] onChangePrefs = new String[] { "app_theme", "default_screen", "configure_nav",
                    "storage_volume", "banned_folders", "portrait_lock", "listview", "lock_player",
                    "cellular_data", "respect_audioducking", "respect_audiofocus", "lastfm_scrobble",
                    "headset_autoplay", "bluetooth_autoplay", "bookmarking", "bookmark_threshold",
                    "playlist_autoimport", "local_media_import", "airsync_enabled",
                    "podcast_download_count", "podcast_refresh_interval", "streaming_cache",
                    "gapless_playback", "loudness_norm", "flat_grid", "remember_shuffle" };
            for (String prefKey : onChangePrefs) {
                Preference p = findPreference(prefKey);
                // Keys removed for this build return null and get no listener, so their branches
                // in onPreferenceChange never run.
                if (p == null) continue;
                p.setOnPreferenceChangeListener(this);
            }

            // keep references to preferences updated later
            cloudScanPreference = findPreference("cloud_scan");
            // Null in the pro build, where the airsync category was removed above.
            airSyncPasscodePreference = findPreference("airsync_passcode");

            // show storage volume option if the device has a secondary storage volume
            ListPreference storageVolume = (ListPreference) general.findPreference("storage_volume");
            if (storageVolume != null) {
                // getExternalFilesDirs returns one entry per storage volume, with null for volumes
                // not mounted; those are dropped only when there are two or more entries.
                File[] externalFilesDirs = appContext.getExternalFilesDirs(null);
                if (externalFilesDirs != null && externalFilesDirs.length > 1) {
                    // remove null entries
                    ArrayList<File> dirList = new ArrayList<>();
                    for (int i = 0; i < externalFilesDirs.length; i++) {
                        File dir = externalFilesDirs[i];
                        // dir may be null if it's not mounted
                        if (dir != null) dirList.add(dir);
                    }
                    externalFilesDirs = dirList.toArray(new File[dirList.size()]);
                }
                // Checked again after filtering: when fewer than two mounted volumes remain, the
                // option is removed.
                if (externalFilesDirs != null && externalFilesDirs.length > 1) {
                    String storageDir = FileUtils.getFilesRoot(appContext).getPath();
                    storageVolume.setTitle(res.getString(R.string.storage_volume_title) + ": " + formatStorageVolume(appContext, storageDir));
                    final int N = externalFilesDirs.length;
                    String[] storageVolumeLabels = new String[N];
                    String[] storageVolumeValues = new String[N];
                    // Falls back to index 0 when the current files root matches none of the volume
                    // paths. Example: two volumes with the second equal to storageDir gives
                    // currentIdx 1.
                    int currentIdx = 0;
                    for (int i = 0; i < externalFilesDirs.length; i++) {
                        File dir = externalFilesDirs[i];
                        String dirName = dir.getPath();
                        storageVolumeValues[i] = dirName;
                        if (dirName.equals(storageDir)) currentIdx = i;
                        // Each label comes from formatStorageVolume; the raw path stays the entry
                        // value, and onPreferenceChange receives it back.
                        storageVolumeLabels[i] = formatStorageVolume(appContext, dirName);
                    }
                    storageVolume.setEntryValues(storageVolumeValues);
                    storageVolume.setEntries(storageVolumeLabels);
                    storageVolume.setValueIndex(currentIdx);
                } else {
                    general.removePreference(storageVolume);
                }
            }

            // show banned folders if specified
            MultiSelectListPreference bannedFolders = (MultiSelectListPreference) general.findPreference("banned_folders");
            if (bannedFolders != null) {
                // Folder names serve as both labels and values, and unchecking them changes the
                // set passed to onPreferenceChange.
                if (MediaStoreHelper.hasBannedFolders(appContext)) {
                    String[] categories = MediaStoreHelper.getBannedFolders(appContext);
                    bannedFolders.setEntryValues(categories);
                    bannedFolders.setEntries(categories);
                } else {
                    general.removePreference(bannedFolders);
                }
            }

            // set proper state for default screen and nav preference
            boolean hasTwistpass = PremiumUtils.hasAnySubscription(appContext);
            String[] navLabels = SettingsUtils.getAvailableScreens(appContext);

            if (!hasTwistpass) {
                // Without a subscription the last screen is dropped from both labels and tags;
                // with one it stays and gets " (beta)". Example: five screens become four choices.
                navLabels = Arrays.copyOf(navLabels, navLabels.length-1);
            } else {
                navLabels[navLabels.length-1] += " (beta)";
            }
            // toArray makes a separate array, so trimming it leaves screenValues whole for
            // onPreferenceChange.
            String[] navTags = (String[]) screenValues.toArray(new String[screenValues.size()]);
            if (!hasTwistpass) {
                navTags = Arrays.copyOf(navTags, navTags.length-1);
            }

            ListPreference defaultScreen = (ListPreference) findPreference("default_screen");
            if (defaultScreen != null) {
                // A stored default screen that is not offered, such as the dropped last one, falls
                // back to index 0.
                int currentIdx = Arrays.asList(navTags).indexOf(SettingsUtils.getDefaultScreen(appContext));
                if (currentIdx < 0) currentIdx = 0;
                defaultScreen.setTitle(res.getString(R.string.default_screen_title)
                        + ": " + navLabels[currentIdx]);
                defaultScreen.setEntryValues(navTags);
                defaultScreen.setEntries(navLabels);
                defaultScreen.setValueIndex(currentIdx);
            }

            MultiSelectListPreference configureNav = (MultiSelectListPreference) findPreference("configure_nav");
            if (configureNav != null) {
                configureNav.setEntryValues(navTags);
                configureNav.setEntries(navLabels);
                // The saved set of enabled screens is loaded as the current selection.
                configureNav.setValues(SettingsUtils.getEnabledScreens(appContext));
            }

            // set proper state for theme preference
            String[] themeNames = null;
            ListPreference appTheme = (ListPreference) findPreference("app_theme");
            if (appTheme != null) {
                themeNames = res.getStringArray(R.array.Athemes);
                String theme = SettingsUtils.getAppTheme(appContext);
                // themeValues and R.array.Athemes are indexed together, so the stored theme key
                // picks both the label and the selected entry.
                int currentIdx = themeValues.indexOf(theme);
                appTheme.setTitle(res.getString(R.string.app_theme_title)
                        + ": " + themeNames[currentIdx]);
                appTheme.setEntryValues((CharSequence[]) themeValues.toArray(new String[themeValues.size()]));
                appTheme.setEntries(themeNames);
                appTheme.setValueIndex(currentIdx);
            }

            // initialize refresh interval
            ListPreference refreshInterval = (ListPreference) findPreference("podcast_refresh_interval");
            if (refreshInterval != null) {
                String[] intervalNames = res.getStringArray(R.array.podcast_refresh_intervals);
                // Must match the values list in onPreferenceChange, which maps a chosen value back
                // to its label.
                String[] intervalValues = { "1", "2", "4", "6", "12", "24" };
                int interval = SettingsUtils.getPodcastRefreshInterval(appContext);
                refreshInterval.setEntryValues(intervalValues);
                refreshInterval.setEntries(intervalNames);
                // If the stored interval is not in the list, neither the summary nor the selection
                // is set.
                int idx = Arrays.asList(intervalValues).indexOf(String.valueOf(interval));
                if (idx != -1) {
                    refreshInterval.setSummary(intervalNames[idx]);
                    refreshInterval.setValueIndex(idx);
                }
            }

            TwoStatePreference listViewPrefs = (TwoStatePreference) findPreference("listview");
            // Each switch here is set from its SettingsUtils getter, the same store
            // onPreferenceChange writes to.
            listViewPrefs.setChecked(SettingsUtils.isDefaultToListView(appContext));

            // set the proper state for "portrait_lock"
            TwoStatePreference portraitLockPref = (TwoStatePreference) findPreference("portrait_lock");
            portraitLockPref.setChecked(SettingsUtils.isPortraitLock(appContext));
            TwoStatePreference lockPlayerPref = (TwoStatePreference) findPreference("lock_player");
            lockPlayerPref.setChecked(SettingsUtils.isLockPlayer(appContext));
            TwoStatePreference cellularData = (TwoStatePreference) findPreference("cellular_data");
            cellularData.setChecked(SettingsUtils.isDownloadArtwork(appContext));
            TwoStatePreference respectAudioDucking = (TwoStatePreference) findPreference("respect_audioducking");
            respectAudioDucking.setChecked(SettingsUtils.isRespectAudioDucking(appContext));
            TwoStatePreference respectAudioFocus = (TwoStatePreference) findPreference("respect_audiofocus");
            respectAudioFocus.setChecked(SettingsUtils.isRespectAudioFocus(appContext));
            TwoStatePreference lastfmScrobble = (TwoStatePreference) findPreference("lastfm_scrobble");
            lastfmScrobble.setChecked(SettingsUtils.isLastFmScrobbleEnabled(appContext));
            TwoStatePreference headsetAutoplay = (TwoStatePreference) findPreference("headset_autoplay");
            headsetAutoplay.setChecked(SettingsUtils.isHeadsetAutoplay(appContext));
            TwoStatePreference bluetoothAutoplay = (TwoStatePreference) findPreference("bluetooth_autoplay");
            bluetoothAutoplay.setChecked(SettingsUtils.isBluetoothAutoplayAllowed(appContext));
            TwoStatePreference gaplessPlayback = (TwoStatePreference) findPreference("gapless_playback");
            gaplessPlayback.setChecked(SettingsUtils.isGaplessPlayback(appContext));
            TwoStatePreference loudnessNorm = (TwoStatePreference) findPreference("loudness_norm");
            loudnessNorm.setChecked(SettingsUtils.isLoudnessNorm(appContext));
            TwoStatePreference flatGrid = (TwoStatePreference) findPreference("flat_grid");
            flatGrid.setChecked(SettingsUtils.isFlatGrid(appContext));
            TwoStatePreference rememberShuffle = (TwoStatePreference) findPreference("remember_shuffle");
            rememberShuffle.setChecked(SettingsUtils.isRememberShuffle(appContext));

            if (App.isClassicBuild) {
                TwoStatePreference airsyncEnabled = (TwoStatePreference) findPreference("airsync_enabled");
                airsyncEnabled.setChecked(SettingsUtils.isAirSyncEnabled(appContext));
                updateAirSyncPasscode(appContext);

                // Shows the device's local address for airsync, or the wifi_not_connected text
                // when there is none.
                InetAddress address = ConnectivityUtils.getLocalAddress(appContext);
                Preference airsyncIpAddr = findPreference("airsync_ipaddr");
                if (address != null) {
                    airsyncIpAddr.setSummary(address.getHostAddress());
                } else {
                    airsyncIpAddr.setSummary(R.string.wifi_not_connected);
                }
            } else {
                // show properly enabled state for local media import
                boolean localMediaImport = SettingsUtils.isLocalMediaImport(appContext);
                TwoStatePreference localMediaImportPref = (TwoStatePreference) findPreference("local_media_import");
                localMediaImportPref.setChecked(localMediaImport);

                TwoStatePreference playlistAutoImportPref = (TwoStatePreference) findPreference("playlist_autoimport");
                if (playlistAutoImportPref != null) {
                    playlistAutoImportPref.setChecked(SettingsUtils.isPlaylistAutoImport(appContext));
                    // playlist_autoimport can be used only while local import is on;
                    // setLocalMediaImport keeps this in step later.
                    playlistAutoImportPref.setEnabled(localMediaImport);
                }
            }

            boolean bookmarking = SettingsUtils.isBookmarking(appContext);
            TwoStatePreference bookmarkingPref = (TwoStatePreference) findPreference("bookmarking");
            bookmarkingPref.setChecked(bookmarking);
            NumberPickerPreference bookmarkThresholdPref = (NumberPickerPreference) findPreference("bookmark_threshold");
            if (bookmarkThresholdPref != null) {
                int mins = SettingsUtils.getBookmarkThreshold(appContext);
                bookmarkThresholdPref.setTitle(res.getString(R.string.bookmark_threshold_named, mins));
                bookmarkThresholdPref.setValue(mins);
                // Enabled only while bookmarking is on, matching the bookmarking branch of
                // onPreferenceChange.
                bookmarkThresholdPref.setEnabled(bookmarking);
            }

            NumberPickerPreference podcastPref = (NumberPickerPreference) findPreference("podcast_download_count");
            if (podcastPref != null) {
                int downloadCount = SettingsUtils.getPodcastDownloadCount(appContext);
                podcastPref.setSummary(res.getQuantityString(R.plurals.Nepisodes, downloadCount, downloadCount));
                // The download count is shown through the Nepisodes plural and loaded as the
                // picker value.
                podcastPref.setValue(downloadCount);
            }

            NumberPickerPreference streamingCachePref = (NumberPickerPreference) findPreference("streaming_cache");
            if (streamingCachePref != null) {
                int cacheSizeMb = SettingsUtils.getStreamingCache(appContext);
                streamingCachePref.setTitle(res.getString(R.string.streaming_cache_title, cacheSizeMb));
                streamingCachePref.setValue(cacheSizeMb);
            }

            // Only pro builds keep cloud_storage; each update also runs
            // updateCloudStorageCategory, which uses cloudScanPreference taken above.
            if (!App.isClassicBuild) {
                updateDropboxPreference(appContext);
                updateOneDrivePreference(appContext);
                updateGoogleDrivePreference(appContext);
            }

            Preference reset = findPreference("reset");
            // The reset title includes the app name cached by the activity in onCreate.
            reset.setTitle(appContext.getString(R.string.reset_title,
                    SettingsActivity.getAppName(activity)));

            // enumerate categories and format their titles
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference pref = screen.getPreference(i);
                if (pref instanceof PreferenceCategory) {
                    pref.setTitle(FormatUtils.formatCategoryTitle(appContext, pref.getTitle()));
                }
            }

            // hide/unhide gdpr preference option
            hideGdprPreference(appContext);
        }

        /**
         * NumberPickerPreference gets a NumberPickerDialogFragment for its key, targeted at this
         * fragment so the dialog can reach it; all other types use the default dialog handling.
         */
        @Override public void onDisplayPreferenceDialog(Preference preference) {
            NumberPickerDialogFragment dialogFragment = null;
            if (preference instanceof NumberPickerPreference) {
                dialogFragment = NumberPickerDialogFragment.newInstance(preference.getKey());
            }
            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    /**
     * Turns a one-shot Realtime Database listener into a blocking Callable for Tasks.call. call()
     * registers the listener and waits on lock until onDataChange or onCancelled notifies, or 10
     * seconds pass. Because it blocks, reportTwistPass runs it on BackgroundExecutor.
     */
    public static class TaskResultCallable implements Callable<DataSnapshot>, ValueEventListener {
        public Object lock = new Object();
        /**
         * volatile so values written by the listener callback on another thread are seen by call()
         * after it wakes.
         */
        public volatile DataSnapshot result = null;
        public volatile DatabaseError error = null;
        public Query query;

        public TaskResultCallable(Query query) {
            this.query = query;
        }

        @Override public void onCancelled(DatabaseError databaseError) {
            // The error is stored before notify, so call() finds it as soon as it wakes.
            error = databaseError;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override public void onDataChange(DataSnapshot snapshot) {
            result = snapshot;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override public DataSnapshot call() throws Exception {
            // wait up to 10 seconds for the query to report back
            synchronized (lock) {
                // The listener is added while lock is held, and the callbacks need lock to notify,
                // so even an immediate answer cannot notify before wait() has released the lock.
                query.addListenerForSingleValueEvent(this);
                // Waits at most 10000 ms; a timeout leaves both result and error null.
                lock.wait(10000L);
            }
            // An error wins over a result; with neither set, as after a timeout, a plain Exception
            // is thrown, which fails the Task.
            if (error != null) {
                throw error.toException();
            }
            if (result == null) {
                throw new Exception("no result or error");
            }
            return result;
        }
    }

    /**
     * After recreation this is the fragment found by its tag; otherwise onCreate creates and adds
     * a new one.
     */
    public SettingsFragment settingsFragment = null;
    /**
     * Set before the Dropbox OAuth flow leaves the app, and cleared in onResume, so the credential
     * is read once on return.
     */
    public boolean dropboxAuthPending = false;
    /**
     * App name read in onCreate; used in the about, reset and reset-preference titles.
     */
    public String appName = null;
    /**
     * Google account chosen in the picker; saved and restored under "authAccount", so
     * completeGoogleDriveLink still has it if the activity is recreated during the flow.
     */
    public String accountName = null;

    /**
     * Content URI from the app's FileProvider with authority packageName + ".provider"; the
     * provider must be declared with paths that cover the cache and files directories used below.
     */
    public static Uri getLogFileUri(Context appContext, File logFile) {
        return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", logFile);
    }

    /**
     * Static accessors used by SettingsFragment and the anonymous callbacks to reach the
     * activity's fields.
     */
    public static String getAppName(SettingsActivity activity) {
        return activity.appName;
    }

    public static String getAccountName(SettingsActivity activity) {
        return activity.accountName;
    }

    public static SettingsFragment getSettingsFragment(SettingsActivity activity) {
        return activity.settingsFragment;
    }

    public static void showGridColumnsDialogFor(SettingsActivity activity) {
        activity.showGridColumnsDialog();
    }

    public void showAboutDialog() {
        Context appContext = getApplicationContext();
        // Version info plus the build id in parentheses fills the about_message format.
        Object[] aboutArgs = new Object[] { InstallInfo.getVersionInfo(appContext, appContext.getPackageName())
                + String.format(" (%s)", getString(R.string.build_id)) };
        String aboutText = getString(R.string.about_message, aboutArgs);
        if (App.isClassicBuild) {
            // Classic builds remove one fixed substring from the message text.
            aboutText = aboutText.replace(", CloudPlayer", "");
        }

        // add notices to about message
        InputStream in = null;
        try {
            in = appContext.getResources().getAssets().open("notices.txt");
            // Any failure opening or reading the notices is swallowed, leaving the about text
            // without them; the stream is still closed.
            String legalText = FileUtils.readAll(in);
            if (!TextUtils.isEmpty(legalText)) {
                aboutText += "\n\n" + legalText;
            }
        } catch (Exception ex) {

        } finally {
            IoUtils.closeQuietly(in);
        }

        // The positive button opens the legal page through LegalDialog; the negative one just
        // closes the dialog.
        AlertDialogFragment dialog = new LegalDialog();
        dialog.setTitle(appContext.getString(R.string.about_title, appName))
            .setMessage(aboutText)
            .setPositiveTextId(R.string.legal)
            .setNegativeTextId(R.string.ok)
            .show(getSupportFragmentManager(), "AboutDialog");
    }

    public void enableCellularData() {
        Context appContext = getApplicationContext();
        // setChecked does not call onPreferenceChange, so checking the switch here does not show
        // the dialog again.
        SettingsUtils.setDownloadArtwork(appContext, true);
        TwoStatePreference cellularData = (TwoStatePreference) settingsFragment.findPreference("cellular_data");
        cellularData.setChecked(true);
    }

    public void showCellularDataDialog() {
        AlertDialogFragment dialog = new CellularDataDialog();
        dialog.setTitleId(R.string.cellular_data_title)
            .setMessageId(R.string.cellular_data_warning)
            .setPositiveTextId(R.string.enable)
            .setNegativeTextId(R.string.cancel)
            .show(getSupportFragmentManager(), "CellularDataDialog");
    }

    public void showCleanupDialog(ArrayList mediaIds) {
        // An empty list shows a short toast and no dialog.
        if (mediaIds.size() == 0) {
            showShortToast(R.string.library_cleanup_nothing);
            return;
        }

        int removeCount = mediaIds.size();
        // The prompt includes the number of rows that will be removed.
        String message = getApplicationContext().getString(R.string.library_cleanup_prompt, removeCount);

        AlertDialogFragment dialog = new CleanupDialog()
                .putSerializable("MediaIds", mediaIds);
        dialog.setStyleId(getAlertDialogThemeResId())
            .setTitleId(R.string.library_cleanup_title)
            .setMessage(message)
            .setPositiveTextId(R.string.remove)
            .setNegativeTextId(R.string.keep)
            .show(getSupportFragmentManager(), "CleanupDialog");
    }

    /**
     * Requires data-use consent and premium access; without access the store opens. Success is
     * picked up in onResume, not onActivityResult.
     */
    public void linkDropbox() {
        Context appContext = getApplicationContext();
        if (!checkDataUseConsent(appContext)) return;

        // check premium version status
        if (PremiumUtils.hasAnyAccess(appContext)) {
            try {
                // The flag is set before starting, so onResume reads the credential when the user
                // comes back from authorization.
                dropboxAuthPending = true;
                Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
            } catch (Exception e) {
                Log.e(TAG, "dropbox auth error", e);
                // Reset on failure so onResume does not look for a credential that was never
                // requested.
                dropboxAuthPending = false;
            }
        } else {
            StoreActivity.companion.launch(this);
        }
    }

    public void linkGoogleDrive() {
        Context appContext = getApplicationContext();
        if (!checkDataUseConsent(appContext)) return;

        // check availability of google services
        int errorId = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
        if (errorId != ConnectionResult.SUCCESS) {
            // Request 4001 returns to onActivityResult, which checks Play services again and calls
            // this method if they are now available.
            GooglePlayServicesUtil.showErrorDialogFragment(errorId, this, 4001);
            return;
        }

        // show google account picker
        if (PremiumUtils.hasAnyAccess(appContext)) {
            // Only accounts of type com.google are listed; the chosen name comes back under
            // request 4000.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" },
                    false, null, null, null, null);
            startActivityForResult(intent, 4000);
        } else {
            StoreActivity.companion.launch(this);
        }
    }

    public void linkOneDrive() {
        Context appContext = getApplicationContext();
        if (!checkDataUseConsent(appContext)) return;

        // check premium version status
        if (PremiumUtils.hasAnyAccess(appContext)) {
            // Result arrives under request 3000, where RESULT_OK refreshes the OneDrive
            // preference.
            OneDriveClient.startAuth(this, 0, 3000);
        } else {
            StoreActivity.companion.launch(this);
        }
    }

    public void enablePlaylistAutoImport() {
        Context appContext = getApplicationContext();
        // Called only from PlaylistAutoImportDialog's positive button; setChecked does not run the
        // change listener again.
        SettingsUtils.setPlaylistAutoImport(appContext, true);
        TwoStatePreference playlistAutoImport = (TwoStatePreference) settingsFragment.findPreference("playlist_autoimport");
        playlistAutoImport.setChecked(true);
    }

    public void showPlaylistAutoImportDialog() {
        AlertDialogFragment dialog = new PlaylistAutoImportDialog();
        dialog.setTitleId(R.string.playlist_autoimport_title)
            .setMessageId(R.string.playlist_autoimport_prompt)
            .setPositiveTextId(R.string.enable)
            .setNegativeTextId(R.string.cancel)
            .show(getSupportFragmentManager(), "PlaylistAutoImportDialog");
    }

    public void removeLocalMedia() {
        Context appContext = getApplicationContext();

    	// Sent through LocalBroadcastManager, so only receivers inside this app process act on it.
    	Intent intent = new Intent("com.valreVel.action.REMOVE_LOCAL_MEDIA");
    	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    @Override public void onPurchasesProcessed() {
        // After purchases, the loudness_norm switch is checked from the stored value, and the GDPR
        // check runs again so a new subscription hides the consent option.
        super.onPurchasesProcessed();
        if (settingsFragment != null) {
            Context appContext = getApplicationContext();
            TwoStatePreference loudnessNorm = (TwoStatePreference) settingsFragment.findPreference("loudness_norm");
            loudnessNorm.setChecked(SettingsUtils.isLoudnessNorm(appContext));
            SettingsFragment.updateGdprPreference(settingsFragment, appContext);
        }
    }

    public void showRemoveLocalMediaDialog() {
        AlertDialogFragment dialog = new RemoveLocalMediaDialog();
        // Styled with the activity's alert dialog theme, like the cleanup dialog.
        dialog.setStyleId(getAlertDialogThemeResId())
            .setTitleId(R.string.remove_local_media)
            .setMessageId(R.string.local_import_prompt)
            .setPositiveTextId(R.string.remove)
            .setNegativeTextId(R.string.keep)
            .show(getSupportFragmentManager(), "RemoveLocalMediaDialog");
    }

    public void showResetDialog() {
        Context appContext = getApplicationContext();

        // Both title and message use the app name cached in onCreate.
        String resetTitle = appContext.getString(R.string.reset_title, appName);
        String resetMessage = appContext.getString(R.string.reset_message, appName);

        AlertDialogFragment dialog = new ResetDialog();
        dialog.setTitle(resetTitle)
            .setMessage(resetMessage)
            .setPositiveTextId(R.string.reset)
            .setNegativeTextId(R.string.cancel)
            .show(getSupportFragmentManager(), "ResetDialog");
    }

    public void openDocumentTree() {
        // The chosen folder comes back under request 5001; a failure to start the picker is only
        // logged.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, 5001);
        } catch (Exception ex) {
            Log.e(TAG, "error opening document tree", ex);
        }
    }

    public void showSendLogsDialog() {
        AlertDialogFragment dialog = new SendLogsDialog();
        // First of the two send-logs dialogs; confirming leads to showSendLogsPromptDialog.
        dialog.setTitleId(R.string.send_logs_alert_title)
            .setMessageId(R.string.send_logs_alert_message)
            .setPositiveTextId(R.string.ok)
            .setNegativeTextId(R.string.cancel)
            .show(getSupportFragmentManager(), "SendLogsDialog");
    }

    public void showSendLogsPromptDialog() {
        // LengthValidator.withMinLength(16) keeps the send button from accepting fewer than 16
        // characters.
        AlertDialogFragment dialog = new SendLogsPromptDialog();
        dialog.setTitleId(R.string.send_logs_prompt_title)
            .setMessageId(R.string.send_logs_prompt_message)
            .setCustomView(R.layout.dialog_edittext)
            .setPositiveTextId(R.string.send_logs)
            .setNegativeTextId(R.string.cancel)
            .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(16))
            .show(getSupportFragmentManager(), "SendLogsPromptDialog");
    }

    public final void showStoragePermissionError() {
        // Used when a storage permission request made by requestStoragePermission is denied.
        showPermissionErrorDialog(true, R.string.storage_permission_feature_error);
    }

    /**
     * Counts the signed-in user's cloud data and shows it in a dialog: Firestore media and
     * stations in every build, Firestore podcasts and playlists in classic builds, and Realtime
     * Database playlists owned by the uid in pro builds. All queries start at once and are awaited
     * together.
     */
    public void reportTwistPass() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) return;
        final String uid = currentUser.getUid();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        final DocumentReference userDoc = firestore.collection("users").document(uid);

        final Task<QuerySnapshot> mediaFirestore = userDoc.collection("media").get();
        // These are null in the pro build and are added to the wait list only in classic builds.
        final Task<QuerySnapshot> podcastsFirestore = App.isClassicBuild ? userDoc.collection("podcasts").get() : null;
        final Task<QuerySnapshot> stationsFirestore = userDoc.collection("stations").get();
        final Task<QuerySnapshot> playlistsFirestore = App.isClassicBuild ? userDoc.collection("playlists").get() : null;

        final Task<DataSnapshot> playlistsDatabase;
        if (!App.isClassicBuild) {
            Query playlistsQuery = FirebaseDatabase.getInstance().getReference().child("playlists")
                    .orderByChild("owner").equalTo(uid);
            // Tasks.call runs the blocking callable on BackgroundExecutor and wraps its result or
            // exception in a Task.
            playlistsDatabase = Tasks.call(BackgroundExecutor.get(), new TaskResultCallable(playlistsQuery));
        } else {
            playlistsDatabase = null;
        }

        // wait for everything to finish
        ArrayList<Task<?>> allTasks = new ArrayList<>();
        allTasks.add(mediaFirestore);
        allTasks.add(stationsFirestore);
        if (App.isClassicBuild) {
            allTasks.add(podcastsFirestore);
            allTasks.add(playlistsFirestore);
        } else {
            allTasks.add(playlistsDatabase);
        }

        // whenAll completes once every task has finished and fails if any one of them failed.
        Tasks.whenAll(allTasks).addOnCompleteListener(new OnCompleteListener<Void>() {
            private void showReport(String report) {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitleId(R.string.twistpass_report_title)
                    .setMessage(report)
                    .setPositiveTextId(R.string.ok)
                    .show(getSupportFragmentManager(), "TwistPassReportDialog");
            }
            @Override public void onComplete(Task<Void> task) {
                Context appContext = getApplicationContext();

                // Any failed query shows the error text instead of partial counts.
                if (!task.isSuccessful()) {
                    String errorText = appContext.getString(R.string.twistpass_report_error);
                    showReport(errorText);
                    return;
                }

                long playlistCount = 0;
                long songCount = 0;
                int editCount = 0;
                int ratingCount = 0;

                // reported media, edits and ratings
                QuerySnapshot mediaResult = mediaFirestore.getResult();
                List<DocumentSnapshot> mediaDocs = mediaResult.getDocuments();
                for (DocumentSnapshot mediaDoc : mediaDocs) {
                    Map<String,Object> mediaData = mediaDoc.getData();
                    // Empty documents are skipped. Worked cases: {r} counts one rating, {r, t}
                    // counts one rating and one edit, {t} counts one edit.
                    if (mediaData.size() == 0) continue;

                    // contains a rating
                    boolean hasRating = mediaData.containsKey("r");
                    if (hasRating) ratingCount++;

                    // other edits such as tags
                    if (mediaData.size() > 1 || !hasRating) editCount++;
                }

                // collect playlists and songs
                if (playlistsFirestore != null) {
                    QuerySnapshot playlistsResult = playlistsFirestore.getResult();
                    playlistCount = playlistsResult.size();
                    List<DocumentSnapshot> playlistDocs = playlistsResult.getDocuments();
                    for (DocumentSnapshot playlistDoc : playlistDocs) {
                        // Song counts are the summed sizes of each playlist's "items" list;
                        // playlists without one add nothing.
                        List<String> items = (List<String>) playlistDoc.get("items");
                        if (items != null) songCount += items.size();
                    }
                } else if (playlistsDatabase != null) {
                    DataSnapshot playlistsResult = playlistsDatabase.getResult();
                    playlistCount = playlistsResult.getChildrenCount();
                    Iterable<DataSnapshot> playlistDocs = playlistsResult.getChildren();
                    for (DataSnapshot playlistDoc : playlistDocs) {
                        // Realtime Database values arrive as Map and List, so each child's "items"
                        // list is read from the map.
                        Map<String,Object> playlistData = (Map<String,Object>) playlistDoc.getValue();
                        List<String> playlistItems = (List<String>) playlistData.get("items");
                        if (playlistItems != null) songCount += playlistItems.size();
                    }
                }

                Resources res = appContext.getResources();
                StringBuilder strbuf = new StringBuilder(appContext.getString(R.string.twistpass_report));
                strbuf.append("\n\n");
                // The playlist and song totals fill the x_playlists_x_songs format; the following
                // lines use plurals by count.
                strbuf.append(appContext.getString(R.string.x_playlists_x_songs, playlistCount, songCount));
                strbuf.append("\n");
                strbuf.append(res.getQuantityString(R.plurals.Nmetadata_edits, editCount, editCount));
                strbuf.append("\n");
                strbuf.append(res.getQuantityString(R.plurals.Nsong_ratings, ratingCount, ratingCount));
                strbuf.append("\n");
                QuerySnapshot stationsResult = stationsFirestore.getResult();
                strbuf.append(res.getQuantityString(R.plurals.Nradio_stations, stationsResult.size(), stationsResult.size()));
                if (podcastsFirestore != null) {
                    strbuf.append("\n");
                    QuerySnapshot podcastsResult = podcastsFirestore.getResult();
                    strbuf.append(res.getQuantityString(R.plurals.Npodcasts, podcastsResult.size(), podcastsResult.size()));
                }

                // Reads an int from SettingsStore under the key returned by getDefaultFolder(); a
                // line about cached albums is added only when it is above zero.
                int cachedAlbums = SettingsStore.getInt(appContext,
                        MediaLibraryService.library.getDefaultFolder(), 0);
                if (cachedAlbums > 0) {
                    strbuf.append("\n\n");
                    strbuf.append(appContext.getString(R.string.twistpass_cache, cachedAlbums));
                }

                showReport(strbuf.toString());
            }
        });
    }

    /**
     * Dropbox, OneDrive and Google Drive each get a named dialog; any other type is logged and no
     * dialog appears.
     */
    public void showUnlinkDialog(SourceType sourceType) {
        Context appContext = getApplicationContext();

        int cloudstorageResId = 0;
        switch (sourceType) {
        case Dropbox: {
            cloudstorageResId = R.string.dropbox;
            break;
        }
        case OneDrive: {
            cloudstorageResId = R.string.onedrive;
            break;
        }
        case GoogleDrive: {
            cloudstorageResId = R.string.googledrive;
            break;
        }
        default:
            Log.d(TAG, "unhandled sourceType=" + sourceType);
            return;
        }

        String cloudstorageName = appContext.getString(cloudstorageResId);
        String unlinkTitle = appContext.getString(R.string.unlink_cloudstorage_title, cloudstorageName);
        String unlinkMessage = appContext.getString(R.string.unlink_cloudstorage_message, cloudstorageName);

        UnlinkCloudStorageDialog dialog = new UnlinkCloudStorageDialog();
        dialog.setTitle(unlinkTitle)
            .setMessage(unlinkMessage)
            .setPositiveTextId(R.string.unlink_account)
            .setNegativeTextId(R.string.cancel);

        // store source type for later
        Bundle args = dialog.getArguments();
        // The type goes into the dialog's arguments bundle, which UnlinkCloudStorageDialog reads
        // back when the user confirms.
        args.putSerializable("SourceType", sourceType);

        dialog.show(getSupportFragmentManager(), "UnlinkCloudStorageDialog");
    }

    /**
     * Clears the stored account and refreshes its preference, which also updates cloud_scan
     * visibility, then starts a library job for that source type.
     */
    public void unlinkCloudStorage(SourceType sourceType) {
        Context appContext = getApplicationContext();

        switch (sourceType) {
        case Dropbox:
            SettingsUtils.clearDropboxAccount(appContext);
            settingsFragment.updateDropboxPreference(appContext);
            break;
        case OneDrive:
            SettingsUtils.clearOneDriveAccount(appContext);
            settingsFragment.updateOneDrivePreference(appContext);
            break;
        case GoogleDrive:
            SettingsUtils.clearGoogleDriveAccount(appContext);
            settingsFragment.updateGoogleDrivePreference(appContext);
            break;
        default:
            break;
        }

        // remove associated media for the account
        MediaLibraryService.MediaDao library = MediaLibraryService.library;
        // Uses the database version here, while the link paths start scans for a new account with
        // 0.
        library.startWithSourceType(appContext, sourceType, library.getDatabaseVersion());
    }

    public final void sendLogs(String message, ArrayList<Uri> logFiles) {
        // null from collectLogFiles, when there is no external cache, or an empty list shows an
        // error toast instead of sharing.
        if (logFiles == null || logFiles.size() == 0) {
            Toast toast = Toast.makeText(this, R.string.send_logs_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // send logs
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A generic octet-stream type lets the share target accept the text, log and database
        // files together.
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, (App.isClassicBuild ? "ClassicPlayer" : "CloudPlayer") + " log files");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFiles);
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider URIs in
        // EXTRA_STREAM.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    public void setLocalMediaImport(boolean newValue) {
        Context appContext = getApplicationContext();

        // Saves the value, checks the switch, and makes playlist_autoimport usable only while
        // import is on.
        SettingsUtils.setLocalMediaImport(appContext, newValue);
        TwoStatePreference localMediaImport = (TwoStatePreference) settingsFragment.findPreference("local_media_import");
        localMediaImport.setChecked(newValue);
        settingsFragment.findPreference("playlist_autoimport").setEnabled(newValue);

        // kick off an exploration for new local files
        if (newValue) {
            MediaLibraryService.library.startWithAction(appContext);
        } else {
            // Turning import off offers RemoveLocalMediaDialog, so imported media is removed only
            // after confirmation.
            showRemoveLocalMediaDialog();
        }
    }

    public final void showGridColumnsDialog() {
        // check availability
        boolean hasPremium = PremiumUtils.hasAnyAccess(this.getApplicationContext());

        AlertDialogFragment dialog = new GridColumnsDialog();
        // Without access the dialog shows the upgrade layout and an open_store button, which
        // GridColumnsDialog's positive handler treats as a store link.
        dialog.setMessageId(R.string.grid_columns_title)
                .setNegativeTextId(R.string.cancel)
                .setPositiveTextId(hasPremium ? R.string.save : R.string.open_store)
                .setCustomView(hasPremium ? R.layout.dialog_grid_columns : R.layout.dialog_grid_columns_upgrade)
                .show(getSupportFragmentManager(), "GridColumnsDialog");
    }

    public boolean checkDataUseConsent(Context appContext) {
        // check that data use is consented
        if (!SettingsUtils.isArtworkEnabled(appContext)) {
            // The artwork setting serves as the data-use consent flag; when it is off, this dialog
            // explains the requirement and callers stop.
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitleId(R.string.data_use_required)
                    .setMessageId(R.string.data_use_request)
                    .setPositiveTextId(R.string.ok)
                    .show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    /**
     * Request codes: 3000 OneDrive auth, 4000 Google account picker, 4001 Play services error
     * resolution, 4002 Google auth recovery, 5001 folder picker.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult: " + requestCode);
        Context appContext = getApplicationContext();

        if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                settingsFragment.updateOneDrivePreference(appContext);
            }
        } else if (requestCode == 4000) {
            if (resultCode == RESULT_OK) {
                // check account name
                accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (TextUtils.isEmpty(accountName)) {
                    Log.e(TAG, "account picker returned with empty name");
                    return;
                }

                completeGoogleDriveLink();
            }
        } else if (requestCode == 4001) {
            int errorId = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
            // Retries the whole Google Drive link only once Play services report success.
            if (errorId == ConnectionResult.SUCCESS) {
                linkGoogleDrive();
            }
        } else if (requestCode == 4002) {
            if (resultCode == RESULT_OK) {
                // Returning from the recovery intent with RESULT_OK retries the connection with
                // the saved accountName.
                completeGoogleDriveLink();
            }
        } else if (requestCode == 5001) {
            String path = null;
            if (resultCode == RESULT_OK) {
                String uriString = intent.getData().toString();
                String prefix = "content://com.android.externalstorage.documents/tree/";
                if (!uriString.startsWith(prefix)) {
                    Log.e(TAG, "unknown uri: " + uriString);
                } else {
                    // Worked example: ".../tree/primary%3AMusic" decodes to "primary:Music", split
                    // into ["primary", "Music"], giving the volume path + "/Music". Picking a
                    // volume root such as "primary:" leaves path null, so nothing is scanned.
                    String rawDoc = Uri.decode(uriString.substring(prefix.length()));
                    String[] components = rawDoc.split(":");
                    FileExtensions.VolumeInfo volumeInfo = FileExtensions.getStorageVolume(appContext, components[0]);
                    if (volumeInfo == null) {
                        Log.e(TAG, "error getting path for volume=" + components[0]);
                    } else if (components.length > 1 && components[1].length() > 0) {
                        path = volumeInfo.path + File.separator + components[1];
                    }
                }
            }

            // scan directory
            Log.d(TAG, "onScanFolder: " + path);
            if (path != null) {
                // A folder that no longer exists is logged and skipped, with no toast.
                if (!FileExtensions.exists(path)) {
                    Log.e(TAG, "cannot scan non-existant folder: " + path);
                    return;
                }

                Uri uri = Uri.parse("file://" + path);
                MediaLibraryService.library.startWithUri(appContext, uri);

                Toast toast = Toast.makeText(appContext,
                        R.string.scanning_folder, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context appContext = getApplicationContext();

        appName = appContext.getString(R.string.app_name);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so it is found
        // by tag rather than added a second time.
        if (savedInstanceState != null) {
            settingsFragment = (SettingsFragment) fm.findFragmentByTag("SettingsFragment");
        }
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.main_container, settingsFragment, "SettingsFragment");
            ft.commit();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 327303732) {
            // For the storage codes the first result decides; an empty result array, as from an
            // interrupted request, does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLocalMediaImport(true);
            } else if (grantResults.length > 0) {
                showStoragePermissionError();
            }
        } else if (requestCode == 327303733) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDocumentTree();
            } else if (grantResults.length > 0) {
                showStoragePermissionError();
            }
        } else if (requestCode == 595739190) {
            if (grantResults.length > 0) {
                // Every result must be granted before bluetooth autoplay is saved and its switch
                // checked.
                boolean all_granted = true;
                for (int grantResult : grantResults) {
                    all_granted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (all_granted) {
                    Context appContext = getApplicationContext();
                    SettingsUtils.setBluetoothAutoplay(appContext, true);
                    Preference bluetoothAutoplay = settingsFragment.findPreference("bluetooth_autoplay");
                    if (bluetoothAutoplay != null)
                        ((TwoStatePreference)bluetoothAutoplay).setChecked(true);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Restores the Google account name saved in onSaveInstanceState under the same key.
        accountName = inState.getString("authAccount");
    }

    @Override public void onResume() {
        super.onResume();

        // Finish Dropbox auth
        if (dropboxAuthPending) {
            dropboxAuthPending = false;
            String uid = Auth.getUid();
            DbxCredential credential = Auth.getDbxCredential();
            if (TextUtils.isEmpty(uid) || credential == null) return;

            Context appContext = getApplicationContext();
            // The uid and credential are stored first; the scan and preference refresh below both
            // need the linked account.
            SettingsUtils.storeDropboxCredential(appContext, uid, credential);

            // kick off Dropbox scan
            MediaLibraryService.library.startWithSourceType(appContext, SourceType.Dropbox, 0);

            // Update dropbox account info
            settingsFragment.updateDropboxPreference(appContext);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the chosen Google account so a recreated activity can still complete the link.
        outState.putString("authAccount", accountName);
    }

    @Override public int getTitleResId() {
        return R.string.settings;
    }

    /**
     * Handles codes 1001 to 1004 and returns true; other codes go to the base class.
     */
    @Override public boolean handleUiMessage(Message msg) {
        Context appContext = getApplicationContext();

        switch (msg.what) {
        case 1001: {
            // first sent with the text from the prompt dialog, then again with the collected log files
            Object result = msg.obj;
            // The first pass carries the user's String, which triggers log collection; the second
            // carries a Pair of text and URIs, which triggers sending.
            if (result instanceof String) {
                String userText = (String) result;
                ArrayList<Uri> logFiles = collectLogFiles();
                postMessage(1001, new Pair<>(userText, logFiles), false);
            } else {
                Pair<String, ArrayList<Uri>> pair = (Pair<String, ArrayList<Uri>>) result;
                sendLogs(pair.first, pair.second);
            }
            break;
        }
        case 1002:
            // Prepares the airsync database and restarts sync if airsync is on; posted after the
            // storage volume changes in classic builds.
            MediaLibraryService.library.prepareAirSyncDatabase(appContext);
            if (SettingsUtils.isAirSyncEnabled(appContext)) {
                SyncService.startSyncService(appContext);
            }
            break;
        case 1003: {
            Object result = msg.obj;
            // A list means the missing ids are ready and the dialog is shown; anything else starts
            // the search for missing files.
            if (result instanceof ArrayList) {
                showCleanupDialog((ArrayList) result);
            } else {
                // find missing local media files
                HashMap<Long,String> mediaFileMap = QueryIds.queryMap(appContext,
                        Media.contentUri,
                        "LocalPath",
                        "LocalPath IS NOT NULL",
                        null, null);
                ArrayList<Long> missingIds = new ArrayList<Long>();
                if (mediaFileMap != null) {
                    for (Long mediaId : mediaFileMap.keySet()) {
                        String path = mediaFileMap.get(mediaId);
                        if (!FileExtensions.exists(path)) {
                            missingIds.add(mediaId);
                        }
                    }
                }
                // Sent back under 1003 with the list, which takes the first branch and shows
                // CleanupDialog, or a toast if the list is empty.
                sendUiMessageWithObject(1003, missingIds);
            }
            break;
        }
        case 1004: {
            // advanced option to remove references to any missing items
            ArrayList<Long> backMediaIds = (ArrayList<Long>) msg.obj;
            ArrayList<ContentProviderOperation> removeItemsOps = new ArrayList<>();
            // One delete per id through Media.getItemUri; applyBatch sends them to the
            // NGMediaStore provider in one call.
            for (Long deleteId : backMediaIds) {
                removeItemsOps.add(ContentProviderOperation.newDelete(Media.getItemUri(deleteId.longValue())).build());
            }
            try {
                appContext.getContentResolver().applyBatch(NGMediaStore.authority, removeItemsOps);
                String template = appContext.getString(R.string.items_removed, backMediaIds.size());
                // The toast reports how many ids were submitted; on an exception only the log
                // records the failure.
                showToast(template);
            } catch (Exception e) {
                Log.e(TAG, "error removing ghost items", e);
            }
            break;
        }
        default:
            return super.handleUiMessage(msg);
        }
        return true;
    }

    /**
     * Returns true only when every needed permission is held. Android 13 (API 33) and later use
     * READ_MEDIA_AUDIO, plus READ_MEDIA_VIDEO when outputVideo is set. Older versions use
     * WRITE_EXTERNAL_STORAGE. When a permission is missing, it is requested, and a denial in the
     * result shows the permission error. Either way false is
     * returned and the caller stops.
     */
    public boolean requestStoragePermission(int requestCode, boolean outputVideo) {
        String[] permissionIds;
        if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            if (outputVideo) {
                permissionIds = new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
            } else {
                permissionIds = new String[] { Manifest.permission.READ_MEDIA_AUDIO };
            }
        } else {
            permissionIds = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
        // As soon as one permission is missing, the whole set is requested together; the result
        // arrives in onRequestPermissionsResult under requestCode.
        for (String permission : permissionIds) {
            if (checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissionIds, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers shareable content URIs: a logcat.txt holding device info and the current logcat, the
     * app's .log files, a copy of ANR traces when readable, and copies of two databases. Each part
     * that fails is skipped. Returns null only when there is no external cache directory.
     */
    public final ArrayList collectLogFiles() {
        final String separator = System.getProperty("line.separator");
        Context appContext = getApplicationContext();
        File externalCache = appContext.getExternalCacheDir();
        if (externalCache == null) return null;

        // if the files collection fails, we still should share any file logs available
        ArrayList<Uri> logList = new ArrayList<>();
        Writer writer = null;
        Process logProc = null;
        BufferedReader logReader = null;
        try {
            // get device details
            File logsTxt = new File(externalCache, "logcat.txt");
            // Device details are written first, so they head the logcat file ahead of the log
            // lines.
            writer = new BufferedWriter(new FileWriter(logsTxt));
            String devInfo = InstallInfo.getDeviceInfo(appContext);
            writer.write(devInfo);
            writer.write(separator);

            // start background process
            logProc = new ProcessBuilder().command("logcat", "-d", "-vthreadtime")
                    .redirectErrorStream(true).start();
            logReader = new BufferedReader(new InputStreamReader(logProc.getInputStream()));

            // append to file
            String logLine;
            while ((logLine = logReader.readLine()) != null) {
                writer.write(logLine);
                writer.write(separator);
            }

            // share logcat output too
            logList.add(getLogFileUri(appContext, logsTxt));
        } catch (Exception e) {
            Log.e(TAG, "error generating logs", e);
        } finally {
            IoUtils.closeQuietly(logReader);
            IoUtils.closeQuietly(writer);
            // Destroying the process ends logcat even when reading stopped early with an
            // exception.
            if (logProc != null) {
                logProc.destroy();
            }
        }

        // look for file logs generated by the app
        File logDir = new File(FileUtils.getFilesRoot(appContext), "logs");
        File[] logFiles = logDir.listFiles(new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                return filename.endsWith(".log");
            }
        });

        // listFiles returns null when the logs directory is missing, in which case nothing is
        // added.
        if (logFiles != null && logFiles.length > 0) {
            for (File logFile : logFiles) {
                logList.add(getLogFileUri(appContext, logFile));
            }
        }

        // copy ANR traces if available
        File tracesFile = new File("/data/anr/traces.txt");
        if (tracesFile.exists() && tracesFile.canRead()) {
            File externalTraces = new File(externalCache, "traces.txt");
            // Any old copy is deleted first; the URI is added only when the copy succeeds.
            if (externalTraces.exists()) externalTraces.delete();
            if (FileUtils.copyFile(tracesFile, externalTraces)) {
                logList.add(getLogFileUri(appContext, externalTraces));
            }
        }

        // also share any available databases
        String[] databaseNames = new String[] { "MediaDatabase.sqlite", "DtPodcastDatabase.sqlite3" };
        for (String databaseName : databaseNames) {
            File dbFile = appContext.getDatabasePath(databaseName);
            // Missing or unreadable databases are skipped; readable ones are copied into the
            // external cache so FileProvider can share them.
            if (!dbFile.exists() || !dbFile.canRead()) continue;
            File externalDbFile = new File(externalCache, databaseName);
            if (externalDbFile.exists()) externalDbFile.delete();
            if (FileUtils.copyFile(dbFile, externalDbFile)) {
                logList.add(getLogFileUri(appContext, externalDbFile));
            }
        }

        return logList;
    }

    /**
     * Connects to Google Drive with the saved accountName. A UserRecoverableAuthException launches
     * its recovery intent under 4002, and success there calls this method again; other errors end
     * the attempt without a message.
     */
    public final void completeGoogleDriveLink() {
        final Context appContext = getApplicationContext();
        new GoogleDriveClient(appContext, accountName).connect(new GoogleDriveClient.ConnectCallback() {
            @Override public void onError(Exception e) {
                if (e instanceof UserRecoverableAuthException) {
                    Log.d(TAG, "Google Drive UserRecoverableAuthException");
                    Intent intent = ((UserRecoverableAuthException)e).getIntent();
                    SettingsActivity.this.startActivityForResult(intent, 4002);
                }
            }
            @Override public void onSuccess(String result) {
                // Store account name and start Google Drive scan
                SettingsUtils.setGoogleDriveUserId(appContext, SettingsActivity.getAccountName(SettingsActivity.this));
                MediaLibraryService.library.startWithSourceType(appContext, SourceType.GoogleDrive, 0);

                // Update google drive account info
                SettingsActivity.getSettingsFragment(SettingsActivity.this).updateGoogleDrivePreference(appContext);

                Bundle bundle = new Bundle();
                bundle.putString("group_id", "GoogleDrive");
                // Logs a join_group analytics event with group_id GoogleDrive once linking
                // succeeds.
                App.logEventWithParams(appContext, "join_group", bundle);
            }
        });
    }
}
