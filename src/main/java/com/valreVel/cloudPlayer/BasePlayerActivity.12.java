/*
 * A shared base for player screens that turns bottom-sheet menu picks into playback, playlist,
 * delete, offline and shortcut actions, and starts media deletion either through a system delete
 * request or by asking for folder access. It also submits a PIN for a remote device session and
 * shows rewarded ads, granting premium access when a reward arrives. Most of the file is small
 * dialog fragments. Each casts the result of I() to the activity, does nothing when that is null,
 * and then calls back into the activity, often with DeleteInfo or id arrays from its argument
 * Bundle.
 */
package com.valreVel.cloudPlayer;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.drawable.IconCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.media.RTSPClient;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.sync.SyncService;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.Serializable;
import java.util.ArrayList;
import unnamed.AlertDialogFragment;
import unnamed.Fr0;
import unnamed.Gr0;
import unnamed.InstallInfo;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaRouterController;
import unnamed.MenuBottomSheetDialog;
import unnamed.PremiumUtils;
import unnamed.RateAppHelper;
import unnamed.RemoteDevice;
import unnamed.RemoteReceiver;
import unnamed.SettingsStore;
import unnamed.SpeedTextDrawable;
import unnamed.TaskCallback;
import unnamed.TaskCallbacks;
import unnamed.Ty0;
import unnamed.Uy0;
import unnamed.Vc0;
import unnamed.ZK;
import unnamed.Zd0;
import unnamed.kL;

public abstract class BasePlayerActivity extends BaseActivity implements kL.m, MenuBottomSheetDialog.OnMenuItemClickListener {

    public static int instanceCount = 0;
    public static String cloudPlaylistsPromptedKey = "CloudPlaylistsPrompted";
    public MediaRouteActionProvider mediaRouteProvider;
    public MediaRouterController castHelper;
    public RemoteDevice airPlayController;
    /**
     * Null until a permission result has been stored, so a missing result can be told apart from
     * any real result code.
     */
    public Integer lastPermissionResult = null;
    public FloatingActionButton fab = null;
    public boolean serviceBound = false;
    public boolean controllerConnected = false;
    public View miniPlayerView = null;
    /**
     * Tracks whether the now-playing panel is expanded rather than shown as the mini player.
     */
    public boolean nowPlayingExpanded = false;
    public BoundedColorDrawable statusBarBackground = null;
    public ImageView artworkView = null;
    public ImageView playPauseButton = null;
    public RepeatingImageButton skipButton = null;
    public ImageView repeatButton = null;
    public ImageView shuffleButton = null;
    public ImageView queueButton = null;
    public SpeedTextDrawable speedDrawable = null;
    public View controlsView = null;
    public ArrayPlayQueue.QueueAdapter queueAdapter = null;
    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    public Gr0 rewardedAd = null;
    /**
     * Both callbacks only forward the query: m to onQueryTextChange and t to
     * clearSearchFocusOnSubmit, returning whatever those give back.
     */
    public final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean m(String query) {
            return BasePlayerActivity.this.onQueryTextChange(query);
        }

