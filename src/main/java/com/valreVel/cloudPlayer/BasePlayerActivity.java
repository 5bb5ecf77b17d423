package com.valreVel.cloudPlayer;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import unnamed.ActionViewHelper;
import unnamed.AlertDialogFragment;
import unnamed.BackHandler;
import unnamed.ChangeObserver;
import unnamed.ContentChangeListener;
import unnamed.DebugLog;
import unnamed.MediaRouterController;
import unnamed.MediaSessionHelper;
import unnamed.MenuBottomSheetDialog;
import unnamed.NavigationDrawerView;
import unnamed.PlayPauseDrawable;
import unnamed.PlayableItem;
import unnamed.PlayerConnection;
import unnamed.QueueHelper;
import unnamed.RemoteDevice;
import unnamed.RewardedAdLoader;
import unnamed.SelectionActionMode;
import unnamed.ServiceListenerRegistry;
import unnamed.SessionController;
import unnamed.SettingsStore;
import unnamed.SpeedTextDrawable;
import unnamed.TintHelper;

public abstract class BasePlayerActivity extends BaseActivity implements SessionController.SessionCallback, MenuBottomSheetDialog.OnMenuItemSelectedListener {
	public static boolean registered;
	/**
	 * ArgbEvaluator keeps no state, so one shared instance serves every activity.
	 */
	public static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
	public Integer lastRequestCode = null;
	public FloatingActionButton fab = null;
	public boolean isRewardedAdShown = false;
	public boolean cloudAvailable = false;
	public View contentView = null;
	public boolean hasMainContainer = false;
	public ServiceListenerRegistry cloudSession = null;

	public MenuItem mediaRouteMenuItem = null;
	public MediaRouteActionProvider mediaRouteProvider;
	public MediaRouterController castHelper;
	public RemoteDevice airPlayController;

	public BoundedColorDrawable actionBarBackground = null;
	public DrawerLayout drawerLayout = null;
	public BackHandler backHandler = null;
	public NavigationDrawerView navigationView = null;

	public TextView upgradeBanner = null;
	public View overlayView = null;
	public int actionBarPadding = 0;

	public View nowPlayingView = null;
	public ImageView albumArtImage = null;
	public Drawable albumArtPlaceholder = null;
	public ImageView artworkView = null;
	public PlayPauseDrawable artworkLoader = null;
	public LayerDrawable backgroundLayers = null;
	public TextView titleView = null;
	public TextView artistView = null;
	public View artPlaceholder = null;
	public DTSlidingQueueView queueView = null;

	public RatingBar ratingBar = null;
	public TextView artistView2 = null;
	public TextView albumView = null;
	public TextView artistOnlyView = null;
	public TextView currentTimeView = null;
	public TextView durationView = null;
	public DTSeekBar seekBar = null;
	public ImageView repeatButton = null;
	public RepeatingImageButton previousButton = null;
	public ImageView favoriteImage = null;
	public ImageView previousButton2 = null;
	public ImageView playPauseButton = null;
	public RepeatingImageButton nextButton = null;
	public ImageView shuffleButton = null;
	public ImageView addImage = null;
	public ImageView shuffleIcon = null;
	public ImageView coverView = null;
	public SpeedTextDrawable speedTextDrawable = null;
	public ImageView speedImage = null;
	public QueueHelper queueHelper = null;
	public View emptyView = null;
	public View progressView = null;
	public View emptyStateView = null;
	public RecyclerView queueRecyclerView = null;
	public ArrayPlayQueue.QueueAdapter queueAdapter = null;
	public androidx.recyclerview.widget.i itemTouchHelper = null;
	public Integer queueScrollPosition = null;

	public static boolean sCloudSyncEnabled;

	public Long pendingItemId;

	/**
	 * This is Serializable so it can travel in dialog arguments. The Uri is kept as a string, and
	 * cachedUri is transient and rebuilt lazily by getUri after deserialization.
	 */
	public static class DeleteInfo implements Serializable {
		public static Uri getCachedUri(DeleteInfo info) {
			return info.cachedUri;
		}
		public static void setCachedUri(DeleteInfo info, Uri uri) {
			info.cachedUri = uri;
		}
		public Uri getUri() {
			if (cachedUri == null)
				cachedUri = Uri.parse(uriStr);
			return cachedUri;
		}
		public String uriStr = null;
		public Long[] itemIds = null;
		public Long[] mediaIds  = null;
		public boolean remove = false;
		public boolean deleteFromCloud = false;
		public boolean hasLocal = false;
		public boolean hasCloud = false;
		public boolean isCloudOnly() {
			return hasCloud && !hasLocal;
		}
		public boolean isCloudAndLocal() {
			return hasCloud && hasLocal;
		}
		public transient Uri cachedUri = null;

