/*
 * Abstract base for player screens that holds the shared UI and playback state (action bar,
 * drawer, search, contextual action mode, bottom sheet, play queue, artwork, pending requests) in
 * public fields. Static accessors and forwarders expose those fields and members to nested and
 * outside classes. Nested dialog fragments route their button clicks back to the host activity
 * through these forwarders. Deletes and delayed launches are turned into handler messages carrying
 * a WeakReference to the activity, and a stale pending message of the same kind is removed first.
 * startActionMode wraps the caller's callback to theme the action bar and to hide and restore a
 * menu item around the mode.
 */
package com.valreVel.cloudPlayer;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import unnamed.ActionViewHelper;
import unnamed.ActivityTask;
import unnamed.AdLoadCallback;
import unnamed.AlertDialogFragment;
import unnamed.CastButton;
import unnamed.ContextualActionMode;
import unnamed.DbUtils;
import unnamed.DrawableTintHelper;
import unnamed.DrawerNavigationView;
import unnamed.FragmentNavigator;
import unnamed.LoaderTask;
import unnamed.Logger;
import unnamed.MediaSessionHelper;
import unnamed.MenuBottomSheetDialog;
import unnamed.PlayPauseDrawable;
import unnamed.PremiumUtils;
import unnamed.QueueViewHelper;
import unnamed.RemoteDeviceManager;
import unnamed.RewardedAdHelper;

/**
 * Declared abstract, so only concrete subclasses are created; it registers as a FragmentNavigator
 * session callback and as the listener for items picked in the bottom-sheet menu.
 */
