/*
 * Base activity for the player screens. It drives the player bar at the bottom, navigation to the
 * other library screens, AirPlay password prompts and the deletion of playlists, playlist members,
 * media files, cloud copies and library rows. A delete request is carried by a serializable
 * DeleteInfo into deleteMedia. Files that cannot be removed directly are written back into that
 * same DeleteInfo and sent on as a UI message together with their content uris. Many updates go to
 * the inherited uiHandler as coded messages, some of which hold only a WeakReference to the
 * activity. The delayed posts first remove queued messages with the same code, so only the latest
 * one runs.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import unnamed.AirPlayRouteProvider;
import unnamed.AlertDialogFragment;
import unnamed.ActionViewHelper;
import unnamed.BackHandler;
import unnamed.CallbackUtils;
import unnamed.CastButton;
import unnamed.ChangeListener;
import unnamed.CompletionCallback;
import unnamed.DropboxClient;
import unnamed.FileUtils;
import unnamed.FileUtils2;
import unnamed.GoogleDriveClient;
import unnamed.Logger;
import unnamed.MediaDao;
import unnamed.MediaItem;
import unnamed.MediaRouterController;
import unnamed.MenuBottomSheetDialog;
import unnamed.PremiumUtils;
import unnamed.RouteController;
import unnamed.ServiceListenerRegistry;
import unnamed.SessionManager;
import unnamed.ViewAnimUtils;

public abstract class BasePlayerActivity extends BaseActivity
        implements SessionManager.SessionCallback, MenuBottomSheetDialog.OnMenuItemSelectedListener {
    /**
     * Static, so it is shared by every instance in the process. registerSessionListener sets it
     * after the first registration and skips registering while it is true.
     */
    public static boolean listenerRegistered;
    public static int counter = 0;

    public FloatingActionButton fab = null;

    public View contentView = null;
    public ServiceListenerRegistry cloudSession = null;
    /**
     * Its color is the fallback in getEffectiveActionBarColor when getActionBarColor returns 0.
     */
    public BoundedColorDrawable actionBarBackground = null;
    public DrawerLayout drawerLayout = null;
    public BackHandler backHandler = null;
    public MenuItem searchMenuItem = null;
    /**
     * While true, animatePlayerBar will not show the bar. It sets isActionModeActive instead, to
     * record that a show was requested.
     */
    public boolean isSearchExpanded = false;
    public boolean isActionModeActive = false;
    public View bottomSheetContent = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    /**
     * The layout height of this view sets how far the player bar and floating button are
     * translated in animatePlayerBar.
     */
    public View menuAnchorView = null;
    public TextView titleView = null;
    public DTSlidingQueueView queueView = null;
    public ImageView previousButton2 = null;
    public ImageView playPauseButton = null;
    public ImageView addImage = null;
    public ImageView shuffleIcon = null;
    public CastButton castButton = null;
    public ImageView albumArtView = null;
    public View emptyView = null;
    public View progressView = null;

    public ArrayPlayQueue.QueueAdapter queueAdapter2 = null;
    /**
     * While this is null or has no current queue, animatePlayerBar refuses to show the bar.
     * loadArtwork also reads queue items from it.
     */
    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    /**
     * Raw list of the MenuItem objects kept by collectMenuItems. It is reused and cleared rather
     * than replaced once created.
     */
    public ArrayList menuItems = null;
    public DeleteInfo pendingDelete;
    public MediaItem pendingItem;
    public boolean pendingState;
    public ChangeListener sessionListener;

    // cast
    public MediaRouteActionProvider mediaRouteProvider;
    public MediaRouterController castHelper;

    public static class ItemRef {
        public ItemRef(Uri _uri, long _id, String _name) {
            uri = _uri;
            id = _id;
            name = _name;
        }

        public Uri uri;
        public long id;
        public String name;
    }

    /**
     * The constructor stores _extras in positions. itemList starts null, and postPendingOperation
     * passes whether it is still null as its flag.
     */
    public static class QueueSnapshot {
        public QueueSnapshot(long[] _ids, Uri _uri, int[] _extras, ArrayPlayQueue _queue) {
            ids = _ids;
            uri = _uri;
            positions = _extras;
            queue = _queue;
        }

        public long[] ids;
        public ArrayList itemList = null;
        public Uri uri;
        public int[] positions;
        public ArrayPlayQueue queue;
    }

    // asks for the AirPlay password
    public static class AuthDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            onCancelled();
        }

        @Override
        public void onNegativeClicked() {
            // Nothing happens when I() returns null. Otherwise the text entered in the dialog goes
            // to connectCloud.
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null)
                return;

            activity.connectCloud(getText());
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity != null) {
                // Sets the AirPlay connection state back to 0. This runs on cancel and also on the
                // positive button, because onPositiveClicked calls this method.
                activity.airPlayController.setConnectionState(0);
            }
        }
    }

    // items to delete and how to delete them
    public static class DeleteInfo implements Serializable {
        /**
         * The uri is kept as a String because android.net.Uri is not Serializable. getUri rebuilds
         * the Uri object from it.
         */
        public String uriStr = null;
        public Long[] itemIds = null;
        public Long[] mediaIds = null;
        /**
         * For playlist member uris, true makes deleteMedia stop after removing the members,
         * leaving the underlying media untouched.
         */
        public boolean remove = false;
        /**
         * Together with hasCloud and hasLocal, this decides whether deleteMedia removes non-local
         * items remotely or skips them.
         */
        public boolean deleteFromCloud = false;
        public boolean hasLocal = false;
        public boolean hasCloud = false;

        // cached/transient fields
        public transient Uri cachedUri = null;

        public DeleteInfo(Uri uri, Long[] _itemIds, boolean _remove) {
            uriStr = uri.toString();
            itemIds = _itemIds;
            remove = _remove;
        }

        public Uri getUri() {
            if (cachedUri == null)
                cachedUri = Uri.parse(uriStr);
            return cachedUri;
        }

        /**
         * With hasCloud true and hasLocal false this returns true, and deleteMedia then deletes
         * cloud copies even when deleteFromCloud is false.
         */
        public boolean isCloudOnly() {
            return hasCloud && !hasLocal;
        }

        public boolean isCloudAndLocal() {
            return hasCloud && hasLocal;
        }
    }

    public static class DeleteItemsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null)
                return;

            // The ids are read as a Long[] from M() under the key "itemIds" and passed with the
            // entered text to deleteItems.
            Long[] itemIds = (Long[]) M().getSerializable("itemIds");
            BasePlayerActivity.deleteItems(activity, getText(), itemIds);
        }
    }

    public static class ActionDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BaseActivity activity = (BaseActivity) I();
            if (activity == null)
                return;

            activity.purchaseInApp(PremiumUtils.defaultSku);
        }
    }

    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null)
                return;

            BasePlayerActivity.openMenuItem(activity, R.id.nav_settings);
        }
    }

    /**
     * Three paths: a password dialog for auth mode 3; a retry in any other mode goes straight to
     * finishDeviceConnect; otherwise it starts an asynchronous provider.connect.
     */
    public final void authorizeDevice(RouteController.Route route, boolean retry) {
        AirPlayRouteProvider provider = (AirPlayRouteProvider) route.getProvider().getHandler();
        // auth mode 3: the device asks for a password
        if (provider.getAuthMode(route) == 3) {
            AlertDialogFragment dialog = new AuthDialog().setTitle(R.string.airplay_password)
                    .setLayout(R.layout.dialog_edittext)
                    .setNegativeButton(R.string.cancel).setPositiveButton(R.string.ok)
                    .setInputConfig(AlertDialogFragment.InputConfig.of(1));
            // On a retry the dialog shows the incorrect-password text in red. On the first attempt
            // it shows a prompt that includes the route name.
            if (retry) {
                dialog.setMessage(R.string.incorrect_password).setMessageColor(Color.RED);
            } else {
                dialog.setMessageText(getApplicationContext()
                        .getString(R.string.airplay_password_message, route.getName()));
            }
            dialog.show(g0(), "AirPlayPassDialog");
        } else if (retry) {
            finishDeviceConnect(route, retry);
        } else {
            // Callbacks run on TaskExecutors.MAIN_THREAD, so onAuthorized and onAuthorizeFailed
            // are free to touch views.
            CallbackUtils.addCallback(provider.connect(route), new CompletionCallback<Void>() {
                @Override
                public void onFailure(Throwable error) {
                    Logger.exception("BasePlayerActivity", "t3 error", error);
                    BasePlayerActivity.onAuthorizeFailed(BasePlayerActivity.this, route, error);
                }

                @Override
                public void onSuccess(Void result) {
                    BasePlayerActivity.onAuthorized(BasePlayerActivity.this, route, retry);
                }
            }, TaskExecutors.MAIN_THREAD);
        }
    }

    /**
     * Returns whether the permission named by describeCurrentItem is already granted. When it is
     * not, it requests the permission if shouldShowRequestPermissionRationale is true and
     * otherwise shows the storage permission error.
     */
    public boolean onPermissionRequest(int requestCode) {
        String permission = describeCurrentItem();
        boolean isGranted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        if (!isGranted) {
            if (shouldShowRequestPermissionRationale(permission))
                requestPermissions(new String[]{permission}, requestCode);
            else
                showStoragePermissionError(true);
        }
        return isGranted;
    }

    /**
     * The new message is obtained before removeMessages but only queued after it, so it is not
     * removed itself. Repeated calls within the delay collapse into one delivery, delayMs after
     * the last call.
     */
    public final void postDelayedUpdate(long delayMs) {
        Message message = uiHandler.obtainMessage(3);
        message.obj = new WeakReference<>(this);
        uiHandler.removeMessages(3);
        uiHandler.sendMessageDelayed(message, delayMs);
    }

    /**
     * Returns false by default; subclasses can override it.
     */
    public boolean isSpecialScreen() {
        return false;
    }

    // remembers the menu items except the cast and search items
    public final void collectMenuItems(Menu menu) {
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        } else {
            menuItems.clear();
        }
        // Keeps menu order. For a menu of search, cast and two other items, only the two other
        // items are stored.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            if (itemId != R.id.media_route_menu_item && itemId != R.id.search_menu_item) {
                menuItems.add(item);
            }
        }
    }

    /**
     * Collapses only when the search item exists and its action view is expanded.
     */
    public void collapseSearchView() {
        MenuItem item = searchMenuItem;
        if (item != null && ActionViewHelper.isActionViewExpanded(item)) {
            ActionViewHelper.collapseActionView(searchMenuItem);
        }
    }

    public void requestNotificationPermission() {
        // The result arrives in onRequestPermissionsResult with this fixed request code.
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 579114003);
    }

    /**
     * Runs up to three stages in order: playlist rows, playlist member rows, then the media
     * themselves. Each failure is logged or counted and never stops the loop.
     */
    public void deleteMedia(DeleteInfo info) {
        Context context = getApplicationContext();
        ContentResolver resolver = context.getContentResolver();

        // whole playlists
        if (NGMediaStore.Playlists.contentUri.equals(info.getUri())) {
            // Each playlist id is deleted as one row. A count other than 1 is logged and the loop
            // goes on. This branch returns without touching any media.
            for (int i = 0; i < info.itemIds.length; i++) {
                long playlistId = info.itemIds[i];
                if (resolver.delete(info.getUri(), "_id=?", new String[]{String.valueOf(playlistId)}) != 1) {
                    Logger.error("BasePlayerActivity", "error deleting playlist " + playlistId);
                }
                Logger.debug("BasePlayerActivity", "playlist deleted");
            }
            return;
        }

        // playlist members
        if (NGMediaStore.Playlists.Members.isMembersUri(info.getUri())) {
            // Builds one delete per member id, then an update that stamps DateModified on the
            // parent playlist. All of these are applied as one batch.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < info.itemIds.length; i++) {
                ops.add(ContentProviderOperation.newDelete(info.getUri())
                        .withSelection("_id=?", new String[]{String.valueOf(info.itemIds[i])}).build());
            }
            // The playlist id is parsed from path segment 1 with Long.parseLong while the batch is
            // being built, before the try block.
            ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Playlists
                    .getUri(Long.parseLong(info.getUri().getPathSegments().get(1))))
                    .withValue("DateModified", Long.valueOf(System.currentTimeMillis())).build());
            // A failed batch is only logged. Execution still falls through to media deletion
            // unless remove is set.
            try {
                resolver.applyBatch(NGMediaStore.authority, ops);
            } catch (Exception e) {
                Logger.exception("BasePlayerActivity", "error deleting playlist members", e);
            }
            if (info.remove) {
                return;
            }
        }

        Long[] mediaIds = info.mediaIds;
        // Requests without media ids end here, which includes playlist-member requests with
        // nothing further to delete.
        if (mediaIds == null || mediaIds.length == 0) {
            Logger.debug("BasePlayerActivity", "deleteMedia: null or empty list of mediaIds");
            return;
        }

        MediaDao dao = null;
        // Rows of the MediaLibrary uri are removed through the Room dao. Any other uri deletes
        // each item through the content resolver.
        if (NGMediaStore.MediaLibrary.getContentUri().equals(info.getUri())) {
            dao = MediaDatabase.Companion.getInstance(context).mediaDao();
        }
        // files that could not be deleted directly and need another try through their content uris
        ArrayList<Uri> pendingUris = new ArrayList<>();
        ArrayList<Long> pendingIds = new ArrayList<>();
        NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
        // errorCount counts items that failed and were kept. skippedCount counts non-local items
        // kept because cloud deletion was not requested.
        int errorCount = 0;
        int skippedCount = 0;
        for (int i = 0; i < info.mediaIds.length; i++) {
            Long mediaId = info.mediaIds[i];
            MediaItem item = domain.getItem(mediaId);
            if (item == null) {
                Logger.error("BasePlayerActivity", "domain returned null item for delete");
                continue;
            }

            String path = item.getPath();
            File file;
            // Only local file paths are deleted on disk; file is assigned inside the condition.
            // When deletion fails, an item with a content uri is queued for a retry and one
            // without is counted as an error. Either way its row is kept.
            if (path != null && FileUtils.isFilePath(path) && !FileUtils2.delete(file = new File(path))) {
                Uri uri = MediaStoreHelper.getContentUriForFile(context, file);
                Logger.error("BasePlayerActivity", "error deleting media file: " + path);
                if (uri != null) {
                    pendingIds.add(mediaId);
                    pendingUris.add(uri);
                } else {
                    errorCount++;
                }
                continue;
            }

            // When the request is not cloud-only and deleteFromCloud is false, only Local items go
            // on to row deletion and the rest are skipped. Otherwise each source type is deleted
            // remotely first.
            if (!info.isCloudOnly() && !info.deleteFromCloud) {
                if (item.getSourceType() != NGMediaStore.SourceType.Local) {
                    Logger.debug("BasePlayerActivity", "deleteFromCloud false, so not deleting db entry");
                    skippedCount++;
                    continue;
                }
            } else {
                String remotePath = item.getRemotePath();
                boolean cloudDeleteFailed = false;
                try {
                    switch (item.getSourceType()) {
                        case Dropbox: {
                            DropboxClient client = CloudClients.getDropboxClient(context);
                            // A missing client skips the remote call without flagging a failure,
                            // so the row is still deleted. The same holds for OneDrive and Google
                            // Drive.
                            if (client != null) {
                                try {
                                    client.fileRequests().delete(remotePath);
                                } catch (DeleteErrorException e) {
                                    // The exception is swallowed only when both checks on
                                    // errorValue pass. Any other DeleteErrorException is rethrown
                                    // into the outer catch.
                                    if (!e.errorValue.d() || !e.errorValue.c().b()) {
                                        throw e;
                                    }
                                }
                            }
                            break;
                        }
                        case OneDrive: {
                            OneDriveClient client = CloudClients.getOneDriveClient(context);
                            // A false result sets cloudDeleteFailed, which counts an error and
                            // keeps the row.
                            if (client != null && !client.deleteFile(remotePath)) {
                                cloudDeleteFailed = true;
                            }
                            break;
                        }
                        case GoogleDrive: {
                            GoogleDriveClient client = CloudClients.getGoogleDriveClient(context);
                            if (client != null && !client.deleteFile(remotePath)) {
                                cloudDeleteFailed = true;
                            }
                            break;
                        }
                        case Local:
                            break;
                        default:
                            Logger.debug("BasePlayerActivity", "delete for unhandled sourceType: " + item.getSourceType());
                            // This continue applies to the for loop, so unhandled source types
                            // keep their row and are counted neither as errors nor as skipped.
                            continue;
                    }
                } catch (Exception e) {
                    Logger.exception("BasePlayerActivity", "error deleting media from cloud: " + remotePath, e);
                    errorCount++;
                    continue;
                }
                if (cloudDeleteFailed) {
                    errorCount++;
                    continue;
                }
            }

            int deleted;
            if (dao != null) {
                deleted = dao.deleteById(mediaId);
            } else {
                deleted = resolver.delete(NGMediaStore.Items.getItemUri(mediaId.longValue()), null, null);
            }
            // A count other than 1 is only logged. It is not added to errorCount.
            if (deleted != 1) {
                Logger.error("BasePlayerActivity", "error deleting media entry " + mediaId);
            }
        }

        // Only one message is shown, and errors take precedence. For example, 2 errors and 3
        // skipped items show delete_error with 2.
        if (errorCount > 0) {
            showCountMessage(R.string.delete_error, errorCount);
        } else if (skippedCount > 0) {
            showCountMessage(R.string.delete_skipped, skippedCount);
        }
        if (pendingIds.size() > 0) {
            // The same DeleteInfo is rewritten to the Items uri with only the pending ids as both
            // itemIds and mediaIds. uriStr is updated too so a serialized copy stays consistent.
            // pendingIds and pendingUris are filled in the same order.
            info.itemIds = info.mediaIds = pendingIds.toArray(new Long[pendingIds.size()]);
            info.cachedUri = NGMediaStore.Items.contentUri;
            info.uriStr = info.cachedUri.toString();
            sendUiMessage(27, new Object[]{info, pendingUris});
        }
    }

    /**
     * Does nothing while cloudSession is null or the static flag is already set.
     */
    public final void registerSessionListener() {
        ServiceListenerRegistry registry = cloudSession;
        if (registry != null && !listenerRegistered) {
            registry.addListener(sessionListener);
            listenerRegistered = true;
        }
    }

    /**
     * Returns at once when the bar is already in the requested state. Hiding collapses the sheet
     * first; showing needs a service with a current queue and a collapsed search view.
     */
    public final void animatePlayerBar(final boolean show, final boolean animate) {
        if (isBottomSheetVisible() == show)
            return;

        if (show) {
            if (isSearchExpanded) {
                isActionModeActive = true;
                return;
            }
            if (playerService == null || playerService.getCurrentQueue() == null)
                return;
        } else {
            // collapse player before hiding
            setBottomSheetExpanded(false, false);
        }

        final int height = menuAnchorView.getLayoutParams().height;
        if (animate) {
            // With height 56, showing moves the header from 56 to 0 and the button from 0 to -56.
            // Hiding runs the reverse, so the button rests above the bar while it is shown.
            ValueAnimator animator = ValueAnimator.ofFloat(show ? height : 0, show ? 0 : height);
            animator.setDuration(333);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float currentValue = (Float) animation.getAnimatedValue();
                    getHeaderView(BasePlayerActivity.this).setTranslationY(currentValue);
                    if (fab != null)
                        fab.setTranslationY(currentValue - height);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Showing makes the header visible before it slides in. Hiding drops the
                    // content bottom margin at the start so the content fills the space while the
                    // bar slides away.
                    if (show) {
                        getHeaderView(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        ViewAnimUtils.setBottomMargin(contentView, 0);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The content margin is added only after the show finishes, and the header
                    // becomes GONE only after the hide finishes. The shadow follows the final
                    // state.
                    if (show) {
                        ViewAnimUtils.setBottomMargin(contentView, height);
                    } else {
                        getHeaderView(BasePlayerActivity.this).setVisibility(View.GONE);
                    }
                    ((DrawShadowFrameLayout) contentView).setShadowVisible(show);
                }
            });
            animator.start();
        } else {
            // The immediate path sets visibility on bottomSheetContent rather than the header
            // view, and applies the shadow, margin and button offset in one step.
            bottomSheetContent.setVisibility(show ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout) contentView).setShadowVisible(show);
            ViewAnimUtils.setBottomMargin(contentView, show ? height : 0);
            if (fab != null) {
                fab.setTranslationY(show ? -height : 0);
            }
        }
    }

    public final void tintView(ImageView view, boolean isTransparent) {
        // Has an effect only in landscape. In portrait the view keeps whatever filter it already
        // has.
        if (!isLandscape())
            return;

        if (isTransparent)
            view.setColorFilter(Color.BLACK);
        else
            view.clearColorFilter();
    }

    public final void postMetadataChange(Object data) {
        // The third argument is true only when data is a MediaMetadataCompat; postPlaybackChange
        // follows the same rule.
        postMessage(14, data, data instanceof MediaMetadataCompat);
    }

    public final void postPendingOperation(QueueSnapshot snapshot) {
        postMessage(17, snapshot, snapshot.itemList == null);
    }

    public void sendQueueUpdate(PlayQueue queue, boolean isShuffle) {
        // The shuffle flag travels as message argument 1 or 0.
        sendUiMessageWithArg(25, queue, isShuffle ? 1 : 0);
    }

    public final void postPlaybackChange(Object data) {
        postMessage(13, data, data instanceof MediaMetadataCompat);
    }

    public final void postQueueChange(Object data) {
        postMessage(12, data, true);
    }

    public final void loadArtwork(MediaItem item, int position) {
        // Without an item, the item at position is looked up in the service's current queue, but
        // only if that queue is an ArrayPlayQueue.
        if (item == null) {
            PlayQueue queue = (playerService != null) ? playerService.getCurrentQueue() : null;
            if (queue instanceof ArrayPlayQueue) {
                item = ((ArrayPlayQueue) queue).getItem(position);
            }
        }

        if (item == null) {
            Logger.error("BasePlayerActivity", "getArtwork: null item");
            return;
        }

        // Already cached artwork needs no work.
        if (ArtworkCache.getInstance().hasCachedArtwork(item, 1)) {
            return;
        }

        ArtworkCache.CachedArtwork artwork = ArtworkCache.getInstance().loadArtwork(item, 1);
        if (artwork != null) {
            // After a load, the entry is marked not pending and the queue view is redrawn.
            // postInvalidate may be called from any thread.
            artwork.setPending(false);
            if (queueView != null) {
                queueView.postInvalidate();
            }
        }
    }

    /**
     * Each item id may map to zero, one or several media ids, so the result length can differ from
     * the input. Failed lookups are logged and skipped, and an empty input yields an empty array.
     */
    public Long[] getMediaIds(Uri uri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context context = getApplicationContext();
        for (int i = 0; i < itemIds.length; i++) {
            ArrayList ids = MediaStoreHelper.queryMediaIds(context, itemIds[i], uri);
            if (ids == null) {
                Logger.error("BasePlayerActivity", "error getting mediaIds for uri=" + uri + ", itemId=" + itemIds[i]);
            } else {
                mediaIds.addAll(ids);
            }
        }
        return mediaIds.toArray(new Long[mediaIds.size()]);
    }

    public final void scheduleUiUpdate(boolean arg1, boolean arg2) {
        // Removing first keeps only the latest request. The two booleans travel as arg1 and arg2
        // and are delivered 150 ms after the last call.
        uiHandler.removeMessages(5);
        Message message = uiHandler.obtainMessage(5);
        message.obj = new WeakReference<>(this);
        message.arg1 = arg1 ? 1 : 0;
        message.arg2 = arg2 ? 1 : 0;
        uiHandler.sendMessageDelayed(message, 150L);
    }

    @Override
    public int getStatusBarColor() {
        // Returns -1 instead of the inherited color when usesStatusBarColor is false.
        return usesStatusBarColor() ? super.getStatusBarColor() : -1;
    }

    public final String getInterstitialPrefKey() {
        // The key is built per subclass, so SongsActivity gets "SongsActivityLastInterstitialAd".
        return String.format("%sLastInterstitialAd", getClass().getSimpleName());
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_player_base;
    }

    @Override
    public int getPrimaryColor() {
        // Album screens use their fragment's vibrant color; every other screen uses the inherited
        // primary color.
        Fragment frag = getMainFragment();
        if (frag instanceof AlbumFragment)
            return ((AlbumFragment) frag).getVibrantColor();
        else
            return super.getPrimaryColor();
    }

    public int getBottomInset() {
        return 0;
    }

    public void setBottomSheetExpanded(boolean expand, boolean animate) {
        // Acts only when the sheet is visible and its state differs from the request. A hidden
        // sheet is left as it is.
        if (isBottomSheetExpanded() != expand && isBottomSheetVisible()) {
            DTBottomSheetBehavior behavior = bottomSheetBehavior;
            if (behavior == null) {
                return;
            }
            // 3: expanded, 4: collapsed
            behavior.setState(expand ? 3 : 4);
        }
    }

    // falls back to the action bar background color when no color is set
    public final int getEffectiveActionBarColor() {
        int color = getActionBarColor();
        // 0 is treated as unset. If getActionBarColor returns 0 and the background holds
        // 0xFF2196F3, that color is returned; without a background the result stays 0.
        if (color == 0) {
            ColorDrawable background = actionBarBackground;
            if (background != null) {
                color = background.getColor();
            }
        }
        return color;
    }

    public final void showPlayerBar(boolean show) {
        animatePlayerBar(show, false);
    }

    public final void navigateTo(int itemId) {
        Intent intent;
        switch (itemId) {
            case R.id.nav_albums:
                intent = new Intent(this, AlbumsActivity.class);
                break;
            case R.id.nav_artists:
                intent = new Intent(this, ArtistsActivity.class);
                break;
            case R.id.nav_composers:
                intent = new Intent(this, ComposersActivity.class);
                break;
            case R.id.nav_downloads:
                intent = new Intent(this, DownloadsActivity.class);
                break;
            case R.id.nav_folders:
                intent = new Intent(this, FoldersActivity.class);
                break;
            case R.id.nav_genres:
                intent = new Intent(this, GenresActivity.class);
                break;
            case R.id.nav_playlists:
                intent = new Intent(this, PlaylistsActivity.class);
                break;
            case R.id.nav_podcasts:
                intent = new Intent(this, PodcastsActivity.class);
                break;
            case R.id.nav_radio:
                intent = new Intent(this, RadioActivity.class);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.nav_songs:
                intent = new Intent(this, SongsActivity.class);
                break;
            case R.id.nav_upgrade:
                intent = new Intent(this, StoreActivity.class);
                break;
            case R.id.nav_videos:
                intent = new Intent(this, VideosActivity.class);
                break;
            default:
                intent = null;
                break;
        }
        // Unknown ids do nothing. Otherwise the target starts first, and this activity finishes
        // unless keepOnNavigate returns true for the id.
        if (intent != null) {
            startActivity(intent);
            if (!keepOnNavigate(itemId)) {
                finish();
            }
        }
    }

    public final void setNavigationEnabled(boolean enable) {
        // With a backHandler the flag is passed inverted to its indicator; otherwise it goes
        // unchanged to s0().r.
        if (backHandler != null) {
            backHandler.setIndicatorEnabled(!enable);
        } else {
            s0().r(enable);
        }
    }
}