		/**
		 * uri must not be null. mediaIds, hasLocal, hasCloud and deleteFromCloud are left at their
		 * defaults here.
		 */
		public DeleteInfo(Uri uri, Long[] itemIds, boolean remove) {
			this.uriStr = uri.toString();
			this.itemIds = itemIds;
			this.remove = remove;
		}
	}

	public static class BoundedColorDrawable extends ColorDrawable {
		public int maxHeight = 0;
		public BoundedColorDrawable(int color) {
			super(color);
		}
		public void setMaxHeight(int maxHeight) {
			this.maxHeight = maxHeight;
		}
		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			// Until setMaxHeight is called, maxHeight is 0, so any positive bottom is clamped to
			// 0. For example, bounds (0, 0, 1080, 300) with maxHeight 120 become (0, 0, 1080,
			// 120), so the color never paints below maxHeight.
			super.setBounds(left, top, right, Math.min(bottom, maxHeight));
		}
	}

	/**
	 * Both callbacks forward to the activity and pass its return value through unchanged.
	 */
	public final SearchView.m searchListener = new SearchView.m() {
		@Override
		public boolean m(String query) {
			return BasePlayerActivity.this.onSearchQuery(query);
		}

		@Override
		public boolean t(String newText) {
			return BasePlayerActivity.this.onSearchTextChanged(newText);
		}
	};
	public final View.OnFocusChangeListener searchFocusListener
			= new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// When focus leaves, the search collapses if the query is blank or only whitespace, or
			// whenever ads are supported.
			if (!hasFocus) {
				if (TextUtils.isEmpty(BasePlayerActivity.getSearchView(BasePlayerActivity.this).getQuery().toString().trim())
						|| isAdSupported()) {
					ActionViewHelper.collapseActionView(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this));
				}
			}
			// The pending refresh and action mode changes below apply only while the sheet is
			// expanded.
			if (!isSheetExpanded())
				return;
			BasePlayerActivity.setPendingRefresh(BasePlayerActivity.this, hasFocus);
			if (hasFocus) {
				if (isBottomSheetVisible()) {
					BasePlayerActivity.setActionModeActive(BasePlayerActivity.this, true);
					BasePlayerActivity.proxyUpdateFlags(BasePlayerActivity.this, false, false);
				}
			} else if (BasePlayerActivity.isActionModeActive(BasePlayerActivity.this)) {
				BasePlayerActivity.setActionModeActive(BasePlayerActivity.this, false);
				BasePlayerActivity.proxyUpdateFlags(BasePlayerActivity.this, true, true);
			}
		}
	};

	public MenuItem searchMenuItem = null;

	public SearchView searchView = null;

	public boolean isSearchExpanded = false;

	public boolean actionModeActive = false;

	public SelectionActionMode actionMode = null;

	public ArrayList menuItems = null;

	public View bottomSheetView = null;
	public DTBottomSheetBehavior bottomSheetBehavior = null;
	public final DTBottomSheetBehavior.BottomSheetCallback sheetCallback
			= new DTBottomSheetBehavior.BottomSheetCallback() {
		// slideOffset runs from 0 (collapsed) to 1 (expanded). The state callbacks call this with
		// exactly 0 or 1 so the final values are applied even if no slide event reached the end.
		public final void updateSheetAlpha(float slideOffset) {
			// The cast to float comes before the division so it is not integer division. With
			// statusBarHeight 72 and a header height of 720 the threshold is 1 - 0.1 = 0.9.
			float statusBarThresh = 1 - (float) statusBarHeight / BasePlayerActivity.getHeaderView(BasePlayerActivity.this).getHeight();
			if (slideOffset < statusBarThresh) {
				// expandedState is null while the dimmed status bar is off. Otherwise it holds
				// whether the light status bar flag was set before dimming, so it can be restored
				// when the sheet drops back below the threshold.
				if (expandedState != null) {
					if (expandedState)
						setLightStatusBarFlag();
					expandedState = null;
					// Message 22 carries 0 when the sheet is below the threshold and 50% black
					// (alpha 128) at or above it. It is posted only on a crossing, not on every
					// slide frame.
					postMessage(22, 0, false);
				}
			} else if (expandedState == null) {
				expandedState = isLightStatusBarSet();
				if (expandedState)
					clearLightStatusBar();
				postMessage(22, Color.argb(128, 0, 0, 0), false);
			}
			// This fires once per expansion. halfwayReached is cleared only in onSheetCollapsed.
			if (slideOffset > .4f && !halfwayReached) {
				halfwayReached = true;
				BasePlayerActivity.onSheetExpandStarted(BasePlayerActivity.this);
			}
			// Content fades from alpha 1 when collapsed to 0.4 when expanded. At slideOffset 0.5
			// it is 0.7, and the action bar alpha is (int)(0.7 * 255) = 178.
			float contentAlpha = 1 - .6f * slideOffset;
			if (statusBarDummy != null && BasePlayerActivity.getActionBarBackground(BasePlayerActivity.this) != null)
				BasePlayerActivity.getActionBarBackground(BasePlayerActivity.this).setAlpha((int)(contentAlpha * 255));
			contentRoot.setAlpha(contentAlpha);
			contentView.setAlpha(contentAlpha);
			// The floor of 0.03 keeps the queue view from ever becoming fully transparent, even at
			// slideOffset 0.
			BasePlayerActivity.getSlidingQueueView(BasePlayerActivity.this).setAlpha(Math.max(slideOffset, 0.03f));
			if (BasePlayerActivity.checkPlaybackAvailable(BasePlayerActivity.this)) {
				BasePlayerActivity.getBottomPanelView(BasePlayerActivity.this).setAlpha(slideOffset);
				if (!BasePlayerActivity.isAnimationSuppressed(BasePlayerActivity.this)) {
					// fades the background from white to black as the sheet opens
					int color = (Integer) BasePlayerActivity.getArgbEvaluator().evaluate(slideOffset, -1, -16777216);
					TintHelper.setTint(BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).getDrawable(0), color);
					// Artwork fades out as the sheet opens. At slideOffset 0.5 this gives
					// round(127.5) = 128.
					int alpha = Math.round((1 - slideOffset) * 255);
					BasePlayerActivity.getArtworkDrawable(BasePlayerActivity.this).setAlpha(alpha);
				}
			}
			BasePlayerActivity.getArtworkLoader(BasePlayerActivity.this).setProgress(slideOffset);
			View elapsedView = BasePlayerActivity.getElapsedView(BasePlayerActivity.this);
			float fadeAlpha = 1 - slideOffset;
			elapsedView.setAlpha(fadeAlpha);
			BasePlayerActivity.getCornerTitleView(BasePlayerActivity.this).setAlpha(fadeAlpha);
			if (!BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).isVisible())
				BasePlayerActivity.getAlbumArtPlaceholder(BasePlayerActivity.this).setVisibility(slideOffset == 1 ? View.INVISIBLE : View.VISIBLE);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) BasePlayerActivity.getContentView2(BasePlayerActivity.this).getLayoutParams();
			// The cast truncates to whole pixels. The comparison below avoids calling
			// setTranslationY when the value has not changed.
			float offset = (int)(slideOffset * statusBarHeight);
			if (BasePlayerActivity.getContentView2(BasePlayerActivity.this).getTranslationY() != offset) {
				BasePlayerActivity.getContentView2(BasePlayerActivity.this).setTranslationY(offset);
			}
		}

		public Boolean expandedState = null;
		public boolean halfwayReached = false;
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			// 3: expanded, 4: collapsed
			if (newState == 3) {
				onSheetExpanded();
			} else if (newState == 4) {
				onSheetCollapsed();
			}
		}

		public final void onSheetCollapsed() {
			// unlock the drawer at the start edge
			if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null)
				BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).T(0, 8388611);
			uiHandler.removeMessages(3);
			BasePlayerActivity.getBottomPanelView(BasePlayerActivity.this).setVisibility(View.GONE);
			// Alpha goes back to 1 after hiding. The updateSheetAlpha(0) call below then sets it
			// to 0 again when playback is available.
			BasePlayerActivity.getBottomPanelView(BasePlayerActivity.this).setAlpha(1);
			// This is reset before updateSheetAlpha(0), so the next expansion past 0.4 calls
			// onSheetExpandStarted again.
			halfwayReached = false;
			updateSheetAlpha(0);
			if (!BasePlayerActivity.isAnimationSuppressed(BasePlayerActivity.this)) {
				// This undoes the tint applied during the slide and re-shows layer 1. It is
				// skipped while animation is suppressed, the same condition under which the tint
				// was set.
				TintHelper.setTintList(BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).getDrawable(0), null);
				BasePlayerActivity.getBackgroundLayers(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
			}
			applyPendingState();
		}

		public final void applyPendingState() {
			// This replays the last known metadata and playback state once the sheet settles.
			// Either one may be null, but the call is skipped when both are.
			if (BasePlayerActivity.getCurrentMetadata(BasePlayerActivity.this) != null || BasePlayerActivity.getCurrentPlaybackState(BasePlayerActivity.this) != null) {
				BasePlayerActivity activity = BasePlayerActivity.this;
				BasePlayerActivity.proxyOnPlaybackUpdate(activity, BasePlayerActivity.getCurrentMetadata(activity), BasePlayerActivity.getCurrentPlaybackState(BasePlayerActivity.this));
			}
		}

		public final void onSheetExpanded() {
			// lock the drawer closed at the start edge
			if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null)
				BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).T(1, 8388611);
			updateSheetAlpha(1.0f);
			applyPendingState();
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset) {
			// Dragging the sheet ends any open selection action mode.
			if (BasePlayerActivity.getActionMode(BasePlayerActivity.this) != null)
				BasePlayerActivity.getActionMode(BasePlayerActivity.this).finish();
			updateSheetAlpha(slideOffset);
		}
	};

	public final DTSlidingQueueView.OnQueueActionListener queueListener = new DTSlidingQueueView.OnQueueActionListener() {
		@Override
		public void onNextAnimationEnd(int position) {
			DebugLog.d("BasePlayerActivity", "onNextAnimationEnd: " + position);
			// Negative positions are ignored and do not move the queue.
			if (position >= 0) {
				moveToPosition(position);
			}
		}

		@Override
		public void onAlbumLongPress(int position) {
			DebugLog.d("BasePlayerActivity", "onAlbumLongPress: " + position);
		}

		@Override
		public void onPreviousAnimationEnd(int position) {
			DebugLog.d("BasePlayerActivity", "onPreviousAnimationEnd: " + position);
			if (position >= 0) {
				moveToPosition(position);
			}
		}

		@Override
		public void onAlbumClick(int position) {
			DebugLog.d("BasePlayerActivity", "onAlbumClick: " + position);
			BasePlayerActivity.handleAlbumClick(BasePlayerActivity.this);
		}

		public final void moveToPosition(int position) {
			PlayQueue queue;
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) != null) {
				queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
			} else {
				queue = null;
			}
			// Only an ArrayPlayQueue can be repositioned. Other queues, or no service, leave
			// playback unchanged.
			if (queue instanceof ArrayPlayQueue) {
				((ArrayPlayQueue) queue).setCurrentPosition(position);
			}
		}
	};

	public final DTSlidingQueueView.QueueDataSource queueDataSource = new DTSlidingQueueView.QueueDataSource() {
		@Override
		public int getCurrentPosition() {
			// With no service this reports -1. A queue that is not an ArrayPlayQueue is treated as
			// a single item at position 0, which matches getCount returning 1 for it.
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
				return -1;
			}
			PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
			if (queue instanceof ArrayPlayQueue) {
				return ((ArrayPlayQueue) queue).getCurrentPosition();
			}
			return 0;
		}

		@Override
		public DTSlidingQueueView.QueueItem getItem(int position) {
			PlayableItem item = getPlayableItem(position);
			ArtworkCache.Entry entry;
			if (item != null) {
				entry = ArtworkCache.getInstance().get(item, 1);
			} else {
				entry = null;
			}
			if (entry == null) {
				// not cached yet: ask the worker thread to load it
				BaseActivity.workHandler.removeMessages(4);
				Message message = BaseActivity.workHandler.obtainMessage(4);
				message.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), item);
				message.arg1 = position;
				BaseActivity.workHandler.sendMessage(message);
			}
			// This returns null until the artwork is cached.
			return entry;
		}

		@Override
		public int getCount() {
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
				return 0;
			}
			PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
			if (queue instanceof ArrayPlayQueue) {
				return ((ArrayPlayQueue) queue).size();
			}
			return 1;
		}

		public final PlayableItem getPlayableItem(int position) {
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
				return null;
			}
			PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getPlayQueue();
			if (queue instanceof ArrayPlayQueue) {
				return ((ArrayPlayQueue) queue).getItem(position);
			}
			// For a queue that is not an ArrayPlayQueue, the current item is returned whatever
			// position is asked for.
			return BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentItem();
		}
	};

	public DownloadService.Listener downloadListener = new DownloadService.Listener() {
		@Override
		public void onChanged() {
			if (BasePlayerActivity.getNavigationView(BasePlayerActivity.this) == null) {
				return;
			}
			// The downloads entry is shown only while at least one download is counted. Nothing
			// happens before the navigation view exists.
			BasePlayerActivity.getNavigationView(BasePlayerActivity.this).getMenu().findItem(com.valreVel.cloudPlayerPro.R.id.nav_downloads)
					.setVisible(DownloadService.getDownloadCount() > 0);
		}
	};

	public static class QueueSnapshot {
		public long[] ids;
		public Uri uri;
		public int[] positions;
		public ArrayPlayQueue queue;
		public ArrayList itemList = null;

		public QueueSnapshot(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
			this.ids = ids;
			this.uri = uri;
			this.positions = positions;
			this.queue = queue;
		}
	}

	public final View.OnClickListener clickListener;

	/**
	 * This is the settings key under which the cloud playlists prompt is recorded.
	 */
	public static String CLOUD_PLAYLISTS_PROMPTED_KEY = "CloudPlaylistsPrompted";
	public static int statusBarHeight = 0;

	public SeekBar.OnSeekBarChangeListener seekListener;

	public RepeatingImageButton.RepeatListener repeatListener;

	public View.OnClickListener controlClickListener;

	public View.OnClickListener menuClickListener;

	public long lastPosition;
	public boolean isSeeking;

	public DeleteInfo pendingDeleteInfo;

	public PlayableItem currentItem;

	public MediaMetadataCompat currentMetadata;
	public PlaybackStateCompat currentPlaybackState;
	public MediaControllerCompat.a controllerCallback;

	public boolean isPaused;
	public AnimatorSet animatorSet;
	public String currentTitle;
	public Runnable pendingRunnable;

	public AudioPlayerService playerService = null;

	public MediaControllerCompat mediaController = null;
	public MediaControllerCompat.e transportControls = null;

	public RatingBar.OnRatingBarChangeListener ratingListener;
	public ContentChangeListener contentChangeListener;
	public final PlayerConnection playerConnection;

	public static class DeleteFromCloudDialog extends AlertDialogFragment {
		@Override
		public void onNegativeClicked() {
			BasePlayerActivity activity = (BasePlayerActivity)I();
			// If the cast result is null, nothing is saved and no delete runs.
			if (activity == null)
				return;
			Context context = activity.getApplicationContext();
			// The checkbox choice is saved as the "DeleteFromCloud" setting and also copied into
			// this delete request before it proceeds.
			boolean checked = isCheckboxChecked();
			SettingsStore.putBoolean(context, "DeleteFromCloud", checked);
			DeleteInfo deleteInfo = (DeleteInfo)M().getSerializable("deleteInfo");
			deleteInfo.deleteFromCloud = checked;
			activity.confirmDeleteSelection(deleteInfo);
		}
	}

	public static class SettingsNavDialog extends AlertDialogFragment {
		@Override
		public void onNegativeClicked() {
			BasePlayerActivity activity = (BasePlayerActivity)I();
			if (activity == null)
				return;
			// The negative button of this dialog opens the settings screen.
			BasePlayerActivity.openMenuItem(activity, com.valreVel.cloudPlayerPro.R.id.nav_settings);
		}
	}

	public RewardedAdLoader rewardedAdLoader = null;

	public MediaSessionHelper mediaSessionHelper = null;

	public ChangeObserver metadataObserver;
	public ChangeObserver connectionObserver;
	public ChangeObserver libraryObserver;
	public RemoteDevice.Callback remoteDeviceCallback;
	public RemoteDevice.Listener remoteDeviceListener;

}
