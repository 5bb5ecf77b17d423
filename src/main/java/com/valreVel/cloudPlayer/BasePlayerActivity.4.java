/*
 * Base activity for player screens that keeps playback controls in step with the current play
 * queue, routes menu commands on selected media items, and builds delete confirmation dialogs.
 * Slow work is not done here: commands are posted as numbered messages to workerHandler or
 * uiHandler, each carrying a WeakReference to the activity so a queued message does not keep it
 * strongly reachable. The delete path runs in order: performDelete builds a DeleteFromCloudDialog
 * holding a DeleteInfo in its arguments, that dialog's negative-click callback records the
 * checkbox choice and calls confirmDelete, and confirmDelete posts message 7 to the worker. The
 * nested dialog fragments cast I() to this class and return early when it is null.
 */
package com.valreVel.cloudPlayer;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import unnamed.AlertDialogFragment;
import unnamed.MenuBottomSheetDialog;
import unnamed.N1;
import unnamed.PlayPauseDrawable;
import unnamed.PremiumUtils;
import com.valreVel.cloudPlayer.PrefsHelper;
import unnamed.Logger;
import unnamed.SpeedTextDrawable;
import unnamed.Vc0;
import unnamed.ViewAnimUtils;
import unnamed.kL;

/**
 * Abstract base that also receives kL.m and bottom-sheet menu callbacks; subclasses supply the
 * views and handlers that the methods below use without null checks, such as queueView,
 * backgroundLayers and workerHandler.
 */
public abstract class BasePlayerActivity extends BaseActivity implements kL.m, MenuBottomSheetDialog.OnMenuItemSelectedListener {

    /**
     * Plain holder that groups item ids, their source uri, positions and an ArrayPlayQueue; the
     * constructor sets all but itemList, which stays null until assigned.
     */
    public static class QueueSnapshot {

        public QueueSnapshot(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.ids = ids;
            this.uri = uri;
            this.positions = positions;
            this.queue = queue;
        }

        public long[] ids = null;
        public Uri uri = null;
        public int[] positions = null;
        public ArrayPlayQueue queue = null;
        public ArrayList itemList = null;
    }

    /**
     * Static, so it is shared by every instance; adjustContentOffset adds it to the action bar
     * size when the player is active.
     */
    public static int launchCount = 0;

    public View contentView = null;

    /**
     * When false, adjustContentOffset returns without touching contentView's margin.
     */
    public boolean hasMainContainer = false;

    public DrawerLayout drawerLayout = null;

    /**
     * Checked before most commands; when set, its c() is called or a delayed UI message is posted
     * first.
     */
    public N1 actionMode = null;

    public ImageView artworkView = null;
    public PlayPauseDrawable artworkLoader = null;
    public LayerDrawable backgroundLayers = null;

    public DTSlidingQueueView queueView = null;
    public RatingBar ratingBar = null;

    // buttons
    public ImageView repeatButton = null;
    public RepeatingImageButton previousButton = null;
    public RepeatingImageButton nextButton = null;
    public ImageView shuffleButton = null;

    public ImageView addImage = null;
    public ImageView albumArtView = null;
    public SpeedTextDrawable queueAdapter = null;
    public View progressView = null;

    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter queueAdapter2 = null;

    /**
     * Used by handleMediaCommand to read the current queue; it is not null-checked there.
     */
    public AudioPlayerService playerService = null;
    public Vc0 mediaRouteCallback;

    /**
     * Holds the first item id while the write-settings screen is open for the ringtone command,
     * since canWrite was false at request time.
     */
    public Long pendingItemId;