public abstract class BasePlayerActivity extends BaseActivity implements
    FragmentNavigator.SessionCallback,
    MenuBottomSheetDialog.OnMenuItemSelectedListener {
  /**
   * Static, so one value is shared by every instance of every subclass in the process.
   */
  public static boolean sCloudSyncEnabled;
  /**
   * A single evaluator instance shared by all activities and handed out by getArgbEvaluator;
   * ArgbEvaluator keeps no per-animation state.
   */
  public static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
  /**
   * Static counter that starts at zero for the process and is shared by all instances.
   */
  public static int launchCount = 0;

  /**
   * Read by other classes through isCloudAvailable.
   */
  public boolean cloudAvailable = false;

  public BoundedColorDrawable actionBarBackground = null;

  public DrawerLayout drawerLayout = null;
  public DrawerNavigationView navigationView = null;

  public View contentView = null;
  /**
   * Width in pixels given to the filler item of the contextual action bar; when it is zero or less
   * the filler item is removed instead.
   */
  public int actionBarPadding = 0;
  public MenuItem searchMenuItem = null;
  public SearchView searchView = null;

  public boolean isSearchExpanded = false;
  public boolean isActionModeActive = false;

  public MenuItem mediaRouteMenuItem = null;

  /**
   * Set in the wrapped onCreateActionMode and reset to null in onDestroyActionMode, so a non-null
   * value means a contextual action mode is showing.
   */
  public ContextualActionMode actionMode = null;

  public View headerView = null;
  public DTBottomSheetBehavior bottomSheetBehavior = null;
  public View menuAnchorView = null;

  public Drawable artworkDrawable = null;
  public ImageView artworkImageView = null;
  public PlayPauseDrawable artworkDrawable2 = null;
  public LayerDrawable backgroundDrawable = null;
  public TextView elapsedLabel = null;
  public TextView cornerTitleLabel = null;
  public DTSlidingQueueView slidingQueueView = null;
  public ImageView openNowPlayingButton = null;

  public ImageView shuffleIcon = null;
  public ImageView coverView = null;
  public ImageView shuffleToggle = null;
  public CastButton castButton = null;

  public ImageView artworkImageView2 = null;
  public QueueViewHelper queueViewHelper = null;
  public View queueHeader = null;
  public View queueEmpty = null;
  public View queueLoading = null;
  public RecyclerView queueRecyclerView = null;
  public ArrayPlayQueue.QueueAdapter queueAdapter = null;
  public androidx.recyclerview.widget.i itemTouchHelper = null;

  /**
   * Boxed Integer so that null can stand for no recorded request code.
   */
  public Integer lastRequestCode = null;

  public AudioPlayerService playerService = null;
  public RewardedAdHelper rewardedAd = null;

  public MediaSessionHelper mediaSessionHelper = null;

  /**
   * The pending device, text and runnable are held here between calls and reached through the
   * static getters and setters below.
   */
  public RemoteDeviceManager.RemoteDevice pendingDevice;
  public String pendingText;
  public Runnable pendingRunnable;
  public LoaderTask primaryTask;
  public LoaderTask secondaryTask;
  public MediaControllerCompat.a controllerCallback;
  public MediaMetadataCompat currentMetadata;
  public PlaybackStateCompat currentPlaybackState;
  public long lastUpdateTime;
  public boolean isPaused;
  /**
   * Stored through setPendingDelete.
   */
  public DeleteInfo pendingDelete;
  public ActivityTask activityTask;
  public boolean isAnimating;
  public AnimatorSet animatorSet;
  public RatingBar.OnRatingBarChangeListener ratingBarChangeListener;
  /**
   * Final and initialised to null, so this field stays null for every instance.
   */
  public final AdLoadCallback adLoadCallback = null;

  // A color drawable whose drawn height never exceeds maxHeight.
  public static class BoundedColorDrawable extends ColorDrawable {
    /**
     * With the default of zero the bottom edge is clamped to zero, so nothing is drawn until
     * setMaxHeight is given a positive value.
     */
    public int maxHeight = 0;

    public BoundedColorDrawable(int color) {
      super(color);
    }

    public void setMaxHeight(int maxHeight) {
      this.maxHeight = maxHeight;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
      // Only the bottom edge is limited; for example setBounds(0, 0, 1080, 300) with maxHeight 168
      // draws a 1080 by 168 strip.
      super.setBounds(left, top, right, Math.min(bottom, maxHeight));
    }
  }

  /**
   * Serializable record of a pending delete; the URI is held as a string and the parsed Uri is
   * transient, so a deserialized copy rebuilds it lazily in getUri.
   */
  public static class DeleteInfo implements Serializable {
    public String uriStr = null;
    public Long[] itemIds = null;
    /**
     * Not set by the constructor; resolveSourceTypes iterates it, so it has to be assigned before
     * that call.
     */
    public Long[] mediaIds = null;
    public boolean remove = false;
    public boolean deleteFromCloud = false;
    /**
     * hasLocal and hasCloud are written by resolveSourceTypes and combined by isCloudOnly and
     * isCloudAndLocal.
     */
    public boolean hasLocal = false;
    public boolean hasCloud = false;

    /**
     * Not serialized, so it is null again after deserialization until getUri parses uriStr.
     */
    public transient Uri cachedUri = null;

    public DeleteInfo(Uri uri, Long[] ids, boolean remove) {
      this.uriStr = uri.toString();
      this.itemIds = ids;
      this.remove = remove;
    }

    /**
     * The static getter and setter read or replace the cache directly, without the lazy parse in
     * getUri.
     */
    public static Uri getCachedUri(DeleteInfo deleteInfo) {
      return deleteInfo.cachedUri;
    }

    public static void setCachedUri(DeleteInfo deleteInfo, Uri uri) {
      deleteInfo.cachedUri = uri;
    }

    /**
     * Parses uriStr on the first call and caches it, so later calls return the same Uri instance
     * without parsing again.
     */
    public Uri getUri() {
      if (cachedUri == null) {
        cachedUri = Uri.parse(uriStr);
      }

      return cachedUri;
    }

    /**
     * With both flags false, as after resolving an empty id list, both this and isCloudAndLocal
     * return false.
     */
    public boolean isCloudOnly() {
      return hasCloud && !hasLocal;
    }

    public boolean isCloudAndLocal() {
      return hasCloud && hasLocal;
    }
  }

  /**
   * Dialog whose negative button posts message 21 to the host activity with the folder id read
   * from the args.
   */
  public static class BanFolderDialog extends AlertDialogFragment {
    @Override
    public void onNegativeClicked() {
      // getHostActivity returns null when the dialog has no host, and the handler then does
      // nothing.
      BaseActivity activity = (BasePlayerActivity) getHostActivity();
      if (activity == null) return;

      // Falls back to -1 when the FolderId argument is absent.
      activity.postMessage(21, getArgs().getLong("FolderId", -1L), true);
    }
  }

  /**
   * Negative button reads the "itemIds" array from the args and hands it, with the dialog's text,
   * to deleteItems, which forwards both to addToPlaylist.
   */
  public static class DeleteItemsDialog extends AlertDialogFragment {
    @Override
    public void onNegativeClicked() {
      BasePlayerActivity activity = (BasePlayerActivity) getHostActivity();
      if (activity == null) return;

      // getSerializable returns null when the key is absent, and that null is passed on unchanged.
      Long[] itemIds = (Long[]) getArgs().getSerializable("itemIds");
      deleteItems(activity, getText(), itemIds);
    }
  }

  /**
   * Negative button navigates the host activity to the settings menu entry through openMenuItem.
   */
  public static class SettingsNavDialog extends AlertDialogFragment {
    @Override
    public void onNegativeClicked() {
      BasePlayerActivity activity = (BasePlayerActivity) getHostActivity();
      if (activity == null) return;

      openMenuItem(activity, R.id.nav_settings);
    }
  }

  /**
   * Any button press or a cancel records that the rewarded-ad prompt was shown; only button 1 also
   * runs onDeleteConfirmed, which clears the selection.
   */
  public static class ChoiceDialogFragment extends AlertDialogFragment {
    @Override
    public void onButtonClicked(int whichButton) {
      BasePlayerActivity activity = (BasePlayerActivity) getHostActivity();
      if (activity == null) return;

      PremiumUtils.markRewardedAdPrompted(activity);

      if (whichButton == 1) {
        onDeleteConfirmed(activity);
      }
    }

    @Override
    public void onCancelled() {
      BasePlayerActivity activity = (BasePlayerActivity) getHostActivity();
      if (activity != null) PremiumUtils.markRewardedAdPrompted(activity);
    }
  }

  /**
   * Cast only to BaseActivity, so this dialog works with any BaseActivity host; its negative
   * button starts an in-app purchase of the default SKU.
   */
  public static class ActionDialog extends AlertDialogFragment {
    @Override
    public void onNegativeClicked() {
      BaseActivity activity = (BaseActivity) getHostActivity();
      if (activity == null) return;

      activity.purchaseInApp(PremiumUtils.defaultSku);
    }
  }

  /**
   * From here down, most static members just return, set or forward to one member of the given
   * activity, so nested and outside classes can reach them; this one returns mediaRouteMenuItem.
   */
  public static MenuItem getFilterMenuItem(BasePlayerActivity activity) { return activity.mediaRouteMenuItem; }

  /**
   * Result is whatever isPlayQueueVisible reports.
   */
  public static boolean checkPlaybackAvailable(BasePlayerActivity activity) {
    return activity.isPlayQueueVisible();
  }

  public static LoaderTask getPrimaryTask(BasePlayerActivity activity) { return activity.primaryTask; }

  public static void notifyLoadError(BasePlayerActivity activity, RemoteDeviceManager.RemoteDevice device, Throwable error) {
    activity.onLoadError(device, error);
  }

  public static DrawerLayout getDrawerLayout(BasePlayerActivity activity) { return activity.drawerLayout; }

  public static void callApplyTheme(BasePlayerActivity activity, int theme) { activity.applyTheme(theme); }

  public static View getContentView(BasePlayerActivity activity) { return activity.contentView; }

  /**
   * Forwards the name and ids to addToPlaylist.
   */
  public static void deleteItems(BasePlayerActivity activity, String name, Long[] ids) { activity.addToPlaylist(name, ids); }

  public static DrawerNavigationView getNavigationView(BasePlayerActivity activity) { return activity.navigationView; }

  public static void callCollapseBottomSheet(BasePlayerActivity activity) { activity.collapseBottomSheet(); }

  public static RemoteDeviceManager.RemoteDevice getPendingDevice(BasePlayerActivity activity) { return activity.pendingDevice; }

  public static void callConfirmAirPlayAccess(BasePlayerActivity activity, RemoteDeviceManager.RemoteDevice device, boolean flag) {
    activity.confirmAirPlayAccess(device, flag);
  }

  public static MediaMetadataCompat getCurrentMetadata(BasePlayerActivity activity) { return activity.currentMetadata; }

  public static void callScheduleVisibilityUpdate(BasePlayerActivity activity, boolean a, boolean b) {
    activity.scheduleVisibilityUpdate(a, b);
  }

  public static PlaybackStateCompat getCurrentPlaybackState(BasePlayerActivity activity) { return activity.currentPlaybackState; }

  public static void callSetPlayerBarVisible(BasePlayerActivity activity, boolean visible) { activity.setPlayerBarVisible(visible); }

  public static String getPendingText(BasePlayerActivity activity) { return activity.pendingText; }

  public static void callSetPlaybackCallback(BasePlayerActivity activity, RemoteDeviceManager.RemoteDevice device) {
    activity.setPlaybackCallback(device);
  }

  public static Runnable getPendingRunnable(BasePlayerActivity activity) { return activity.pendingRunnable; }

  public static void callSetDrawerState(BasePlayerActivity activity, boolean a, boolean b) { activity.setDrawerState(a, b); }

  public static boolean getActionModeActive(BasePlayerActivity activity) { return activity.isActionModeActive; }

  public static void callPlayFromItem(BasePlayerActivity activity, RemoteDeviceManager.RemoteDevice device, boolean flag) {
    activity.playFromItem(device, flag);
  }

  public static ArrayPlayQueue.QueueAdapter getQueueAdapter(BasePlayerActivity activity) { return activity.queueAdapter; }

  /**
   * Forwards to clearSelection.
   */
  public static void onDeleteConfirmed(BasePlayerActivity activity) { activity.clearSelection(); }

  public static View getQueueEmpty(BasePlayerActivity activity) { return activity.queueEmpty; }

  public static void callStartActivityDelayed(BasePlayerActivity activity, Intent intent, int requestCode, int delayMs) {
    activity.startActivityDelayed(intent, requestCode, delayMs);
  }

  public static androidx.recyclerview.widget.i getItemTouchHelper(BasePlayerActivity activity) { return activity.itemTouchHelper; }

  public static String callDescribeCurrentItem(BasePlayerActivity activity) { return activity.describeCurrentItem(); }

  public static Integer getLastRequestCode(BasePlayerActivity activity) { return activity.lastRequestCode; }

  public static void callRefreshArtwork(BasePlayerActivity activity) { activity.refreshArtwork(); }

  public static View getQueueLoading(BasePlayerActivity activity) { return activity.queueLoading; }

  public static void callAdjustContentOffset(BasePlayerActivity activity) { activity.adjustContentOffset(); }

  public static LoaderTask getSecondaryTask(BasePlayerActivity activity) { return activity.secondaryTask; }

  public static void callOnPlaybackUpdate(BasePlayerActivity activity, MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
    activity.onPlaybackUpdate(metadata, playbackState);
  }

  public static DTSlidingQueueView getSlidingQueueView(BasePlayerActivity activity) { return activity.slidingQueueView; }

  public static long callGetLastUpdate(BasePlayerActivity activity) { return activity.getLastUpdate(); }

  public static View getMenuAnchorView(BasePlayerActivity activity) { return activity.menuAnchorView; }

  public static void callScrollToCurrent(BasePlayerActivity activity) { activity.scrollToCurrent(); }

  public static TextView getCornerTitleLabel(BasePlayerActivity activity) { return activity.cornerTitleLabel; }

  public static void callSetPlaybackPosition(BasePlayerActivity activity, int position) { activity.setPlaybackPosition(position); }

  /**
   * True when there is no current fragment or it is not a BaseFragment (instanceof is false for
   * null); otherwise the fragment's supportsSort answer decides.
   */
  private boolean isPlayerActive() {
    Fragment fragment = getCurrentFragment();
    return (fragment instanceof BaseFragment) ? ((BaseFragment) fragment).supportsSort() : true;
  }

  public static ImageView getArtworkImageView(BasePlayerActivity activity) { return activity.artworkImageView; }

  public static void callSetShuffle(BasePlayerActivity activity, boolean shuffle) { activity.setShuffle(shuffle); }

  public static PlayPauseDrawable getArtworkDrawable2(BasePlayerActivity activity) { return activity.artworkDrawable2; }

  public static TypeEvaluator getArgbEvaluator() { return argbEvaluator; }

  public static Drawable getArtworkDrawable(BasePlayerActivity activity) { return activity.artworkDrawable; }

  // Looks up the source type of each media item; returns false when one of them cannot be found.
  public static boolean resolveSourceTypes(Context context, DeleteInfo deleteInfo) {
    // Both flags start false, so an empty mediaIds array leaves them false and the method still
    // returns true.
    boolean hasLocal = false;
    boolean hasCloud = false;

    for (int i = 0; i < deleteInfo.mediaIds.length; i++) {
      // Reads the SourceType column of the media row whose _id matches, with -1 as the result when
      // no row is found.
      int sourceType = DbUtils.queryInt(context, NGMediaStore.Media.contentUri, "SourceType", "_id=?",
          new String[]{String.valueOf(deleteInfo.mediaIds[i])}, null, -1);
      // Returns before writing the flags, so deleteInfo keeps whatever hasLocal and hasCloud it
      // had before.
      if (sourceType == -1) return false;

      // Any source type other than Local counts as cloud.
      if (sourceType == NGMediaStore.SourceType.Local.getValue()) {
        hasLocal = true;
      } else {
        hasCloud = true;
      }

      // Stops once both kinds are seen; for ids of local, cloud, local the loop ends after the
      // second query.
      if (hasLocal && hasCloud) break;
    }

    deleteInfo.hasLocal = hasLocal;
    deleteInfo.hasCloud = hasCloud;
    return true;
  }

  public static LayerDrawable getBackgroundDrawable(BasePlayerActivity activity) { return activity.backgroundDrawable; }

  public static TextView getElapsedLabel(BasePlayerActivity activity) { return activity.elapsedLabel; }

  public static ImageView getShuffleToggle(BasePlayerActivity activity) { return activity.shuffleToggle; }

  public static View getHeaderView(BasePlayerActivity activity) { return activity.headerView; }

  public static DTBottomSheetBehavior getBottomSheetBehavior(BasePlayerActivity activity) { return activity.bottomSheetBehavior; }

  public static long getLastUpdateTime(BasePlayerActivity activity) { return activity.lastUpdateTime; }

  public static MenuItem getSearchMenuItem(BasePlayerActivity activity) { return activity.searchMenuItem; }

  public static SearchView getSearchView(BasePlayerActivity activity) { return activity.searchView; }

  public static AudioPlayerService getPlayerService(BasePlayerActivity activity) { return activity.playerService; }

  public static BoundedColorDrawable getActionBarBackground(BasePlayerActivity activity) { return activity.actionBarBackground; }

  /**
   * Returns the current BaseFragment's filter, or null when the current fragment is missing or of
   * another type.
   */
  private String getFragmentTitle() {
    Fragment fragment = getCurrentFragment();
    return fragment instanceof BaseFragment ? ((BaseFragment) fragment).getFilter() : null;
  }

  public static void setActionBarPadding(BasePlayerActivity activity, int v) { activity.actionBarPadding = v; }

  public static void setActionMode(BasePlayerActivity activity, ContextualActionMode v) { activity.actionMode = v; }

  public static void setActivityTask(BasePlayerActivity activity, ActivityTask v) { activity.activityTask = v; }

  public static void setMediaSessionHelper(BasePlayerActivity activity, MediaSessionHelper v) { activity.mediaSessionHelper = v; }

  public static void setPendingDelete(BasePlayerActivity activity, DeleteInfo deleteInfo) { activity.pendingDelete = deleteInfo; }

  public static void setPendingDevice(BasePlayerActivity activity, RemoteDeviceManager.RemoteDevice v) { activity.pendingDevice = v; }

  public static void setPendingText(BasePlayerActivity activity, String v) { activity.pendingText = v; }

  public static void setPendingRunnable(BasePlayerActivity activity, Runnable v) { activity.pendingRunnable = v; }

  public static void setActionModeActive(BasePlayerActivity activity, boolean v) { activity.isActionModeActive = v; }

  public static void setAnimatorSet(BasePlayerActivity activity, AnimatorSet v) { activity.animatorSet = v; }

  public static void setLastRequestCode(BasePlayerActivity activity, Integer v) { activity.lastRequestCode = v; }

  public static void setLastUpdateTime(BasePlayerActivity activity, long v) { activity.lastUpdateTime = v; }

  public static void setRewardedAd(BasePlayerActivity activity, RewardedAdHelper v) { activity.rewardedAd = v; }

  public static int getActionBarPadding(BasePlayerActivity activity) { return activity.actionBarPadding; }

  /**
   * Writes the isSearchExpanded field.
   */
  public static void setPendingRefresh(BasePlayerActivity activity, boolean v) { activity.isSearchExpanded = v; }

  public static ContextualActionMode getActionMode(BasePlayerActivity activity) { return activity.actionMode; }

  public static void setPlayerService(BasePlayerActivity activity, AudioPlayerService v) { activity.playerService = v; }

  public static ActivityTask getActivityTask(BasePlayerActivity activity) { return activity.activityTask; }

  public static void setAnimating(BasePlayerActivity activity, boolean v) { activity.isAnimating = v; }

  public static boolean isCloudAvailable(BasePlayerActivity activity) { return activity.cloudAvailable; }

  public static void setPaused(BasePlayerActivity activity, boolean v) { activity.isPaused = v; }

  public static MediaSessionHelper getMediaSessionHelper(BasePlayerActivity activity) { return activity.mediaSessionHelper; }

  public static String callGetInterstitialAdKey(BasePlayerActivity activity) { return activity.getInterstitialAdKey(); }

  public static MediaControllerCompat.a getControllerCallback(BasePlayerActivity activity) { return activity.controllerCallback; }

  public static void openMenuItem(BasePlayerActivity activity, int id) { activity.navigateTo(id); }

  /**
   * The folder id travels in the dialog's argument bundle under "FolderId", which BanFolderDialog
   * reads back in its negative-button handler.
   */
  public void showBanFolderDialog(long folderId) {
    Bundle args = new Bundle();
    args.putLong("FolderId", folderId);

    BanFolderDialog dialog = new BanFolderDialog();
    dialog.setArgs(args);
    dialog.withTheme(getDialogTheme()).withTitle(R.string.ban_folder)
        .withMessage(R.string.ban_folder_prompt)
        .withPositiveButton(R.string.ban_folder)
        .withNegativeButton(R.string.cancel);
    dialog.showDialog(getDialogFragmentManager(), "BanFolderDialog");
  }

  /**
   * Uses the long toast duration.
   */
  public void showSongCountToast(int messageRes, int count) {
    showSongCountToast(messageRes, count, true);
  }

  /**
   * Removing any queued message 18 first means only the latest selection is processed by the
   * worker.
   */
  public void sendUriSelection(Uri uri, Long[] ids, boolean isFolderDelete) {
    workerHandler.removeMessages(18);

    Pair<Uri, Long[]> uriAndIds = new Pair<>(uri, ids);
    Message message = workerHandler.obtainMessage(18);
    // The WeakReference keeps the queued message from holding the activity reachable, so the
    // receiver must cope with a cleared reference; the Pair holds the Uri and ids.
    message.obj = new Pair<>(new WeakReference<>(this), uriAndIds);
    // arg1 is 1 for a folder delete and 0 otherwise.
    message.arg1 = isFolderDelete ? 1 : 0;
    workerHandler.sendMessage(message);
  }

  /**
   * Picks the plural form of Nsongs for count, formats the count into it, then inserts that phrase
   * into the messageRes string; for count 3 the "3 songs" form becomes the message argument.
   */
  public void showSongCountToast(int messageRes, int count, boolean longDuration) {
    Toast toast = Toast.makeText(getApplicationContext(),
        getString(messageRes,
            String.format(getResources().getQuantityString(R.plurals.Nsongs, count), Integer.valueOf(count))),
        longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    // Shows the toast centred on the screen with no offset.
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  @Override
  public void refreshMenuState() {
    // The bottom inset value is used as the menu item id to find and check in the navigation menu.
    int menuItemId = getBottomInset();
    boolean isEmpty = isBackStackEmpty();
    // Navigation is disabled only when the back stack is empty and the id is non-zero; for example
    // an empty stack with id 0 still enables it.
    setNavigationEnabled(!isEmpty || menuItemId == 0);

    if (navigationView != null) {
      MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
      // The item is checked only when the back stack is empty and unchecked otherwise.
      if (menuItem != null) menuItem.setChecked(isEmpty);
    }

    // Theme colours, elevation, queue mode and status bar are reapplied only when isPlayerActive
    // holds.
    if (isPlayerActive()) {
      setToolbarBackgroundColor(getThemePrimaryColor());
      setAppBarElevation(getAppBarElevation());
      setQueueMode(getThemePrimaryDarkColor());
      applyLightStatusBar();
    }

    // Offset, options menu and playback state are refreshed on every call, whatever the checks
    // above decided.
    adjustContentOffset();
    invalidateOptionsMenu();
    syncPlaybackState();
  }

  public void deleteSelection(Uri uri, Long[] ids, boolean isFolderDelete) {
    // ids is dereferenced here for the log, so it must not be null; an empty array returns right
    // after.
    Logger.debug("BasePlayerActivity", "onDeleteSelection: " + uri + ", itemCount=" + ids.length);
    if (ids.length == 0) return;

    DeleteInfo deleteInfo = new DeleteInfo(uri, ids, isFolderDelete);
    // getUri parses once here, and the second call reuses the cached Uri.
    boolean isRootUri = NGMediaStore.Collection.contentUri.equals(deleteInfo.getUri());
    boolean isDeleteMembers = NGMediaStore.Collection.Members.isMembersUri(deleteInfo.getUri());

    // A delete on the root collection URI, or on a members URI flagged as a folder delete, runs at
    // once; anything else goes to the worker as message 6.
    if (isRootUri || (isDeleteMembers && isFolderDelete)) {
      performDelete(deleteInfo);
    } else {
      // A queued message 6 is dropped so only the newest delete request waits on the worker.
      workerHandler.removeMessages(6);

      Message message = workerHandler.obtainMessage(6);
      message.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
      workerHandler.sendMessage(message);
    }
  }

  /**
   * Replaces any queued message 16, so only the last request within the delay launches; the intent
   * rides in obj beside a WeakReference and the request code in arg2.
   */
  public final void startActivityDelayed(Intent intent, int requestCode, int delayMs) {
    uiHandler.removeMessages(16);

    Message message = uiHandler.obtainMessage(16);
    message.obj = new Pair<>(new WeakReference<>(this), intent);
    message.arg2 = requestCode;
    uiHandler.sendMessageDelayed(message, delayMs);
  }

  @Override
  public ContextualActionMode startActionMode(final ContextualActionMode.Callback callback) {
    // Captured before the mode starts; in onCreateActionMode it is reused only when fully opaque,
    // so 0x80FF0000 (alpha 128) becomes opaque black 0xFF000000.
    final int savedColor = getStatusBarColor3();

    return super.startActionMode(new ContextualActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ContextualActionMode mode, Menu menu) {
        // When the caller declines, nothing is themed and actionMode is not recorded.
        if (!callback.onCreateActionMode(mode, menu)) return false;

        setStatusBarColor2(Color.alpha(savedColor) == 255 ? savedColor : 0xFF000000);
        mode.getMenuInflater().inflate(R.menu.multi_select, menu);

        // Each of these three items is tinted if present in the inflated menu; absent ones are
        // skipped.
        int[] itemIds = {
            R.id.menu_select_all, R.id.menu_delete, R.id.menu_add_to
        };

        for (int itemId : itemIds) {
          MenuItem item = menu.findItem(itemId);
          if (item != null) {
            item.setIcon(tintDrawable(item.getIcon()));
          }
        }

        // The filler item's action view is widened to actionBarPadding; this branch reads the
        // filler's layout params, so it expects the filler and its view to exist.
        if (getActionBarPadding(BasePlayerActivity.this) > 0) {
          MenuItem item = menu.findItem(R.id.menu_filler);
          View view = ActionViewHelper.getActionView(item);

          ViewGroup.LayoutParams params = view.getLayoutParams();
          params.width = getActionBarPadding(BasePlayerActivity.this);
          view.setLayoutParams(params);
        } else {
          menu.removeItem(R.id.menu_filler);
        }

        // An expanded search view gives up focus while the action mode is shown.
        if (getSearchMenuItem(BasePlayerActivity.this) != null && ActionViewHelper.isActionViewExpanded(getSearchMenuItem(BasePlayerActivity.this))) {
          ((SearchView) ActionViewHelper.getActionView(getSearchMenuItem(BasePlayerActivity.this))).clearFocus();
        }

        // Hidden for the duration of the mode and made visible again in onDestroyActionMode.
        if (getFilterMenuItem(BasePlayerActivity.this) != null) {
          getFilterMenuItem(BasePlayerActivity.this).setVisible(false);
        }

        setActionMode(BasePlayerActivity.this, mode);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ContextualActionMode mode, Menu menu) {
        // When the bar's background is a LayerDrawable whose first layer is a GradientDrawable,
        // that layer is recoloured with the primary colour and its colour filter cleared.
        final View view = findViewById(R.id.action_mode_bar);

        if (view != null) {
          Drawable drawable = view.getBackground();

          if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;

            if (layers.getNumberOfLayers() > 0) {
              drawable = layers.getDrawable(0);

              if (drawable instanceof GradientDrawable) {
                int appPrimaryColor = getPrimaryColor();

                ((GradientDrawable) drawable).setColor(appPrimaryColor);
                drawable.clearColorFilter();
              }
            }
          }

          // Final so the runnable below can use it when run later.
          final int appToolbarIconColor = getToolbarIconColor();

          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              View closeButton = view.findViewById(R.id.action_mode_close_button);

              if (closeButton instanceof ImageView) {
                Drawable drawable2 = ((ImageView) closeButton).getDrawable();
                if (drawable2 != null) {
                  DrawableTintHelper.setTint(DrawableTintHelper.wrap(drawable2), appToolbarIconColor);
                }
              }
            }
          };

          // The close button may not exist until the bar has been laid out.
          if (view.findViewById(R.id.action_mode_close_button) == null) {
            view.post(runnable);
          } else {
            // The close button already exists, so it is tinted right away.
            runnable.run();
          }

          // The title text uses the same toolbar icon colour as the close button.
          View titleButton = view.findViewById(R.id.action_bar_title);
          if (titleButton instanceof TextView) {
            ((TextView) titleButton).setTextColor(appToolbarIconColor);
          }
        }

        // The prepare result comes from the caller's callback after the theming.
        return callback.onPrepareActionMode(mode, menu);
      }

      @Override
      public boolean onActionItemClicked(ContextualActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
      }

      @Override
      public void onDestroyActionMode(ContextualActionMode mode) {
        // The caller's cleanup runs first; then message 22 is posted with a 500 ms delay, the
        // hidden item is restored and actionMode is cleared.
        callback.onDestroyActionMode(mode);

        postMessageDelayed(22, 0, false, 500L);

        if (getFilterMenuItem(BasePlayerActivity.this) != null) {
          getFilterMenuItem(BasePlayerActivity.this).setVisible(true);
        }

        setActionMode(BasePlayerActivity.this, null);
      }
    });
  }
}