        @Override
        public boolean t(String query) {
            return BasePlayerActivity.this.clearSearchFocusOnSubmit(query);
        }
    };
    public RemoteDevice.Listener remoteListener;
    /**
     * Set while a system delete request or a folder pick is in progress, so the later result can
     * be matched to what was being deleted.
     */
    public DeleteInfo pendingDelete;
    /**
     * Set when the player menu is opened for a specific item; when null, the player menu acts on
     * the service's current item.
     */
    public MediaItem menuMediaItem;
    public boolean alarmPermissionRequested;

    /**
     * An empty uriList is the signal to ask for folder access instead of using a system delete
     * request. In that case the DeleteInfo travels in the dialog's arguments under "deleteInfo",
     * so FolderPickerDialog can read it back.
     */
    public final void requestDelete(DeleteInfo deleteInfo, ArrayList<Uri> uriList) {
        if (!uriList.isEmpty()) {
            // Stored before the request is launched so it is already in place when the result
            // comes back under the same request code.
            this.pendingDelete = deleteInfo;
            try {
                // MediaStore.createDeleteRequest builds a system confirmation for deleting all the
                // given URIs at once.
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
                this.startIntentSenderForResult(pendingIntent.getIntentSender(), 4913, null, 0, 0, 0);
            } catch (Exception e) {
                Logger.e("BasePlayerActivity", "error launching delete request", e);
                // No request is open after a launch failure, so the pending state is dropped.
                this.pendingDelete = null;
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("deleteInfo", deleteInfo);
            AlertDialogFragment f = new FolderPickerDialog();
            f.Z1(bundle);
            f.setTitleId(R.string.permission_required)
                    .setMessageId(R.string.delete_permission_message)
                    .setPositiveTextId(R.string.browse)
                    .setNegativeTextId(R.string.cancel);
            f.D2(this.g0(), "DeletePermissionDialog");
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuBottomSheetDialog menu, MenuItem item) {
        Context context = this.getApplicationContext();
        int id = menu.getMenuResId();
        if (id == R.menu.player) {
            // Assumes playerService is bound whenever the player menu opens without a specific
            // item.
            MediaItem mediaItem = this.menuMediaItem != null ? this.menuMediaItem : this.playerService.getCurrentMediaItem();
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.menu_add_to_playlist:
                case R.id.menu_set_as_ringtone:
                    // Player-menu commands always act on one song, so the Long id is wrapped in a
                    // one-element array and paired with the media content URI.
                    this.handleMediaCommand(NGMediaStore.Media.contentUri, new Long[]{(Long) mediaItem.getId()}, itemId);
                    break;
                case R.id.menu_browse_album:
                    this.browseAlbum(mediaItem.getMetadata());
                    break;
                case R.id.menu_browse_artist:
                    this.browseArtist(mediaItem.getMetadata());
                    break;
                case R.id.menu_clear_play_queue:
                    this.playQueue(null, false);
                    break;
                case R.id.menu_delete:
                    this.deleteSelection(NGMediaStore.Media.contentUri, new Long[]{(Long) mediaItem.getId()}, false);
                    break;
                case R.id.menu_equalizer:
                    this.startActivity(new Intent(context, EqualizerActivity.class));
                    break;
                case R.id.menu_save_play_queue:
                    this.postMessage(19, this.playerService.getCurrentQueue(), true);
                    break;
                case R.id.menu_sleep_timer:
                    this.showSleepTimerDialog();
                    break;
                case R.id.menu_supersound:
                    this.showSuperSoundMenu();
                    break;
                default:
                    Logger.d("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                    break;
            }
            // Cleared after every player-menu pick so the next menu falls back to the current item
            // again.
            this.menuMediaItem = null;
        } else if (id == R.menu.item_option) {
            // Reads the arguments the item-option sheet was opened with: the item flags, its id,
            // its title under the key "tilte" and the content URI that says what kind of item it
            // is.
            Bundle bundleArgs = menu.getBundle();
            int flags = bundleArgs.getInt("flags");
            long itemId = bundleArgs.getLong("itemId");
            String title = bundleArgs.getString("tilte");
            Uri contentUri = (Uri) bundleArgs.getParcelable("contentUri");
            Long[] itemIds = new Long[]{itemId};
            switch (item.getItemId()) {
                case R.id.menu_add_to_new_queue:
                case R.id.menu_add_to_queue:
                case R.id.menu_add_to_queue_next:
                case R.id.menu_play_audio_only:
                    // Audio and video items only proceed when playback is allowed for their flags
                    if ((NGMediaStore.Media.contentUri.equals(contentUri) || NGMediaStore.Video.contentUri.equals(contentUri))
                            && !this.ensurePlaybackDataUse(flags)) {
                        return true;
                    }
                    // fallthrough
                case R.id.menu_add_to_playlist:
                case R.id.menu_edit_artwork:
                case R.id.menu_edit_metadata:
                case R.id.menu_set_as_ringtone:
                    this.handleMediaCommand(contentUri, itemIds, item.getItemId());
                    break;
                case R.id.menu_ban_folder:
                    this.showBanFolderDialog(itemId);
                    return true;
                // A home-screen shortcut needs the playlist's artwork path, which is read from the
                // database as observable data. The shortcut is built when the first value arrives.
                case R.id.menu_create_shortcut: {
                    final androidx.lifecycle.m liveData = MediaDatabase.Companion.getInstance(context).getCollectionDao()
                            .getPlaylistArtworkPath(itemId);
                    liveData.i(this, new Vc0() {
                        public void createShortcut(final String artworkUri) {
                            // The observer removes itself on its first value, so one menu click
                            // creates at most one shortcut even if the data changes later.
                            liveData.n(this);
                            ArtworkCache.CachedArtwork resource = null;
                            if (artworkUri != null) {
                                // Cache keys use the file scheme in front of the stored path. A
                                // null path skips the cache and uses the built-in list icon.
                                String artId = "file://" + artworkUri;
                                resource = ArtworkCache.getInstance().get(artId, 0);
                            }
                            try {
                                IconCompat icon;
                                if (resource != null) {
                                    icon = IconCompat.b(resource.getBitmap());
                                } else {
                                    icon = IconCompat.createWithResource(context, R.drawable.ic_format_list_numbered_24dp);
                                }
                                Intent shortcutIntent = new Intent(context, PlaylistsActivity.class);
                                shortcutIntent.setAction(Intent.ACTION_MAIN);
                                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PlaylistsActivity.Companion companion = PlaylistsActivity.Companion;
                                // The launch intent carries the playlist id and name. CLEAR_TASK
                                // with NEW_TASK makes the shortcut open the playlist screen as a
                                // fresh task.
                                shortcutIntent.putExtra(companion.getExtraPlaylistId(), itemId);
                                shortcutIntent.putExtra(companion.getExtraPlaylistName(), title);

                                // The shortcut id is derived from the playlist id. For example,
                                // playlist 42 gives "Playlist-42", so repeated requests for the
                                // same playlist use the same id.
                                Ty0 shortcut = new Ty0.b(
                                        context,
                                        String.format("Playlist-%d", itemId))
                                        .e(title)
                                        .c(shortcutIntent)
                                        .b(icon)
                                        .a();
                                Uy0.b(context, shortcut, null);
                            } finally {
                                // Runs even if building the shortcut throws, so a cached bitmap
                                // taken above is always unpinned again.
                                if (resource != null) {
                                    resource.setPinned(false);
                                }
                            }
                        }

                        @Override
                        public void a(Object value) {
                            this.createShortcut((String) value);
                        }
                    });
                    break;
                }
                case R.id.menu_delete:
                case R.id.menu_remove:
                    // Delete and remove share one path, and the boolean tells deleteSelection
                    // which one was chosen.
                    this.deleteSelection(contentUri, itemIds, item.getItemId() == R.id.menu_remove);
                    break;
                case R.id.menu_keep_offline:
                    // The checked state is the current setting, so a click toggles it: checked
                    // means turn offline off, and unchecked means turn it on.
                    boolean isChecked2 = item.isChecked();
                    boolean offline = !isChecked2;
                    if (!isChecked2) {
                        Toast toast2;
                        // The toast only appears when turning offline on. It says the download is
                        // postponed when the download policy forbids it now, and otherwise that it
                        // is downloading.
                        if (!DownloadPolicy.isDownloadAllowed(context)) {
                            toast2 = Toast.makeText(context, R.string.keep_offline_postponed, Toast.LENGTH_LONG);
                        } else {
                            toast2 = Toast.makeText(context, R.string.downloading_dotdotdot, Toast.LENGTH_SHORT);
                        }
                        toast2.setGravity(Gravity.CENTER, 0, 0);
                        toast2.show();
                    }
                    this.setKeepOffline(contentUri, itemIds, offline);
                    break;
                case R.id.menu_rename:
                    this.showRenameDialog(contentUri, itemId, title);
                    break;
                case R.id.menu_view_songs:
                    viewSongs(contentUri, itemId, title);
                    break;
                default:
                    Logger.d("BasePlayerActivity", "onMenuItemClick unhandled: " + item.getTitle());
                    break;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends the PIN typed in AuthDialog to the receiver of the active remote session. Assumes a
     * session is active, and the callbacks run on the main thread through
     * TaskExecutors.MAIN_THREAD.
     */
    public void submitPin(String pin) {
        final RemoteDevice.Session session = airPlayController.getActiveSession();

        TaskCallbacks.addCallback(((RemoteReceiver) session.getDevice().getReceiver()).authenticate(session, pin),
                new TaskCallback() {
                    public void handleSuccess(Void ignored) {
                        onSessionConnected(BasePlayerActivity.this, session);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        // A wrong or still-missing PIN shows up as an auth-required failure, which
                        // goes back to the auth flow instead of the general error path.
                        if (ex instanceof RTSPClient.AuthRequiredException) {
                            handleAuthRequired(BasePlayerActivity.this, session, true);
                        } else {
                            Logger.e("BasePlayerActivity", "t4 error", ex);
                            handleLoadError(BasePlayerActivity.this, session, ex);
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        this.handleSuccess((Void) result);
                    }

                }, TaskExecutors.MAIN_THREAD);
    }

    /**
     * The positive button of OpenStoreDialog opens the app's store listing.
     */
    public final void showLicenseErrorDialog() {
        AlertDialogFragment f = new OpenStoreDialog();
        f.setTitleId(R.string.license_error_title)
                .setMessageId(R.string.license_error_message)
                .setPositiveTextId(R.string.open_play_store)
                .setNegativeTextId(R.string.dismiss);
        f.D2(this.g0(), "LicenseErrorDialog");
    }

    /**
     * moveTaskToBack(false) only succeeds when this activity is the root of its task. Otherwise
     * the normal back handling runs, which usually finishes the activity.
     */
    public void moveToBackOrFinish() {
        if (!moveTaskToBack(false)) {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing until a rewarded ad has been loaded into the field.
     */
    public final void showRewardedAd() {
        Gr0 rewardedAd = this.rewardedAd;
        if (rewardedAd != null) {
            rewardedAd.show(this, new Zd0() {
                @Override
                public void onUserEarnedReward(Fr0 reward) {
                    Logger.d("BasePlayerActivity",
                            "onUserEarnedReward: type=" + reward.getType() + ", amount=" + reward.getAmount());
                    Context applicationContext = BasePlayerActivity.this.getApplicationContext();
                    // The reward is granted first, so the sync and artwork checks below already
                    // see the unlocked access.
                    PremiumUtils.grantReward(applicationContext);
                    if (DownloadPolicy.isSyncEnabled(applicationContext)) {
                        SyncService.requestSync(applicationContext);
                    }
                    if (PremiumUtils.hasArtworkAccess(applicationContext)) {
                        ArtworkService.Companion.start(applicationContext);
                    }
                    Toast toast = Toast.makeText(applicationContext, R.string.reward_unlocked, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * A solid color drawable whose drawn height is capped at maxHeight pixels from the top of the
     * bounds it is given.
     */
    public static class BoundedColorDrawable extends ColorDrawable {
        /**
         * With the default of 0, any bounds starting at top 0 collapse to zero height, so nothing
         * is drawn until setMaxHeight is called.
         */
        public int maxHeight = 0;

        public BoundedColorDrawable(int color) {
            super(color);
        }

        public void setMaxHeight(int height) {
            maxHeight = height;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Only the bottom edge is clamped. For example, with maxHeight 96, setBounds(0, 0,
            // 1080, 2000) becomes (0, 0, 1080, 96), while a bottom of 50 stays 50.
            super.setBounds(left, top, right, Math.min(bottom, maxHeight));
        }
    }

    /**
     * Describes one pending delete or remove and is passed between the activity and its dialogs
     * through Bundle arguments. It is Serializable for that reason, so the URI is kept as a
     * string.
     */
    public static class DeleteInfo implements Serializable {
        public String uriStr = null;
        /**
         * The ids that were selected in the list behind the URI.
         */
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        public boolean remove = false;
        public boolean deleteFromCloud = false;
        /**
         * hasLocal and hasCloud together choose the cloud-related delete behavior through the two
         * helpers below.
         */
        public boolean hasLocal = false;
        public boolean hasCloud = false;

        /**
         * Transient, so it is null again after the object has been serialized through a Bundle.
         * getUri then parses uriStr again.
         */
        public transient Uri cachedUri = null;

        /**
         * Fails with a NullPointerException when uri is null, since the string form is taken at
         * once.
         */
        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }

        public static void setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
        }

        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * True only for hasCloud=true with hasLocal=false. isCloudAndLocal needs both flags, and
         * neither helper is true when hasCloud is false.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    /**
     * Any button records that the trial-expired prompt was shown, so wasTrialExpiredDisplayed
     * returns true afterwards. Only button 1 also starts the purchase of the default SKU.
     */
    public static class TrialExpiredDialog extends AlertDialogFragment {
        public static boolean wasTrialExpiredDisplayed(Context context) {
            // Defaults to false when the flag has never been stored.
            return SettingsStore.getBoolean(context, "TrialExpiredDisplayed", false);
        }

        @Override
        public void onButtonClicked(int which) {
            BaseActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            SettingsStore.putBoolean(activity, "TrialExpiredDisplayed", true);
            if (which == 1) {
                activity.purchaseInApp(PremiumUtils.defaultSku);
            }
        }
    }

    /**
     * On confirm, opens the Google sign-in screen for a result under request code 111.
     */
    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            Intent intent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            activity.startActivityForResult(intent, 111);
        }
    }

    public static class RateAppDialog extends AlertDialogFragment {
        /**
         * The rating prompt uses a custom layout, set together with its title.
         */
        public static void showRateAppDialog(kL fm) {
            AlertDialogFragment f = new RateAppDialog();
            f.setCustomView(R.layout.dialog_rateapp)
                    .setTitleId(R.string.rateapp_title);
            f.D2(fm, "RateAppDialog");
        }

        @Override
        public void onButtonClicked(int which) {
            ZK activity = I();
            if (activity == null) {
                return;
            }

            Context applicationContext = activity.getApplicationContext();
            // Set for every button and in onCancelled below, so any answer or dismissal counts as
            // the prompt having been shown.
            SettingsStore.putBoolean(applicationContext, "RatePromptDisplayed", true);
            // Button 0 opens the store page, and marks the app as rated only when RateAppHelper
            // says the user is eligible. Button 1 opens feedback, and any other button only
            // records the flag.
            if (which != 0) {
                if (which == 1) {
                    InstallInfo.showFeedback(activity);
                }
            } else {
                if (RateAppHelper.isEligible(applicationContext)) {
                    PremiumUtils.markRated(applicationContext);
                }
                InstallInfo.openStorePage(activity);
            }
        }

        @Override
        public void onCancelled() {
            ZK activity = I();
            if (activity != null) {
                SettingsStore.putBoolean(activity, "RatePromptDisplayed", true);
            }
        }
    }

    /**
     * The PIN entry dialog for a remote session: confirming submits the text, while cancelling or
     * pressing negative cancels the session.
     */
    public static class AuthDialog extends AlertDialogFragment {
        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity != null) {
                activity.airPlayController.cancelSession(0);
            }
        }

        @Override
        public void onNegativeClicked() {
            // Negative shares the cancel path, so both end the pending remote session the same
            // way.
            this.onCancelled();
        }

        @Override
        public void onPositiveClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            activity.submitPin(getText());
        }
    }

    public static class PermissionDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            // Asks for whichever single permission getRequiredPermission picks for this activity.
            String permission = getRequiredPermission(activity);
            activity.requestPermissions(new String[]{permission}, 1115788051);
        }
    }

    /**
     * A plain holder that groups item ids, their source URI, their positions and the target
     * ArrayPlayQueue. itemList starts as null.
     */
    public static class QueueSnapshot {
        public ArrayList itemList = null;
        public long[] ids;
        public Uri uri;
        public int[] positions;
        public ArrayPlayQueue queue;

        public QueueSnapshot(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.ids = ids;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }
    }

    /**
     * Pairs an item's content URI and id with a name. ItemSelectDialog builds one from its
     * arguments and the entered text.
     */
    public static class ItemRef {
        public Uri uri;
        public long id;
        public String name;

        public ItemRef(Uri uri, long id, String name) {
            this.uri = uri;
            this.id = id;
            this.name = name;
        }
    }

    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            final BaseActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            // -1 is posted when the arguments hold no "FolderId".
            long itemId = M().getLong("FolderId", -1L);
            activity.postMessage(21, itemId, true);
        }
    }

    /**
     * The checkbox choice is saved as the DeleteFromCloud preference and also copied into this
     * delete's DeleteInfo before the delete is confirmed.
     */
    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            Context context = activity.getApplicationContext();
            boolean deleteFromCloud = isCheckboxChecked();
            SettingsStore.putBoolean(context, "DeleteFromCloud", deleteFromCloud);

            Bundle args = M();
            // Assumes the arguments were given a "deleteInfo" entry. Without it this line throws a
            // NullPointerException.
            DeleteInfo deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDeleteSelection(deleteInfo);
        }
    }

    public static class FolderPickerDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            Bundle args = M();
            DeleteInfo deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            // The DeleteInfo from the arguments becomes the activity's pending delete before the
            // picker opens, so it is there when the folder result arrives.
            BasePlayerActivity.setPendingDelete(activity, deleteInfo);
            // ACTION_OPEN_DOCUMENT_TREE lets the user choose a folder and grant the app access to
            // it. The result comes back under request code 1024.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, 1024);
        }
    }

    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            Bundle args = M();
            String[] items = getItems();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
            activity.addItemsToPlaylist(playlistIds[which], items[which], itemIds);
        }

        /**
         * The positive button adds the items to a new playlist instead, passing the same itemIds
         * on to the new-playlist dialog.
         */
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            Bundle args = M();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            activity.showNewPlaylistDialog(itemIds);
        }
    }

    public static class NewPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            Bundle args = M();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            // The entered text becomes the playlist name, and the selected items go into it.
            BasePlayerActivity.createPlaylist(activity, getText(), itemIds);
        }
    }

    public static class ItemSelectDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity) I();
            if (activity == null) {
                return;
            }

            // The item id falls back to -1 when it is missing from the arguments.
            ItemRef itemRef = new ItemRef((Uri) this.getParcelable("uri"),
                    this.getLongArg("itemId", -1L), this.getText());
            activity.dispatchMessage(26, itemRef);
        }
    }

    public static class AlarmPermissionDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            // The flag is set before the activity leaves for the system settings screen, so it can
            // tell that exact-alarm access was requested.
            setPendingAlarmPermission(activity, true);
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            j2(intent);
        }
    }

    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            final Context context = activity.getApplicationContext();
            // Without any premium access the dialog opens the store instead of setting the timer.
            if (!PremiumUtils.hasAnyAccess(context)) {
                // Show the store
                Intent intent = new Intent(context, StoreActivity.class);
                activity.startActivity(intent);
                return;
            }

            Integer minutes = this.getNumberPickerValue();
            // A null picker value means no duration was picked, and nothing is sent.
            if (minutes == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putInt("Minutes", minutes);
            // The player service is asked to set the timer through the media controller. The
            // ResultReceiver runs on the activity's mainHandler, so the toast is shown on the main
            // thread.
            activity.mediaController.sendCommand("SetSleepTimer", args, new ResultReceiver(activity.mainHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    Object[] args = new Object[1];
                    // The reply carries a preformatted "TimeStr" that is put into the sleep-timer
                    // message.
                    args[0] = resultData.getString("TimeStr");
                    Toast toast = Toast.makeText(context, context.getString(R.string.sleep_timer_set, args), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            // Confirming navigates to the settings entry of the navigation menu.
            BasePlayerActivity.openMenuItem(activity, R.id.nav_settings);
        }
    }

    public static class OpenStoreDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            final Context activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            String packageName = activity.getPackageName();
            try {
                // Tries the store app through the market scheme first. The web listing is the
                // fallback when no app can handle that scheme.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    public static class RewardedAdDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            // Recorded for every button and on cancel, so the rewarded-ad prompt counts as shown
            // however it is dismissed.
            PremiumUtils.markRewardedAdPrompted(activity);

            // Button 0 loads a rewarded ad, button 1 starts the purchase, and any other button
            // only records the prompt.
            if (which != 0) {
                if (which == 1) {
                    activity.purchaseInApp(PremiumUtils.defaultSku);
                }
            } else {
                BasePlayerActivity.loadRewardedAd(activity);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity != null) {
                PremiumUtils.markRewardedAdPrompted(activity);
            }
        }
    }

    public static class RewardExpiredDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            // Like RewardedAdDialog, any button or a cancel records the prompt, but only button 1
            // loads a new rewarded ad.
            PremiumUtils.markRewardExpiredPrompted(activity);

            if (which == 1) {
                BasePlayerActivity.loadRewardedAd(activity);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity != null) {
                PremiumUtils.markRewardExpiredPrompted(activity);
            }
        }
    }

    public static class PurchaseDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity) I();
            if (activity == null) {
                return;
            }

            activity.purchaseInApp(PremiumUtils.defaultSku);
        }
    }

    public static class PlaybackSpeedDialog extends AlertDialogFragment {
        @Override
        public String formatSeekText(int progress) {
            return String.format("%.1fx", progressToSpeed(progress));
        }

        /**
         * Maps progress linearly in steps of 0.1. For example, progress 0 gives 0.5, 5 gives 1.0
         * and 15 gives 2.0.
         */
        public final float progressToSpeed(int progress) {
            return (float) progress / 10 + 0.5f;
        }

        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity) I();
            if (activity == null) {
                return;
            }

            activity.purchaseInApp(PremiumUtils.defaultSku);
        }

        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            // Changes made in code, such as setting the initial position, are ignored so they
            // don't send a speed command back.
            if (!fromUser) return;

            final BasePlayerActivity activity = (BasePlayerActivity) I();
            // Without a connected media controller the change is dropped, because there is no way
            // to reach the player.
            if (activity == null || activity.mediaController == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putFloat("Speed", progressToSpeed(progress));
            // The new speed goes to the player as a "SetSpeed" command with no result receiver, so
            // no reply is handled.
            activity.mediaController.sendCommand("SetSpeed", args, null);
        }
    }

}