    /**
     * Toggles the rating bar's parent with a 200 ms fade and stores the new state under
     * "RatingVisible"; nothing happens if ratingBar is missing or GONE.
     */
    public final void refreshArtwork() {
        if (ratingBar != null && ratingBar.getVisibility() != View.GONE) {
            final Context context = this.getApplicationContext();
            final View parent = (View) ratingBar.getParent();
            if (parent.getVisibility() == View.VISIBLE) {
                PrefsHelper.putBoolean(context, "RatingVisible", false);
                // GONE is set only in the end action, so the parent stays laid out while it fades
                // to alpha 0.
                parent.animate().alpha(0.f).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        parent.setVisibility(View.GONE);
                    }
                });
            } else {
                // Alpha is reset to 0 before showing, so the fade-in starts from transparent even
                // if an earlier fade-out was cut short.
                parent.setAlpha(0.f);
                parent.setVisibility(View.VISIBLE);
                parent.animate().alpha(1.f).setDuration(200);
                PrefsHelper.putBoolean(context, "RatingVisible", true);
            }
        }
    }

    /**
     * Refreshes queue-related views for a new queue; it must run on the UI thread because it
     * changes view visibility directly.
     */
    public void applyPlayQueue(PlayQueue queue) {
        queueView.invalidate();
        doSyncQueue();

        // Read once so the artwork visibility, the artworkLoader progress and the player bar
        // animation all use the same sheet state.
        boolean sheetExpanded = isSheetExpanded2();
        if (queue instanceof ArrayPlayQueue) {
            queueAdapter2.setPlayQueue((ArrayPlayQueue) queue);
            backgroundLayers.setVisible(true, false);
            artworkView.setVisibility(View.VISIBLE);
        } else {
            backgroundLayers.setVisible(false, false);
            artworkView.setVisibility(sheetExpanded ? View.INVISIBLE : View.VISIBLE);
            queueAdapter2.setPlayQueue(null);
        }
        // Example: sheet expanded gives progress 1.0, collapsed gives 0.0.
        artworkLoader.setProgress(sheetExpanded ? 1.0f : 0.0f);

        // without a queue the player bar is hidden
        if (queue == null) {
            animatePlayerBar(false, !sheetExpanded);
            return;
        }

        // Both skip buttons follow canSkipNext, so they appear or hide together.
        previousButton.setVisibility(queue.canSkipNext() ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(queue.canSkipNext() ? View.VISIBLE : View.GONE);

        if (repeatButton != null) {
            if (queue.canSeek()) {
                repeatButton.setVisibility(View.VISIBLE);
                // The repeat mode is passed on only when the button is shown; otherwise it stays
                // unread.
                setPlaybackPosition(queue.getRepeatMode());
            } else {
                repeatButton.setVisibility(View.GONE);
            }
        }

        if (shuffleButton != null) {
            if (queue.canShuffle()) {
                shuffleButton.setVisibility(View.VISIBLE);
                boolean enabled = queue.isShuffleEnabled();

                shuffleButton.setContentDescription(getString(enabled ?
                        R.string.turn_shuffle_off : R.string.turn_shuffle_on));
                // Level 1 for shuffle on and 0 for off, and tintView gets the inverse flag, so the
                // description, icon level and tint stay in agreement.
                shuffleButton.setImageLevel(enabled ? 1 : 0);
                tintView(shuffleButton, !enabled);
            } else {
                shuffleButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches a menu command for selected items: artwork editing and videos are handled first,
     * non-song uris go to the worker as message 8, and song commands are handled inline or as
     * message 10. An empty or null id array is logged and ignored.
     */
    public void handleMediaCommand(Uri uri, Long[] itemIds, int menuItemId) {
        if (itemIds == null || itemIds.length == 0) {
            Logger.log("BasePlayerActivity", "onMediaCmd: null or empty list of itemIds");
            return;
        }

        final Context context = getApplicationContext();
        // Artwork editing needs no uri rewrite; it starts the picker only when
        // ensureDataUseAllowed passes.
        if (menuItemId == R.id.menu_edit_artwork) {
            if (ensureDataUseAllowed(context)) {
                startActivity(ArtworkPickerActivity.createIntent(context, uri, itemIds));
            }
            return;
        }

        // For videos, add_to_new_queue opens the player with the first id's Songs item uri; every
        // other video command continues as a song command.
        if (NGMediaStore.Videos.contentUri.equals(uri)) {
            if (menuItemId == R.id.menu_add_to_new_queue) {
                Uri audioUri = NGMediaStore.Songs.getItemUri(itemIds[0]);
                openVideoPlayer(audioUri);
                return;
            } else {
                uri = NGMediaStore.Songs.contentUri;
            }
        }

        if (!NGMediaStore.Songs.contentUri.equals(uri)) {
            // Pending message 8 is dropped first, so only the latest request of this kind stays
            // queued; arg1 carries the menu id and obj pairs the weak activity with (uri,
            // itemIds).
            workerHandler.removeMessages(8);
            Message msg = workerHandler.obtainMessage(8);
            Pair pair = new Pair<>(uri, itemIds);
            msg.obj = new Pair<>(new WeakReference<BasePlayerActivity>(this), pair);
            msg.arg1 = menuItemId;
            workerHandler.sendMessage(msg);
            return;
        }

        if (menuItemId == R.id.menu_add_to_playlist) {
            workerHandler.removeMessages(10);
            Message msg = workerHandler.obtainMessage(10);
            msg.obj = new Pair<>(new WeakReference<BasePlayerActivity>(this), itemIds);
            workerHandler.sendMessage(msg);
            return;
        } else if (menuItemId == R.id.menu_set_as_ringtone) {
            // Without write-settings access, the system settings screen for this package is opened
            // with request code 1027, and a centered toast is shown if no activity can handle it.
            if (Settings.System.canWrite(context)) {
                postQueueChange(itemIds[0]);
            } else {
                pendingItemId = itemIds[0];
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                try {
                    startActivityForResult(intent, 1027);
                } catch (ActivityNotFoundException ex) {
                    Toast toast = Toast.makeText(context, R.string.ringtone_permission_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            return;
        } else if (menuItemId == R.id.menu_edit_metadata) {
            // With a selection active, message 20 is posted 1 s later, after the editor has been
            // started.
            if (actionMode != null) {
                Message msg = uiHandler.obtainMessage(20);
                msg.obj = new WeakReference<BasePlayerActivity>(this);
                uiHandler.sendMessageDelayed(msg, 1000L);
            }

            Intent intent = MetadataEditorActivity.createIntent(context, itemIds);
            startActivity(intent);

            return;
        }

        // Reached only for queue and play commands; the selection's c() is called before the queue
        // changes.
        if (actionMode != null) {
            actionMode.c();
        }

        List<Long> selectedIds = Arrays.asList(itemIds);
        // Only an ArrayPlayQueue accepts additions; with any other queue both add commands fall
        // through and start a new queue instead.
        if (menuItemId == R.id.menu_add_to_queue_next || menuItemId == R.id.menu_add_to_queue) {
            PlayQueue queue = playerService.getCurrentQueue();
            if (queue instanceof ArrayPlayQueue) {
                int resId = R.string.added_to_playqueue;
                ArrayPlayQueue array = (ArrayPlayQueue) queue;
                if (menuItemId == R.id.menu_add_to_queue_next) {
                    // Example: adding ids 5 and 7 "next" places them after the current item and
                    // shows the inserted toast with count 2; append puts them at the end with the
                    // added toast.
                    array.insertAfterCurrent(selectedIds, NGMediaStore.Domain.class);
                    resId = R.string.inserted_into_playqueue;
                } else {
                    array.appendItems(selectedIds, NGMediaStore.Domain.class);
                }

                if (queueView != null) {
                    queueView.invalidate();
                }

                showCountToast(resId, selectedIds.size());
                return;
            }
        }

        // The new queue starts at index 0 of the selection, and the second argument is true.
        playQueue(new ArrayPlayQueue(selectedIds, 0, NGMediaStore.Domain.class), true);
        showCountToast(R.string.started_new_playqueue, selectedIds.size());
    }

    /**
     * Pushes contentView down so it sits clear of the player. Example: with the player active, a
     * 56 px action bar and launchCount 0, the top margin is 56; inactive gives 0.
     */
    public final void adjustContentOffset() {
        if (!hasMainContainer) {
            return;
        }
        int offset = isPlayerActive() ? getActionBarSize() + launchCount : 0;

        ViewAnimUtils.setTopMargin(contentView, offset);
    }

    /**
     * If dim equals getBottomInset(), and o0() reports entries, the id of entry n0(0) is passed
     * with 1 to c1; any other value is posted as UI message 1 with dim in arg1 after 250 ms. Both
     * paths end by calling d(GravityCompat.START) on the drawer.
     */
    public final void applyTheme(int dim) {
        if (dim == getBottomInset()) {
            kL fragmentManager = g0();
            if (fragmentManager.o0() > 0) {
                kL.j backStackEntry = fragmentManager.n0(0);
                if (backStackEntry != null) {
                    fragmentManager.c1(backStackEntry.getId(), 1);
                }
            }
            drawerLayout.d(GravityCompat.START);
        } else {
            Message msg = uiHandler.obtainMessage(1);
            msg.obj = new WeakReference<>(this);
            msg.arg1 = dim;
            uiHandler.sendMessageDelayed(msg, 250L);

            drawerLayout.d(GravityCompat.START);
        }
    }

    /**
     * Serializable so it can travel in the dialog's argument Bundle; the uri is kept as a String
     * because android.net.Uri is Parcelable, not Serializable.
     */
    public static class DeleteInfo implements Serializable {

        public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = itemIds;
            this.remove = remove;
        }

        public String uriStr = null;
        public Long[] itemIds = null;
        /**
         * mediaIds is not set by the constructor and stays null until assigned elsewhere.
         */
        public Long[] mediaIds = null;

        public boolean remove = false;
        /**
         * Set from the dialog checkbox in DeleteFromCloudDialog before confirmDelete runs.
         */
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;

        /**
         * Static accessors read or replace the cache directly, without parsing uriStr.
         */
        public static Uri getCachedUri(DeleteInfo deleteInfo) {
            return deleteInfo.cachedUri;
        }

        public static void setCachedUri(DeleteInfo deleteInfo, Uri uri) {
            deleteInfo.cachedUri = uri;
        }

        /**
         * Parses uriStr on first use and reuses the result afterwards; the cache is transient, so
         * after deserialization it is null and gets rebuilt here.
         */
        public Uri getUri() {
            if (cachedUri == null) {
                cachedUri = Uri.parse(uriStr);
            }
            return cachedUri;
        }

        /**
         * True only with cloud copies and no local ones; this picks the "delete from cloud" button
         * and the cloud storage wording.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }

        public transient Uri cachedUri = null;
    }

    /**
     * Hands the confirmed delete to the worker as message 7, replacing any pending one. If a
     * selection was active, its c() is called and the message is delayed 150 ms; otherwise it is
     * sent at once.
     */
    public void confirmDelete(final DeleteInfo deleteInfo) {
        Logger.log("BasePlayerActivity", "onDeleteSelectionConfirmed: " + deleteInfo.getUri() + ", itemCount=" + deleteInfo.itemIds.length);

        boolean hasActionMode = false;
        if (actionMode != null) {
            actionMode.c();
            hasActionMode = true;
        }

        BaseActivity.workerHandler.removeMessages(7);
        Message msg = BaseActivity.workerHandler.obtainMessage(7);
        msg.obj = new Pair<>(new WeakReference<BasePlayerActivity>(this), deleteInfo);
        if (hasActionMode) {
            BaseActivity.workerHandler.sendMessageDelayed(msg, 150L);
        } else {
            BaseActivity.workerHandler.sendMessage(msg);
        }
    }

    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            // The checkbox state is saved as the new default for "DeleteFromCloud" and copied into
            // the DeleteInfo read back from the dialog arguments before deletion is confirmed.
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            Context appContext = activity.getApplicationContext();
            boolean checked = isCheckboxChecked();
            PrefsHelper.putBoolean(appContext, "DeleteFromCloud", checked);

            DeleteInfo deleteInfo = (DeleteInfo) M().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = checked;
            activity.confirmDelete(deleteInfo);
        }
    }

    /**
     * Picks the title, message and button for the delete dialog from the uri and item count, then
     * shows it under the tag "DeleteDialog". An unknown uri is logged and no dialog is shown.
     */
    public final void performDelete(DeleteInfo deleteInfo) {
        Context context = this.getApplicationContext();

        int positiveBtn = deleteInfo.isCloudOnly() ? R.string.delete_from_cloud : R.string.delete;
        boolean isPlaylistMembers = ((NGMediaStore.Playlists.Members) null).matches(deleteInfo.getUri());
        // Selects singular or plural strings; only the video and song branches use it.
        boolean singleDelete = deleteInfo.itemIds.length == 1;

        int deletePromptId;
        int deleteTitleId;
        String body;

        // Songs, and playlist members when remove is false, skip to the song strings below; every
        // other uri, including playlist members being removed, is matched here.
        if (!NGMediaStore.Songs.contentUri.equals(deleteInfo.getUri()) && (!isPlaylistMembers || deleteInfo.remove)) {
            if (NGMediaStore.Videos.contentUri.equals(deleteInfo.getUri())) {
                deleteTitleId = singleDelete ? R.string.delete_video_title : R.string.delete_videos_title;
                deletePromptId = singleDelete ? R.string.delete_video_prompt : R.string.delete_videos_prompt;
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                body = context.getString(deletePromptId, deviceStr);
            } else if (isPlaylistMembers) {
                deletePromptId = R.string.remove_songs_prompt;
                deleteTitleId = R.string.remove_songs_title;
                positiveBtn = R.string.remove;
                // A null body means the prompt takes no location argument and is filled in
                // unformatted after the chain.
                body = null;
            } else if (NGMediaStore.Genres.contentUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_genres_prompt;
                deleteTitleId = R.string.delete_genres_title;
                body = context.getString(R.string.delete_genres_prompt, deviceStr);
            } else if (NGMediaStore.Composers.contentUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_composers_prompt;
                deleteTitleId = R.string.delete_composers_title;
                body = context.getString(R.string.delete_composers_prompt, deviceStr);
            } else if (((NGMediaStore.Albums) null).contentUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_albums_prompt;
                deleteTitleId = R.string.delete_albums_title;
                body = context.getString(R.string.delete_albums_prompt, deviceStr);
            } else if (((NGMediaStore.Artists) null).albumArtistsUri.equals(deleteInfo.getUri())
                    || ((NGMediaStore.Artists) null).artistsUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_artists_prompt;
                deleteTitleId = R.string.delete_artists_title;
                body = context.getString(R.string.delete_artists_prompt, deviceStr);
            } else if (((NGMediaStore.Playlists) null).contentUri.equals(deleteInfo.getUri())) {
                deletePromptId = R.string.delete_playlists_prompt;
                deleteTitleId = R.string.delete_playlists_title;
                body = null;
            } else if (NGMediaStore.Folders.contentUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_folder_prompt;
                deleteTitleId = R.string.delete_folder_title;
                body = context.getString(R.string.delete_folder_prompt, deviceStr);
            } else {
                Logger.log("BasePlayerActivity", "onDeleteSelection: unhandled uri=" + deleteInfo.getUri());
                return;
            }
        } else {
            // Example: one cloud-only song gives delete_song_title, the song prompt formatted with
            // the cloud storage string, and the delete_from_cloud button.
            deleteTitleId = singleDelete ? R.string.delete_song_title :
                    R.string.delete_songs_title;
            deletePromptId = singleDelete ? R.string.delete_song_prompt :
                    R.string.delete_songs_prompt;
            String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
            body = context.getString(deletePromptId, deviceStr);
        }

        if (body == null) {
            body = context.getString(deletePromptId);
        }

        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        DeleteFromCloudDialog fragment = new DeleteFromCloudDialog();
        fragment.Z1(args);
        fragment.setDialogTheme(j1()).setTitle(deleteTitleId).setMessage(body).setPositiveButton(positiveBtn).setNegativeButton(R.string.cancel);
        // The cloud checkbox appears only when items exist both locally and in the cloud, and not
        // when playlist members are being removed; it is prefilled from the saved
        // "DeleteFromCloud" choice.
        if (deleteInfo.isCloudAndLocal() && (!isPlaylistMembers || !deleteInfo.remove)) {
            boolean checked = PrefsHelper.getBoolean(context, "DeleteFromCloud", false);
            fragment.setCheckbox(R.string.delete_from_cloud_storage, checked);
        }
        fragment.D2(g0(), "DeleteDialog");
    }

    /**
     * The selection's c() is called first; an empty playlist uri is only logged, otherwise the
     * name and ids go to the worker as message 9, replacing any pending one.
     */
    public final void addToPlaylist(String uriStr, Long[] itemIds) {
        if (actionMode != null) {
            actionMode.c();
        }

        if (TextUtils.isEmpty(uriStr)) {
            Logger.log("BasePlayerActivity", "empty playlist name");
        } else {

            workerHandler.removeMessages(9);
            Message msg = workerHandler.obtainMessage(9);
            msg.obj = new Pair(new WeakReference<BasePlayerActivity>(this), new Pair(uriStr, itemIds));
            workerHandler.sendMessage(msg);
        }
    }

    /**
     * Returns a permission name, not an item description: on API 33 and above, READ_MEDIA_VIDEO
     * for VideosActivity or READ_MEDIA_AUDIO for other screens; below that,
     * WRITE_EXTERNAL_STORAGE.
     */
    public final String describeCurrentItem() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return this instanceof VideosActivity ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    /**
     * Maps the two media permissions to "Audio" or "Video"; any other value, including
     * WRITE_EXTERNAL_STORAGE, gives an empty label.
     */
    public final String permissionToLabel(String perm) {
        if (Manifest.permission.READ_MEDIA_AUDIO.equals(perm)) {
            return "Audio";
        } else if (Manifest.permission.READ_MEDIA_VIDEO.equals(perm)) {
            return "Video";
        } else {
            return "";
        }
    }

    // Empty by default; subclasses may override.
    public void onPlayerUiEvent() {}

    public static class DeleteItemsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            // The ids come back from the "itemIds" argument and are passed with the dialog text to
            // the static deleteItems.
            Long[] itemIds = (Long[]) M().getSerializable("itemIds");
            BasePlayerActivity.deleteItems(activity, getText(), itemIds);
        }
    }

    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            // Reuses the activity's navigation path with the settings item id instead of starting
            // settings directly.
            BasePlayerActivity.openMenuItem(activity, R.id.nav_settings);
        }
    }

    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            final Context appContext = activity.getApplicationContext();
            // Without any premium access the store opens and no timer is set.
            if (!PremiumUtils.hasAnyAccess(appContext)) {
                Intent intent = new Intent(appContext, StoreActivity.class);
                activity.startActivity(intent);
            } else {
                // A null picker value sends nothing.
                Integer minutes = getNumberPickerValue();
                if (minutes != null) {
                    Bundle args = new Bundle();
                    args.putInt("Minutes", minutes);
                    // The request goes through mediaController with the minutes under "Minutes";
                    // the ResultReceiver runs on uiHandler, so its toast is shown from that
                    // handler's thread.
                    activity.mediaController.i("SetSleepTimer", args, new ResultReceiver(activity.uiHandler) {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            // The toast text uses the "TimeStr" string returned in the result
                            // Bundle.
                            String timeStr = resultData.getString("TimeStr");
                            Toast toast = Toast.makeText(appContext, appContext.getString(R.string.sleep_timer_set, timeStr), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            }
        }
    }
}
