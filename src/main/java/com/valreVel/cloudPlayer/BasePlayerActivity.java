/*
 * Player screens share this base, which turns media session updates into the mini bar, the
 * expandable sheet and its queue panel, and turns taps and sheet commands into session commands
 * and library changes. connectionObserver receives the bound service and controller and stores
 * playerService, mediaController and transportControls. Many paths return early while these are
 * null, so work asked for before the connection waits in pendingAction, pendingRoute or
 * pendingRunnable and runs once the connection reports true. Slow steps are posted by message code
 * to workerHandler or uiHandler, the posts built here carry the activity as a WeakReference, and
 * handleUiMessage holds one case for each code. Calls must come in order: onCreate sets up insets
 * and the route selector, onPostCreate builds the drawer and sheet views that most other methods
 * read, onResume observes the session and handles permissions and intents, and onStart/onStop add
 * and remove the route callback and position refresh.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.RTSPClient;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.sync.SyncService;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.DrawShadowFrameLayout;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.RepeatingImageButton;
import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import unnamed.AlertDialogFragment;
import com.google.android.gms.cast.CastMediaControlIntent;
import unnamed.CursorUtils;
import unnamed.DividerDecoration;
import unnamed.DragStartListener;
import unnamed.DraggableHolder;
import com.dropbox.core.v2.DbxClientV2;
import unnamed.FileUtils;
import unnamed.FormatUtils;
import unnamed.GoogleDriveClient;
import unnamed.InstallInfo;
import unnamed.Logger;
import unnamed.MediaDao;
import unnamed.MediaItem;
import unnamed.MenuBottomSheetDialog;
import unnamed.MetadataHelper;
import unnamed.PermissionStore;
import unnamed.PlayPauseDrawable;
import unnamed.PremiumUtils;
import unnamed.QueryIds;
import unnamed.RateAppHelper;
import unnamed.SettingsStore;
import unnamed.SpeedTextDrawable;
import unnamed.ViewAnimUtils;
import unnamed.VoiceSearchParams;

/**
 * Base of the player screens: the navigation drawer and toolbar, the mini player and the
 * now-playing sheet with its play-queue panel, the media-session glue, the item commands of the
 * option sheets and the dialogs that belong to them.
 */
public abstract class BasePlayerActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, MenuBottomSheetDialog.OnMenuItemSelectedListener {
	/**
	 * One static evaluator serves every instance, because ArgbEvaluator keeps no state. The
	 * sheet's slide fade and evaluateColor both use it to blend two ARGB ints channel by channel.
	 */
	public static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
	/**
	 * Optional floating action button. Clicks go to onFabClicked. animatePlayerBar shifts it by
	 * the player bar height so it rides above the sheet: at -height while the bar shows, at 0
	 * while it is hidden.
	 */
	public FloatingActionButton fab = null;
	/**
	 * This class only writes it: true in onPause, false in onResume.
	 */
	public boolean isRewardedAdShown = false;
	/**
	 * Refreshed on every resume from SettingsUtils.isDarkTheme. When false, the slide and
	 * queue-panel animations also tint the two-layer queue icon and fade the white more icon. When
	 * true, those icon layers are left as drawn.
	 */
	public boolean cloudAvailable = false;
	/**
	 * The main_container view. adjustContentOffset sets its top margin, and animatePlayerBar sets
	 * its bottom margin to the player bar height while the bar shows, so list content ends above
	 * the sheet. animatePlayerBar casts it to DrawShadowFrameLayout, so layouts must use that type
	 * here.
	 */
	public View contentView = null;
	/**
	 * True when main_container had a start margin at onCreate. Without one, adjustContentOffset
	 * leaves the top margin alone.
	 */
	public boolean hasMainContainer = false;
	/**
	 * License checker. onCreate builds it only when App.adsDisabled, registerSessionListener
	 * starts its single check, and onDestroy releases it and sets this back to null.
	 */
	public LicenseChecker cloudSession = null;

	/**
	 * Cast menu item. onCreateOptionsMenu finds it only when canShowMediaRoute() is true.
	 * getFilterMenuItem hands it out so search expansion and action modes can hide it and show it
	 * again afterwards.
	 */
	public MenuItem mediaRouteMenuItem = null;
	public MediaRouteActionProvider mediaRouteProvider;
	/**
	 * Route categories built in onCreate only when isSheetExpanded() is true: the default Cast
	 * receiver, live audio, live video and remote playback. The menu's route provider, castButton
	 * and the mediaRouter discovery callback all share this one selector.
	 */
	public MediaRouteSelector routeSelector;
	public MediaRouter mediaRouter;

	/**
	 * Status bar strip behind the app bar. setQueueMode paints it, the insets listener caps its
	 * drawn height at the top inset, and updateSheetAlpha fades it with the content while the
	 * sheet opens.
	 */
	public BoundedColorDrawable actionBarBackground = null;
	public DrawerLayout drawerLayout = null;
	/**
	 * Non-null only when this screen has a drawer entry. setNavigationEnabled uses it to switch
	 * between the hamburger and the up arrow, and handleBackPress asks it which one is showing.
	 */
	public ActionBarDrawerToggle drawerToggle = null;
	public NavigationView navigationView = null;

	/**
	 * Banner at the top of the drawer menu. It is removed, and this field set to null, as soon as
	 * any subscription exists: in setupDrawer, onResume or onPurchasesProcessed. Its removal also
	 * takes away the menu's top offset.
	 */
	public TextView upgradeBanner = null;
	/**
	 * Right system-window inset from the last insets pass. A new action mode widens its filler
	 * item to this many pixels so its items clear a side cutout. When it is 0, the filler is
	 * removed.
	 */
	public int actionBarPadding = 0;
	public ImageView moreButton = null;
	/**
	 * White top layer of the more button's LayerDrawable. Fading its alpha uncovers the black
	 * layer underneath. That happens as the sheet slides open with the queue panel showing, and as
	 * the queue panel slides in.
	 */
	public Drawable moreIcon = null;
	public ImageView barPlayPauseButton = null;
	/**
	 * Drawable of the bar's play button. Its progress follows the sheet offset, 0 collapsed and 1
	 * expanded, and at 1 it shows queueIconLayers. applyPlayQueue sets it directly to the end
	 * state of the current sheet position.
	 */
	public PlayPauseDrawable playPauseDrawable = null;
	/**
	 * Two layers, black then white queue icon. Its visible flag is set true by applyPlayQueue only
	 * for ArrayPlayQueue, and updateSheetAlpha reads that flag back. Layer 1 fades out while the
	 * queue panel opens when cloudAvailable is false.
	 */
	public LayerDrawable queueIconLayers = null;
	/**
	 * Mini bar title line. getElapsedLabel returns it, and updateSheetAlpha fades it out as the
	 * sheet opens.
	 */
	public TextView titleView = null;
	/**
	 * Mini bar artist line. getCornerTitleLabel returns it. Case 2 swaps it for bufferingView when
	 * buffering lasts 200 ms with the sheet collapsed, and the next non-buffering state swaps it
	 * back.
	 */
	public TextView artistView = null;
	public View bufferingView = null;
	/**
	 * Swipeable artwork carousel. It asks queueDataSource for its count, current index and covers,
	 * and reports swipes and taps to queueListener. Queue, shuffle and metadata changes invalidate
	 * it so it asks again.
	 */
	public DTSlidingQueueView queueView = null;

	/**
	 * Five-star rating control. Its parent row is what gets shown or hidden: by the RatingVisible
	 * setting, by refreshArtwork on a carousel tap, and by the rating style of the current
	 * metadata.
	 */
	public RatingBar ratingBar = null;
	/**
	 * When the layout has this combined view, title and artist go into it as one styled line.
	 * Without it, sheetTitleView and sheetArtistView get them separately.
	 */
	public TextView titleArtistView = null;
	public TextView sheetTitleView = null;
	public TextView sheetArtistView = null;
	public TextView currentTimeView = null;
	public TextView durationView = null;
	/**
	 * Progress runs 0..1000, in thousandths of the track. seekListener converts it back to
	 * milliseconds, and getLastUpdate converts milliseconds to it.
	 */
	public DTSeekBar seekBar = null;
	public ImageView repeatButton = null;
	/**
	 * Repeating button. A tap goes through controlClickListener to prev or next, and a held press
	 * goes to repeatListener, which scans inside the track. onPlaybackUpdate removes the repeat
	 * listener for live streams.
	 */
	public RepeatingImageButton previousButton = null;
	/**
	 * Replay 10 s and forward 30 s buttons, shown only for video, where previous and next are
	 * hidden.
	 */
	public ImageView replay10Button = null;
	public ImageView forward30Button = null;
	public ImageView playPauseButton = null;
	public RepeatingImageButton nextButton = null;
	public ImageView shuffleButton = null;
	public ImageView favoriteButton = null;
	public ImageView equalizerButton = null;
	public ImageView skipSilenceButton = null;
	public View shareButton = null;
	/**
	 * Queue panel inside the sheet. VISIBLE means the queue is open (isPlayQueueVisible).
	 * setDrawerState fades it in and out, and onSheetCollapsed closes it.
	 */
	public View playQueueContainer = null;
	public View playQueueTitle = null;
	public RecyclerView queueRecyclerView = null;
	/**
	 * Drag-to-move and swipe-to-remove helper for the queue list. It edits the adapter's
	 * ArrayPlayQueue directly, and onDestroy detaches it from the list.
	 */
	public ItemTouchHelper itemTouchHelper = null;
	/**
	 * Non-null while a queue row is being dragged or swiped; it holds the ItemTouchHelper action
	 * state. The player bar ignores collapse taps while it is set, and clearView sets it back to
	 * null.
	 */
	public Integer queueScrollPosition = null;

	/**
	 * Process-wide flag, set true just before the one storage or media permission request that
	 * onResume may make. Later resumes of any player screen in the same process skip that request.
	 * This class only ever sets it to true.
	 */
	public static boolean sCloudSyncEnabled;
	/**
	 * Reacts to the search field gaining or losing focus. Losing focus with an empty query, or
	 * always when isAdSupported() is true, collapses the search item. With the player in use,
	 * gaining focus hides the player bar 150 ms later, and losing it shows the bar again with
	 * animation if it had been hidden for search.
	 */
	public final View.OnFocusChangeListener searchFocusListener
			= new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				if (TextUtils.isEmpty(BasePlayerActivity.getSearchView(BasePlayerActivity.this).getQuery().toString().trim())
						|| isAdSupported()) {
					MenuItemCompat.collapseActionView(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this));
				}
			}
			if (!isSheetExpanded())
				return;
			// isSearchExpanded mirrors focus. animatePlayerBar refuses to show the bar while it is
			// true, so the bar stays down while the keyboard is up.
			BasePlayerActivity.setPendingRefresh(BasePlayerActivity.this, hasFocus);
			if (hasFocus) {
				// The bar is hidden only if it is up right now, and isActionModeActive records
				// that, so focus loss brings back only a bar that search had taken away.
				if (isBottomSheetVisible()) {
					BasePlayerActivity.setActionModeActive(BasePlayerActivity.this, true);
					BasePlayerActivity.callScheduleVisibilityUpdate(BasePlayerActivity.this, false, false);
				}
			} else if (BasePlayerActivity.getActionModeActive(BasePlayerActivity.this)) {
				BasePlayerActivity.setActionModeActive(BasePlayerActivity.this, false);
				BasePlayerActivity.callScheduleVisibilityUpdate(BasePlayerActivity.this, true, true);
			}
		}
	};

	/**
	 * Present only for subclasses that implement SearchView.OnQueryTextListener; otherwise
	 * onCreateOptionsMenu removes the search item and this stays null.
	 */
	public MenuItem searchMenuItem = null;

	public SearchView searchView = null;

	/**
	 * True while the search field has focus. A show request in animatePlayerBar meanwhile only
	 * sets isActionModeActive, so the bar appears when focus ends.
	 */
	public boolean isSearchExpanded = false;

	/**
	 * The running multi-select mode, stored by the wrapper in startSupportActionMode and set back
	 * to null when it is destroyed. Many commands finish it first, and dragging the sheet or the
	 * drawer ends it.
	 */
	public ActionMode actionMode = null;

	/**
	 * Toolbar items other than cast and search, rebuilt by collectMenuItems on every menu
	 * preparation. Message 23 hides them while search is expanded and shows them again on
	 * collapse.
	 */
	public ArrayList menuItems = null;
	/**
	 * Null when the sheet is not a child of a CoordinatorLayout. isBottomSheetExpanded then counts
	 * a present sheet as expanded, and setBottomSheetExpanded does nothing.
	 */
	public DTBottomSheetBehavior bottomSheetBehavior = null;
	/**
	 * Everything that tracks the sheet position runs through here. onSlide feeds updateSheetAlpha
	 * with the raw offset. The settled expanded and collapsed states lock or unlock the drawer,
	 * set the end alphas, and replay metadata or playback state that onPlaybackUpdate stored while
	 * the sheet was expanded.
	 */
	public final DTBottomSheetBehavior.BottomSheetCallback sheetCallback
			= new DTBottomSheetBehavior.BottomSheetCallback() {
		// Maps the slide offset (0 collapsed, 1 expanded) onto the whole screen. Above the
		// threshold the status bar gets a 50% black scrim and loses its light flag, and below it
		// both come back. Content and app bar fade toward 40%, the carousel and queue icons
		// cross-fade, and the bar shifts down by up to statusBarInsetTop. Example: offset 0.5
		// gives content alpha 0.7 and, with a 72 px inset, a 36 px shift.
		public final void updateSheetAlpha(float slideOffset) {
			// The cast to float comes before the division so it is not integer division. With
			// statusBarInsetTop 72 and a header height of 720 the threshold is 1 - 0.1 = 0.9.
			float statusBarThresh = 1 - (float) statusBarInsetTop / BasePlayerActivity.getHeaderView(BasePlayerActivity.this).getHeight();
			if (slideOffset < statusBarThresh) {
				// expandedState is null below the threshold. These checks make each crossing act
				// once instead of on every slide frame, and the saved flag lets the light status
				// bar come back only if it was set before.
				if (expandedState != null) {
					if (expandedState)
						setLightStatusBarFlag();
					expandedState = null;
					postMessage(22, 0, false);
				}
			} else if (expandedState == null) {
				expandedState = isLightStatusBarSet();
				if (expandedState)
					clearLightStatusBar();
				postMessage(22, Color.argb(128, 0, 0, 0), false);
			}
			// halfwayReached makes the position refresh run once per opening, when the sheet
			// passes 0.4. onSheetCollapsed resets it for the next opening.
			if (slideOffset > .4f && !halfwayReached) {
				halfwayReached = true;
				BasePlayerActivity.this.refreshPosition();
			}
			// Content alpha runs from 1 collapsed to 0.4 expanded. Example: offset 0.25 gives
			// 0.85.
			float contentAlpha = 1 - .6f * slideOffset;
			if (statusBarDummy != null && BasePlayerActivity.getActionBarBackground(BasePlayerActivity.this) != null)
				BasePlayerActivity.getActionBarBackground(BasePlayerActivity.this).setAlpha((int)(contentAlpha * 255));
			appBarLayout.setAlpha(contentAlpha);
			contentView.setAlpha(contentAlpha);
			// The carousel never drops below 0.03 alpha, so even a collapsed sheet draws it
			// faintly.
			BasePlayerActivity.getSlidingQueueView(BasePlayerActivity.this).setAlpha(Math.max(slideOffset, 0.03f));
			// Only while the queue panel is open does the panel fade with the offset. In that
			// case, with cloudAvailable false, the queue icon tint moves from white to black and
			// the white more icon fades out, uncovering its black layer.
			if (BasePlayerActivity.checkPlaybackAvailable(BasePlayerActivity.this)) {
				BasePlayerActivity.getPlayQueueContainer(BasePlayerActivity.this).setAlpha(slideOffset);
				if (!BasePlayerActivity.isCloudAvailable(BasePlayerActivity.this)) {
					// fades the background from white to black as the sheet opens
					int color = (Integer) BasePlayerActivity.getArgbEvaluator().evaluate(slideOffset, -1, -16777216);
					DrawableCompat.setTint(BasePlayerActivity.getQueueIconLayers(BasePlayerActivity.this).getDrawable(0), color);
					// Example: offset 0.25 gives round(0.75 × 255) = 191.
					int alpha = Math.round((1 - slideOffset) * 255);
					BasePlayerActivity.getMoreIcon(BasePlayerActivity.this).setAlpha(alpha);
				}
			}
			BasePlayerActivity.getPlayPauseDrawable(BasePlayerActivity.this).setProgress(slideOffset);
			View elapsedView = BasePlayerActivity.getElapsedLabel(BasePlayerActivity.this);
			float fadeAlpha = 1 - slideOffset;
			elapsedView.setAlpha(fadeAlpha);
			BasePlayerActivity.getCornerTitleLabel(BasePlayerActivity.this).setAlpha(fadeAlpha);
			// The bar's play button hides only at exactly 1, and only while the queue icon is not
			// visible, that is, for queues that are not ArrayPlayQueue. For array queues it stays
			// and shows the queue icon.
			if (!BasePlayerActivity.getQueueIconLayers(BasePlayerActivity.this).isVisible())
				BasePlayerActivity.getBarPlayPauseButton(BasePlayerActivity.this).setVisibility(slideOffset == 1 ? View.INVISIBLE : View.VISIBLE);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) BasePlayerActivity.getPlayerBar(BasePlayerActivity.this).getLayoutParams();
			// The product is truncated to whole pixels, and the translation is written only when
			// it changed, to avoid a layout pass on every frame with the same value.
			float offset = (int)(slideOffset * statusBarInsetTop);
			if (BasePlayerActivity.getPlayerBar(BasePlayerActivity.this).getTranslationY() != offset) {
				BasePlayerActivity.getPlayerBar(BasePlayerActivity.this).setTranslationY(offset);
			}
		}

		// Null while below the status bar threshold. Above it, this holds whether the light status
		// bar flag was set when the threshold was crossed.
		public Boolean expandedState = null;
		// Set once the slide passes 0.4 in an opening; reset by onSheetCollapsed.
		public boolean halfwayReached = false;
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			if (newState == BottomSheetBehavior.STATE_EXPANDED) {
				onSheetExpanded();
			} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
				onSheetCollapsed();
			}
		}

		// Restores the collapsed look. It stops the periodic position refresh (message 3), closes
		// the queue panel, forces the offset-0 alphas, clears the queue icon tint and shows its
		// white layer again, then applies metadata or state held back while the sheet was
		// expanded.
		public final void onSheetCollapsed() {
			// unlock the drawer at the start edge
			if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null)
				BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).setDrawerLockMode(0, 8388611);
			uiHandler.removeMessages(3);
			BasePlayerActivity.getPlayQueueContainer(BasePlayerActivity.this).setVisibility(View.GONE);
			// The panel goes back to full alpha while hidden, because updateSheetAlpha set its
			// alpha along with the offset.
			BasePlayerActivity.getPlayQueueContainer(BasePlayerActivity.this).setAlpha(1);
			halfwayReached = false;
			updateSheetAlpha(0);
			if (!BasePlayerActivity.isCloudAvailable(BasePlayerActivity.this)) {
				DrawableCompat.setTintList(BasePlayerActivity.getQueueIconLayers(BasePlayerActivity.this).getDrawable(0), null);
				BasePlayerActivity.getQueueIconLayers(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
			}
			applyPendingState();
		}

		// Replays the stored metadata and playback state through onPlaybackUpdate when either was
		// captured. Nothing runs when both are null.
		public final void applyPendingState() {
			if (BasePlayerActivity.getCurrentMetadata(BasePlayerActivity.this) != null || BasePlayerActivity.getCurrentPlaybackState(BasePlayerActivity.this) != null) {
				BasePlayerActivity activity = BasePlayerActivity.this;
				BasePlayerActivity.callOnPlaybackUpdate(activity, BasePlayerActivity.getCurrentMetadata(activity), BasePlayerActivity.getCurrentPlaybackState(BasePlayerActivity.this));
			}
		}

		// The drawer is locked closed while the full player is up, so edge swipes do not open it
		// behind the sheet. The offset-1 alphas are then forced in case the last slide frame
		// stopped short of 1.
		public final void onSheetExpanded() {
			// lock the drawer closed at the start edge
			if (BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this) != null)
				BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).setDrawerLockMode(1, 8388611);
			updateSheetAlpha(1.0f);
			applyPendingState();
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset) {
			// Any movement of the sheet ends a running multi-select action mode first.
			if (BasePlayerActivity.getActionMode(BasePlayerActivity.this) != null)
				BasePlayerActivity.getActionMode(BasePlayerActivity.this).finish();
			updateSheetAlpha(slideOffset);
		}
	};

	/**
	 * Turns carousel gestures into queue actions. A finished swipe to either side jumps the queue
	 * to the position the carousel landed on, a single tap toggles the rating row through
	 * refreshArtwork, and a long press is only logged.
	 */
	public final DTSlidingQueueView.Listener queueListener = new DTSlidingQueueView.Listener() {
		@Override
		public void onScrolledForward(int position) {
			Logger.d("BasePlayerActivity", "onNextAnimationEnd: " + position);
			// A negative position means the carousel has no target, so the queue is left as it is.
			if (position >= 0) {
				moveToPosition(position);
			}
		}

		@Override
		public void onLongPress2(int position) {
			Logger.d("BasePlayerActivity", "onAlbumLongPress: " + position);
		}

		@Override
		public void onScrolledBackward(int position) {
			Logger.d("BasePlayerActivity", "onPreviousAnimationEnd: " + position);
			if (position >= 0) {
				moveToPosition(position);
			}
		}

		@Override
		public void onSingleTap(int position) {
			Logger.d("BasePlayerActivity", "onAlbumClick: " + position);
			BasePlayerActivity.callRefreshArtwork(BasePlayerActivity.this);
		}

		// Only ArrayPlayQueue supports jumping to a position. Other queue types, and a missing
		// service, ignore the swipe.
		public final void moveToPosition(int position) {
			PlayQueue queue;
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) != null) {
				queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentQueue();
			} else {
				queue = null;
			}
			if (queue instanceof ArrayPlayQueue) {
				((ArrayPlayQueue) queue).jumpTo(position);
			}
		}
	};

	/**
	 * Answers the carousel from the service's current queue. An ArrayPlayQueue gives its real
	 * size, position and items. Any other queue shows as a single item, the service's current
	 * media item, at index 0. No service gives an empty carousel: count 0 and index -1.
	 */
	public final DTSlidingQueueView.DataSource queueDataSource = new DTSlidingQueueView.DataSource() {
		@Override
		public int getCurrentIndex() {
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
				return -1;
			}
			PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentQueue();
			if (queue instanceof ArrayPlayQueue) {
				return ((ArrayPlayQueue) queue).getCurrentPos();
			}
			return 0;
		}

		@Override
		public DTSlidingQueueView.Cover getItem(int position) {
			// Returns only artwork already cached at size 1. On a miss it returns null at once and
			// posts message 4 with the position in arg1. Removing earlier 4s keeps only the latest
			// request pending, and loadArtwork redraws the carousel when the cover arrives, which
			// calls this again and now hits the cache.
			MediaItem item = getPlayableItem(position);
			ArtworkCache.CachedArtwork entry;
			if (item != null) {
				entry = ArtworkCache.getInstance().getCachedForMedia(item, 1);
			} else {
				entry = null;
			}
			if (entry == null) {
				// not cached yet: ask the worker thread to load it
				BaseActivity.workerHandler.removeMessages(4);
				Message message = BaseActivity.workerHandler.obtainMessage(4);
				message.obj = new Pair<>(new WeakReference<>(BasePlayerActivity.this), item);
				message.arg1 = position;
				BaseActivity.workerHandler.sendMessage(message);
			}
			return entry;
		}

		@Override
		public int getCount() {
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
				return 0;
			}
			PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentQueue();
			if (queue instanceof ArrayPlayQueue) {
				return ((ArrayPlayQueue) queue).size();
			}
			return 1;
		}

		// The item for a carousel slot: an array queue's item at position, the single current item
		// for other queues, or null without a service. A null item in message 4 makes loadArtwork
		// look it up by position again.
		public final MediaItem getPlayableItem(int position) {
			if (BasePlayerActivity.getPlayerService(BasePlayerActivity.this) == null) {
				return null;
			}
			PlayQueue queue = BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentQueue();
			if (queue instanceof ArrayPlayQueue) {
				return ((ArrayPlayQueue) queue).getItem(position);
			}
			return BasePlayerActivity.getPlayerService(BasePlayerActivity.this).getCurrentMediaItem();
		}
	};

	/**
	 * Preference flag, set the first time shouldPromptCloudPlaylists answers yes, so that prompt
	 * appears only once per install.
	 */
	public static String CLOUD_PLAYLISTS_PROMPTED_KEY = "CloudPlaylistsPrompted";

	/**
	 * Set and cleared by connectionObserver. It is null before the session connects and after it
	 * disconnects. playQueue parks its work in pendingRunnable while it is null.
	 */
	public AudioPlayerService playerService = null;

	public MediaControllerCompat mediaController = null;


    /**
     * Top system inset in pixels from the most recent insets pass. It is static, so every player
     * screen reads the value last stored by any of them. The sheet threshold, the bar shift and
     * adjustContentOffset all use it.
     */
    public static int statusBarInsetTop = 0;

    /**
     * Mini bar at the top of the sheet. Tapping it expands or collapses the sheet, and its layout
     * height is the distance animatePlayerBar slides the sheet.
     */
    public View playerBar = null;
    /**
     * Shown for video only. onDeviceSelected disables it while a route other than the default or a
     * Bluetooth one is selected.
     */
    public ImageView speedButton = null;
    public MediaControllerCompat.TransportControls transportControls = null;

    /**
     * Toolbar navigation tap; handleBackPress decides between toggling the drawer, popping a
     * fragment or navigating up.
     */
    public final View.OnClickListener clickListener = view -> handleBackPress(view);

    /**
     * Route chosen while no service was bound. The connection handler passes it to
     * onDeviceSelected and clears it.
     */
    public MediaRouter.RouteInfo pendingRoute = null;
    public MediaRouter.Callback routeCallback = new PlayerRouteCallback(this);
    /**
     * A PUI or UP_NEXT action that arrived before the controller connected. The connection handler
     * honors it only when metadata exists: it opens the sheet, and for UP_NEXT with an
     * ArrayPlayQueue the queue panel as well. It is cleared either way.
     */
    public String pendingAction = null;
    /**
     * Queue start parked by playQueue while the service was not bound. It runs once on connect and
     * is then cleared.
     */
    public Runnable pendingRunnable = null;

    /**
     * Observes the session connection state, from onResume and from playQueue. true wires the
     * service, controller, transport controls, LiveData observers and controller callback, fills
     * the UI and runs pending work. false detaches the controller and drops the service. A null
     * value is ignored.
     */
    public Observer connectionObserver = new Observer() {
        @Override
        public void onChanged(Object value) {
            onConnectionChanged((Boolean) value);
        }
        public void onConnectionChanged(Boolean isConnected) {
            Logger.debug("BasePlayerActivity", "isConnected=" + isConnected);
            if (isConnected == null) {
                return;
            }

            if (isConnected) {
                MediaSessionConnection mediaSessionConnection =
                        MediaSessionConnection.Companion.getInstance(BasePlayerActivity.this);
                setPlayerService(BasePlayerActivity.this, mediaSessionConnection.getService());

                // Save the controller
                mediaController = mediaSessionConnection.getController();
                transportControls = mediaSessionConnection.getTransportControls();

                PlayQueue playQueue = getPlayerService(BasePlayerActivity.this).getCurrentQueue();
                // The queue is applied before the metadata so the sheet's buttons and carousel
                // already match it when onPlaybackUpdate draws.
                applyPlayQueue(playQueue);

                // Finish building the UI
                MediaMetadataCompat metadata = mediaController.getMetadata();
                // Without metadata nothing is loaded yet, so the first fill and the pending sheet
                // opening are skipped. The LiveData observers registered below deliver metadata
                // when it arrives.
                if (metadata != null) {
                    controllerConnected = true;
                    callOnPlaybackUpdate(BasePlayerActivity.this, metadata, mediaController.getPlaybackState());
                    if (getPendingText(BasePlayerActivity.this) != null) {
                        setBottomSheetExpanded(true, false);
                        callSetDrawerState(BasePlayerActivity.this,
                                "com.valreVel.cloudPlayer.UP_NEXT".equals(getPendingText(BasePlayerActivity.this))
                                        && playQueue instanceof ArrayPlayQueue, false);
                    }
                }
                // With the activity as owner, LiveData stops delivering to these observers when
                // the activity is destroyed.
                mediaSessionConnection.getMetadata().observe(BasePlayerActivity.this,
                        getPrimaryTask(BasePlayerActivity.this));
                mediaSessionConnection.getPlaybackState().observe(BasePlayerActivity.this,
                        getSecondaryTask(BasePlayerActivity.this));

                // Register a Callback to stay in sync
                mediaController.registerCallback(getControllerCallback(BasePlayerActivity.this));

                // Attach the controller to this activity
                MediaControllerCompat.setMediaController(BasePlayerActivity.this, mediaController);

                // Cleared even when metadata was missing, so a stale action is not honored on a
                // later connection.
                setPendingText(BasePlayerActivity.this, null);

                if (getPendingDevice(BasePlayerActivity.this) != null) {
                    callOnDeviceSelected(BasePlayerActivity.this, getPendingDevice(BasePlayerActivity.this));
                    setPendingDevice(BasePlayerActivity.this, null);
                }
                if (getPendingRunnable(BasePlayerActivity.this) != null) {
                    getPendingRunnable(BasePlayerActivity.this).run();
                    setPendingRunnable(BasePlayerActivity.this, null);
                }

                // Message 15 now turns a view or voice-search intent into a queue, since a bound
                // service can take it.
                sendBackgroundMessage(15);
            }
            else {
                // Disconnect: the controller is detached from the activity and its callback
                // removed before the references are set to null.
                controllerConnected = false;

                // Detach the controller
                if (mediaController != null) {
                    MediaControllerCompat.setMediaController(BasePlayerActivity.this, null);
                    mediaController.unregisterCallback(getControllerCallback(BasePlayerActivity.this));
                }
                transportControls = null;
                mediaController = null;

                setPlayerService(BasePlayerActivity.this, null);
            }
        }
    };

    /**
     * Each LiveData fills only its own half of the UI. The other argument is null, and
     * onPlaybackUpdate leaves the matching views untouched.
     */
    public Observer metadataObserver = new Observer() {
        @Override
        public void onChanged(Object data) {
            onMetadataChanged((MediaMetadataCompat) data);
        }
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            callOnPlaybackUpdate(BasePlayerActivity.this, metadata, null);
        }
    };

    public Observer playbackObserver = new Observer() {
        @Override
        public void onChanged(Object data) {
            onPlaybackChanged((PlaybackStateCompat) data);
        }
        public void onPlaybackChanged(PlaybackStateCompat playbackState) {
            callOnPlaybackUpdate(BasePlayerActivity.this, null, playbackState);
        }
    };

    // Session events, repeat and shuffle changes
    public MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    callSetPlaybackPosition(BasePlayerActivity.this, repeatMode);
                }

                @Override
                public void onSessionEvent(String event, Bundle extras) {
                    Logger.debug("BasePlayerActivity", "onSessionEvent: " + event);
                    PlayQueue queue = getPlayerService(BasePlayerActivity.this) != null
                            ? getPlayerService(BasePlayerActivity.this).getCurrentQueue() : null;
                    if ("PlayQueueChanged".equals(event)) {
                        applyPlayQueue(queue);
                    } else if ("PermissionRequest".equals(event)) {
                        onPermissionRequest(1115788050);
                    }
                }

                @Override
                public void onShuffleModeChanged(int shuffleMode) {
                    // Only mode 1 (SHUFFLE_MODE_ALL) shows shuffle as on; every other mode shows
                    // it off.
                    callSetShuffle(BasePlayerActivity.this, shuffleMode == 1);
                }
            };

    /**
     * Metadata held back by onPlaybackUpdate while the sheet is expanded. applyPendingState
     * replays it, and a later metadata update with the sheet collapsed clears it.
     */
    public MediaMetadataCompat currentMetadata = null;
    public PlaybackStateCompat currentPlaybackState = null;
    /**
     * Position in ms the user is dragging to, or -1 when there is none. While it is 0 or more,
     * getLastUpdate shows it instead of the player's position, so the time label follows the
     * finger.
     */
    public long lastPosition = -1L;

    /**
     * True while the seek bar is being touched. It blocks seek bar progress writes in
     * getLastUpdate and the trailing refresh in onPlaybackUpdate, so playback updates do not pull
     * the thumb away from the finger.
     */
    public boolean isFirstLaunch = false;

    /**
     * Seeks while the bar is dragged, but at most once per 250 ms. A move inside that window is
     * only remembered, and releasing the bar sends the last remembered position, so the final
     * thumb position always wins.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public long lastSeekTime = 0L;
        public boolean seekPending = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && mediaController != null && transportControls != null) {
                Logger.debug("BasePlayerActivity", "onProgressChanged: " + progress);
                // Example: a 240000 ms track at progress 500 seeks to 240000 × 500 / 1000 = 120000
                // ms.
                long seekPosition = mediaController.getMetadata().getLong(android.media.MediaMetadata.METADATA_KEY_DURATION) * progress / 1000L;
                setLastUpdateTime(BasePlayerActivity.this, seekPosition);
                // Redraws the time label from lastPosition at once. The returned delay is not
                // needed during a drag.
                callGetLastUpdate(BasePlayerActivity.this);
                long now = SystemClock.elapsedRealtime();
                // Example: moves at 0 ms and 100 ms. The first seeks at once, the second sets
                // seekPending, and onStopTrackingTouch then seeks to the second position.
                if ((now - lastSeekTime) > 250L) {
                    lastSeekTime = now;
                    transportControls.seekTo(seekPosition);
                    // Back to -1 after a sent seek, so onStopTrackingTouch does not seek again to
                    // a position already sent.
                    setLastUpdateTime(BasePlayerActivity.this, -1L);
                }
                else {
                    seekPending = true;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStartTrackingTouch");
            // lastSeekTime 0 lets the first move of a new drag seek immediately, whatever the
            // previous drag left.
            lastSeekTime = 0L;
            isFirstLaunch = true;
            seekPending = false;
            setLastUpdateTime(BasePlayerActivity.this, -1L);
            // The periodic refresh (message 3) stops for the drag. onStopTrackingTouch starts it
            // again through refreshPosition.
            uiHandler.removeMessages(3);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Logger.debug("BasePlayerActivity", "onStopTrackingTouch");
            if (seekPending && getLastUpdateTime(BasePlayerActivity.this) != -1L)
                transportControls.seekTo(getLastUpdateTime(BasePlayerActivity.this));
            isFirstLaunch = false;
            BasePlayerActivity.this.refreshPosition();
            setLastUpdateTime(BasePlayerActivity.this, -1L);
        }
    };

    /**
     * One listener for every child of the primary and secondary control rows and for the bar play
     * button; it switches on view id and logs unknown ids. Nothing runs before the controller and
     * transport controls are connected, since every branch needs them.
     */
    public View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaController == null || transportControls == null) {
                Logger.error("BasePlayerActivity", "missing media controller or transport controls");
                return;
            }

            Context context = getApplicationContext();
            switch (v.getId()) {
                // The bar button collapses an expanded sheet instead of toggling play, matching
                // its queue-icon look at full expansion.
                case R.id.npbar_play_pause -> {
                    if (isBottomSheetExpanded())
                        callCollapseBottomSheet(BasePlayerActivity.this);
                    else
                        playPause();
                }
                case R.id.button_unlock -> finish();
                case R.id.button_playpause -> playPause();
                case R.id.button_equalizer -> startActivity(new Intent(context, EqualizerActivity.class));
                case R.id.button_prev -> prev();
                case R.id.button_next -> next();
                case R.id.button_forward30 -> forward30();
                case R.id.button_replay10 -> replay10();
                case R.id.button_skipsilence -> skipSilence();
                case R.id.button_speed -> {
                    float currentSpeed = MetadataHelper.getPlaybackSpeed(mediaController.getPlaybackState());
                    // Example: at 1.5x, (int)15 − 5 = 10. Truncation means 1.25x gives 7, and the
                    // dialog then shows 1.2x. Without premium access the upgrade layout shows, and
                    // the positive button, labelled upgrade, purchases.
                    int progress = (int) (currentSpeed * 10) - 5;
                    boolean hasProAccess = PremiumUtils.hasAnyAccess(context);
                    AlertDialogFragment dialog = new PlaybackSpeedDialog()
                            .setSeekBar(hasProAccess ? R.layout.dialog_discrete_seekbar : R.layout.dialog_speed_upgrade, 15, progress) // 0.5 to 2.0 speed maps to 0 to 15 progress
                            .setTitleId(R.string.playback_speed);
                    if (!hasProAccess)
                        dialog.setPositiveTextId(R.string.upgrade);
                    dialog.show(getSupportFragmentManager(), "PlaybackSpeedDialog");
                }
                case R.id.button_repeat -> repeat();
                case R.id.button_shuffle -> shuffle();
                case R.id.button_favorite -> mediaController.sendCommand("ToggleFavorite", null, null);
                // Radio items share their stream URL as plain text. Other items share their local
                // file as an audio stream through the FileProvider. Items with no stream URL, or
                // no file path, only get a toast placed just above the tapped button.
                case R.id.button_share -> {
                    MediaItem item = getPlayerService(BasePlayerActivity.this).getCurrentMediaItem();
                    if (item instanceof RadioTimeHelper.RadioMediaItem) {
                        Uri streamUrl = ((RadioTimeHelper.RadioMediaItem) item).getStreamUrl();
                        if (streamUrl == null) {
                            Toast toast = Toast.makeText(context, R.string.radio_share_error, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                            return;
                        }

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, streamUrl.toString());
                        startActivity(Intent.createChooser(sendIntent, null));
                    }
                    else {
                        String filePath = item.getFilePath();
                        if (filePath == null) {
                            Toast toast = Toast.makeText(context, R.string.cloud_share_unsupported, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, v.getHeight());
                            toast.show();
                            return;
                        }

                        File file = new File(filePath);
                        file.setReadable(true, false);

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("audio/*");
                        // The authority is the package name plus '.provider', which has to match
                        // the FileProvider entry the app declares.
                        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        startActivity(Intent.createChooser(sendIntent, null));
                    }
                }
                default -> Logger.debug("BasePlayerActivity", "unhandled click event: " + v);
            }
        }

        // With the carousel present and either no playback state or under 5 s played, the carousel
        // flings back and its scroll callback jumps the queue. Later in the track, skipToPrevious
        // goes to the service. Example: at 3200 ms the carousel moves; at 7000 ms skipToPrevious
        // is sent.
        public void prev() {
            if (getSlidingQueueView(BasePlayerActivity.this) != null) {
                PlaybackStateCompat playbackState = mediaController.getPlaybackState();
                if (playbackState == null || MetadataHelper.getCurrentPosition(playbackState) < 5000L) {
                    getSlidingQueueView(BasePlayerActivity.this).flingToPrevious();
                    return;
                }
            }
            transportControls.skipToPrevious();
        }

        // The service toggles shuffle and answers under the key 'flag'. The receiver runs on
        // uiHandler's thread, where the button is redrawn.
        public void shuffle() {
            mediaController.sendCommand("ToggleShuffle", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    boolean shuffle = resultData.getBoolean("flag", false);
                    callSetShuffle(BasePlayerActivity.this, shuffle);
                }
            });
        }

        // A reply without 'repeat_mode' leaves the button as it is. Otherwise the mode is drawn
        // through setRepeatLevel, which clamps it to 0..2.
        public void repeat() {
            mediaController.sendCommand("ToggleRepeat", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    if (!resultData.containsKey("repeat_mode"))
                        return;
                    int repeatMode = resultData.getInt("repeat_mode", PlaybackStateCompat.REPEAT_MODE_NONE);
                    callSetPlaybackPosition(BasePlayerActivity.this, repeatMode);
                }
            });
        }

        // Needs any premium access; without it an upgrade dialog shows and nothing is sent. The
        // reply's 'SkipSilence' flag becomes image level 1 or 0, and switching it on also shows a
        // short toast.
        public void skipSilence() {
            if (!PremiumUtils.hasAnyAccess(getApplicationContext())) {
                AlertDialogFragment onDialog = new PurchaseDialog();
                onDialog.setMessageId(R.string.silence_removal_pro)
                        .setPositiveTextId(R.string.upgrade)
                        .setNegativeTextId(R.string.cancel);
                onDialog.show(getSupportFragmentManager(), "SkipSilenceUpgradeDialog");
                return;
            }

            mediaController.sendCommand("ToggleSkipSilence", null, new ResultReceiver(uiHandler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    int splitterEnabled = resultData.getBoolean("SkipSilence", false) ? 1 : 0;
                    skipSilenceButton.setImageLevel(splitterEnabled);
                    if (splitterEnabled != 0)
                        showShortToast(R.string.silence_removal_enabled);
                }
            });
        }

        public void forward30() {
            mediaController.sendCommand("Forward30", null, null);
        }

        public void playPause() {
            // Buffering counts as playing, as on the button, which shows pause then.
            int state = mediaController.getPlaybackState().getState();
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING)
                transportControls.pause();
            else
                transportControls.play();
        }

        // With the carousel present, the fling and its scroll callback advance the queue.
        // skipToNext is sent only when there is no carousel.
        public void next() {
            if (getSlidingQueueView(BasePlayerActivity.this) != null)
                getSlidingQueueView(BasePlayerActivity.this).flingToNext();
            else
                transportControls.skipToNext();
        }

        public void replay10() {
            mediaController.sendCommand("Replay10", null, null);
        }
    };

    /**
     * Scans inside the track while previous or next is held. The jump from the press position
     * grows with hold time: under 5 s it is ten times the hold, and after that 50 s plus 40 times
     * the extra. Example: held 3000 ms gives 30000 ms; held 7000 ms gives 50000 + 2000 × 40 =
     * 130000 ms.
     */
    public RepeatingImageButton.RepeatListener repeatListener = new RepeatingImageButton.RepeatListener() {
        // Playback position when the hold began; each scan jump is measured from here, not from
        // the last seek.
        public long startPosition;
        // Offset of the last seek sent in this hold. It is -1 once the track edge was reached,
        // which blocks further seeks until the next press.
        public long lastSeekPosition;

        @Override
        public void onRepeat(View v, long duration, int repeatCount) {
            switch (v.getId()) {
                case R.id.button_prev -> seekBackward(repeatCount, duration);
                case R.id.button_next -> seekForward(repeatCount, duration);
            }
        }

        public final void seekForward(int repeatCount, long duration) {
            // repeatCount 0 is the first call of a hold. It records the start and sends no seek,
            // so a short tap still acts as a tap.
            if (repeatCount == 0) {
                startPosition = MetadataHelper.getCurrentPosition(mediaController.getPlaybackState());
                lastSeekPosition = 0L;
            }
            else if (lastSeekPosition == -1L) {
                // no-op we're at the end of the track
            }
            else {
                long timeOffset = duration < 5000L ? (duration * 10L) : (50000L + (duration - 5000L) * 40L);
                long newPosition = startPosition + timeOffset;
                // Reaching the duration ends forward scanning for this hold without seeking, so
                // the player is never sent past the end.
                if (newPosition >= mediaController.getMetadata().getLong("android.media.metadata.DURATION")) {
                    lastSeekPosition = -1L;
                }
                else if (((timeOffset - lastSeekPosition) > 250L) || repeatCount < 0) {
                    transportControls.seekTo(newPosition);
                    lastSeekPosition = timeOffset;
                }
            }
        }

        public final void seekBackward(int repeatCount, long duration) {
            if (repeatCount == 0) {
                startPosition = MetadataHelper.getCurrentPosition(mediaController.getPlaybackState());
                lastSeekPosition = 0L;
            }
            else if (lastSeekPosition == -1L) {
                // no-op we're at the beginning of the track
            }
            else {
                long timeOffset = duration < 5000L ? (duration * 10L) : (50000L + (duration - 5000L) * 40L);
                // Clamped at 0. Example: start 20000 ms with a 30000 ms jump seeks to 0.
                long newPosition = Math.max(0L, startPosition - timeOffset);
                if ((timeOffset - lastSeekPosition) > 250L || repeatCount < 0) {
                    // Landing on 0 sets -1 after this last seek, which ends backward scanning for
                    // the hold.
                    lastSeekPosition = newPosition != 0L ? timeOffset : -1L;
                    transportControls.seekTo(newPosition);
                }
            }
        }
    };

    /**
     * Song waiting for the write-settings permission before becoming the ringtone.
     * onActivityResult for request 1027 posts it and clears it.
     */
    public Long pendingItemId = null;
    /**
     * Delete request held while a system delete prompt (request 4913) or a folder grant (request
     * 1024) is pending. On success it is resent as message 7; any other result drops it.
     */
    public DeleteInfo pendingDelete = null;

    /**
     * Opens the player's grid option sheet for the playing item and stores that item in
     * menuMediaItem for onMenuItemSelected. Items outside NGMediaStore lose the library commands,
     * library items without a file lose the ringtone item, non-array queues lose save-queue, and
     * SuperSound goes where unsupported.
     */
    public View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getPlayerService(BasePlayerActivity.this) == null)
                return;
            menuMediaItem = getPlayerService(BasePlayerActivity.this).getCurrentMediaItem();

            // prep the dialog helper
            MenuBottomSheetDialog dialog = MenuBottomSheetDialog.newGridInstance(R.menu.player, v.getContext().getApplicationContext().getResources().getInteger(R.integer.grid_columns));
            // Library commands need an NGMediaStore item, because onMenuItemSelected casts the
            // item's id to Long for them.
            if (!(menuMediaItem.getDomain() instanceof NGMediaStore.Domain)) {
                dialog.addRemovedItem(R.id.menu_set_as_ringtone);
                dialog.addRemovedItem(R.id.menu_browse_artist);
                dialog.addRemovedItem(R.id.menu_browse_album);
                dialog.addRemovedItem(R.id.menu_add_to_playlist);
                dialog.addRemovedItem(R.id.menu_delete);
            }
            else if (menuMediaItem.getFilePath() == null) {
                dialog.addRemovedItem(R.id.menu_set_as_ringtone);
            }

            PlayQueue playQueue = getPlayerService(BasePlayerActivity.this) != null
                    ? getPlayerService(BasePlayerActivity.this).getCurrentQueue() : null;
            if (!(playQueue instanceof ArrayPlayQueue))
                dialog.addRemovedItem(R.id.menu_save_play_queue);

            if (!SuperSoundProcessor.isSupported())
                dialog.addRemovedItem(R.id.menu_supersound);

            // show it
            try {
                dialog.show(getSupportFragmentManager(), "PlayerMenu");
            }
            catch (IllegalStateException ise) {
                Logger.errorWithCause("BasePlayerActivity", "show error", ise);
            }
        }
    };

    /**
     * Set by AlarmPermissionDialog just before it opens the exact-alarm settings. onResume clears
     * it and reopens the sleep timer dialog if the permission is now granted.
     */
    public boolean isPaused = false;
    /**
     * The running queue-panel animation. setDrawerState cancels it before starting another, and
     * its end listener sets it back to null.
     */
    public AnimatorSet animatorSet = null;

    /**
     * Only user changes are sent, and only while connected. Whole stars 1..5 become a five-star
     * rating, and 0 (bar cleared) becomes unrated. Example: 3.5 is cast to 3 stars.
     */
    public RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (!fromUser || transportControls == null)
                return;

            int intRating = (int) rating;
            RatingCompat rc = (intRating >= 1) && (intRating <= 5)
                    ? RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, intRating)
                    : RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
            transportControls.setRating(rc);
        }
    };

    /**
     * Callbacks of the license check started by registerSessionListener. Only dontAllow acts. For
     * any reason code other than 291, and only more than one day after install, it posts message
     * 24, which shows the license error dialog.
     */
    public LicenseCheckerCallback sessionListener = new LicenseCheckerCallback() {

        @Override
        public void allow(int flags) {
            Logger.debug("BasePlayerActivity", "allow: " + flags);
            if (isFinishing())
                return;
        }

        @Override
        public void applicationError(int flags) {
            Logger.error("BasePlayerActivity", "applicationError: " + flags);
        }

        @Override
        public void dontAllow(int flags) {
            Logger.debug("BasePlayerActivity", "dontAllow: " + flags);
            if (isFinishing())
                return;

            if (flags != 291) {
                long installTime = InstallInfo.getInstallTime(getApplicationContext());
                long delta = System.currentTimeMillis() - installTime;
                // Example: installed 90000000 ms ago is more than 86400000 ms, so the dialog is
                // posted.
                if (delta > 86400000L) { // after one day
                    postMessage(24, null, false);
                }
            }
        }
    };

    /**
     * Keeps the loaded interstitial in interstitialAd. playQueue's runnable shows it when a new
     * queue starts. Showing it writes the show time under the screen's interstitial key, which
     * restarts the 24-hour wait in shouldShowRatingPrompt.
     */
    public final InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        public void handleAdLoaded(InterstitialAd ad) {
            Logger.debug("BasePlayerActivity", "onAdLoaded");
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialAd = null;
                }
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Logger.error("BasePlayerActivity", "onAdFailedToShowFullScreenContent error=" + adError);
                }
                @Override
                public void onAdShowedFullScreenContent() {
                    Logger.debug("BasePlayerActivity", "onAdShowedFullScreenContent");
                    // The time the ad was shown is stored under the interstitial key, which
                    // shouldShowRatingPrompt reads back.
                    SettingsStore.putLong(getApplicationContext(), getInterstitialPrefKey(), System.currentTimeMillis());
                    interstitialAd = null;
                }
            });
            // The loaded ad is held until it is shown or dismissed, and both clear it.
            interstitialAd = ad;
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            handleAdLoaded(ad);
        }
    };
  /**
   * Marks that the player bar was held back or hidden because of search focus. The search focus
   * listener and animatePlayerBar set it, and focus loss clears it and brings the bar back.
   */
  public boolean isActionModeActive = false;
  public MediaRouteButton castButton = null;
  /**
   * Set by loadRewardedAd's callback and cleared at the start of each load. showRewardedAd shows
   * it and grants the reward when the user earns it.
   */
  public RewardedAd rewardedAd = null;

  // A color drawable whose drawn height never exceeds maxHeight.
  public static class BoundedColorDrawable extends ColorDrawable {
    /**
     * 0 until the first insets pass, so the drawable draws nothing before then. Example: bounds
     * ending at 500 with maxHeight 72 are drawn to 72.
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
      super.setBounds(left, top, right, Math.min(bottom, maxHeight));
    }
  }

  /**
   * One delete request, passed through messages, dialog arguments and activity results;
   * Serializable so it fits in a Bundle. itemIds are the selected rows of the uri and mediaIds the
   * songs behind them. hasLocal and hasCloud pick the wording and checkbox, deleteFromCloud holds
   * the checkbox, and remove means only taking members out of a playlist.
   */
  public static class DeleteInfo implements Serializable {
    public String uriStr = null;
    public Long[] itemIds = null;
    public Long[] mediaIds = null;
    public boolean remove = false;
    public boolean deleteFromCloud = false;
    public boolean hasLocal = false;
    public boolean hasCloud = false;

    /**
     * Transient, so it is not serialized. After a Bundle round trip getUri parses uriStr again.
     */
    public transient Uri cachedUri = null;

    public DeleteInfo(Uri uri, Long[] ids, boolean remove) {
      this.uriStr = uri.toString();
      this.itemIds = ids;
      this.remove = remove;
    }

    public static Uri getCachedUri(DeleteInfo deleteInfo) {
      return deleteInfo.cachedUri;
    }

    public static void setCachedUri(DeleteInfo deleteInfo, Uri uri) {
      deleteInfo.cachedUri = uri;
    }

    public Uri getUri() {
      if (cachedUri == null) {
        cachedUri = Uri.parse(uriStr);
      }

      return cachedUri;
    }

    /**
     * False for requests whose source types were never resolved, since both flags start as false;
     * such requests get the device wording.
     */
    public boolean isCloudOnly() {
      return hasCloud && !hasLocal;
    }

    public boolean isCloudAndLocal() {
      return hasCloud && hasLocal;
    }
  }

  /**
   * The static accessors and call-throughs below let inner listeners and the static dialog classes
   * reach the activity's fields and methods.
   */
  public static MenuItem getFilterMenuItem(BasePlayerActivity activity) { return activity.mediaRouteMenuItem; }

  /**
   * True while the queue panel is open. updateSheetAlpha fades the panel and queue icons only
   * then.
   */
  public static boolean checkPlaybackAvailable(BasePlayerActivity activity) {
    return activity.isPlayQueueVisible();
  }

  public static Observer getPrimaryTask(BasePlayerActivity activity) { return activity.metadataObserver; }

  public static void callShowAirPlayError(BasePlayerActivity activity, MediaRouter.RouteInfo route, Throwable error) {
    activity.showAirPlayError(route, error);
  }

  public static DrawerLayout getDrawerLayout(BasePlayerActivity activity) { return activity.drawerLayout; }

  public static void callApplyTheme(BasePlayerActivity activity, int theme) { activity.applyTheme(theme); }

  public static View getContentView(BasePlayerActivity activity) { return activity.contentView; }

  public static void createPlaylist(BasePlayerActivity activity, String name, Long[] ids) { activity.addToPlaylist(name, ids); }

  public static NavigationView getNavigationView(BasePlayerActivity activity) { return activity.navigationView; }

  public static void callCollapseBottomSheet(BasePlayerActivity activity) { activity.setBottomSheetExpanded(false, true); }

  public static MediaRouter.RouteInfo getPendingDevice(BasePlayerActivity activity) { return activity.pendingRoute; }

  public static void callConfirmAirPlayAccess(BasePlayerActivity activity, MediaRouter.RouteInfo device, boolean flag) {
    activity.authorizeDevice(device, flag);
  }

  public static MediaMetadataCompat getCurrentMetadata(BasePlayerActivity activity) { return activity.currentMetadata; }

  public static void callScheduleVisibilityUpdate(BasePlayerActivity activity, boolean show, boolean animate) {
    activity.scheduleUiUpdate(show, animate);
  }

  public static PlaybackStateCompat getCurrentPlaybackState(BasePlayerActivity activity) { return activity.currentPlaybackState; }

  public static void callSetPlayerBarVisible(BasePlayerActivity activity, boolean visible) { activity.showPlayerBar(visible); }

  public static String getPendingText(BasePlayerActivity activity) { return activity.pendingAction; }

  public static void callOnDeviceSelected(BasePlayerActivity activity, MediaRouter.RouteInfo route) {
    activity.onDeviceSelected(route);
  }

  public static Runnable getPendingRunnable(BasePlayerActivity activity) { return activity.pendingRunnable; }

  public static void callSetDrawerState(BasePlayerActivity activity, boolean slideIn, boolean animate) { activity.setDrawerState(slideIn, animate); }

  public static boolean getActionModeActive(BasePlayerActivity activity) { return activity.isActionModeActive; }

  public static void callShowAirPlayCodeDialog(BasePlayerActivity activity, MediaRouter.RouteInfo route, boolean wrongCode) {
    activity.showAirPlayCodeDialog(route, wrongCode);
  }

  public static ArrayPlayQueue.QueueAdapter getQueueAdapter(BasePlayerActivity activity) { return activity.queueAdapter; }

  /**
   * The reward dialogs call this; it shows the loaded rewarded ad, or does nothing if none is
   * loaded.
   */
  public static void onDeleteConfirmed(BasePlayerActivity activity) { activity.showRewardedAd(); }

  public static View getPlayQueueContainer(BasePlayerActivity activity) { return activity.playQueueContainer; }

  public static void callStartActivityDelayed(BasePlayerActivity activity, Intent intent, int requestCode, int delayMs) {
    activity.startActivityDelayed(intent, requestCode, delayMs);
  }

  public static ItemTouchHelper getItemTouchHelper(BasePlayerActivity activity) { return activity.itemTouchHelper; }

  public static String callDescribeCurrentItem(BasePlayerActivity activity) { return activity.describeCurrentItem(); }

  public static Integer getPendingPosition(BasePlayerActivity activity) { return activity.queueScrollPosition; }

  public static void callRefreshArtwork(BasePlayerActivity activity) { activity.refreshArtwork(); }

  public static View getQueueLoading(BasePlayerActivity activity) { return activity.playQueueTitle; }

  public static void callAdjustContentOffset(BasePlayerActivity activity) { activity.adjustContentOffset(); }

  public static Observer getSecondaryTask(BasePlayerActivity activity) { return activity.playbackObserver; }

  public static void callOnPlaybackUpdate(BasePlayerActivity activity, MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
    activity.onPlaybackUpdate(metadata, playbackState);
  }

  public static DTSlidingQueueView getSlidingQueueView(BasePlayerActivity activity) { return activity.queueView; }

  public static long callGetLastUpdate(BasePlayerActivity activity) { return activity.getLastUpdate(); }

  public static View getPlayerBar(BasePlayerActivity activity) { return activity.playerBar; }

  public static void callScrollToCurrent(BasePlayerActivity activity) { activity.scrollToCurrent(); }

  public static TextView getCornerTitleLabel(BasePlayerActivity activity) { return activity.artistView; }

  public static void callSetPlaybackPosition(BasePlayerActivity activity, int position) { activity.setRepeatLevel(position); }

  /**
   * True unless the main fragment is a BaseFragment whose supportsSort() is false. In that case
   * onBackStackChanged keeps the current toolbar colors and adjustContentOffset sets no top
   * margin.
   */
  private boolean isPlayerActive() {
    Fragment fragment = getMainFragment();
    return (fragment instanceof BaseFragment) ? ((BaseFragment) fragment).supportsSort() : true;
  }

  public static ImageView getBarPlayPauseButton(BasePlayerActivity activity) { return activity.barPlayPauseButton; }

  public static void callSetShuffle(BasePlayerActivity activity, boolean shuffle) { activity.setShuffle(shuffle); }

  public static PlayPauseDrawable getPlayPauseDrawable(BasePlayerActivity activity) { return activity.playPauseDrawable; }

  public static TypeEvaluator getArgbEvaluator() { return argbEvaluator; }

  public static Drawable getMoreIcon(BasePlayerActivity activity) { return activity.moreIcon; }

  // Looks up the source type of each media item; returns false when one of them cannot be found.
  public static boolean resolveSourceTypes(Context context, DeleteInfo deleteInfo) {
    boolean hasLocal = false;
    boolean hasCloud = false;

    // mediaIds must be filled first, which case 6 does. The loop stops at the first id whose type
    // query returns -1, giving false, and as soon as both kinds were seen, since more rows cannot
    // change the result. Example: local, cloud, local stops after the second.
    for (int i = 0; i < deleteInfo.mediaIds.length; i++) {
      int sourceType = QueryIds.queryInt(context, NGMediaStore.Media.contentUri, "SourceType", "_id=?",
          new String[]{String.valueOf(deleteInfo.mediaIds[i])}, null, -1);
      if (sourceType == -1) return false;

      if (sourceType == NGMediaStore.SourceType.Local.getValue()) {
        hasLocal = true;
      } else {
        hasCloud = true;
      }

      if (hasLocal && hasCloud) break;
    }

    deleteInfo.hasLocal = hasLocal;
    deleteInfo.hasCloud = hasCloud;
    return true;
  }

  public static LayerDrawable getQueueIconLayers(BasePlayerActivity activity) { return activity.queueIconLayers; }

  public static TextView getElapsedLabel(BasePlayerActivity activity) { return activity.titleView; }

  public static ImageView getShuffleToggle(BasePlayerActivity activity) { return activity.shuffleButton; }

  public static View getHeaderView(BasePlayerActivity activity) { return activity.bottomSheetContent; }

  public static DTBottomSheetBehavior getBottomSheetBehavior(BasePlayerActivity activity) { return activity.bottomSheetBehavior; }

  public static long getLastUpdateTime(BasePlayerActivity activity) { return activity.lastPosition; }

  public static MenuItem getSearchMenuItem(BasePlayerActivity activity) { return activity.searchMenuItem; }

  public static SearchView getSearchView(BasePlayerActivity activity) { return activity.searchView; }

  public static AudioPlayerService getPlayerService(BasePlayerActivity activity) { return activity.playerService; }

  public static BoundedColorDrawable getActionBarBackground(BasePlayerActivity activity) { return activity.actionBarBackground; }

  /**
   * The main fragment's current filter text. onPrepareOptionsMenu restores it into the search
   * view. It is null when there is none or when the fragment is not a BaseFragment.
   */
  private String getFragmentTitle() {
    Fragment fragment = getMainFragment();
    return fragment instanceof BaseFragment ? ((BaseFragment) fragment).getFilter() : null;
  }

  public static void setActionBarPadding(BasePlayerActivity activity, int v) { activity.actionBarPadding = v; }

  public static void setActionMode(BasePlayerActivity activity, ActionMode v) { activity.actionMode = v; }

  public static void setPendingDelete(BasePlayerActivity activity, DeleteInfo deleteInfo) { activity.pendingDelete = deleteInfo; }

  public static void setPendingDevice(BasePlayerActivity activity, MediaRouter.RouteInfo v) { activity.pendingRoute = v; }

  public static void setPendingText(BasePlayerActivity activity, String v) { activity.pendingAction = v; }

  public static void setPendingRunnable(BasePlayerActivity activity, Runnable v) { activity.pendingRunnable = v; }

  public static void setActionModeActive(BasePlayerActivity activity, boolean v) { activity.isActionModeActive = v; }

  public static void setAnimatorSet(BasePlayerActivity activity, AnimatorSet v) { activity.animatorSet = v; }

  public static void setPendingPosition(BasePlayerActivity activity, Integer v) { activity.queueScrollPosition = v; }

  public static void setLastUpdateTime(BasePlayerActivity activity, long v) { activity.lastPosition = v; }

  public static void setRewardedAd(BasePlayerActivity activity, RewardedAd v) { activity.rewardedAd = v; }

  public static int getActionBarPadding(BasePlayerActivity activity) { return activity.actionBarPadding; }

  public static void setPendingRefresh(BasePlayerActivity activity, boolean v) { activity.isSearchExpanded = v; }

  public static ActionMode getActionMode(BasePlayerActivity activity) { return activity.actionMode; }

  public static void setPlayerService(BasePlayerActivity activity, AudioPlayerService v) { activity.playerService = v; }

  public static boolean isCloudAvailable(BasePlayerActivity activity) { return activity.cloudAvailable; }

  public static void setPaused(BasePlayerActivity activity, boolean v) { activity.isPaused = v; }

  public static String callGetInterstitialAdKey(BasePlayerActivity activity) { return activity.getInterstitialPrefKey(); }

  public static MediaControllerCompat.Callback getControllerCallback(BasePlayerActivity activity) { return activity.controllerCallback; }

  public static void openMenuItem(BasePlayerActivity activity, int id) { activity.navigateTo(id); }

  /**
   * Only asks. BanFolderDialog's positive button posts message 21, which marks the folder banned
   * and deletes its folder and song rows.
   */
  public void showBanFolderDialog(long folderId) {
    Bundle args = new Bundle();
    args.putLong("FolderId", folderId);

    BanFolderDialog dialog = new BanFolderDialog();
    dialog.setArguments(args);
    dialog.setStyleId(getAlertDialogThemeResId()).setTitleId(R.string.ban_folder)
        .setMessageId(R.string.ban_folder_prompt)
        .setPositiveTextId(R.string.ban_folder)
        .setNegativeTextId(R.string.cancel);
    dialog.show(getSupportFragmentManager(), "BanFolderDialog");
  }

  public void showSongCountToast(int messageRes, int count) {
    showSongCountToast(messageRes, count, true);
  }

  /**
   * Message 18 calls MediaStoreHelper.updateItems for the selection, with the flag from arg1. The
   * keep-offline command passes the new offline state here.
   */
  public void sendUriSelection(Uri uri, Long[] ids, boolean isFolderDelete) {
    workerHandler.removeMessages(18);

    Pair<Uri, Long[]> uriAndIds = new Pair<>(uri, ids);
    Message message = workerHandler.obtainMessage(18);
    message.obj = new Pair<>(new WeakReference<>(this), uriAndIds);
    message.arg1 = isFolderDelete ? 1 : 0;
    workerHandler.sendMessage(message);
  }

  /**
   * Example: count 3 picks the Nsongs quantity string for 3, fills in 3, and messageRes wraps the
   * result. The toast is centered.
   */
  public void showSongCountToast(int messageRes, int count, boolean longDuration) {
    Toast toast = Toast.makeText(getApplicationContext(),
        getString(messageRes,
            String.format(getResources().getQuantityString(R.plurals.Nsongs, count), Integer.valueOf(count))),
        longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * The screen's drawer entry is checked only at its root. At root with an entry the hamburger
   * returns; with fragments stacked, or no entry, the up arrow shows. Theme colors are reapplied
   * only when isPlayerActive(). Content offset, menu, playing-row highlight and toolbar then
   * refresh for the new top fragment.
   */
  @Override
  public void onBackStackChanged() {
    int menuItemId = getBottomInset();
    boolean isEmpty = isBackStackEmpty();
    // Example: one fragment stacked gives isEmpty false and the up arrow; at root with entry 0 the
    // up arrow still shows.
    setNavigationEnabled(!isEmpty || menuItemId == 0);

    if (navigationView != null) {
      MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
      if (menuItem != null) menuItem.setChecked(isEmpty);
    }

    if (isPlayerActive()) {
      setToolbarBackgroundColor(getThemePrimaryColor());
      setAppBarElevation(getAppBarElevation());
      setQueueMode(getThemePrimaryDarkColor());
      applyLightStatusBar();
    }

    adjustContentOffset();
    invalidateOptionsMenu();
    syncPlaybackState();
    refreshToolbar();
  }

  /**
   * First step of every deletion. Whole playlists, and playlist members being only removed, need
   * no song lookup and go straight to the dialog. Everything else goes through message 6, which
   * finds the songs and their source types before performDelete. An empty selection does nothing.
   */
  public void deleteSelection(Uri uri, Long[] ids, boolean isFolderDelete) {
    Logger.debug("BasePlayerActivity", "onDeleteSelection: " + uri + ", itemCount=" + ids.length);
    if (ids.length == 0) return;

    DeleteInfo deleteInfo = new DeleteInfo(uri, ids, isFolderDelete);
    boolean isRootUri = NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri());
    boolean isDeleteMembers = NGMediaStore.Collection2.Members.isMembersUri(deleteInfo.getUri());

    if (isRootUri || (isDeleteMembers && isFolderDelete)) {
      performDelete(deleteInfo);
    } else {
      workerHandler.removeMessages(6);

      Message message = workerHandler.obtainMessage(6);
      message.obj = new Pair<>(new WeakReference<>(this), deleteInfo);
      workerHandler.sendMessage(message);
    }
  }

  /**
   * Message 16 starts the intent after delayMs, for a result when requestCode is non-zero. arg1
   * stays 0, so this activity is not finished. A newer call replaces one still pending.
   */
  public final void startActivityDelayed(Intent intent, int requestCode, int delayMs) {
    uiHandler.removeMessages(16);

    Message message = uiHandler.obtainMessage(16);
    message.obj = new Pair<>(new WeakReference<>(this), intent);
    message.arg2 = requestCode;
    uiHandler.sendMessageDelayed(message, delayMs);
  }

  @Override
  public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
    final int savedColor = getStatusBarColor2();

    return super.startSupportActionMode(new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // If the caller declines, nothing is changed and no mode starts.
        if (!callback.onCreateActionMode(mode, menu)) return false;

        setStatusBarColor2(Color.alpha(savedColor) == 255 ? savedColor : 0xFF000000);
        mode.getMenuInflater().inflate(R.menu.multi_select, menu);

        int[] itemIds = {
            R.id.menu_select_all, R.id.menu_delete, R.id.menu_add_to
        };

        for (int itemId : itemIds) {
          MenuItem item = menu.findItem(itemId);
          if (item != null) {
            item.setIcon(tintDrawable(item.getIcon()));
          }
        }

        if (getActionBarPadding(BasePlayerActivity.this) > 0) {
          MenuItem item = menu.findItem(R.id.menu_filler);
          View view = MenuItemCompat.getActionView(item);

          ViewGroup.LayoutParams params = view.getLayoutParams();
          params.width = getActionBarPadding(BasePlayerActivity.this);
          view.setLayoutParams(params);
        } else {
          menu.removeItem(R.id.menu_filler);
        }

        if (getSearchMenuItem(BasePlayerActivity.this) != null && MenuItemCompat.isActionViewExpanded(getSearchMenuItem(BasePlayerActivity.this))) {
          ((SearchView) MenuItemCompat.getActionView(getSearchMenuItem(BasePlayerActivity.this))).clearFocus();
        }

        if (getFilterMenuItem(BasePlayerActivity.this) != null) {
          getFilterMenuItem(BasePlayerActivity.this).setVisible(false);
        }

        setActionMode(BasePlayerActivity.this, mode);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Paints the first background layer of the action mode bar with getPrimaryColor, which is
        // the album's vibrant color on album screens, and paints the close button and title in the
        // toolbar icon color. The caller's prepare result is returned unchanged.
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

          final int appToolbarIconColor = getToolbarIconColor();

          Runnable runnable = new Runnable() {
            @Override
            public void run() {
              View closeButton = view.findViewById(R.id.action_mode_close_button);

              if (closeButton instanceof ImageView) {
                Drawable drawable2 = ((ImageView) closeButton).getDrawable();
                if (drawable2 != null) {
                  DrawableCompat.setTint(DrawableCompat.wrap(drawable2), appToolbarIconColor);
                }
              }
            }
          };

          // The close button may not exist until the bar has been laid out.
          if (view.findViewById(R.id.action_mode_close_button) == null) {
            view.post(runnable);
          } else {
            runnable.run();
          }

          View titleButton = view.findViewById(R.id.action_bar_title);
          if (titleButton instanceof TextView) {
            ((TextView) titleButton).setTextColor(appToolbarIconColor);
          }
        }

        return callback.onPrepareActionMode(mode, menu);
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode(mode);

        // Message 22 with color 0 clears the status bar scrim half a second later.
        postMessageDelayed(22, 0, false, 500L);

        if (getFilterMenuItem(BasePlayerActivity.this) != null) {
          getFilterMenuItem(BasePlayerActivity.this).setVisible(true);
        }

        setActionMode(BasePlayerActivity.this, null);
      }
    });
  }
    /**
     * Text drawable on the speed button. onPlaybackUpdate writes the current speed into it, e.g.
     * 1.5 becomes '1.5x'.
     */
    public SpeedTextDrawable speedDrawable = null;
    /**
     * Adapter of the queue list. applyPlayQueue gives it the current ArrayPlayQueue, or null for
     * other queues. ItemTouchHelper moves and removals go straight to that queue.
     */
    public ArrayPlayQueue.QueueAdapter queueAdapter = null;
    public Observer mediaRouteCallback;

    /**
     * Carousel single tap. It toggles the rating row with a 200 ms fade and stores the choice as
     * RatingVisible, which onPlaybackUpdate and setupPlayerViews read later. It does nothing
     * without a rating bar or while the bar is GONE, which happens when the item has no star
     * rating.
     */
    public final void refreshArtwork() {
        if (ratingBar != null && ratingBar.getVisibility() != View.GONE) {
            final Context context = this.getApplicationContext();
            final View parent = (View) ratingBar.getParent();
            if (parent.getVisibility() == View.VISIBLE) {
                SettingsStore.putBoolean(context, "RatingVisible", false);
                parent.animate().alpha(0.f).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        parent.setVisibility(View.GONE);
                    }
                });
            } else {
                parent.setAlpha(0.f);
                parent.setVisibility(View.VISIBLE);
                parent.animate().alpha(1.f).setDuration(200);
                SettingsStore.putBoolean(context, "RatingVisible", true);
            }
        }
    }

    /**
     * Pushes a queue into the sheet. Carousel and subclass copy refresh; the list adapter and
     * queue icon are bound only for ArrayPlayQueue. A null queue hides the player bar, animated
     * unless the sheet is expanded, and skips the buttons. Otherwise the previous, next, repeat
     * and shuffle buttons follow what the queue allows.
     */
    public void applyPlayQueue(PlayQueue queue) {
        queueView.invalidate();
        doSyncQueue();

        boolean sheetExpanded = isBottomSheetExpanded();
        if (queue instanceof ArrayPlayQueue) {
            queueAdapter.setPlayQueue((ArrayPlayQueue) queue);
            queueIconLayers.setVisible(true, false);
            barPlayPauseButton.setVisibility(View.VISIBLE);
        } else {
            queueIconLayers.setVisible(false, false);
            barPlayPauseButton.setVisibility(sheetExpanded ? View.INVISIBLE : View.VISIBLE);
            queueAdapter.setPlayQueue(null);
        }
        // Puts the play/pause morph straight at its end state, 1 expanded and 0 collapsed, because
        // no slide runs here.
        playPauseDrawable.setProgress(sheetExpanded ? 1.0f : 0.0f);

        // without a queue the player bar is hidden
        if (queue == null) {
            animatePlayerBar(false, !sheetExpanded);
            return;
        }

        previousButton.setVisibility(queue.canSkipNext() ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(queue.canRepeat() ? View.VISIBLE : View.GONE);

        if (repeatButton != null) {
            if (queue.canSeek()) {
                repeatButton.setVisibility(View.VISIBLE);
                setRepeatLevel(queue.getRepeatMode());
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
                shuffleButton.setImageLevel(enabled ? 1 : 0);
                tintView(shuffleButton, !enabled);
            } else {
                shuffleButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Central dispatcher for item commands. Non-song uris are first resolved to song ids: message
     * 8 calls back here with the media uri. Video ids count as songs except for opening the
     * player. Then the command runs: playlist picker, ringtone, metadata editor or queue
     * insertion. Add-next and add need an ArrayPlayQueue; otherwise, as with every other command
     * reaching the end, the selection starts a new queue.
     */
    public void handleMediaCommand(Uri uri, Long[] itemIds, int menuItemId) {
        if (itemIds == null || itemIds.length == 0) {
            Logger.log("BasePlayerActivity", "onMediaCmd: null or empty list of itemIds");
            return;
        }

        final Context context = getApplicationContext();
        // Artwork editing needs data use allowed; checkDataUse shows the settings dialog and
        // returns false otherwise.
        if (menuItemId == R.id.menu_edit_artwork) {
            if (checkDataUse(context)) {
                startActivity(ArtworkPickerActivity.createIntent(context, uri, itemIds));
            }
            return;
        }

        if (NGMediaStore.Video.contentUri.equals(uri)) {
            if (menuItemId == R.id.menu_add_to_new_queue) {
                // Only the first selected video opens, as a media item uri in the video player.
                Uri audioUri = NGMediaStore.Media.getItemUri(itemIds[0]);
                openVideoPlayer(audioUri);
                return;
            } else {
                uri = NGMediaStore.Media.contentUri;
            }
        }

        if (!NGMediaStore.Media.contentUri.equals(uri)) {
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
            // The editor starts first. An action mode is then finished a second later by message
            // 20 rather than at once.
            if (actionMode != null) {
                Message msg = uiHandler.obtainMessage(20);
                msg.obj = new WeakReference<BasePlayerActivity>(this);
                uiHandler.sendMessageDelayed(msg, 1000L);
            }

            Intent intent = MetadataEditorActivity.createIntent(context, itemIds);
            startActivity(intent);

            return;
        }

        // Queue and play commands end multi-select before changing the queue.
        if (actionMode != null) {
            actionMode.finish();
        }

        List<Long> selectedIds = Arrays.asList(itemIds);
        if (menuItemId == R.id.menu_add_to_queue_next || menuItemId == R.id.menu_add_to_queue) {
            PlayQueue queue = playerService.getCurrentQueue();
            if (queue instanceof ArrayPlayQueue) {
                int resId = R.string.added_to_playqueue;
                ArrayPlayQueue array = (ArrayPlayQueue) queue;
                if (menuItemId == R.id.menu_add_to_queue_next) {
                    // Example: 3 songs with add-next are inserted after the current item and the
                    // toast reads as inserted for 3 songs. Plain add appends them at the end
                    // instead.
                    array.insertAfterCurrent(selectedIds, NGMediaStore.Domain.class);
                    resId = R.string.inserted_into_playqueue;
                } else {
                    array.appendItems(selectedIds, NGMediaStore.Domain.class);
                }

                if (queueView != null) {
                    queueView.invalidate();
                }

                showSongCountToast(resId, selectedIds.size());
                return;
            }
        }

        // A new queue of the selection, starting at its first item, replaces the current one and
        // plays.
        playQueue(new ArrayPlayQueue(selectedIds, 0, NGMediaStore.Domain.class), true);
        showSongCountToast(R.string.started_new_playqueue, selectedIds.size());
    }

    public final void adjustContentOffset() {
        if (!hasMainContainer) {
            return;
        }
        // The offset is the action bar size plus statusBarInsetTop while the player is active, e.g. 168
        // + 0 = 168. Otherwise it is 0.
        int offset = isPlayerActive() ? getActionBarSize() + statusBarInsetTop : 0;

        ViewAnimUtils.setTopMargin(contentView, offset);
    }

    /**
     * Handles a drawer item selection. Choosing this screen's own entry pops its back stack to the
     * root. Any other entry posts message 1, which calls navigateTo 250 ms later while the drawer
     * is already closing.
     */
    public final void applyTheme(int dim) {
        if (dim == getBottomInset()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
                if (backStackEntry != null) {
                    // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the first entry is popped too and the
                    // screen's root shows.
                    fragmentManager.popBackStack(backStackEntry.getId(), 1);
                }
            }
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Message msg = uiHandler.obtainMessage(1);
            msg.obj = new WeakReference<>(this);
            msg.arg1 = dim;
            uiHandler.sendMessageDelayed(msg, 250L);

            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Hands the confirmed request to message 7, which runs deleteMedia. If an action mode was
     * open, the message waits 150 ms after finishing it.
     */
    public void confirmDelete(final DeleteInfo deleteInfo) {
        Logger.log("BasePlayerActivity", "onDeleteSelectionConfirmed: " + deleteInfo.getUri() + ", itemCount=" + deleteInfo.itemIds.length);

        boolean hasActionMode = false;
        if (actionMode != null) {
            actionMode.finish();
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

    /**
     * Builds the confirmation for a resolved request. Title and body depend on the uri kind and
     * count, and name cloud storage when every song is cloud-only. Playlist member removal gets
     * remove wording. A 'delete from cloud storage' checkbox, preset from the last choice, appears
     * only for mixed local and cloud songs when not merely removing members. Unknown uris are
     * logged and dropped.
     */
    public final void performDelete(DeleteInfo deleteInfo) {
        Context context = this.getApplicationContext();

        int positiveBtn = deleteInfo.isCloudOnly() ? R.string.delete_from_cloud : R.string.delete;
        boolean isPlaylistMembers = NGMediaStore.Collection2.Members.isMembersUri(deleteInfo.getUri());
        boolean singleDelete = deleteInfo.itemIds.length == 1;

        int deletePromptId;
        int deleteTitleId;
        String body;

        // Songs, and playlist members being deleted rather than removed, take the song wording in
        // the else branch.
        if (!NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) && (!isPlaylistMembers || deleteInfo.remove)) {
            if (NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                deleteTitleId = singleDelete ? R.string.delete_video_title : R.string.delete_videos_title;
                deletePromptId = singleDelete ? R.string.delete_video_prompt : R.string.delete_videos_prompt;
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                body = context.getString(deletePromptId, deviceStr);
            } else if (isPlaylistMembers) {
                deletePromptId = R.string.remove_songs_prompt;
                deleteTitleId = R.string.remove_songs_title;
                positiveBtn = R.string.remove;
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
            } else if (NGMediaStore.Albums.contentUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_albums_prompt;
                deleteTitleId = R.string.delete_albums_title;
                body = context.getString(R.string.delete_albums_prompt, deviceStr);
            } else if (NGMediaStore.Artists.albumArtistsUri.equals(deleteInfo.getUri())
                    || NGMediaStore.Artists.artistsUri.equals(deleteInfo.getUri())) {
                String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
                deletePromptId = R.string.delete_artists_prompt;
                deleteTitleId = R.string.delete_artists_title;
                body = context.getString(R.string.delete_artists_prompt, deviceStr);
            } else if (NGMediaStore.Collection2.contentUri.equals(deleteInfo.getUri())) {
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
            deleteTitleId = singleDelete ? R.string.delete_song_title :
                    R.string.delete_songs_title;
            deletePromptId = singleDelete ? R.string.delete_song_prompt :
                    R.string.delete_songs_prompt;
            String deviceStr = context.getString(deleteInfo.isCloudOnly() ? R.string.cloud_storage : R.string.device);
            body = context.getString(deletePromptId, deviceStr);
        }

        // Branches with no device name use the plain prompt string.
        if (body == null) {
            body = context.getString(deletePromptId);
        }

        Bundle args = new Bundle();
        args.putSerializable("deleteInfo", deleteInfo);
        DeleteFromCloudDialog fragment = new DeleteFromCloudDialog();
        fragment.setArguments(args);
        fragment.setStyleId(getAlertDialogThemeResId()).setTitleId(deleteTitleId).setMessage(body).setPositiveTextId(positiveBtn).setNegativeTextId(R.string.cancel);
        // Example: 2 songs, one local and one in the cloud, not a member removal, show the
        // checkbox checked if the last delete had it checked.
        if (deleteInfo.isCloudAndLocal() && (!isPlaylistMembers || !deleteInfo.remove)) {
            boolean checked = SettingsStore.getBoolean(context, "DeleteFromCloud", false);
            fragment.setCheckbox(R.string.delete_from_cloud_storage, checked);
        }
        fragment.show(getSupportFragmentManager(), "DeleteDialog");
    }

    /**
     * uriStr carries the new playlist's name, as createPlaylist passes it. Message 9 creates the
     * playlist and adds itemIds. An empty name is only logged.
     */
    public final void addToPlaylist(String uriStr, Long[] itemIds) {
        if (actionMode != null) {
            actionMode.finish();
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
     * Returns the media permission this screen needs: on Android 13 and later, READ_MEDIA_VIDEO
     * for VideosActivity and READ_MEDIA_AUDIO for the rest; earlier, WRITE_EXTERNAL_STORAGE.
     */
    public final String describeCurrentItem() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return this instanceof VideosActivity ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    /**
     * Suffix for the per-permission preference keys, e.g. 'StoragePermissionDeniedAudio'. Other
     * permissions get an empty suffix.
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

    /**
     * Code of the delayed buffering message. Case 2 swaps the artist line for the buffering
     * indicator if buffering still lasts and the sheet is collapsed.
     */
    private static final int UPDATE_PROGRESS = 2;

    /**
     * Rebuilds the drawer from settings: enabled screens, podcasts only in debug builds,
     * downloaded-only when a cloud is linked, upgrade and downloads entries, then the header. It
     * runs on resume, after purchases and at drawer setup. With a signed-in user the header shows
     * the name (with a prefix mark for subscribers), the photo or a tinted icon, and the sign-out
     * row.
     */
    public final void onCloudDisabled() {
        if (navigationView == null) return;

        Menu menu = navigationView.getMenu();

        final Context applicationContext = getApplicationContext();
        Set<String> enabledNav = SettingsUtils.getEnabledScreens(applicationContext);
        // navTags and navIds are parallel arrays: entry i is visible when tag i is in the enabled
        // set.
        for (int i = 0; i < SettingsUtils.navTags.length; i++) {
            menu.findItem(SettingsUtils.navIds[i]).setVisible(enabledNav.contains(SettingsUtils.navTags[i]));
        }
        if (!SettingsUtils.debugBuild)
            menu.findItem(R.id.nav_podcasts).setVisible(false);

        boolean cloudLinked = SettingsUtils.isAnyCloudLinked(applicationContext);
        menu.findItem(R.id.nav_downloaded_only).setVisible(cloudLinked);

        // Upgrade entry: shown on classic builds with ads, or while a free trial can be offered.
        // Its action view flags an active discount.
        boolean upgradeShowActionView = (App.isClassicBuild && !App.adsDisabled) || PremiumUtils.shouldShowFreeTrialPrompt(applicationContext);
        menu.findItem(R.id.nav_upgrade).setVisible(upgradeShowActionView);
        menu.findItem(R.id.nav_downloads).setVisible(DownloadService.getTaskCount() > 0);

        View actionView = menu.findItem(R.id.nav_upgrade).getActionView();
        if (actionView != null) {
            actionView.setVisibility(StoreActivity.Companion.isUpgradeDiscountActive(applicationContext) ? View.VISIBLE : View.GONE);
        }

        // manage header status
        if (App.isClassicBuild) {
            // add or remove the navigation header
            int headerCount = navigationView.getHeaderCount();
            boolean hasPass = PremiumUtils.hasTwistPass(applicationContext);
            // On classic builds the header exists only with a pass. When it has just been removed
            // there is nothing left to update, because the sign-in views live inside
            // navHeaderView.
            if (hasPass && headerCount == 0)
                navigationView.addHeaderView(navHeaderView);
            else if (!hasPass && headerCount == 1) {
                navigationView.removeHeaderView(navHeaderView);
                return;
            }
        }

        // update sign-in status if needed
        View signinHeader = navHeaderView.findViewById(R.id.signin_container);
        View signoutHeader = navHeaderView.findViewById(R.id.signout_container);

        FirebaseUser fbUser = null;
        try {
            fbUser = FirebaseAuth.getInstance().getCurrentUser();
        } catch (Exception ex) {
            Logger.error("BasePlayerActivity", "error getting fbUser", ex);
        }

        signinHeader.setVisibility(fbUser == null ? View.VISIBLE : View.GONE);
        signoutHeader.setVisibility(fbUser != null ? View.VISIBLE : View.GONE);
        if (fbUser != null) {
            TextView signoutText = (TextView) signoutHeader.findViewById(R.id.signout_text);
            int fg = signoutText.getTextColors().getDefaultColor();

            Drawable[] drawables = signoutText.getCompoundDrawables();
            if (drawables != null && drawables.length >= 3 && drawables[2] != null) {
                Drawable drawable = drawables[2].mutate();
                drawable.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
            }

            String name = fbUser.getDisplayName();
            if (PremiumUtils.hasAnySubscription(applicationContext))
                name = "\uD83C\uDFB8 " + name;
            signoutText.setText(name);

            Uri photoUri = fbUser.getPhotoUrl();

            ImageView signoutIcon = (ImageView) signoutHeader.findViewById(R.id.signout_icon);
            ImageView signoutImage = (ImageView) signoutHeader.findViewById(R.id.signout_image);

            signoutIcon.setVisibility(photoUri == null ? View.VISIBLE : View.GONE);
            signoutImage.setVisibility(photoUri == null ? View.GONE : View.VISIBLE);

            if (photoUri != null) {
                App.getImageLoader(applicationContext).load(photoUri).into(signoutImage);
            } else {
                Drawable drawable = signoutIcon.getDrawable().mutate();
                drawable.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A subscription found among the processed purchases removes the drawer banner and its
     * padding. The drawer is then rebuilt for the new access.
     */
    @Override
    public void onPurchasesProcessed() {
        super.onPurchasesProcessed();

        Context applicationContext = getApplicationContext();
        if (upgradeBanner != null && PremiumUtils.hasAnySubscription(applicationContext)) {
            final View nav_view = navigationView.findViewById(R.id.design_navigation_view);
            ((ViewGroup)upgradeBanner.getParent()).removeView(upgradeBanner);
            ViewAnimUtils.setPaddingTop(nav_view, 0);
            upgradeBanner = null;
        }

        onCloudDisabled();
    }

    /**
     * itemIds may be null, which creates an empty playlist. The dialog needs at least one
     * character, and NewPlaylistDialog hands the name to addToPlaylist.
     */
    public void showNewPlaylistDialog(Long[] itemIds) {
        AlertDialogFragment dialog = new NewPlaylistDialog();
        Bundle bundle = new Bundle();
        if (itemIds != null) {
            bundle.putSerializable("itemIds", itemIds);
        }
        dialog.setArguments(bundle);
        dialog.setTitleId(R.string.new_playlist_name)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveTextId(R.string.create_playlist)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1));
        dialog.show(getSupportFragmentManager(), "NewPlaylistDialog");
    }

    /**
     * Draws metadata and playback state into the bar and sheet, each half only when its argument
     * is non-null. While the sheet is expanded the values are only stored (see applyPendingState).
     * Otherwise any stored copy of that half is dropped, since the fresh value replaces it.
     * Nothing is drawn without a queue.
     */
    public final void onPlaybackUpdate(MediaMetadataCompat metadata, PlaybackStateCompat state) {
        if (isBottomSheetExpanded()) {
            if (metadata != null) currentMetadata = metadata;
            if (state != null) currentPlaybackState = state;
            return;
        } else {
            if (metadata != null) currentMetadata = null;
            if (state != null) currentPlaybackState = null;
        }

        final PlayQueue queue = (playerService != null) ? playerService.getCurrentQueue() : null;
        if (queue == null) return;

        if (metadata != null) {
            // New metadata brings the bar up if it was hidden, e.g. at the first track of a
            // session.
            animatePlayerBar(true, true);

            queueView.invalidate();

            // The rating style picks the control. No rating hides stars and heart. Heart style
            // shows only the heart. Five stars show the bar (its row per RatingVisible) plus the
            // heart, which is filled only at exactly 5 stars.
            RatingCompat rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING);
            if (rating == null) {
                if (ratingBar != null) {
                    ((View)ratingBar.getParent()).setVisibility(View.GONE);
                    ratingBar.setVisibility(View.GONE);
                }
                if (favoriteButton != null)
                    favoriteButton.setVisibility(View.INVISIBLE);
            } else {
                switch (rating.getRatingStyle()) {
                    case RatingCompat.RATING_HEART: {
                        if (ratingBar != null) {
                            ((View)ratingBar.getParent()).setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);
                        }
                        if (favoriteButton != null) {
                            favoriteButton.setVisibility(View.VISIBLE);
                            favoriteButton.setImageLevel(rating.hasHeart() ? 1 : 0);
                        }
                        break;
                    }

                    case RatingCompat.RATING_5_STARS: {
                        float value = rating.getStarRating();

                        if (ratingBar != null) {
                            boolean visible = SettingsStore.getBoolean(getApplicationContext(), "RatingVisible", true);
                            ((View)ratingBar.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
                            ratingBar.setRating(value);
                            ratingBar.setVisibility(View.VISIBLE);
                        }
                        if (favoriteButton != null) {
                            favoriteButton.setVisibility(View.VISIBLE);
                            favoriteButton.setImageLevel(value == 5.0f ? 1 : 0);
                        }
                        break;
                    }
                }
            }

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (title == null) title = "";
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            if (TextUtils.isEmpty(artist)) artist = getString(R.string.unknown_artist);

            if (titleView != null)
                titleView.setText(title);
            if (artistView != null)
                artistView.setText(artist);

            if (titleArtistView != null) {
                // Example: 'Song - Band', where the span from title.length() makes ' - Band' thin.
                String labelText = (artist == null) ? title : title + " - " + artist;

                SpannableString styledString = new SpannableString(labelText);
                if (artist != null) {
                    styledString.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (!titleArtistView.getText().toString().equals(styledString.toString()))
                    titleArtistView.setText(styledString);
            } else {
                if (sheetTitleView != null && !sheetTitleView.getText().equals(title))
                    sheetTitleView.setText(title);
                if (sheetArtistView != null && !sheetArtistView.getText().equals(artist))
                    sheetArtistView.setText(artist);
            }

            // A duration of 0 or less is a live stream: the seek bar is hidden, the clock shows
            // '--:--', the total reads the live label, and held previous and next no longer scan.
            final long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if (seekBar != null)
                seekBar.setVisibility(duration > 0 ? View.VISIBLE : View.INVISIBLE);
            if (currentTimeView != null)
                currentTimeView.setText(duration > 0 ? "00:00" : "--:--");
            if (durationView != null) {
                if (duration <= 0)
                    durationView.setText(R.string.live);
                else
                    durationView.setText(FormatUtils.formatTime(getApplicationContext(), duration / 1000));
                ViewAnimUtils.adjustTimeText(durationView);
            }

            previousButton.setRepeatListener(duration > 0 ? repeatListener : null, 260);
            nextButton.setRepeatListener(duration > 0 ? repeatListener : null, 260);

            // Video swaps previous and next for replay 10 and forward 30, share for speed, and
            // cast for skip silence.
            final boolean isVideo = MetadataHelper.isVideo(metadata);
            previousButton.setVisibility(!isVideo && queue.canSkipNext() ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(!isVideo && queue.canRepeat() ? View.VISIBLE : View.GONE);

            replay10Button.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            forward30Button.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            if (speedButton != null && shareButton != null) {
                speedButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                shareButton.setVisibility(isVideo ? View.GONE : View.VISIBLE);
            }
            if (skipSilenceButton != null && castButton != null) {
                skipSilenceButton.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                castButton.setVisibility(isVideo ? View.GONE : View.VISIBLE);
            }
        }

        if (state != null) {
            int playbackState = state.getState();

            // Each new state cancels a pending buffering indicator, and buffering posts a new one
            // 200 ms out, so short buffering never shows it.
            uiHandler.removeMessages(UPDATE_PROGRESS);
            if (playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                Message message = uiHandler.obtainMessage(UPDATE_PROGRESS);
                message.obj = new WeakReference<>(this);
                uiHandler.sendMessageDelayed(message, 200);
            } else {
                if (artistView.getVisibility() == View.GONE) {
                    artistView.setVisibility(View.VISIBLE);
                    bufferingView.setVisibility(View.GONE);
                }
            }

            // Buffering counts as playing, as in playPause, so the button shows pause.
            int level = ((playbackState == PlaybackStateCompat.STATE_PLAYING) ||
                    (playbackState == PlaybackStateCompat.STATE_BUFFERING)) ? 1 : 0;
            playPauseButton.setContentDescription(getString((level == 1) ? R.string.pause : R.string.play));
            playPauseButton.setImageLevel(level);
            barPlayPauseButton.setImageLevel(level);

            // Highlights the playing song in the list fragments that support it.
            updateFragmentPlayback(level == 1, playerService.getCurrentMediaItem());

            if (speedDrawable != null) {
                // Formatted with '%.1fx', e.g. 0.75 becomes '0.8x' under the default locale's
                // rounding and separator.
                speedDrawable.setText(String.format("%.1fx", MetadataHelper.getPlaybackSpeed(state)));
            }

            if (skipSilenceButton != null) {
                Bundle extras = state.getExtras();
                skipSilenceButton.setImageLevel((extras != null && extras.getBoolean("SkipSilence", false)) ? 1 : 0);
            }
        }

        if (isBottomSheetExpanded() && !isFirstLaunch)
            refreshPosition();
    }

    public void refreshCurrentFragment() {
        Fragment fragment = this.getMainFragment();
        if (fragment instanceof BaseFragment)
            ((BaseFragment)fragment).onSortChanged();
    }

    /**
     * Recomputes the playing flag from the controller, not from stored state, and passes it to the
     * list fragment. onBackStackChanged calls it after the top fragment changes.
     */
    public final void syncPlaybackState() {
        boolean isPlaying = false;

        if (mediaController != null) {
            PlaybackStateCompat state = mediaController.getPlaybackState();
            if (state != null) {
                int playbackState = state.getState();
                isPlaying = ((playbackState == PlaybackStateCompat.STATE_PLAYING) ||
                        (playbackState == PlaybackStateCompat.STATE_BUFFERING));
            }
        }

        updateFragmentPlayback(isPlaying, playerService != null ? playerService.getCurrentMediaItem() : null);
    }

    /**
     * Only SongsFragment and ItemListFragment mark rows. The id is -1 unless a library item is
     * playing, so paused or non-library playback clears the mark.
     */
    public final void updateFragmentPlayback(boolean isPlaying, MediaItem mediaItem) {
        Fragment fragment = this.getMainFragment();
        if (!((fragment instanceof SongsFragment) || (fragment instanceof ItemListFragment)))
            return;

        long collectionId = (!isPlaying || mediaItem == null || !(mediaItem.getDomain() instanceof NGMediaStore.Domain)) ?
                -1 : (long) mediaItem.getId();

        if (fragment instanceof SongsFragment)
            ((SongsFragment)fragment).setPendingCollectionId(collectionId);
        else if (fragment instanceof ItemListFragment)
            ((ItemListFragment)fragment).setCurrentItemId(collectionId);
    }

    public void openVideoPlayer(Uri uri) {
        Intent i = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Builds the list option sheet for one library row. The icon follows the uri kind, and items
     * are removed by kind. Flags bit 1 allows ringtone, bit 2 keep-offline (playlists and folders
     * need a linked cloud instead), and bit 4 marks keep-offline checked. The bundle keeps flags,
     * title (key 'tilte'), id and uri for onMenuItemSelected.
     */
    public void showItemOptionsMenu(Uri contentUri, long itemId, String title, int flags) {
        final boolean isAudio = NGMediaStore.Media.contentUri.equals(contentUri);
        final boolean isVideo = NGMediaStore.Video.contentUri.equals(contentUri);
        final boolean isAlbum = NGMediaStore.Albums.contentUri.equals(contentUri);
        final boolean isGenre = NGMediaStore.Genres.contentUri.equals(contentUri);
        final boolean isAlbumArtist = NGMediaStore.Artists.albumArtistsUri.equals(contentUri);
        final boolean isFolder = NGMediaStore.Folders.contentUri.equals(contentUri);
        final boolean isComposer = NGMediaStore.Composers.contentUri.equals(contentUri);
        final boolean isPlaylist = NGMediaStore.Collection2.contentUri.equals(contentUri);
        final boolean isPlaylistEntry = NGMediaStore.Collection2.Members.isMembersUri(contentUri);
        final boolean isArtist = NGMediaStore.Artists.artistsUri.equals(contentUri);

        final Context applicationContext = getApplicationContext();

        int menuIconId = 0;
        if (isAudio || isPlaylistEntry) {
            menuIconId = R.drawable.ic_nav_songs;
        } else if (isVideo) {
            menuIconId = R.drawable.ic_nav_videos;
        } else if (isAlbum) {
            menuIconId = R.drawable.ic_nav_albums;
        } else if (isGenre) {
            menuIconId = R.drawable.ic_nav_genres;
        } else if (isAlbumArtist || isArtist) {
            menuIconId = R.drawable.ic_nav_artists;
        } else if (isFolder) {
            menuIconId = R.drawable.ic_nav_folders;
        } else if (isComposer) {
            menuIconId = R.drawable.ic_nav_composers;
        } else if (isPlaylist) {
            menuIconId = R.drawable.ic_nav_playlists;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("flags", flags);
        bundle.putString("tilte", title);
        bundle.putLong("itemId", itemId);
        bundle.putParcelable("contentUri", contentUri);

        MenuBottomSheetDialog menuSheet =
                MenuBottomSheetDialog.newListInstance(R.menu.item_option)
                        .setIconId(menuIconId)
                        .setTitle(title)
                        .setBundle(bundle);
        if (isVideo)
            menuSheet.addRemovedItem(R.id.menu_add_to_queue_next);
        else
            menuSheet.addRemovedItem(R.id.menu_play_audio_only);

        if (!isGenre && !isComposer)
            menuSheet.addRemovedItem(R.id.menu_view_songs);

        if (!isPlaylistEntry)
            menuSheet.addRemovedItem(R.id.menu_remove);

        if (isPlaylist) {
            menuSheet.addRemovedItem(R.id.menu_add_to_playlist);
            menuSheet.addRemovedItem(R.id.menu_edit_metadata);
        }

        // The shortcut item stays only for playlists on launchers that can pin.
        if (isPlaylist && ShortcutManagerCompat.isRequestPinShortcutSupported(applicationContext)) {

        } else {
            menuSheet.addRemovedItem(R.id.menu_create_shortcut);
        }

        // Only playlists with an id of 0 or more can be renamed; the negative ids the app
        // shortcuts use, -2 and -4, cannot.
        if (!isPlaylist || (itemId < 0))
            menuSheet.addRemovedItem(R.id.menu_rename);

        if (!(isAudio || isAlbum || isAlbumArtist || isArtist))
            menuSheet.addRemovedItem(R.id.menu_edit_artwork);
        if (!isFolder)
            menuSheet.addRemovedItem(R.id.menu_ban_folder);

        // Example: flags 6 (bits 2 and 4) on a song keeps keep-offline, shown checked; flags 4
        // alone removes it.
        boolean canKeepOffline = ((flags & 2) != 0);
        if (isPlaylist || isFolder)
            canKeepOffline = SettingsUtils.isAnyCloudLinked(applicationContext);

        if ((flags & 1) == 0)
            menuSheet.addRemovedItem(R.id.menu_set_as_ringtone);

        if (canKeepOffline) {
            if ((flags & 4) != 0) {
                menuSheet.addCheckedItem(R.id.menu_keep_offline);
            }
        } else {
            menuSheet.addRemovedItem(R.id.menu_keep_offline);
        }

        try {
            menuSheet.show(getSupportFragmentManager(), "OptionMenu");
        } catch (IllegalStateException e) {
            Logger.error("BasePlayerActivity", "show error", e);
        }
    }

    /**
     * Updates the time label and seek bar and returns the ms to wait before the next refresh:
     * until the next whole second while playing, 1000 while buffering, -1 otherwise or when
     * nothing can be shown. Example: 12345 of 240000 ms sets progress 51 and returns 655. Near the
     * end the delay shrinks, so the last update lands 10 ms before the duration.
     */
    public final long getLastUpdate() {
        if (mediaController == null)
            return -1;

        final MediaMetadataCompat metadata = mediaController.getMetadata();
        final PlaybackStateCompat playbackState = mediaController.getPlaybackState();

        if (metadata == null || playbackState == null) {
            Logger.warn("BasePlayerActivity", "updatePosition: null metadata or playbackState");
            return -1;
        }

        // Determine duration and position
        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        if (duration <= 0)
            return -1;

        // A drag in progress (lastPosition 0 or more) wins over the player's position.
        long position = lastPosition >= 0 ? lastPosition : MetadataHelper.getPosition(playbackState);
        if (position == PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN) {
            Logger.warn("BasePlayerActivity", "updatePosition: pos=-1");
            position = 0;
        }
        // Clamped to the duration. Below, a progress over 999 is rounded up to 1000 so the bar
        // reaches its end.
        position = Math.min(duration, position);

        // Calculate time to next update
        long delay = 1000 - (position % 1000);
        long remaining = duration - position - 10;
        if (remaining > 0 && remaining < delay) {
            delay = remaining;
        }

        if (position >= 0 && duration > 0) {
            if (currentTimeView != null) {
                final Context context = getApplicationContext();
                currentTimeView.setText(FormatUtils.formatTime(context, position / 1000));
                ViewAnimUtils.adjustTimeText(currentTimeView);
            }

            if (seekBar != null && !isFirstLaunch) {
                final float p = position * 1000f / duration;
                seekBar.setProgress((int) (p > 999f ? 1000f : p));
            }
        }

        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING: {
                return 1000;
            }

            case PlaybackStateCompat.STATE_PLAYING: {
                return delay;
            }
        }

        return -1;
    }

    /**
     * RenameDialog posts message 26 with the uri, id and new name. The prefilled name must keep at
     * least one character.
     */
    public void showRenameDialog(Uri mediaUri, long itemId, String itemName) {
        Bundle args = new Bundle();
        args.putParcelable("uri", mediaUri);
        args.putLong("itemId", itemId);

        RenameDialog playlistNameDialog = new RenameDialog();
        playlistNameDialog.setArguments(args);
        playlistNameDialog
                .setTitleId(R.string.playlist_name)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveTextId(R.string.rename)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1))
                .setText(itemName);
        playlistNameDialog.show(getSupportFragmentManager(), "RenameDialog");
    }

    /**
     * Subclasses scroll their list to the playing library item; nothing happens when none plays.
     */
    public final void scrollToCurrent() {
        long itemId = getCurrentMediaId();
        if (itemId != -1) scrollToItem(itemId);
    }

    public boolean hasPlayer() {
        return true;
    }

    /**
     * Level is the repeat mode clamped to 0..2, e.g. 5 becomes 2. Level 0 also tints the icon
     * black as off, in landscape only.
     */
    public final void setRepeatLevel(int level) {
        if (repeatButton == null) return;
        if (level < 0) level = 0;
        if (level > 2) level = 2;
        repeatButton.setImageLevel(level);
        tintView(repeatButton, level == 0);
    }

    /**
     * Shuffle-play of several collections, played in a random order. The first collection's songs
     * start the queue at once. Message 17 then resolves the rest in that order and appends them,
     * and a toast says how many were shuffled. Example: three albums with order [2,0,1] start with
     * ids[2] and then append ids[0] and ids[1].
     */
    public void playItemIds(long[] itemIds, Uri uri) {
        if (itemIds.length == 0) return;
        int[] order = CursorUtils.randomPermutation(itemIds.length);

        ArrayList<Object> arrayQueue = new ArrayList<>();
        Context context = getApplicationContext();
        long itemId = itemIds[order[0]];
        ArrayList itemIdList = MediaStoreHelper.getMediaIds(context, itemId, uri);
        if (itemIdList == null) {
            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
            return;
        }
        arrayQueue.addAll(itemIdList);
        if (arrayQueue.size() == 0) return;
        ArrayPlayQueue queue = new ArrayPlayQueue(arrayQueue, 0, NGMediaStore.Domain.class);
        // Shuffle off: the randomness is the collection order, not the songs inside each
        // collection.
        queue.setShuffleEnabled(false);
        playQueue(queue, true);
        if (itemIds.length > 1) {
            int formatId = 0;
            if (NGMediaStore.Albums.contentUri.equals(uri))
                formatId = R.plurals.Nalbums;
            else if (NGMediaStore.Artists.albumArtistsUri.equals(uri)
                    || NGMediaStore.Artists.artistsUri.equals(uri))
                formatId = R.plurals.Nartists;
            else if (NGMediaStore.Composers.contentUri.equals(uri))
                formatId = R.plurals.Ncomposers;
            else if (NGMediaStore.Genres.contentUri.equals(uri))
                formatId = R.plurals.Ngenres;
            if (formatId != 0) {
                String playText = String.format(context.getResources().getQuantityString(formatId, itemIds.length), itemIds.length);
                Toast playToast = Toast.makeText(context, context.getString(R.string.shuffled_x, playText), Toast.LENGTH_SHORT);
                playToast.setGravity(Gravity.CENTER, 0, 0);
                playToast.show();
            }
            postPendingOperation(new QueueSnapshot(itemIds, uri, order, queue));
        }
    }

    /**
     * Publishes four launcher shortcuts: up next, recently added, top rated, and podcasts on
     * classic builds or radio otherwise, ranked 4 down to 1. With existing dynamic shortcuts they
     * are updated by id through addDynamicShortcuts; with none the set is replaced.
     * LockPlayerActivity publishes nothing. Message 28 runs this a second after each resume.
     */
    public final void updateShortcuts() {
        if (this instanceof LockPlayerActivity) return;
        Context context = getApplicationContext();
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        List<ShortcutInfo> currentShortcuts = shortcutManager.getDynamicShortcuts();
        boolean hasMatch = (currentShortcuts != null && currentShortcuts.size() > 0);
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        // The up-next shortcut reopens this same activity class with the UP_NEXT action, which
        // onResume turns into an open queue panel.
        Intent upNextIntent = new Intent(context, this.getClass());
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        upNextIntent.addFlags(flags);
        upNextIntent.setAction("com.valreVel.cloudPlayer.UP_NEXT");
        String upNextTitle = context.getString(R.string.up_next);
        ShortcutInfo upNextShortcut =
            new ShortcutInfo.Builder(context, "up_next")
                .setShortLabel(upNextTitle)
                .setLongLabel(upNextTitle)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_queue_music))
                .setIntent(upNextIntent)
                .setRank(4)
                .build();
        shortcuts.add(upNextShortcut);

        Intent recentlyIntent =
                new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
        PlaylistsActivity.Companion companion = PlaylistsActivity.Companion;
        recentlyIntent.putExtra(companion.getPlaylistIdKey(), -2L);
        recentlyIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String recentlyTitle = context.getString(R.string.recently_added);
        ShortcutInfo recentlyShortcut =
            new ShortcutInfo.Builder(context, "recently_added")
                .setShortLabel(recentlyTitle)
                .setLongLabel(recentlyTitle)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_date_range))
                .setIntent(recentlyIntent)
                .setRank(3)
                .build();
        shortcuts.add(recentlyShortcut);

        Intent topIntent = new Intent(Intent.ACTION_MAIN, null, context, PlaylistsActivity.class);
        topIntent.putExtra(companion.getPlaylistIdKey(), -4L);
        topIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String topTitle = context.getString(R.string.top_rated);
        ShortcutInfo topShortcut =
            new ShortcutInfo.Builder(context, "top_rated")
                .setShortLabel(topTitle)
                .setLongLabel(topTitle)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_star))
                .setIntent(topIntent)
                .setRank(2)
                .build();
        shortcuts.add(topShortcut);

        if (App.isClassicBuild) {
            Intent podcastIntent = new Intent(Intent.ACTION_MAIN, null, context, PodcastsActivity.class);
            podcastIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String podcastTitle = context.getString(R.string.my_podcasts);
            ShortcutInfo podcastShortcut =
                new ShortcutInfo.Builder(context, "my_podcasts")
                    .setShortLabel(podcastTitle)
                    .setLongLabel(podcastTitle)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_rss_feed))
                    .setIntent(podcastIntent)
                    .setRank(1)
                    .build();
            shortcuts.add(podcastShortcut);
        } else {
            Intent radioIntent = new Intent(Intent.ACTION_MAIN, null, context, RadioActivity.class);
            radioIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String radioTitle = context.getString(R.string.radio);
            ShortcutInfo radioShortcut =
                new ShortcutInfo.Builder(context, "radio")
                    .setShortLabel(radioTitle)
                    .setLongLabel(radioTitle)
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_radio))
                    .setIntent(radioIntent)
                    .setRank(1)
                    .build();
            shortcuts.add(radioShortcut);
        }

        if (hasMatch)
            shortcutManager.addDynamicShortcuts(shortcuts);
        else
            shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * With access on Android 12 and later, the exact-alarm permission must be granted first;
     * otherwise a dialog leads to its settings, and onResume reopens this dialog through isPaused.
     * Without access the upgrade layout shows and the positive button opens the store. Minutes are
     * formatted with the Nminutes plural.
     */
    public final void showSleepTimerDialog() {
        Context context = getApplicationContext();
        boolean hasAccess = PremiumUtils.hasAnyAccess(context);
        // request for permission if required
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (!hasAccess || Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
            SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
            sleepTimerDialog
                .setTitleId(R.string.sleep_timer)
                .setNumberPicker(
                        hasAccess ? R.layout.dialog_number_picker : R.layout.dialog_sleep_upgrade,
                        1, 120, 15, new AlertDialogFragment.PickerFormatter() {
                    @Override
                    public String format(int value) {
                        return context.getResources().getQuantityString(R.plurals.Nminutes, value, value);
                    }
                })
                .setPositiveTextId(hasAccess ? R.string.set_timer : R.string.upgrade)
                .setNegativeTextId(R.string.cancel)
                .show(getSupportFragmentManager(), "SleepTimerDialog");
        } else {
            new AlarmPermissionDialog()
                    .setTitleId(R.string.alarm_permission)
                    .setMessageId(R.string.sleep_timer_permission)
                    .setPositiveTextId(R.string.open_settings)
                    .setNegativeTextId(R.string.cancel)
                    .show(getSupportFragmentManager(), "AlarmPermissionDialog");
        }
    }

    public final void setShuffle(boolean enabled) {
        // queueView is invalidated without a null check, so it must already be set. Only the
        // shuffle button is optional.
        queueView.invalidate();
        if (shuffleButton == null) return;
        shuffleButton.setImageLevel(enabled ? 1 : 0);
        tintView(shuffleButton, !enabled);
    }

    public final void showStoragePermissionError(boolean isMedia) {
        showPermissionErrorDialog(isMedia, R.string.storage_permission_play_error);
    }

    /**
     * Returns whether data use is allowed. When it is not, it shows the dialog that opens settings
     * and returns false.
     */
    public boolean checkDataUse(Context context) {
        if (SettingsUtils.isDataUseAllowed(context)) return true;
        AlertDialogFragment dataUseDialog = new SettingsNavDialog();
        dataUseDialog.setTitleId(R.string.data_use_required)
                .setMessageId(R.string.data_use_request)
                .setPositiveTextId(R.string.open_settings)
                .setNegativeTextId(R.string.cancel);
        dataUseDialog.show(getSupportFragmentManager(), "DataUseDialog");
        return false;
    }

    /**
     * Popup for the SuperSound effect. The current config checks its mode item and bass boost. A
     * choice without music access opens the store; otherwise a copy of the config with the new
     * mode or boost, and setDefault(false), is saved. Mode ids map both ways through the two
     * sparse arrays: 0 off, 1 widening, 2 to 4 the crossfeed variants.
     */
    public final void showSuperSoundMenu() {
        // When the sheet is expanded the menu anchors to playerBar, otherwise to the
        // toolbar.
        View anchorView = isBottomSheetExpanded() ? playerBar : toolbar;
        Context context = getApplicationContext();
        PopupMenu popupMenu = new PopupMenu(anchorView.getContext(), anchorView);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                switch (itemId) {
                    case R.id.menu_supersound_widening:
                    case R.id.menu_supersound_crossfeed_chumoy:
                    case R.id.menu_supersound_crossfeed_default:
                    case R.id.menu_supersound_crossfeed_janmeier:
                    case R.id.menu_supersound_off:
                        if (!PremiumUtils.hasMusicAccess(context)) {
                            startActivity(new Intent(context, StoreActivity.class));
                            break;
                        }
                        // Picking the mode that is already checked writes nothing.
                        if (menuItem.isChecked()) break;
                        menuItem.setChecked(true);
                        LongSparseArray modeIds = new LongSparseArray();
                        modeIds.put(R.id.menu_supersound_off, 0);
                        modeIds.put(R.id.menu_supersound_widening, 1);
                        modeIds.put(R.id.menu_supersound_crossfeed_default, 2);
                        modeIds.put(R.id.menu_supersound_crossfeed_chumoy, 3);
                        modeIds.put(R.id.menu_supersound_crossfeed_janmeier, 4);
                        Integer mode = (Integer) modeIds.get(itemId);
                        // An id outside the map leaves the config as it was.
                        if (mode == null) break;
                        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                        if (config == null) break;
                        SuperSoundProcessor.Config.Builder builder = new SuperSoundProcessor.Config.Builder(config);
                        builder.setMode(mode).setDefault(false);
                        SettingsUtils.setSuperSoundConfig(context, builder.build());
                        break;
                    case R.id.menu_supersound_bass_boost:
                        if (!PremiumUtils.hasMusicAccess(context)) {
                            startActivity(new Intent(context, StoreActivity.class));
                            break;
                        }
                        boolean enabled = !menuItem.isChecked();
                        menuItem.setChecked(enabled);
                        SuperSoundProcessor.Config config1 = SettingsUtils.getSuperSoundConfig(context);
                        if (config1 == null) break;
                        SuperSoundProcessor.Config.Builder builder1 = new SuperSoundProcessor.Config.Builder(config1);
                        builder1.setBassBoost(enabled).setDefault(false);
                        SettingsUtils.setSuperSoundConfig(context, builder1.build());
                        break;
                    default:
                        Logger.debug("BasePlayerActivity", "onMenuItemClick unhandled: " + menuItem.getTitle());
                        return false;
                }
                return true;
            }
        });

        popupMenu.inflate(R.menu.supersound);
        Menu menu = popupMenu.getMenu();
        SuperSoundProcessor.Config superSoundConfig = SettingsUtils.getSuperSoundConfig(context);
        if (superSoundConfig != null) {
            LongSparseArray modeIds2 = new LongSparseArray();
            modeIds2.put(0, R.id.menu_supersound_off);
            modeIds2.put(1, R.id.menu_supersound_widening);
            modeIds2.put(2, R.id.menu_supersound_crossfeed_default);
            modeIds2.put(3, R.id.menu_supersound_crossfeed_chumoy);
            modeIds2.put(4, R.id.menu_supersound_crossfeed_janmeier);
            Integer modeId = (Integer) modeIds2.get(superSoundConfig.getMode());
            if (modeId == null) {
                Logger.error("BasePlayerActivity", "unknown SuperSound mode: " + superSoundConfig.getMode());
            } else {
                MenuItem item = menu.findItem(modeId);
                if (item != null) item.setChecked(true);
            }
            int boostId = R.id.menu_supersound_bass_boost;
            MenuItem boostItem = menu.findItem(boostId);
            if (boostItem != null) boostItem.setChecked(superSoundConfig.getBassBoost());
        }
        popupMenu.show();
    }

    /**
     * Flags bit 1 lets playback skip the data use check. Otherwise a blocked data use shows the
     * settings dialog and returns false.
     */
    public boolean checkPlaybackDataUse(int flags) {
        // flag bit 0 skips the data use check
        if ((flags & 1) == 0 && !SettingsUtils.isDataUseAllowed(getApplicationContext())) {
            AlertDialogFragment dataUseDialog = new SettingsNavDialog();
            dataUseDialog.setTitleId(R.string.data_use_required)
                    .setMessageId(R.string.playback_data_use_request)
                    .setPositiveTextId(R.string.open_settings)
                    .setNegativeTextId(R.string.cancel);
            dataUseDialog.show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    /**
     * Opens the queue panel if closed and closes it if open, animated.
     */
    public final void togglePlayQueue() {
        setDrawerState(!isPlayQueueVisible(), true);
    }

    public void editItem(Uri uri, long itemId, String itemName) {
        Logger.debug("BasePlayerActivity", "NOP - subclass must override");
    }

    /**
     * Builds a queue from a VIEW intent or a voice search, and replaces the intent with an empty
     * one so it is handled only once. VIEW uris from downloads, the media store or '/file/' paths
     * become file uris when possible. A file the library knows plays as a library song, anything
     * else through FileMediaDomain. Voice search plays the matching library ids or toasts no
     * match. null means nothing to play.
     */
    public final PlayQueue getPlayQueueFromIntent() {
        Context context = getApplicationContext();
        Intent intent = getIntent();
        if (intent == null) return null;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) return null;

            setIntent(new Intent());
            String intentUrl = uri.toString();
            String authority = uri.getAuthority();
            if ("content".equals(uri.getScheme())) {
                if (intentUrl.startsWith("content://downloads/")
                    || intentUrl.startsWith("content://com.android.providers.downloads.documents/document/")) {
                    try {
                        List<String> segments = uri.getPathSegments();
                        // Uses the last path segment as the download id. A non-numeric or missing
                        // segment, or a refused query, throws, and the original content uri is kept.
                        long downloadId = Long.parseLong(segments.get(segments.size() - 1));
                        Uri targetUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), downloadId);
                        String filePath =
                                QueryIds.queryString(context, targetUri, MediaStore.Files.FileColumns.DATA,
                                                      null, null, null, null);
                        if (filePath != null) {
                            uri = Uri.fromFile(new File(filePath));
                            intentUrl = uri.toString();
                        }
                    } catch (Exception e) {
                        Logger.error("BasePlayerActivity", "could not get file path for download=" + intentUrl);
                    }
                } else if ("media".equals(authority) || authority.endsWith("@media")) {
                    String filePath =
                            QueryIds.queryString(context, uri, MediaStore.Files.FileColumns.DATA,
                                                  null, null, null, null);
                    if (filePath != null) {
                        uri = Uri.fromFile(new File(filePath));
                        intentUrl = uri.toString();
                    }
                } else {
                    String path = uri.getPath();
                    if (path != null && path.startsWith("/file/")) {
                        // Example: '/file/sdcard/a.mp3' becomes '/sdcard/a.mp3', used only if that
                        // file exists.
                        String filePath = path.substring(5); /* remove /file */
                        if (FileUtils.fileExists(filePath)) {
                            uri = Uri.fromFile(new File(filePath));
                            intentUrl = uri.toString();
                        }
                    }
                }
            }
            if ("file".equals(uri.getScheme())) {
                long songId =
                        MediaStoreHelper.getMediaIdForPath(context, uri.getPath());
                // A file the library knows plays by its library id, so rating and metadata come
                // from the library.
                if (songId != -1) return new ArrayPlayQueue(Arrays.asList(new Object[]{songId}), 0, NGMediaStore.Domain.class);
            }
            MediaItem mediaItem = new FileMediaDomain(context).getMediaItem(intentUrl);
            if (mediaItem == null) {
                Logger.error("BasePlayerActivity", "could not create media item from uri=" + intentUrl);
                return null;
            }

            return new ArrayPlayQueue(Arrays.asList(new Object[]{intentUrl}), Arrays.asList(mediaItem), 0, FileMediaDomain.class);
        } else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
            setIntent(new Intent());
            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            Bundle queryBundle = intent.getExtras();
            VoiceSearchParams voiceParams =
                new VoiceSearchParams(searchQuery, queryBundle);
            Logger.debug("BasePlayerActivity", "VoiceSearchParams: " + voiceParams);
            ArrayList itemIds = MediaStoreHelper.searchMediaIds(context, voiceParams);
            if (itemIds != null && itemIds.size() > 0) {
                return new ArrayPlayQueue(itemIds, 0, NGMediaStore.Domain.class);
            } else {
                Logger.debug("BasePlayerActivity", "VoiceSearch: no matches found");
                Toast playToast =
                    Toast.makeText(context, context.getString(R.string.voice_search_no_matches, searchQuery), Toast.LENGTH_SHORT);
                playToast.setGravity(Gravity.CENTER, 0, 0);
                playToast.show();
            }
        }
        return null;
    }

    public static class RenameDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity)getActivity();
            if (activity != null)
                activity.sendBackgroundMessageWithObject(26,
                        new ItemRef(
                                (Uri)getParcelable("uri"),
                                getLong("itemId", -1L),
                                getText()));
        }
    }

    /**
     * isPaused makes the next onResume reopen the sleep timer once the exact-alarm permission is
     * granted.
     */
    public static class AlarmPermissionDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            final String action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM;
            BasePlayerActivity.setPaused(activity, true);
            startActivity(new Intent(action));
        }
    }

    /**
     * Without access the positive button opens the store. Otherwise the chosen minutes go to the
     * service as 'SetSleepTimer', and the reply's 'TimeStr' fills the centered toast.
     */
    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)getActivity();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (!PremiumUtils.hasAnyAccess(context)) {
                activity.startActivity(new Intent(context, StoreActivity.class));
                return;
            }
            Integer minutes = getNumberPickerValue();
            if (minutes != null) {
                Bundle args = new Bundle();
                args.putInt("Minutes", (int)minutes);
                activity.mediaController.sendCommand("SetSleepTimer", args, new ResultReceiver(activity.uiHandler) {
                    @Override
                    public void onReceiveResult(int signalId, Bundle data) {
                        String timeStr = data.getString("TimeStr");
                        Toast playToast =
                            Toast.makeText(context, context.getString(R.string.sleep_timer_set, timeStr), Toast.LENGTH_SHORT);
                        playToast.setGravity(Gravity.CENTER, 0, 0);
                        playToast.show();
                    }
                });
            }
        }
    }

    /**
     * Process-wide: the license check runs at most once per process, whichever player screen
     * resumes first with the permission.
     */
    public static boolean listenerRegistered;
    /**
     * The player_sheet view. It is null when the layout has none or when isSheetExpanded() is
     * false, and methods such as isBottomSheetVisible and animatePlayerBar then treat the screen
     * as having no player.
     */
    public View bottomSheetContent = null;
    public boolean pendingState;

    /**
     * Payload of message 26: the uri and id of the row to rename and the new name.
     */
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
     * Connects a route whose provider is a PermissionStore. Pairing mode 3 asks for a password,
     * with a red message on retry. Other modes ask for a code on retry. Otherwise connect() runs
     * and its result arrives on the main thread: success selects the route, failure unselects it
     * and shows the error.
     */
    public final void authorizeDevice(MediaRouter.RouteInfo route, boolean retry) {
        PermissionStore provider = (PermissionStore) route.getProvider().getProviderInstance();
        // auth mode 3: the device asks for a password
        if (provider.getPairingMode(route) == 3) {
            AlertDialogFragment dialog = new AuthDialog().setTitleId(R.string.airplay_password)
                    .setCustomView(R.layout.dialog_edittext)
                    .setNegativeTextId(R.string.cancel).setPositiveTextId(R.string.ok)
                    .setInputConfig(AlertDialogFragment.InputConfig.of(1));
            if (retry) {
                dialog.setMessageId(R.string.incorrect_password).setMessageColor(Color.RED);
            } else {
                dialog.setMessage(getApplicationContext()
                        .getString(R.string.airplay_password_message, route.getName()));
            }
            dialog.show(getSupportFragmentManager(), "AirPlayPassDialog");
        } else if (retry) {
            showAirPlayCodeDialog(route, retry);
        } else {
            Futures.addCallback(provider.connect(route), new FutureCallback<Void>() {
                @Override
                public void onFailure(Throwable error) {
                    Logger.exception("BasePlayerActivity", "t3 error", error);
                    BasePlayerActivity.callShowAirPlayError(BasePlayerActivity.this, route, error);
                }

                @Override
                public void onSuccess(Void result) {
                    BasePlayerActivity.callOnDeviceSelected(BasePlayerActivity.this, route);
                }
            }, TaskExecutors.MAIN_THREAD);
        }
    }

    /**
     * Returns whether the permission is held. When it is not, the system prompt is used only if a
     * rationale is due; otherwise the storage error dialog shows.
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
     * Only one message 3 (refreshPosition) is ever pending, so refresh chains never pile up.
     */
    public final void postDelayedUpdate(long delayMs) {
        Message message = uiHandler.obtainMessage(3);
        message.obj = new WeakReference<>(this);
        uiHandler.removeMessages(3);
        uiHandler.sendMessageDelayed(message, delayMs);
    }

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
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            if (itemId != R.id.media_route_menu_item && itemId != R.id.search_menu_item) {
                menuItems.add(item);
            }
        }
    }

    /**
     * Collapses search only when it is expanded, so the collapse listener does not run without
     * need.
     */
    public void collapseSearchView() {
        MenuItem item = searchMenuItem;
        if (item != null && MenuItemCompat.isActionViewExpanded(item)) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    public void requestNotificationPermission() {
        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 579114003);
    }

    /**
     * Runs a confirmed delete (message 7). Whole playlists go row by row. Playlist members go in
     * one batch that also stamps the playlist's DateModified, and a member removal ends there.
     * Then per song: a file that cannot be deleted goes to the system delete prompt via message
     * 27; cloud copies go only for cloud-only requests or when the checkbox asked; then the
     * library row goes.
     */
    public void deleteMedia(DeleteInfo info) {
        Context context = getApplicationContext();
        ContentResolver resolver = context.getContentResolver();

        // whole playlists
        if (NGMediaStore.Collection2.contentUri.equals(info.getUri())) {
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
        if (NGMediaStore.Collection2.Members.isMembersUri(info.getUri())) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < info.itemIds.length; i++) {
                ops.add(ContentProviderOperation.newDelete(info.getUri())
                        .withSelection("_id=?", new String[]{String.valueOf(info.itemIds[i])}).build());
            }
            // Path segment 1 of the members uri is the playlist id, whose DateModified is set to
            // now.
            ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2
                    .getCollectionUri(Long.parseLong(info.getUri().getPathSegments().get(1))))
                    .withValue("DateModified", Long.valueOf(System.currentTimeMillis())).build());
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
        if (mediaIds == null || mediaIds.length == 0) {
            Logger.debug("BasePlayerActivity", "deleteMedia: null or empty list of mediaIds");
            return;
        }

        MediaDao dao = null;
        if (NGMediaStore.Media.getContentUri().equals(info.getUri())) {
            dao = MediaDatabase.getInstance(context).getRatingDao();
        }
        // files that could not be deleted directly and need another try through their content uris
        ArrayList<Uri> pendingUris = new ArrayList<>();
        ArrayList<Long> pendingIds = new ArrayList<>();
        NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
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
            // file is assigned only when the path is a file path. A successful delete falls
            // through to the cloud and row steps; a failed one takes this branch.
            if (path != null && FileUtils.isFilePath(path) && !FileUtils.delete(file = new File(path))) {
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

            // Not deleting from cloud: non-local songs keep their rows and count as skipped, and
            // local ones go on to row removal.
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
                            DbxClientV2 client = SettingsUtils.getDropboxClient(context);
                            if (client != null) {
                                try {
                                    client.files().deleteV2(remotePath);
                                } catch (DeleteErrorException e) {
                                    // A not-found lookup error means the remote file is already
                                    // gone, and that counts as done. Other errors are rethrown
                                    // into the catch below, which counts them.
                                    if (!e.errorValue.isPathLookup() || !e.errorValue.getPathLookupValue().isNotFound()) {
                                        throw e;
                                    }
                                }
                            }
                            break;
                        }
                        case OneDrive: {
                            OneDriveClient client = SettingsUtils.getOneDriveClient(context);
                            if (client != null && !client.deleteFile(remotePath)) {
                                cloudDeleteFailed = true;
                            }
                            break;
                        }
                        case GoogleDrive: {
                            GoogleDriveClient client = SettingsUtils.getGoogleDriveClient(context);
                            if (client != null && !client.deleteFile(remotePath)) {
                                cloudDeleteFailed = true;
                            }
                            break;
                        }
                        case Local:
                            break;
                        // Unknown source types are skipped without counting, and their rows stay.
                        default:
                            Logger.debug("BasePlayerActivity", "delete for unhandled sourceType: " + item.getSourceType());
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
            // Song uris go through the rating DAO, other uris through the content resolver. A
            // count other than 1 is only logged.
            if (dao != null) {
                deleted = dao.deleteById(mediaId);
            } else {
                deleted = resolver.delete(NGMediaStore.Media.getItemUri(mediaId.longValue()), null, null);
            }
            if (deleted != 1) {
                Logger.error("BasePlayerActivity", "error deleting media entry " + mediaId);
            }
        }

        // Errors take priority over skips in the toast; with neither, no toast shows.
        if (errorCount > 0) {
            showSongCountToast(R.string.delete_error, errorCount);
        } else if (skippedCount > 0) {
            showSongCountToast(R.string.delete_skipped, skippedCount);
        }
        if (pendingIds.size() > 0) {
            // The same DeleteInfo is rewritten in place so it now targets NGMediaStore.Media, with
            // itemIds and mediaIds both set to the ids whose files could not be removed. Message
            // 27 carries it together with their content uris, index for index.
            info.itemIds = info.mediaIds = pendingIds.toArray(new Long[pendingIds.size()]);
            info.cachedUri = NGMediaStore.Media.contentUri;
            info.uriStr = info.cachedUri.toString();
            sendUiMessageWithObject(27, new Object[]{info, pendingUris});
        }
    }

    /**
     * Starts the license check once per process, and only when a checker exists (ads off).
     * onResume calls it after the media permission is granted.
     */
    public final void registerSessionListener() {
        LicenseChecker registry = cloudSession;
        if (registry != null && !listenerRegistered) {
            registry.checkAccess(sessionListener);
            listenerRegistered = true;
        }
    }

    /**
     * Shows or hides the sheet by sliding it the player bar's height. It returns early when the
     * visibility already matches, while search has focus (flagging a later show), or when there is
     * no queue. Hiding collapses the sheet first. Example: height 168, show: translation 168 to 0
     * and fab 0 to -168 over 333 ms.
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

        final int height = playerBar.getLayoutParams().height;
        if (animate) {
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
                    if (show) {
                        getHeaderView(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        // On hide the content margin goes at the start; on show it is added only
                        // once the sheet is in place.
                        ViewAnimUtils.setBottomMargin(contentView, 0);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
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
            // Without animation the end state is written directly: visibility, shadow, content
            // margin and fab position.
            bottomSheetContent.setVisibility(show ? View.VISIBLE : View.GONE);
            ((DrawShadowFrameLayout) contentView).setShadowVisible(show);
            ViewAnimUtils.setBottomMargin(contentView, show ? height : 0);
            if (fab != null) {
                fab.setTranslationY(show ? -height : 0);
            }
        }
    }

    /**
     * Landscape only: 'transparent' paints the icon black to mark the off state. Portrait keeps
     * the icon's own colors.
     */
    public final void tintView(ImageView view, boolean isTransparent) {
        if (!isLandscape())
            return;

        if (isTransparent)
            view.setColorFilter(Color.BLACK);
        else
            view.clearColorFilter();
    }

    /**
     * Browse album. Case 14 looks up the metadata's album id by name and album artist, then posts
     * the (id, name) pair back to itself, which opens the album. The flag is true only for the
     * metadata form.
     */
    public final void postMetadataChange(Object data) {
        postMessage(14, data, data instanceof MediaMetadataCompat);
    }

    /**
     * Message 17. The first post (itemList null) resolves the remaining ids, and the second
     * appends them. The flag is true only for the first post.
     */
    public final void postPendingOperation(QueueSnapshot snapshot) {
        postMessage(17, snapshot, snapshot.itemList == null);
    }

    /**
     * Message 25 calls playQueue, where arg1 1 means start playing.
     */
    public void sendQueueUpdate(PlayQueue queue, boolean isShuffle) {
        sendUiMessageWithArg(25, queue, isShuffle ? 1 : 0);
    }

    /**
     * Browse artist, in the same two-step way as albums: case 13 resolves the name, then opens the
     * id.
     */
    public final void postPlaybackChange(Object data) {
        postMessage(13, data, data instanceof MediaMetadataCompat);
    }

    /**
     * Message 12 sets the ringtone from a song id (Long) or a MediaItem, then toasts the result.
     */
    public final void postQueueChange(Object data) {
        postMessage(12, data, true);
    }

    /**
     * Message 4 handler. A null item is looked up by queue position. Cached covers are skipped; a
     * newly loaded one is unpinned, and the carousel redraws through postInvalidate, which works
     * from any thread.
     */
    public final void loadArtwork(MediaItem item, int position) {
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

        if (ArtworkCache.getInstance().hasCachedArtwork(item, 1)) {
            return;
        }

        ArtworkCache.CachedArtwork artwork = ArtworkCache.getInstance().loadArtwork(item, 1);
        if (artwork != null) {
            artwork.setPinned(false);
            if (queueView != null) {
                queueView.postInvalidate();
            }
        }
    }

    /**
     * The songs behind each item of uri, concatenated. Items that fail are logged and skipped, so
     * the result can be shorter than expected or empty, but never null.
     */
    public Long[] getMediaIds(Uri uri, Long[] itemIds) {
        ArrayList<Long> mediaIds = new ArrayList<>();
        Context context = getApplicationContext();
        for (int i = 0; i < itemIds.length; i++) {
            ArrayList ids = MediaStoreHelper.getMediaIds(context, itemIds[i], uri);
            if (ids == null) {
                Logger.error("BasePlayerActivity", "error getting mediaIds for uri=" + uri + ", itemId=" + itemIds[i]);
            } else {
                mediaIds.addAll(ids);
            }
        }
        return mediaIds.toArray(new Long[mediaIds.size()]);
    }

    /**
     * Message 5 debounces animatePlayerBar by 150 ms; only the newest request survives.
     */
    public final void scheduleUiUpdate(boolean show, boolean animate) {
        uiHandler.removeMessages(5);
        Message message = uiHandler.obtainMessage(5);
        message.obj = new WeakReference<>(this);
        message.arg1 = show ? 1 : 0;
        message.arg2 = animate ? 1 : 0;
        uiHandler.sendMessageDelayed(message, 150L);
    }

    @Override
    public int getStatusBarColor2() {
        // Screens that paint their own status bar report -1 here.
        return usesStatusBarColor() ? super.getStatusBarColor2() : -1;
    }

    /**
     * Per-screen preference key, e.g. 'SongsActivityLastInterstitialAd'. shouldShowRatingPrompt
     * stores its first-run time there, and a shown interstitial stores its show time.
     */
    public final String getInterstitialPrefKey() {
        return String.format("%sLastInterstitialAd", getClass().getSimpleName());
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_player_base;
    }

    /**
     * Album screens color the action mode with the album's vibrant color; all others use the
     * theme's primary color.
     */
    public int getPrimaryColor() {
        Fragment frag = getMainFragment();
        if (frag instanceof AlbumFragment)
            return ((AlbumFragment) frag).getVibrantColor();
        else
            return getThemePrimaryColor();
    }

    /**
     * Base value 0. The drawer code uses this as the screen's drawer item id, and 0 means there is
     * none, so setupDrawer removes the drawer.
     */
    public int getBottomInset() {
        return 0;
    }

    /**
     * Acts only while the sheet is visible and not already in the requested state; without a
     * behavior it does nothing.
     */
    public void setBottomSheetExpanded(boolean expand, boolean animate) {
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

    /**
     * Starts the drawer entry's screen and finishes this one. Settings, upgrade and downloads open
     * on top instead, so back returns here. Unknown ids do nothing.
     */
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
        if (intent != null) {
            startActivity(intent);
            if (!isDrawerSpecialItem(itemId)) {
                finish();
            }
        }
    }

    /**
     * enable true means the up arrow. With a drawer toggle that turns the hamburger indicator off;
     * without one it sets display-home-as-up.
     */
    public final void setNavigationEnabled(boolean enable) {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(!enable);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
        }
    }

    /**
     * Opens the album in the albums screen, with its artwork uri only when given, and finishes
     * this screen.
     */
    public void openAlbum(long albumId, String albumName, String artworkUri) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, AlbumsActivity.class);
        intent.putExtra("AlbumId", albumId);
        intent.putExtra("AlbumName", albumName);
        if (artworkUri != null)
            intent.putExtra("AlbumArtworkUri", artworkUri);
        startActivity(intent);
        finish();
    }

    /**
     * Called from the route callback, onStart, the connection handler and successful pairing. A
     * null route counts as local.
     */
    public final void onDeviceSelected(MediaRouter.RouteInfo item) {
        if (playerService != null)
            playerService.setMediaRoute(item);
        else
            pendingRoute = item;
        // The speed button is enabled only when there is no route or the route is local. While the
        // service is unbound, the route is kept in pendingRoute.
        if (speedButton != null)
            speedButton.setEnabled((item == null) || item.isDefaultOrBluetooth());
    }

    /**
     * Opens the artist in the artists screen and finishes this screen.
     */
    public void openArtist(long artistId, String artistName) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, ArtistsActivity.class);
        intent.putExtra("ArtistId", artistId);
        intent.putExtra("ArtistName", artistName);
        startActivity(intent);
        finish();
    }

    /**
     * Gives the queue to the service, redraws the sheet and shows a loaded interstitial. Before
     * the service is bound, the work waits in pendingRunnable, replacing any earlier one, and the
     * connection state is observed so it runs on connect. A null queue is passed on as well, which
     * is how the clear-queue command works.
     */
    public void playQueue(final PlayQueue queue, final boolean play) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getPlayerService(BasePlayerActivity.this).setPlayQueue(queue, play);
                applyPlayQueue(queue);
                if (interstitialAd != null)
                    interstitialAd.show(BasePlayerActivity.this);
            }
        };
        if (playerService != null)
            runnable.run();
        else {
            // run once the player service becomes available
            pendingRunnable = runnable;
            MediaSessionConnection.Companion.getInstance(this).getConnectedState().observe(this, connectionObserver);
        }
    }

    /**
     * The search text filters the main fragment, when it is a BaseFragment.
     */
    public boolean onQueryTextChange(String query) {
        Fragment fragment = getMainFragment();
        if (fragment instanceof BaseFragment)
            return ((BaseFragment) fragment).setFilter(query);
        return false;
    }

    /**
     * Base answer true. Overrides returning false switch off the player sheet, the route selector,
     * route callbacks and the session link for that screen.
     */
    public boolean isSheetExpanded() {
        return true;
    }

    /**
     * Opens (slideIn) or closes the queue panel. Opening first scrolls the list to the current
     * item, which needs the adapter to hold an ArrayPlayQueue. Animated, the panel fades in while,
     * with cloudAvailable false, the white queue layer and the more icon fade out; a running
     * animation is cancelled first. Otherwise the end state is written directly.
     */
    public final void setDrawerState(final boolean slideIn, boolean animate)
    {
        if (isPlayQueueVisible() == slideIn)
            return;

        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }

        // Relayout before the panel shows, so the list is measured at the sheet's current size.
        bottomSheetContent.requestLayout();
        if (slideIn)
            ((LinearLayoutManager)queueRecyclerView.getLayoutManager()).scrollToPositionWithOffset(queueAdapter.getPlayQueue().getCurrentPos(), 0);

        if (animate) {
            final ArrayList<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(playQueueContainer, "alpha", slideIn? 0.0f : 1.0f, slideIn? 1.0f : 0.0f));
            if (!cloudAvailable) {
                ValueAnimator fadeOut = ValueAnimator.ofFloat(slideIn? 1.0f : 0.0f, slideIn? 0.0f : 1.0f);
                fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Maps the animated fraction 0..1 to an alpha of 0..255. For example, 0.5
                        // rounds to 128. On slide-in this runs from 1 to 0, fading layer 1 and the
                        // artwork out while playQueueContainer fades in.
                        int alpha = Math.round((float) valueAnimator.getAnimatedValue() * 255);
                        getQueueIconLayers(BasePlayerActivity.this).getDrawable(1).setAlpha(alpha);
                        getMoreIcon(BasePlayerActivity.this).setAlpha(alpha);
                    }
                });
                animators.add(fadeOut);
            }
            animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (slideIn)
                        getPlayQueueContainer(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    else {
                        if (!isCloudAvailable(BasePlayerActivity.this))
                            getQueueIconLayers(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!slideIn)
                        getPlayQueueContainer(BasePlayerActivity.this).setVisibility(View.GONE);
                    else {
                        if (!isCloudAvailable(BasePlayerActivity.this))
                            getQueueIconLayers(BasePlayerActivity.this).getDrawable(1).setVisible(false, false);
                    }
                    setAnimatorSet(BasePlayerActivity.this, null);
                }
            });
            animatorSet.playTogether(animators);
            animatorSet.start();
        } else {
            if (!cloudAvailable) {
                queueIconLayers.getDrawable(1).setAlpha(slideIn ? 0 : 255);
                queueIconLayers.getDrawable(1).setVisible(!slideIn, false);
                moreIcon.setAlpha(slideIn ? 0 : 255);
            }
            playQueueContainer.setVisibility(slideIn ? View.VISIBLE : View.GONE);
            playQueueContainer.setAlpha(slideIn ? 1.0f : 0.0f);
        }
    }

    public boolean canShowMediaRoute() {
        return isSheetExpanded();
    }

    /**
     * Blends the two colors at fraction, paints the status bar strip with the result and returns
     * it. Example: fraction 0 gives startValue.
     */
    public int evaluateColor(float fraction, int startValue, int endValue) {
        int queueColor = (Integer) argbEvaluator.evaluate(fraction, startValue, endValue);
        setQueueMode(queueColor);
        return queueColor;
    }

    /**
     * Without a behavior, because the sheet is not in a CoordinatorLayout, a present sheet counts
     * as expanded.
     */
    public boolean isBottomSheetExpanded() {
        if (bottomSheetBehavior != null)
            return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
        return bottomSheetContent != null;
    }

    /**
     * Paints the status bar strip when it exists, or the window's status bar otherwise.
     */
    public void setQueueMode(int color) {
        if (actionBarBackground != null)
            actionBarBackground.setColor(color);
        else
            setStatusBarColor2(color);
    }

    /**
     * Results of this screen's requests. 1024 (folder grant) and 4913 (system delete prompt)
     * resend pendingDelete to message 7 on success and drop it otherwise. 1025 and 111 return from
     * sign-in, 1026 from sign-out, and 1027 from the write-settings screen, which continues a
     * pending ringtone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getApplicationContext();
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                // Takes a persistable read and write grant on the chosen tree, so the grant
                // survives restarts.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (pendingDelete != null) {
                    sendBackgroundMessageWithObject(7, pendingDelete);
                    pendingDelete = null;
                }
            } else
                pendingDelete = null;
        } else if (requestCode == 4913) {
            if (resultCode == RESULT_OK) {
                if (pendingDelete != null) {
                    sendBackgroundMessageWithObject(7, pendingDelete);
                    pendingDelete = null;
                }
            } else
                pendingDelete = null;
        } else if (requestCode == 1025) {
            // Result 3 or 4 resets the banner text. Result 4 with the Upgrade extra also opens the
            // store.
            if ((resultCode == 3) || (resultCode == 4)) {
                if (upgradeBanner != null)
                    upgradeBanner.setText(R.string.upgrade);
                if ((resultCode == 4) && (data != null) && data.getBooleanExtra("Upgrade", false))
                    navigateTo(R.id.nav_upgrade);
            }
        } else if (requestCode == 111) {
            if (resultCode == 3) {
                if (upgradeBanner != null)
                    upgradeBanner.setText(R.string.upgrade);
                Toast toast = Toast.makeText(context, R.string.cloud_playlists_enabled, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1026) {
            // Any result other than 2 reloads the current list, with a toast unless in quiet mode.
            if (resultCode != 2) {
                if (!App.quietMode) {
                    Toast toast = Toast.makeText(context, R.string.cloud_playlists_disabled, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                refreshCloudPlaylists();
            }
        } else if (requestCode == 1027) {
            // returning from the system "modify system settings" screen
            if (!Settings.System.canWrite(context)) {
                Toast toast = Toast.makeText(context, R.string.ringtone_permission_error, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (pendingItemId != null) {
                postQueueChange(pendingItemId);
                pendingItemId = null;
            }
        }
    }

    /**
     * The download listener is only attached while the screen is in front; onResume adds it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        isRewardedAdShown = true;
        DownloadService.removeListener(downloadListener);
    }

    /**
     * Finds the fab and content container, listens to the back stack, and installs an insets
     * listener that sizes the status strip, app bar, drawer and error view. It builds the route
     * selector when the sheet is used and the license checker when ads are off, and disables the
     * opening transition.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFabClicked();
                }
            });
        }

        contentView = findViewById(R.id.main_container);
        hasMainContainer = ViewAnimUtils.getStartMargin(contentView) > 0;

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        addSystemUiFlags(768);

        View windowInsetView = findViewById(R.id.nav_drawer_layout);
        if (windowInsetView == null)
            windowInsetView = findViewById(R.id.player_sheet);
        if (windowInsetView != null) {
            actionBarBackground = new BoundedColorDrawable(getThemePrimaryDarkColor());
            windowInsetView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Insets without a system window part pass through unchanged.
                    if (!insets.hasSystemWindowInsets())
                        return insets;

                    int leftInset = insets.getSystemWindowInsetLeft();
                    int rightInset = insets.getSystemWindowInsetRight();
                    int topInset = insets.getSystemWindowInsetTop();
                    int bottomInset = insets.getSystemWindowInsetBottom();
                    getActionBarBackground(BasePlayerActivity.this).setMaxHeight(topInset);
                    if (appBarLayout.getFitsSystemWindows())
                        appBarLayout.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0, topInset, 0, 0));
                    else {
                        appBarLayout.setPadding(0, topInset, 0, 0);
                        if (statusBarDummy != null) {
                            ViewAnimUtils.setLayoutHeight(statusBarDummy, topInset);
                            statusBarDummy.setBackground(getActionBarBackground(BasePlayerActivity.this));
                        } else
                            appBarLayout.setBackground(getActionBarBackground(BasePlayerActivity.this));
                    }
                    // Stored before adjustContentOffset reads statusBarInsetTop in the next step.
                    setActionBarPadding(BasePlayerActivity.this, rightInset);
                    statusBarInsetTop = topInset;
                    callAdjustContentOffset(BasePlayerActivity.this);
                    if (getNavigationView(BasePlayerActivity.this) != null)
                        getNavigationView(BasePlayerActivity.this).dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0, topInset, 0, 0));
                    if (navHeaderView != null) {
                        View signIn = navHeaderView.findViewById(R.id.signin_container);
                        View signOut = navHeaderView.findViewById(R.id.signout_container);
                        ViewAnimUtils.setTopMargin(signIn, topInset);
                        ViewAnimUtils.setTopMargin(signOut, topInset);
                    }
                    // A top padding of 0 marks an error view not yet adjusted, so the inset is
                    // added only once even though insets arrive repeatedly.
                    if ((getErrorView() != null) && (getErrorView().getPaddingTop() == 0)) {
                        getErrorView().setPadding(0, topInset, 0, 0);
                        ViewAnimUtils.setLayoutHeight(getErrorView(),
                                ViewAnimUtils.getLayoutHeight(getErrorView()) + topInset);
                    }
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    if ((layoutParams.leftMargin != leftInset) ||
                            (layoutParams.rightMargin != rightInset) ||
                            (layoutParams.bottomMargin != bottomInset)) {
                        layoutParams.leftMargin = leftInset;
                        layoutParams.rightMargin = rightInset;
                        layoutParams.bottomMargin = bottomInset;
                        v.setLayoutParams(layoutParams);
                    }

                    // Consumed here, so children see only the insets dispatched to them above.
                    return insets.consumeSystemWindowInsets();
                }
            });
            windowInsetView.requestApplyInsets();
        } else
            setStatusBarColor2(getThemePrimaryDarkColor());

        if (isSheetExpanded()) {
            mediaRouter = MediaRouter.getInstance(this);
            routeSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                    .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
        }

        if (App.adsDisabled) {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The install id stands in when the secure setting returns nothing.
            if (android_id == null)
                android_id = InstallInfo.getInstallId(context);

            cloudSession =
                    new LicenseChecker(this, new ServerManagedPolicy(this,
                            new AESObfuscator(PremiumUtils.obfuscatorSalt,
                                    getPackageName(), android_id)), PremiumUtils.licenseKey);
        }
        overridePendingTransition(0, 0);
    }

    /**
     * Inflates the base menu. The cast item stays only when canShowMediaRoute() is true, and
     * search only for subclasses implementing SearchView.OnQueryTextListener. Returns false, with
     * no menu, while finishing or without a toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isFinishing())
            return false;

        if (toolbar == null)
            return false;

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base, menu);

        if (canShowMediaRoute()) {
            mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
            mediaRouteProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
            mediaRouteProvider.setRouteSelector(routeSelector);
        } else
            menu.removeItem(R.id.media_route_menu_item);

        if (this instanceof SearchView.OnQueryTextListener) {
            searchMenuItem = menu.findItem(R.id.search_menu_item);
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                // Inset saved when the listener is created, then restored on collapse after
                // expansion set it to 0.
                private final int insetStart = toolbar.getContentInsetStartWithNavigation();
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    toolbar.setContentInsetStartWithNavigation(0);
                    // Message 23 false hides the other toolbar items while searching; collapse
                    // posts true.
                    postMessage(23, false, false);
                    if (getFilterMenuItem(BasePlayerActivity.this) != null)
                        getFilterMenuItem(BasePlayerActivity.this).setVisible(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Screens whose search must stay open veto the collapse here.
                    if (!canCollapseSearch())
                        return false;
                    toolbar.setContentInsetStartWithNavigation(insetStart);
                    postMessage(23, true, false);
                    if (getFilterMenuItem(BasePlayerActivity.this) != null)
                        getFilterMenuItem(BasePlayerActivity.this).setVisible(true);
                    return true;
                }
            });

            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
            searchView.setOnQueryTextListener(queryTextListener);

            searchView.setMaxWidth(Integer.MAX_VALUE);
        } else
            menu.removeItem(R.id.search_menu_item);

        return true;
    }

    /**
     * Detaches the queue list, clears and releases the adapter, and drops the controller callback
     * and the license checker before the base class is destroyed.
     */
    @Override
    public void onDestroy() {
        if (isSheetExpanded()) {
            if (queueRecyclerView != null) {
                itemTouchHelper.attachToRecyclerView(null);
                queueRecyclerView.stopScroll();
                queueRecyclerView.setAdapter(null);
                queueAdapter.setPlayQueue(null);
                queueAdapter.release();
            }

            if (mediaController != null)
                mediaController.unregisterCallback(controllerCallback);
        }

        if (cloudSession != null) {
            cloudSession.onDestroy();
            cloudSession = null;
        }

        super.onDestroy();
    }

    /**
     * Back closes the innermost layer first: expanded sheet, open drawer, action mode, expanded
     * search, then a stacked fragment. With nothing left the task moves to the background, or the
     * activity finishes if that fails.
     */
    @Override
    public void onBackPressed() {
        if (isBottomSheetExpanded())
            setBottomSheetExpanded(false, true);
        else if ((drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else if (actionMode != null)
            actionMode.finish();
        else if ((searchMenuItem != null) && MenuItemCompat.isActionViewExpanded(searchMenuItem))
            MenuItemCompat.collapseActionView(searchMenuItem);
        else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
            else
                moveToBackOrFinish();
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent e) {
        return super.onKeyDown(key, e);
    }

    /**
     * A new VIEW or search intent goes through message 15 to build a queue.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        Logger.debug("BasePlayerActivity", "onNewIntent: " + intent);

        sendBackgroundMessage(15);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(configuration);
    }

    public View navHeaderView = null;

    /**
     * The drawer and player views need the layout set up in onCreate. An interstitial loads only
     * when shouldShowRatingPrompt says the wait has passed, using the ad unit for radio, podcast
     * episodes or general playback.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setupDrawer();
        setupPlayerViews();

        final Context context = getApplicationContext();

        if (shouldShowRatingPrompt(context)) {
            InterstitialAd.load(this, context.getString(this instanceof RadioActivity ? R.string.ad_unit_magic_radio_interstitial
                    : this instanceof PodcastEpisodesActivity ? R.string.ad_unit_podcast_interstitial
                    : R.string.ad_unit_playback_interstitial),
                    new AdRequest.Builder().build(), adLoadCallback);
        }
    }

    /**
     * On non-classic builds at most one prompt shows per resume. Trial expired (not cancelable,
     * until marked displayed) comes first; otherwise the one-time cloud playlists sign-in prompt.
     * The rate dialog depends on shouldShowPrompt, which returns false here.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        final Context context = getApplicationContext();

        if (!App.isClassicBuild) {
            if (!PremiumUtils.hasAnySubscription(context) && PremiumUtils.isAdFillActive(context)
                    && !TrialExpiredDialog.isTrialExpired(context)) {
                final AlertDialogFragment dialog = new TrialExpiredDialog();
                dialog.setCancelable(false);
                dialog.setTitleId(R.string.trial_expired_title).setMessageId(R.string.trial_expired_cloud_message).
                        setPositiveTextId(R.string.upgrade).setNegativeTextId(R.string.enable_ads);
                dialog.show(getSupportFragmentManager(), "TrialExpiredDialog");
                return;
            }
            if (shouldPromptCloudPlaylists(context)) {
                final AlertDialogFragment dialog = new SignInDialog();
                dialog.setTitleId(R.string.cloud_playlists_prompt_title).setMessageId(R.string.cloud_playlists_prompt_message).
                        setPositiveTextId(R.string.enable).setNegativeTextId(R.string.cancel);
                dialog.show(getSupportFragmentManager(), "CloudPlaylistsDialog");
                return;
            }
        }
        if (shouldShowPrompt(context)) {
            RateAppDialog.showRateAppDialog(getSupportFragmentManager());
        }
    }

    /**
     * Tints the cast icon and the search field to the toolbar colors, then syncs search with the
     * fragment's filter. A fragment with a filter reopens search with that text; otherwise an open
     * search is collapsed.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (isFinishing()) {
            return false;
        }

        super.onPrepareOptionsMenu(menu);

        if (mediaRouteMenuItem != null) {
            View mediaRouterActionView = mediaRouteMenuItem.getActionView();
            // the route button keeps its indicator in a private field, so it is tinted through reflection
            try {
                // The route button keeps its indicator in the private field mRemoteIndicator. If
                // that field is renamed, this throws and is only logged, and the icon stays
                // untinted.
                final Field mRemoteIndicatorFieldObj = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
                mRemoteIndicatorFieldObj.setAccessible(true);
                Drawable remoteIndicatorObj = (Drawable) mRemoteIndicatorFieldObj.get(mediaRouterActionView);
                if (remoteIndicatorObj != null) {
                    mRemoteIndicatorFieldObj.set(mediaRouterActionView, tintDrawable(remoteIndicatorObj));
                }
            } catch (Exception ex) {
                Logger.error("BasePlayerActivity", "error tinting MediaRouter RemoteIndicator", ex);
            }
        }

        if (searchView != null) {
            final View searchView_plate = searchView.findViewById(R.id.search_plate);
            if (searchView_plate != null) {
                searchView_plate.setBackgroundColor(Color.TRANSPARENT);
            }
            final TextView searchView_text = (TextView) searchView.findViewById(R.id.search_src_text);
            if (searchView_text != null) {
                int color = getToolbarIconColor();
                searchView_text.setTextColor(color);
                searchView_text.setHintTextColor(color);
            }
            final ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            if (closeButton != null) {
                final Drawable closeDrawable = closeButton.getDrawable();
                if (closeDrawable != null) {
                    closeButton.setImageDrawable(tintDrawable(closeDrawable));
                }
            }
        }

        if (searchMenuItem != null) {
            collectMenuItems(menu);
            String fragmentTitle = getFragmentTitle();

            if (fragmentTitle != null) {
                // The listener is detached while the query is restored, so the restored text fires
                // no change or submit callbacks.
                searchView.setOnQueryTextListener(null);
                MenuItemCompat.expandActionView(searchMenuItem);
                searchView.setQuery(fragmentTitle, true);
                searchView.clearFocus();
                searchView.setOnQueryTextListener(queryTextListener);
            } else if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        }

        return true;
    }

    /**
     * Permission result from the previous resume. A change from denied to granted starts a library
     * scan.
     */
    public Integer lastPermissionResult = null;

    /**
     * On every resume: drawer rebuilt, banner removed for subscribers, equalizer icon updated,
     * session observed, PUI and UP_NEXT intents handled, media permission checked (scan on a new
     * grant, a one-time request otherwise), consent or rewarded-ad prompts, sleep timer reopened
     * after the alarm settings, and shortcuts updated a second later through message 28.
     */
    @Override
    public void onResume() {
        super.onResume();

        isRewardedAdShown = false;

        DownloadService.addListener(downloadListener);

        onCloudDisabled();
        Context context = getApplicationContext();
        cloudAvailable = SettingsUtils.isDarkTheme(context);

        if (upgradeBanner != null && PremiumUtils.hasAnySubscription(context)) {
            final ViewGroup parent = (ViewGroup) upgradeBanner.getParent();
            if (parent != null) {
                parent.removeView(upgradeBanner);
            }
            ViewAnimUtils.setTopOffset(navigationView.findViewById(R.id.design_navigation_view), 0);
            upgradeBanner = null;
        }

        if (equalizerButton != null) {
            equalizerButton.setImageLevel(SettingsUtils.isEqEnabled(context) ? 1 : 0);
        }

        if (isSheetExpanded()) {
            MediaSessionConnection.Companion.getInstance(this).getConnectedState().observe(this, connectionObserver);
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // The action is reset to MAIN so a later resume with the same intent does not reopen the
        // sheet. If the controller is not connected yet, the action is kept in pendingAction
        // instead.
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            intent.setAction(Intent.ACTION_MAIN);
            if (mediaController == null) {
                pendingAction = action;
            } else if (mediaController.getMetadata() != null) {
                showPlayerBar(true);
                setBottomSheetExpanded(true, false);

                final boolean openUpNext = "com.valreVel.cloudPlayer.UP_NEXT".equals(action);
                final boolean openUpNextPopup = openUpNext && playerService.getCurrentQueue() instanceof ArrayPlayQueue;

                setDrawerState(openUpNextPopup, false);
            }
        }

        final String permission = describeCurrentItem();
        final int permissionResult = checkSelfPermission(permission);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            registerSessionListener();
            if (lastPermissionResult != null && lastPermissionResult == PackageManager.PERMISSION_DENIED) {
                MediaLibraryService.scanner.requestScan(context, true);
            }
        } else if (!SettingsStore.getBoolean(context, "StoragePermissionDenied" + permissionToLabel(permission), false)) {
            if (getSupportFragmentManager().findFragmentByTag("PermissionRequestDialog") == null && !sCloudSyncEnabled) {
                sCloudSyncEnabled = true;
                requestPermissions(new String[]{ permission }, 1115788051);
            }
        }
        lastPermissionResult = permissionResult;

        // Consent comes first. Rewarded-ad prompts are only for classic builds with ads and no
        // subscription: the first offer, or the expired one.
        if (shouldRequestConsent(context)) {
            requestConsentInfo(false);
        } else if (App.isClassicBuild && !App.adsDisabled && !PremiumUtils.hasAnySubscription(context)) {
            if (PremiumUtils.shouldShowRewardedAdPrompt(context)) {
                loadRewardedAd(false);
            } else if (PremiumUtils.shouldShowRewardExpiredPrompt(context)) {
                loadRewardedAd(true);
            }
        }

        if (isPaused) {
            isPaused = false;

            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Only when the permission was granted in the settings screen; otherwise the return
            // from settings is silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                showSleepTimerDialog();
            }
        }

        sendBackgroundMessageDelayed(28, 1000L);
    }

    /**
     * Starts the position refresh and route discovery for screens with a sheet; onStop stops both.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isSheetExpanded()) {
            refreshPosition();

            if (mediaRouter != null) {
                mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                // The route already selected is synced into the service and the speed button.
                onDeviceSelected(mediaRouter.updateSelectedRoute(routeSelector));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isSheetExpanded()) {
            uiHandler.removeMessages(3);

            if (mediaRouter != null) {
                mediaRouter.removeCallback(routeCallback);
            }
        }
    }

    /**
     * Request 1115788050 came from the session's permission request: a grant resumes play, a
     * denial shows the error dialog. 1115788051 is the library request: a grant scans. A denial
     * shows a rationale dialog the first time, then asks directly; when the system will no longer
     * ask, it opens an app settings dialog and records that in preferences.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1115788050) {
            if ((permissions.length > 0) && (grantResults.length > 0)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    transportControls.play();
                } else {
                    showStoragePermissionError(false);
                }
            }
        } else if (requestCode == 1115788051) {
            if ((permissions.length > 0) && (grantResults.length > 0)) {
                final Context context = getApplicationContext();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaLibraryService.scanner.requestScan(context, true);
                } else {
                    final String permission = describeCurrentItem();
                    final boolean shouldShowRationale = shouldShowRequestPermissionRationale(permission);
                    if (!shouldShowRationale || !SettingsStore.getBoolean(context, "StoragePermissionAgain" + permissionToLabel(permission), false)) {
                        final AlertDialogFragment dialog;
                        final String message = context.getString(
                                shouldShowRationale ? R.string.storage_permission_import_info : R.string.storage_permission_import_error,
                                context.getString(R.string.app_name));

                        if (!shouldShowRationale) {
                            dialog = new BaseActivity.AppSettingsDialog();
                        } else {
                            dialog = new PermissionDialog();
                        }
                        dialog.setTitleId(R.string.storage_permission).setMessage(message).
                                setPositiveTextId(shouldShowRationale ? R.string.ok : R.string.open_settings);
                        if (!shouldShowRationale) {
                            dialog.setNegativeTextId(R.string.dismiss);
                        }
                        dialog.show(getSupportFragmentManager(), "PermissionRequestDialog");

                        SettingsStore.putBoolean(context, (shouldShowRationale ? "StoragePermissionAgain" : "StoragePermissionDenied") + permissionToLabel(permission), true);

                        // After a final denial, scanning still runs when library scanning is
                        // allowed.
                        if (!shouldShowRationale && SettingsUtils.isLibraryScanAllowed(context)) {
                            MediaLibraryService.scanner.requestScan(context, true);
                        }
                    } else {
                        requestPermissions(new String[]{permission}, 1115788051);
                    }
                }
                lastPermissionResult = grantResults[0];
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows the downloads drawer entry only while download tasks exist.
     */
    public DownloadService.QueueListenerAdapter downloadListener = new DownloadService.QueueListenerAdapter() {
        @Override
        public void onChanged() {
            if (BasePlayerActivity.getNavigationView(BasePlayerActivity.this) == null) {
                return;
            }
            BasePlayerActivity.getNavigationView(BasePlayerActivity.this).getMenu().findItem(R.id.nav_downloads)
                    .setVisible(DownloadService.getTaskCount() > 0);
        }
    };

    /**
     * Carries the deferred append of playItemIds. ids and positions give the remaining collections
     * in shuffled order, with entry 0 already playing; itemList holds their songs once resolved.
     */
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

    /**
     * Any button marks it displayed, so it appears once; button 1 starts the purchase.
     */
    public static class TrialExpiredDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(final int button) {
            final BaseActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            SettingsStore.putBoolean(activity, "TrialExpiredDisplayed", true);
            if (button == 1) {
                activity.purchaseInApp(PremiumUtils.defaultSku);
            }
        }

        public static boolean isTrialExpired(final Context context) {
            return SettingsStore.getBoolean(context, "TrialExpiredDisplayed", false);
        }
    }

    // true while the bottom sheet is being dragged or is settling
    public final boolean isBottomSheetMoving() {
        DTBottomSheetBehavior behavior = bottomSheetBehavior;
        if (behavior == null) {
            return false;
        }
        int state = behavior.getState();
        return state == BottomSheetBehavior.STATE_DRAGGING || state == BottomSheetBehavior.STATE_SETTLING;
    }

    /**
     * Does nothing before the menu was collected.
     */
    public void setMenuItemsVisible(boolean visible) {
        ArrayList list = menuItems;
        if (list == null) {
            return;
        }
        for (MenuItem item : (ArrayList<MenuItem>) list) {
            item.setVisible(visible);
        }
    }

    /**
     * The sheet counts as visible when its view is VISIBLE, which animatePlayerBar controls.
     */
    public boolean isBottomSheetVisible() {
        View view = bottomSheetContent;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Wires the drawer. It stops without a drawer layout, a navigation view, or a drawer entry for
     * this screen (getBottomInset() of 0, which also removes the view). Otherwise it creates the
     * toggle, which clears search focus and ends action modes while sliding, plus the menu and
     * header handlers, the downloaded-only switch and the upgrade banner.
     */
    public final void setupDrawer() {
        toolbar.setNavigationOnClickListener(clickListener);
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        drawerLayout = layout;
        if (layout == null) {
            return;
        }
        if ((navigationView = (NavigationView) layout.findViewById(R.id.navigation)) == null) {
            drawerLayout = null;
            return;
        }
        int navigationItemId = getBottomInset();
        if (navigationItemId == 0) {
            // this screen has no drawer entry, so the drawer is removed
            ((ViewGroup) navigationView.getParent()).removeView(navigationView);
            setNavigationEnabled(true);
            drawerLayout = null;
            navigationView = null;
            return;
        }
        navHeaderView = navigationView.getHeaderView(0);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                super.onDrawerSlide(view, slideOffset);
                if (BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this) != null
                        && MenuItemCompat.isActionViewExpanded(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this))) {
                    ((SearchView) MenuItemCompat.getActionView(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this))).clearFocus();
                }
                if (BasePlayerActivity.getActionMode(BasePlayerActivity.this) != null) {
                    BasePlayerActivity.getActionMode(BasePlayerActivity.this).finish();
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        toolbar.setNavigationOnClickListener(clickListener);
        final Context context = getApplicationContext();
        navigationView.setCheckedItem(getBottomInset());
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Tapping the downloaded-only row flips its switch; the switch's listener stores
                // the new setting.
                if (item.getItemId() == R.id.nav_downloaded_only) {
                    ((SwitchCompat) item.getActionView()).toggle();
                    BasePlayerActivity.this.onDownloadedOnlyChanged();
                } else {
                    BasePlayerActivity.callApplyTheme(BasePlayerActivity.this, item.getItemId());
                }
                return true;
            }
        });
        onCloudDisabled();
        if (navHeaderView != null) {
            navHeaderView.findViewById(R.id.signin_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasePlayerActivity.this.startSignIn();
                }
            });
            navHeaderView.findViewById(R.id.signout_click).setOnClickListener(new View.OnClickListener() {
                public final boolean onSignOutItemClick(Context itemContext, MenuItem item) {
                    if (item.getItemId() == R.id.menu_signout) {
                        BasePlayerActivity.this.startActivityForResult(new Intent(itemContext, GoogleSignOutActivity.class), 1026);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(view.getContext(),
                            ((View) view.getParent()).findViewById(R.id.signout_text));
                    // Sign-out opens GoogleSignOutActivity with request 1026, which
                    // onActivityResult answers.
                    popup.setOnMenuItemClickListener(item -> onSignOutItemClick(context, item));
                    popup.inflate(R.menu.signout);
                    popup.show();
                }
            });
        }
        SwitchCompat downloadedOnlySwitch = (SwitchCompat) navigationView.getMenu()
                .findItem(R.id.nav_downloaded_only).getActionView();
        downloadedOnlySwitch.setChecked(SettingsUtils.isDownloadedOnly(context));
        downloadedOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                SettingsUtils.setDownloadedOnly(context, isChecked);
                BasePlayerActivity.this.onDownloadedOnlyChanged();
            }
        });
        if ((upgradeBanner = (TextView) navigationView.findViewById(R.id.upgrade_banner)) != null) {
            View menuView = navigationView.findViewById(R.id.design_navigation_view);
            if (PremiumUtils.hasAnySubscription(context)) {
                ((ViewGroup) upgradeBanner.getParent()).removeView(upgradeBanner);
                ViewAnimUtils.setTopOffset(menuView, 0);
                upgradeBanner = null;
            } else {
                // The menu is pushed down by the banner's height while the banner shows.
                ViewAnimUtils.setTopOffset(menuView, upgradeBanner.getLayoutParams().height);
                upgradeBanner.setText(!App.isClassicBuild && PremiumUtils.isTrialAvailable(context)
                        ? R.string.start_free_trial : R.string.upgrade);
                upgradeBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A trial takes priority over the remote "fast_buy_enabled" flag, which
                        // takes priority over opening the upgrade screen. For the trial, the
                        // drawer is closed first and sign-in starts 250 ms later with request code
                        // 1025.
                        if (!App.isClassicBuild && PremiumUtils.isTrialAvailable(context)) {
                            BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).closeDrawer(8388611);
                            Intent intent = new Intent(context, GoogleSignInActivity.class);
                            intent.putExtra("Trial", true);
                            BasePlayerActivity.callStartActivityDelayed(BasePlayerActivity.this, intent, 1025, 250);
                        } else if (FirebaseRemoteConfig.getInstance().getBoolean("fast_buy_enabled")) {
                            BasePlayerActivity.this.purchaseInApp(PremiumUtils.defaultSku);
                        } else {
                            BasePlayerActivity.callApplyTheme(BasePlayerActivity.this, R.id.nav_upgrade);
                        }
                    }
                });
            }
        }
        // open the drawer once on first launch
        if (!SettingsStore.getBoolean(context, "DrawerDisplayed", false)) {
            // The drawer opens once on the very first launch; the stored flag keeps it closed
            // afterwards.
            SettingsStore.putBoolean(context, "DrawerDisplayed", true);
            drawerLayout.openDrawer(8388611);
        }
        drawerToggle.syncState();
        // Up arrow at start only when fragments are already stacked, e.g. after recreation.
        setNavigationEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * Screens that open on top of the current one instead of replacing it.
     */
    public final boolean isDrawerSpecialItem(int id) {
        return id == R.id.nav_settings
                || id == R.id.nav_upgrade
                || id == R.id.nav_downloads;
    }
    private static final String TAG = "BasePlayerActivity";

    /**
     * 24 hours in ms (86400000): the wait shouldShowRatingPrompt requires.
     */
    private static final long DELETE_AD_DELAY = 24 * (60 * 60 * 1000);

    /**
     * Finds and wires every sheet view once after onCreate. With no sheet in the layout it returns
     * at once. When isSheetExpanded() is false the sheet is removed and bottomSheetContent set to
     * null. The sheet swallows touches, the bar toggles the sheet, and the queue list's drag and
     * swipe edit the ArrayPlayQueue directly.
     */
    public final void setupPlayerViews() {
        final Resources resources = getResources();
        final Context context = getApplicationContext();

        bottomSheetContent = findViewById(R.id.player_sheet);
        if (null == bottomSheetContent) {
            return;
        }

        if (!isSheetExpanded()) {
            ((ViewGroup) bottomSheetContent.getParent()).removeView(bottomSheetContent);
            bottomSheetContent = null;
            return;
        }

        // Setting the outline empty also leaves the sheet without an elevation shadow.
        bottomSheetContent.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline)
            {
                // empty outline, so the sheet casts no shadow
                outline.setEmpty();
            }
        });

        final View.OnTouchListener masterTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return true; // consume all touch events
            }
        };

        bottomSheetContent.setOnTouchListener(masterTouchListener);

        ViewGroup.LayoutParams layoutParams =
                bottomSheetContent.getLayoutParams();
        if (layoutParams instanceof CoordinatorLayout.LayoutParams)
        {
            // A behavior exists only inside a CoordinatorLayout; without one the sheet cannot
            // slide or be tapped open.
            bottomSheetBehavior = DTBottomSheetBehavior.from(bottomSheetContent);

            bottomSheetBehavior.addBottomSheetCallback(sheetCallback);
        }

        playerBar = bottomSheetContent.findViewById(R.id.player_bar);

        if (null != bottomSheetBehavior) {
            playerBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int state = getBottomSheetBehavior(BasePlayerActivity.this).getState();
                    if (state == BottomSheetBehavior.STATE_COLLAPSED)
                        getBottomSheetBehavior(BasePlayerActivity.this).setState(BottomSheetBehavior.STATE_EXPANDED);
                    else if (state == BottomSheetBehavior.STATE_EXPANDED)
                    {
                        if (null != getPendingPosition(BasePlayerActivity.this))
                            return; // no collapse while a queue item is dragged or swiped
                        getBottomSheetBehavior(BasePlayerActivity.this).setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            });
        }

        barPlayPauseButton = (ImageView)
                playerBar.findViewById(R.id.npbar_play_pause);
        // Layer order matters: the white layer on top fades to uncover the black one.
        queueIconLayers = new LayerDrawable(new Drawable[]{
                ContextCompat.getDrawable(
                        context, R.drawable.ic_queue_music_black_36dp),
                ContextCompat.getDrawable(
                        context, R.drawable.ic_queue_music_white_36dp)
        });
        playPauseDrawable = new PlayPauseDrawable(resources,
                R.drawable.ic_play_pause_circle_outline_white_36dp, queueIconLayers);
        barPlayPauseButton.setImageDrawable(playPauseDrawable);
        barPlayPauseButton.setOnClickListener(controlClickListener);

        moreButton = (ImageView)
                playerBar.findViewById(R.id.npbar_more);
        moreIcon = ContextCompat.getDrawable(
                context, R.drawable.ic_more_vert_white_36dp);
        moreButton.setImageDrawable(new LayerDrawable(new Drawable[]{
                ContextCompat.getDrawable(
                        context, R.drawable.ic_more_vert_black_36dp),
                moreIcon
        }));

        moreButton.setOnClickListener(menuClickListener);

        titleView = (TextView)
                playerBar.findViewById(R.id.npbar_title);

        // Selected so a long title scrolls as a marquee.
        titleView.setSelected(true);

        artistView = (TextView)
                playerBar.findViewById(R.id.npbar_artist);

        artistView.setSelected(true);

        bufferingView = playerBar.findViewById(R.id.npbar_buffering);

        queueView = (DTSlidingQueueView)
                bottomSheetContent.findViewById(R.id.player_artwork);
        queueView.setDefaultCover(ArtworkCache.getInstance().getDefaultAlbumArtwork());
        queueView.setDataSource(queueDataSource);
        queueView.setListener(queueListener);

        ratingBar = (RatingBar) bottomSheetContent.findViewById(R.id.rating);
        if (null != ratingBar) {
            boolean showRatingBar =
                    SettingsStore.getBoolean(
                            context, "RatingVisible", true);
            View ratingLayout = (View) ratingBar.getParent();
            ratingLayout.setVisibility(showRatingBar ? View.VISIBLE : View.GONE);
            ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
        }

        titleArtistView = (TextView)
                bottomSheetContent.findViewById(R.id.title_artist);
        sheetTitleView = (TextView)
                bottomSheetContent.findViewById(R.id.title);
        sheetArtistView = (TextView)
                bottomSheetContent.findViewById(R.id.artist);

        currentTimeView = (TextView)
                bottomSheetContent.findViewById(R.id.time_current);
        durationView = (TextView)
                bottomSheetContent.findViewById(R.id.time_total);

        if (null != titleArtistView)
            titleArtistView.setSelected(true);
        if (null != sheetTitleView)
            sheetTitleView.setSelected(true);
        if (null != sheetArtistView)
            sheetArtistView.setSelected(true);

        seekBar = (DTSeekBar)
                bottomSheetContent.findViewById(R.id.time_progress);
        seekBar.setOnSeekBarChangeListener(seekListener);

        ViewGroup viewGroup = (ViewGroup)
                bottomSheetContent.findViewById(R.id.primary_controls);
        if (null != viewGroup) {
            repeatButton = (ImageView)
                    viewGroup.findViewById(R.id.button_repeat);
            replay10Button = (ImageView) viewGroup.findViewById(R.id.button_replay10);
            previousButton = (RepeatingImageButton)
                    viewGroup.findViewById(R.id.button_prev);
            playPauseButton = (ImageView)
                    viewGroup.findViewById(R.id.button_playpause);
            nextButton = (RepeatingImageButton)
                    viewGroup.findViewById(R.id.button_next);
            forward30Button = (ImageView) viewGroup.findViewById(R.id.button_forward30);
            shuffleButton = (ImageView)
                    viewGroup.findViewById(R.id.button_shuffle);
            favoriteButton = (ImageView)
                    viewGroup.findViewById(R.id.button_favorite);
            equalizerButton = (ImageView)
                    viewGroup.findViewById(R.id.button_equalizer);

            // Every child of the row shares controlClickListener, which switches on view id.
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View v = viewGroup.getChildAt(i);
                v.setOnClickListener(controlClickListener);
            }
        }

        // Starts the listener loop at child 0, so every secondary child gets the listener too.
        final int slotCount = 0;
        ViewGroup layout = (ViewGroup)
                bottomSheetContent.findViewById(R.id.secondary_controls);
        if (null != layout) {
            castButton = (MediaRouteButton) layout.findViewById(R.id.button_cast);
            if (null != castButton)
                castButton.setRouteSelector(routeSelector);

            speedButton = (ImageView) layout.findViewById(R.id.button_speed);
            if (null != speedButton) {
                // The speed drawable is shown on the speed button.
                speedDrawable = new SpeedTextDrawable(
                        speedButton.getContext(), R.dimen.speed_text_size,
                        R.color.speed_text_color);
                speedButton.setImageDrawable(speedDrawable);
            }
            shareButton = layout.findViewById(R.id.button_share);
            // favoriteButton and equalizerButton were already looked up in primary_controls. When
            // secondary_controls exists, these lookups replace them, with null if the ids are
            // missing from this group.
            favoriteButton = (ImageView) layout.findViewById(R.id.button_favorite);
            equalizerButton = (ImageView) layout.findViewById(R.id.button_equalizer);
            skipSilenceButton = (ImageView) layout.findViewById(R.id.button_skipsilence);

            View v;
            for (int i = slotCount; i < layout.getChildCount(); ++i) {
                v = layout.getChildAt(i);
                v.setOnClickListener(controlClickListener);
            }
        }

        // Queue
        playQueueContainer = bottomSheetContent.findViewById(R.id.play_queue_container);
        playQueueContainer.setOnTouchListener(masterTouchListener);

        playQueueTitle = playQueueContainer.findViewById(R.id.play_queue_title);

        queueRecyclerView = (RecyclerView)
                findViewById(R.id.play_queue_recyclerview);

        queueRecyclerView.addItemDecoration(new DividerDecoration(queueRecyclerView.getContext()));

        queueRecyclerView.setHasFixedSize(true);
        queueRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // drag up and down, swipe towards the end
        itemTouchHelper =
                new ItemTouchHelper(
                        new ItemTouchHelper.SimpleCallback(3, 32)
                        {
                            @Override
                            public void onSelectedChanged(final RecyclerView.ViewHolder
                                    viewHolder, final int actionState)
                            {
                                // A non-idle action state (drag or swipe) is stored so the bar
                                // does not collapse the sheet mid-gesture; clearView resets it.
                                if (actionState != 0)
                                {
                                    if (viewHolder instanceof DraggableHolder)
                                        ((DraggableHolder) viewHolder).onItemSelected();
                                    setPendingPosition(BasePlayerActivity.this, actionState);
                                }

                                super.onSelectedChanged(viewHolder, actionState);
                            }

                            @Override
                            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction)
                            {
                                int position = viewHolder.getAdapterPosition();
                                getQueueAdapter(BasePlayerActivity.this).getPlayQueue().removeItem(position);
                            }

                            @Override
                            public void clearView(final RecyclerView recyclerView,
                                    final RecyclerView.ViewHolder viewHolder)
                            {
                                super.clearView(recyclerView, viewHolder);
                                if (viewHolder instanceof DraggableHolder)
                                    ((DraggableHolder) viewHolder).onItemCleared();
                                setPendingPosition(BasePlayerActivity.this, null);
                            }

                            @Override
                            public boolean onMove(final RecyclerView recyclerView,
                                    final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target)
                            {
                                // Moves in the queue. Returning true lets ItemTouchHelper animate
                                // the row to its new place.
                                getQueueAdapter(BasePlayerActivity.this)
                                .getPlayQueue().moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                                return true;
                            }
                        });

        itemTouchHelper.attachToRecyclerView(queueRecyclerView);

        queueAdapter = new ArrayPlayQueue.QueueAdapter(context, new DragStartListener()
        {
            @Override
            public void onStartDrag(final RecyclerView.ViewHolder viewHolder)
            {
                getItemTouchHelper(BasePlayerActivity.this).startDrag(viewHolder);
            }
        });

        queueRecyclerView.setAdapter(queueAdapter);

        FastScroller fastScroller = (FastScroller)
                playQueueContainer.findViewById(R.id.play_queue_fast_scroller);
        fastScroller.setRecyclerView(queueRecyclerView);

        // Sheet restored as expanded: state 3 (expanded) is replayed to lock the drawer and set
        // the alphas, and the bar is shown.
        if (isBottomSheetExpanded())
        {
            sheetCallback.onStateChanged(bottomSheetContent, 3);
            showPlayerBar(true);
        }
    }

    public final boolean isPlayQueueVisible() {
        return null != playQueueContainer &&
                playQueueContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Decides whether the interstitial may load. Never for premium users; on classic builds only
     * on radio and podcast episode screens; on other builds not for subscribers except on radio.
     * Then the per-screen timestamp: the first call stores now and returns false, later calls
     * return true once more than 24 hours have passed. A shown ad restarts the wait.
     */
    public final boolean shouldShowRatingPrompt(Context c) {
        if (PremiumUtils.isPremium(c))
            return false;
        if (App.isClassicBuild) {
            if (!(this instanceof RadioActivity) &&
                    !(this instanceof PodcastEpisodesActivity))
                return false;
        } else {
            if (PremiumUtils.isSubscriber(c)
                    && !(this instanceof RadioActivity))
                return false;
        }

        final String settingsInterstitialCounts =
                getInterstitialPrefKey();

        long startTime = SettingsStore.getLong(
                c, settingsInterstitialCounts, 0L);
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            SettingsStore.putLong(c, settingsInterstitialCounts, startTime);
        }

        // Example: stored at t, checked at t plus 86400001 ms returns true.
        return System.currentTimeMillis() - startTime > DELETE_AD_DELAY;

    }

    /**
     * Submitting only drops focus; the filtering already happened while typing.
     */
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    /**
     * Toolbar navigation tap: toggles the drawer while the hamburger shows, else pops a fragment,
     * else navigates up to the parent activity.
     */
    public final void handleBackPress(final View view)
    {
        if (null != drawerToggle && drawerToggle.isDrawerIndicatorEnabled()) {
            if (drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START);
            else
                drawerLayout.openDrawer(Gravity.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                getSupportFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                Logger.error(TAG, "error popping stack", e);
            }
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }


    /**
     * True only on Android 13 and later when notifications are not granted and no rationale is
     * due.
     */
    public boolean needsNotificationPermission()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return false;
        if (checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (shouldShowRequestPermissionRationale(
                android.Manifest.permission.POST_NOTIFICATIONS))
            return false;
        return true;
    }


    /**
     * Reward-expired offer. Any outcome marks it prompted; button 0 shows the rewarded ad and
     * button 1 purchases.
     */
    public static class OfflineModeDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity base = (BasePlayerActivity) getActivity();
            if (base == null)
                return;

            PremiumUtils.markRewardExpiredPrompted(base);

            switch (which) {
                case 0:
                    BasePlayerActivity.onDeleteConfirmed(base);
                    break;
                case 1:
                    base.purchaseInApp(PremiumUtils.defaultSku);
                    break;
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity base = (BasePlayerActivity) getActivity();
            if (base != null) {
                PremiumUtils.markRewardExpiredPrompted(base);
            }
        }

    }

    /**
     * Rewarded-ad offer. Any outcome marks it prompted; button 1 shows the ad.
     */
    public static class ChoiceDialogFragment extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity base = (BasePlayerActivity) getActivity();
            if (base == null)
                return;

            PremiumUtils.markRewardedAdPrompted(base);

            switch (which) {
                case 1:
                    BasePlayerActivity.onDeleteConfirmed(base);
                    break;
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity base = (BasePlayerActivity) getActivity();
            if (base != null) {
                PremiumUtils.markRewardedAdPrompted(base);
            }
        }
    }

    /**
     * Holds the case for each message code this class posts. Unknown codes go to the base class.
     */
    @Override
    public boolean handleUiMessage(Message msg) {
        boolean ret = true;
        Context appCtx = getApplicationContext();
        String unknownName = "<unknown>";
        switch (msg.what) {
            case 1:
                navigateTo(msg.arg1);
                break;

            case 2:
                // Shown only while collapsed, since the expanded sheet does not show the artist
                // line.
                if (!isBottomSheetExpanded()) {
                    artistView.setVisibility(View.GONE);
                    bufferingView.setVisibility(View.VISIBLE);
                }
                break;

            case 3:
                refreshPosition();
                break;

            case 4:
                loadArtwork((MediaItem) msg.obj, msg.arg1);
                break;

            case 5:
                animatePlayerBar(msg.arg1 == 1, msg.arg2 == 1);
                break;

            case 6: {
                // Two passes. The first (arg1 0) fills mediaIds, where songs and videos are their
                // own ids, and the source types. It then reposts with arg1 1 to show the dialog. A
                // song with an unknown source type ends the request without a dialog.
                if (msg.arg1 == 1) {
                    performDelete((DeleteInfo) msg.obj);
                    break;
                }
                DeleteInfo deleteInfo = (DeleteInfo) msg.obj;
                if (NGMediaStore.Media.contentUri.equals(deleteInfo.getUri()) ||
                        NGMediaStore.Video.contentUri.equals(deleteInfo.getUri())) {
                    deleteInfo.mediaIds = deleteInfo.itemIds;
                }
                else {
                    deleteInfo.mediaIds = getMediaIds(deleteInfo.getUri(), deleteInfo.itemIds);
                }

                if (deleteInfo.mediaIds == null) {
                    break;
                }

                // hand the resolved ids back as the same message with arg1 = 1
                if (resolveSourceTypes(appCtx, deleteInfo)) {
                    uiHandler.removeMessages(6);
                    Message deleteMessage = uiHandler.obtainMessage(6);
                    Pair<WeakReference<BasePlayerActivity>, DeleteInfo> messageObj = new Pair<>(new WeakReference<BasePlayerActivity>(this), deleteInfo);
                    deleteMessage.obj = messageObj;
                    deleteMessage.arg1 = 1;
                    uiHandler.sendMessage(deleteMessage);
                }
                break;
            }

            case 7:
                deleteMedia((DeleteInfo) msg.obj);
                break;

            // A media uri goes straight to handleMediaCommand. Any other uri is resolved to song
            // ids and reposted as message 8 with the media uri and the same command in arg1.
            case 8: {
                Pair pair = (Pair) msg.obj;
                Uri uri = NGMediaStore.Media.contentUri;

                if (uri.equals(pair.first)) {
                    handleMediaCommand((Uri) pair.first, (Long[]) pair.second, msg.arg1);
                    break;
                }

                Long[] mediaIds = getMediaIds((Uri) pair.first, (Long[]) pair.second);
                Pair<Uri, Long[]> mediaPair = new Pair<>(uri, mediaIds);
                uiHandler.removeMessages(8);
                Message getUpdatePlaylistMessage = uiHandler.obtainMessage(8);
                Pair<WeakReference<BasePlayerActivity>, Pair<Uri, Long[]>> messageObj = new Pair<>(new WeakReference<BasePlayerActivity>(this), mediaPair);
                getUpdatePlaylistMessage.obj = messageObj;
                getUpdatePlaylistMessage.arg1 = msg.arg1;
                uiHandler.sendMessage(getUpdatePlaylistMessage);
                break;
            }

            // Toast per outcome: songs added, empty playlist created, adding failed (count 0 with
            // songs), or creation failed (negative count).
            case 9: {
                Pair pair = (Pair) msg.obj;
                int count = MediaStoreHelper.createPlaylist(appCtx, (String) pair.first, (Object[]) pair.second);
                String text;
                if (count > 0) {
                    text = getString(R.string.added_to_playlist,
                            String.format(getResources().getQuantityString(R.plurals.Nsongs, count), count),
                            pair.first);
                }
                else if (count == 0) {
                    if (pair.second == null) {
                        text = getString(R.string.created_new_playlist, pair.first);
                    }
                    else {
                        text = getString(R.string.error_adding_to_playlist, pair.first);
                    }
                }
                else {
                    text = getString(R.string.error_creating_playlist, pair.first);
                }
                if (text != null) {
                    Toast toast = Toast.makeText(appCtx, text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                App.logEvent(appCtx, "dt_playlist_created");
                break;
            }

            // The first pass queries normal playlists as an id-to-name map ordered by name; the
            // second (arg1 1) shows the picker.
            case 10: {
                if (msg.arg1 == 1) {
                    Pair listToAppendPair = (Pair) msg.obj;
                    showAddToPlaylistDialog((HashMap) listToAppendPair.first, (Long[]) listToAppendPair.second);
                    break;
                }
                Long[] itemIds = (Long[]) msg.obj;
                HashMap playlists =
                        QueryIds.queryMap(appCtx, NGMediaStore.Collection2.contentUri,
                                "Name",
                                "Type=?",
                                new String[]{String.valueOf(NGMediaStore.PlaylistType.Normal.getValue())},
                                "SortName COLLATE UNICODE");

                uiHandler.removeMessages(10);
                Message listMsg = uiHandler.obtainMessage(10);
                Pair pair2 = new Pair<>(playlists, itemIds);
                Pair<WeakReference<BasePlayerActivity>, Pair> messageObj2 = new Pair<>(new WeakReference<BasePlayerActivity>(this), pair2);
                listMsg.obj = messageObj2;
                listMsg.arg1 = 1;
                uiHandler.sendMessage(listMsg);
                break;
            }

            // objArray holds the playlist id, its name and the songs, in that order.
            case 11: {
                Object[] objArray = (Object[]) msg.obj;
                Long playlistId = (Long) objArray[0];
                Long[] mediaList = (Long[]) objArray[2];
                String playlistName = (String) objArray[1];
                int count = MediaStoreHelper.addToPlaylist(appCtx, playlistId, mediaList);
                Toast toast = Toast.makeText(appCtx,
                        count > 0?
                            getString(R.string.added_to_playlist,
                                    String.format(getResources().getQuantityString(R.plurals.Nsongs, count), count),
                                    playlistName):
                            getString(R.string.error_adding_to_playlist, playlistName),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Bundle bundle = new Bundle();
                bundle.putLong("value", mediaList.length);
                App.logEventWithParams(appCtx, "dt_playlist_songs_added", bundle);
                break;
            }

            case 12: {
                boolean success;
                Object toSet = msg.obj;
                if (toSet instanceof Long) {
                    success = MediaStoreHelper.setRingtone(appCtx, ((Long) toSet).longValue());
                }
                else if (toSet instanceof MediaItem){
                    success = MediaStoreHelper.setRingtoneForItem(appCtx, (MediaItem) toSet);
                }
                else {
                    success = false;
                }

                Toast toast = Toast.makeText(appCtx, success? R.string.ringtone_success: R.string.ringtone_error,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                App.logEvent(appCtx, "dt_ringtone_set");
                break;
            }

            // Browse artist. Metadata (first pass) looks up the artist id by name, with a missing
            // name searched as '<unknown>'. A match posts (id, name) back, which opens the artist;
            // no match does nothing.
            case 13: {
                Object toActivateObj = msg.obj;
                if (toActivateObj instanceof MediaMetadataCompat) {
                    String artistName = unknownName;
                    String metaArtist = ((MediaMetadataCompat) toActivateObj).getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    if (metaArtist != null)
                        artistName = metaArtist;
                    long artistId = QueryIds.queryLong(appCtx, NGMediaStore.Artists.artistsUri,
                            "_id", "ArtistName=?",
                            new String[]{artistName}, null, -1L);
                    if (artistId != -1L) {
                        postPlaybackChange(new Pair<>(artistId, artistName));
                    }
                    break;
                }
                Pair pX = (Pair) toActivateObj;
                openArtist((Long) pX.first, (String) pX.second);
                break;
            }

            // Browse album, the same way, by album name and album artist, each '<unknown>' when
            // missing.
            case 14: {
                Object toActivateObj = msg.obj;
                if (toActivateObj instanceof MediaMetadataCompat) {
                    MediaMetadataCompat metaData = (MediaMetadataCompat) toActivateObj;
                    String toAcquire = metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    String artist = metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                    if (toAcquire == null)
                        toAcquire = "<unknown>";
                    String artistToUse = artist != null ? artist : unknownName;

                    long collectionId = QueryIds.queryLong(appCtx, NGMediaStore.Albums.contentUri,
                            "_id",
                            "AlbumName=? AND ArtistName=?",
                            new String[]{toAcquire, artistToUse}, null, -1L);
                    if (collectionId != -1L) {
                        postMetadataChange(new Pair<>(collectionId, toAcquire));
                    }
                    break;
                }
                Pair pX = (Pair) toActivateObj;
                openAlbum((Long) pX.first, (String) pX.second, null);
                break;
            }

            case 15: {
                PlayQueue playQueue = getPlayQueueFromIntent();
                if (playQueue != null) {
                    sendQueueUpdate(playQueue, true);
                }
                break;
            }

            case 16: {
                int requestCode = msg.arg2;
                if (requestCode != 0) {
                    startActivityForResult((Intent) msg.obj, requestCode);
                }
                else {
                    startActivity((Intent) msg.obj);
                }
                if (msg.arg1 == 1) {
                    finish();
                }
                break;
            }

            case 17: {
                QueueSnapshot queueSnapshot = (QueueSnapshot) msg.obj;
                if (queueSnapshot.itemList != null) {
                    queueSnapshot.queue.appendItems(queueSnapshot.itemList, NGMediaStore.Domain.class);
                }
                else {
                    queueSnapshot.itemList = new ArrayList<>();
                    // Starts at 1: position 0 of the shuffled order already started the queue.
                    for (int i=1;i< queueSnapshot.ids.length;i++) {
                        long itemId = queueSnapshot.ids[queueSnapshot.positions[i]];
                        ArrayList list = MediaStoreHelper.getMediaIds(appCtx, itemId, queueSnapshot.uri);
                        if (list == null) {
                            Logger.error("BasePlayerActivity", "error getting mediaIds for itemId=" + itemId);
                        }
                        else {
                            queueSnapshot.itemList.addAll(list);
                        }
                    }

                    // When nothing resolved, nothing is appended.
                    if (queueSnapshot.itemList.size() > 0) {
                        postPendingOperation(queueSnapshot);
                    }
                }
                break;
            }

            case 18: {
                Pair errorPair = (Pair) msg.obj;
                int errorTypeUI = msg.arg1;
                MediaStoreHelper.updateItems(appCtx, (Uri) errorPair.first, (Long[]) errorPair.second, errorTypeUI == 1);
                break;
            }

            // Save queue: the queue's library ids come back as Long[], which opens the new
            // playlist dialog with them.
            case 19: {
                Object obj = msg.obj;
                if (obj instanceof ArrayPlayQueue) {
                    ArrayPlayQueue queue = (ArrayPlayQueue) obj;
                    Object[] itemIds3 = queue.getItemIdsForDomain(NGMediaStore.Domain.class);
                    if (itemIds3 != null && itemIds3.length > 0) {
                        // parse from Object to Long
                        Long[] itemIds4 = new Long[itemIds3.length];
                        for (int i = 0; i < itemIds3.length; i++) {
                            itemIds4[i] = (Long)itemIds3[i];
                        }
                        postMessage(19, itemIds4, false);
                    }
                }
                else if (obj instanceof Long[]) {
                    showNewPlaylistDialog((Long[]) obj);
                }
                break;
            }

            case 20:
                if (actionMode != null) {
                    actionMode.finish();
                }
                break;

            // Ban folder: mark the folder banned, delete its row, then delete its songs in one
            // batch; a batch failure is only logged.
            case 21: {
                long folderIdForBan = (Long) msg.obj;
                MediaStoreHelper.banFolder(appCtx, folderIdForBan);

                ContentResolver cr = appCtx.getContentResolver();
                cr.delete(NGMediaStore.Folders.getItemUri(folderIdForBan), null, null);

                ArrayList<Long> itemIds2 = MediaStoreHelper.getMediaIds(appCtx, folderIdForBan, NGMediaStore.Folders.contentUri);
                if (itemIds2 != null && itemIds2.size() > 0) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    for (Long id : itemIds2) {
                        operations.add(ContentProviderOperation.newDelete(NGMediaStore.Media.getItemUri(id.longValue())).build());
                    }

                    try {
                        cr.applyBatch(NGMediaStore.authority, operations);
                    }
                    catch (Exception ex) {
                        Logger.error("BasePlayerActivity", "ban folder applyBatch error", ex);
                    }
                }

                break;
            }

            case 22:
                setStatusBarScrim((Integer) msg.obj);
                break;

            case 23:
                setMenuItemsVisible((Boolean) msg.obj);
                break;

            case 24:
                showLicenseErrorDialog();
                break;

            case 25:
                playQueue((PlayQueue) msg.obj, msg.arg1 == 1);
                break;

            case 26: {
                ItemRef item = (ItemRef) msg.obj;
                MediaStoreHelper.updateItemName(appCtx, item.uri, item.id, item.name);
                break;
            }

            case 27: {
                Object[] objArray2 = (Object[]) msg.obj;
                requestDelete((DeleteInfo) objArray2[0], (ArrayList) objArray2[1]);
                break;
            }

            case 28:
                updateShortcuts();
                break;

            default:
                ret = super.handleUiMessage(msg);
        }
        return ret;
    }

    /**
     * Loads a rewarded ad and, once loaded, offers it. The expired form offers upgrade or watching
     * the ad; the other offers trying for free.
     */
    public final void loadRewardedAd(final boolean expired) {
        rewardedAd = null;
        RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
            public void onRewardedAdReady(RewardedAd loadedAd) {
                BasePlayerActivity.setRewardedAd(BasePlayerActivity.this, loadedAd);
                if (expired) {
                    AlertDialogFragment dialog = new OfflineModeDialog();
                    dialog.setMessageId(R.string.reward_expired)
                            .setPositiveTextId(R.string.upgrade)
                            .setNegativeTextId(R.string.watch_ad);
                    dialog.show(BasePlayerActivity.this.getSupportFragmentManager(), "RewardExpiredDialog");
                }
                else {
                    AlertDialogFragment dialog = new ChoiceDialogFragment();
                    dialog.setMessageId(R.string.rewarded_ad_message)
                            .setPositiveTextId(R.string.try_for_free);
                    dialog.show(BasePlayerActivity.this.getSupportFragmentManager(), "RewardedAdDialog");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                Logger.error("BasePlayerActivity", "rewarded ad error: " + errorCode);
            }

            @Override
            public void onAdLoaded(RewardedAd loadedAd) {
                onRewardedAdReady(loadedAd);
            }
        };

        String adUnitId = "";
        RewardedAd.load(this, adUnitId, new AdRequest.Builder().build(), callback);
    }

    /**
     * Yes only once, and only with no signed-in user. Answering yes stores the prompted flag.
     */
    public final boolean shouldPromptCloudPlaylists(Context appCtx) {
        Object user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            return false;
        }

        boolean prompted = SettingsStore.getBoolean(appCtx, CLOUD_PLAYLISTS_PROMPTED_KEY,false);
        if (!prompted) {
            SettingsStore.putBoolean(appCtx, CLOUD_PLAYLISTS_PROMPTED_KEY, true);
            return true;
        }

        return false;
    }

    public final boolean shouldShowPrompt(Context context) {
        return false;
    }

    /**
     * With no playlists it goes straight to creating one. Otherwise ids and names fill parallel
     * arrays in the map's iteration order, so the picked index finds the same id in
     * AddToPlaylistDialog.
     */
    public void showAddToPlaylistDialog(HashMap<Long, String> playlists, Long[] itemIds) {
        if (playlists == null || playlists.size() == 0) {
            // create new playlist
            showNewPlaylistDialog(itemIds);
        }
        else {
            int len = playlists.size();
            Long[] playlistIds = new Long[len];
            String[] playlistNames = new String[len];
            int i = 0;
            for(Long key: playlists.keySet()) {
                playlistIds[i] = key;
                playlistNames[i] = playlists.get(key);
                i++;
            }

            AddToPlaylistDialog dialog = new AddToPlaylistDialog();
            Bundle b = new Bundle();
            b.putSerializable("itemIds", itemIds);
            b.putSerializable("playlistIds", playlistIds);
            dialog.setArguments(b);
            dialog.setTitleId(R.string.add_to_playlist)
                    .setItems(playlistNames)
                    .setPositiveTextId(R.string.new_playlist)
                    .setNegativeTextId(R.string.cancel);
            dialog.show(getSupportFragmentManager(), "AddToPlaylistDialog");
        }
    }

    /**
     * Message 11 adds the songs to the playlist and toasts the result.
     */
    public void addItemsToPlaylist(long playlistId, String playlistName, Long[] itemIds) {
        // if active, also close actionmode
        if (actionMode != null) {
            actionMode.finish();
        }

        workerHandler.removeMessages(11);
        Message msg = workerHandler.obtainMessage(11);
        Object[] pair = new Object[3];
        pair[0] = playlistId;
        pair[1] = playlistName;
        pair[2] = itemIds;
        Pair<WeakReference<BasePlayerActivity>, Object[]> messageObj = new Pair<>(new WeakReference<BasePlayerActivity>(this), pair);
        msg.obj = messageObj;
        workerHandler.sendMessage(msg);
    }

    /**
     * AuthDialog's positive button sends the entered code to submitPin; cancel unselects the
     * route.
     */
    public final void showAirPlayCodeDialog(MediaRouter.RouteInfo selectedDevice, boolean wrongCode) {
        AlertDialogFragment authDialog = new AuthDialog().setTitleId(R.string.airplay_code)
                .setCustomView(R.layout.dialog_pincode)
                .setNegativeTextId(R.string.cancel);
        if (wrongCode) {
            authDialog.setMessageId(R.string.incorrect_code)
                    .setMessageColor(Color.RED);
        }
        else {
            authDialog.setMessage(getApplicationContext().getString(R.string.airplay_code_message, selectedDevice.getName()));
        }
        authDialog.show(getSupportFragmentManager(), "AirPlayCodeDialog");
    }

    /**
     * First unselects the route, then shows the device name and the error message.
     */
    public final void showAirPlayError(MediaRouter.RouteInfo selectedDevice,
                             Throwable error) {
        mediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
        Context appCtx = getApplicationContext();
        AlertDialogFragment alert = new AlertDialogFragment();
        alert.setTitleId(R.string.airplay_error)
                .setMessage(appCtx.getString(R.string.airplay_error_message,
                        selectedDevice.getName(), error.getMessage()))
                .setPositiveTextId(R.string.ok)
                .show(getSupportFragmentManager(), "AirPlayErrorDialog");
    }
    /**
     * Set when the controller connects with metadata present; cleared on disconnect.
     */
    public boolean controllerConnected = false;
    public final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return BasePlayerActivity.this.onQueryTextChange(query);
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return BasePlayerActivity.this.onQueryTextSubmit(query);
        }
    };
    /**
     * The item the player option sheet was opened for. onMenuItemSelected falls back to the
     * playing item when this is null and clears it afterwards.
     */
    public MediaItem menuMediaItem;

    /**
     * Second chance for files the app could not delete. With content uris, the system delete
     * prompt (request 4913) asks the user; without them, the user is asked to grant the folder
     * through the tree picker (1024). Either way pendingDelete holds the request for
     * onActivityResult.
     */
    public final void requestDelete(DeleteInfo deleteInfo, ArrayList<Uri> uriList) {
        if (!uriList.isEmpty()) {
            this.pendingDelete = deleteInfo;
            try {
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), uriList);
                this.startIntentSenderForResult(pendingIntent.getIntentSender(), 4913, null, 0, 0, 0);
            } catch (Exception e) {
                Logger.e("BasePlayerActivity", "error launching delete request", e);
                this.pendingDelete = null;
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("deleteInfo", deleteInfo);
            AlertDialogFragment f = new FolderPickerDialog();
            f.setArguments(bundle);
            f.setTitleId(R.string.permission_required)
                    .setMessageId(R.string.delete_permission_message)
                    .setPositiveTextId(R.string.browse)
                    .setNegativeTextId(R.string.cancel);
            f.show(this.getSupportFragmentManager(), "DeletePermissionDialog");
        }
    }

    /**
     * Handles both option sheets, told apart by menu resource. The player sheet acts on
     * menuMediaItem; the item sheet acts on the id and uri stored in its bundle. Other menus
     * return false.
     */
    @Override
    public boolean onMenuItemSelected(MenuBottomSheetDialog menu, MenuItem item) {
        Context context = this.getApplicationContext();
        int id = menu.getMenuResId();
        if (id == R.menu.player) {
            MediaItem mediaItem = this.menuMediaItem != null ? this.menuMediaItem : this.playerService.getCurrentMediaItem();
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.menu_add_to_playlist:
                case R.id.menu_set_as_ringtone:
                    // Only library items reach these, since other domains had them removed from
                    // the sheet.
                    this.handleMediaCommand(NGMediaStore.Media.contentUri, new Long[]{(Long) mediaItem.getId()}, itemId);
                    break;
                case R.id.menu_browse_album:
                    this.postMetadataChange(mediaItem.getMetadata());
                    break;
                case R.id.menu_browse_artist:
                    this.postPlaybackChange(mediaItem.getMetadata());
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
            this.menuMediaItem = null;
        } else if (id == R.menu.item_option) {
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
                // Play commands for songs and videos stop here when data use is blocked and the
                // flags do not skip the check.
                case R.id.menu_play_audio_only:
                    // Audio and video items only proceed when playback is allowed for their flags
                    if ((NGMediaStore.Media.contentUri.equals(contentUri) || NGMediaStore.Video.contentUri.equals(contentUri))
                            && !this.checkPlaybackDataUse(flags)) {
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
                case R.id.menu_create_shortcut: {
                    // The artwork path is read once. The observer removes itself on the first
                    // value and pins a shortcut with that artwork or a list icon. The cached
                    // bitmap is unpinned afterwards even if pinning throws.
                    final LiveData liveData = MediaDatabase.getInstance(context).getCollectionDao()
                            .getPlaylistArtworkPath(itemId);
                    liveData.observe(this, new Observer() {
                        public void createShortcut(final String artworkUri) {
                            liveData.removeObserver(this);
                            ArtworkCache.CachedArtwork resource = null;
                            if (artworkUri != null) {
                                String artId = "file://" + artworkUri;
                                resource = ArtworkCache.getInstance().getCachedForUri(artId, 0);
                            }
                            try {
                                IconCompat icon;
                                if (resource != null) {
                                    icon = IconCompat.createWithBitmap(resource.getBitmap());
                                } else {
                                    icon = IconCompat.createWithResource(context, R.drawable.ic_format_list_numbered_24dp);
                                }
                                Intent shortcutIntent = new Intent(context, PlaylistsActivity.class);
                                shortcutIntent.setAction(Intent.ACTION_MAIN);
                                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PlaylistsActivity.Companion companion = PlaylistsActivity.Companion;
                                shortcutIntent.putExtra(companion.getPlaylistIdKey(), itemId);
                                shortcutIntent.putExtra(companion.getPlaylistNameKey(), title);

                                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(
                                        context,
                                        String.format("Playlist-%d", itemId))
                                        .setShortLabel(title)
                                        .setIntent(shortcutIntent)
                                        .setIcon(icon)
                                        .build();
                                ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
                            } finally {
                                if (resource != null) {
                                    resource.setPinned(false);
                                }
                            }
                        }

                        @Override
                        public void onChanged(Object value) {
                            this.createShortcut((String) value);
                        }
                    });
                    break;
                }
                case R.id.menu_delete:
                case R.id.menu_remove:
                    this.deleteSelection(contentUri, itemIds, item.getItemId() == R.id.menu_remove);
                    break;
                case R.id.menu_keep_offline:
                    // The checked state flips. Unchecked becomes keep-offline, with a toast saying
                    // whether downloading starts now or later; checked becomes not offline,
                    // without a toast.
                    boolean isChecked2 = item.isChecked();
                    boolean offline = !isChecked2;
                    if (!isChecked2) {
                        Toast toast2;
                        if (!DownloadPolicy.isDownloadAllowed(context)) {
                            toast2 = Toast.makeText(context, R.string.keep_offline_postponed, Toast.LENGTH_LONG);
                        } else {
                            toast2 = Toast.makeText(context, R.string.downloading_dotdotdot, Toast.LENGTH_SHORT);
                        }
                        toast2.setGravity(Gravity.CENTER, 0, 0);
                        toast2.show();
                    }
                    this.sendUriSelection(contentUri, itemIds, offline);
                    break;
                case R.id.menu_rename:
                    this.showRenameDialog(contentUri, itemId, title);
                    break;
                case R.id.menu_view_songs:
                    onItemPlayRequested(contentUri, itemId, title);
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
     * Pairs the selected route with the entered code; the result arrives on the main thread. An
     * auth-required failure asks for the code again, marked wrong; other failures show the error.
     */
    public void submitPin(String pin) {
        final MediaRouter.RouteInfo session = mediaRouter.getSelectedRoute();

        Futures.addCallback(((PermissionStore) session.getProvider().getProviderInstance()).pairWithPin(session, pin),
                new FutureCallback<Void>() {
                    public void handleSuccess(Void ignored) {
                        callOnDeviceSelected(BasePlayerActivity.this, session);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        if (ex instanceof RTSPClient.AuthRequiredException) {
                            callShowAirPlayCodeDialog(BasePlayerActivity.this, session, true);
                        } else {
                            Logger.e("BasePlayerActivity", "t4 error", ex);
                            callShowAirPlayError(BasePlayerActivity.this, session, ex);
                        }
                    }

                    @Override
                    public void onSuccess(Void result) {
                        this.handleSuccess(result);
                    }

                }, TaskExecutors.MAIN_THREAD);
    }

    /**
     * Shown by message 24. OpenStoreDialog opens the store page, falling back to the web page.
     */
    public final void showLicenseErrorDialog() {
        AlertDialogFragment f = new OpenStoreDialog();
        f.setTitleId(R.string.license_error_title)
                .setMessageId(R.string.license_error_message)
                .setPositiveTextId(R.string.open_play_store)
                .setNegativeTextId(R.string.dismiss);
        f.show(this.getSupportFragmentManager(), "LicenseErrorDialog");
    }

    public void moveToBackOrFinish() {
        if (!moveTaskToBack(false)) {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing without a loaded ad. Earning the reward grants it, starts a sync when sync is
     * enabled, processes artwork when that access is granted, and shows a toast.
     */
    public final void showRewardedAd() {
        RewardedAd rewardedAd = this.rewardedAd;
        if (rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    Logger.d("BasePlayerActivity",
                            "onUserEarnedReward: type=" + reward.getType() + ", amount=" + reward.getAmount());
                    Context applicationContext = BasePlayerActivity.this.getApplicationContext();
                    PremiumUtils.grantReward(applicationContext);
                    if (DownloadPolicy.isSyncEnabled(applicationContext)) {
                        SyncService.requestSync(applicationContext);
                    }
                    if (PremiumUtils.hasArtworkAccess(applicationContext)) {
                        ArtworkService.Companion.processAlbumsAndArtists(applicationContext);
                    }
                    Toast toast = Toast.makeText(applicationContext, R.string.reward_unlocked, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }

    /**
     * Starts sign-in with request 111; a result of 3 shows the cloud playlists enabled toast.
     */
    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Intent intent = new Intent(activity.getApplicationContext(), GoogleSignInActivity.class);
            activity.startActivityForResult(intent, 111);
        }
    }

    /**
     * Any outcome marks the prompt displayed. Button 0 opens the store page, and marks the app
     * rated when eligible; button 1 opens feedback.
     */
    public static class RateAppDialog extends AlertDialogFragment {
        public static void showRateAppDialog(FragmentManager fm) {
            AlertDialogFragment f = new RateAppDialog();
            f.setCustomView(R.layout.dialog_rateapp)
                    .setTitleId(R.string.rateapp_title);
            f.show(fm, "RateAppDialog");
        }

        @Override
        public void onButtonClicked(int which) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            Context applicationContext = activity.getApplicationContext();
            SettingsStore.putBoolean(applicationContext, "RatePromptDisplayed", true);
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
            FragmentActivity activity = getActivity();
            if (activity != null) {
                SettingsStore.putBoolean(activity, "RatePromptDisplayed", true);
            }
        }
    }

    /**
     * The negative button behaves like cancel and unselects the route.
     */
    public static class AuthDialog extends AlertDialogFragment {
        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                activity.mediaRouter.unselect(MediaRouter.UNSELECT_REASON_UNKNOWN);
            }
        }

        @Override
        public void onNegativeClicked() {
            this.onCancelled();
        }

        @Override
        public void onPositiveClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.submitPin(getText());
        }
    }

    /**
     * After the rationale is accepted, asks again with the library request code.
     */
    public static class PermissionDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            String permission = callDescribeCurrentItem(activity);
            activity.requestPermissions(new String[]{permission}, 1115788051);
        }
    }

    /**
     * The folder id defaults to -1 when the argument is absent.
     */
    public static class BanFolderDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            final BaseActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            long itemId = getArguments().getLong("FolderId", -1L);
            activity.postMessage(21, itemId, true);
        }
    }

    /**
     * Remembers the checkbox as the next default and passes the request on.
     */
    public static class DeleteFromCloudDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Context context = activity.getApplicationContext();
            boolean deleteFromCloud = isCheckboxChecked();
            SettingsStore.putBoolean(context, "DeleteFromCloud", deleteFromCloud);

            Bundle args = getArguments();
            DeleteInfo deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = deleteFromCloud;
            activity.confirmDelete(deleteInfo);
        }
    }

    /**
     * Holds the request in pendingDelete and asks for a folder tree; request 1024 resends it once
     * access is granted.
     */
    public static class FolderPickerDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            DeleteInfo deleteInfo = (DeleteInfo) args.getSerializable("deleteInfo");
            BasePlayerActivity.setPendingDelete(activity, deleteInfo);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, 1024);
        }
    }

    /**
     * which indexes both the names and the parallel ids. The positive button creates a new
     * playlist instead.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onItemClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            String[] items = getItems();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            Long[] playlistIds = (Long[]) args.getSerializable("playlistIds");
            activity.addItemsToPlaylist(playlistIds[which], items[which], itemIds);
        }

        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            activity.showNewPlaylistDialog(itemIds);
        }
    }

    public static class NewPlaylistDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            Bundle args = getArguments();
            Long[] itemIds = (Long[]) args.getSerializable("itemIds");
            BasePlayerActivity.createPlaylist(activity, getText(), itemIds);
        }
    }

    /**
     * Settings opens on top without finishing this screen.
     */
    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            BasePlayerActivity.openMenuItem(activity, R.id.nav_settings);
        }
    }

    /**
     * Tries the market scheme first; without an app for it, opens the web page.
     */
    public static class OpenStoreDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            final Context activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            String packageName = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    /**
     * Button 0 loads and offers the ad, button 1 purchases; every outcome marks it prompted.
     */
    public static class RewardedAdDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            PremiumUtils.markRewardedAdPrompted(activity);

            if (which != 0) {
                if (which == 1) {
                    activity.purchaseInApp(PremiumUtils.defaultSku);
                }
            } else {
                activity.loadRewardedAd(false);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                PremiumUtils.markRewardedAdPrompted(activity);
            }
        }
    }

    /**
     * Button 1 loads the ad in its expired form; every outcome marks it prompted.
     */
    public static class RewardExpiredDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            PremiumUtils.markRewardExpiredPrompted(activity);

            if (which == 1) {
                activity.loadRewardedAd(true);
            }
        }

        @Override
        public void onCancelled() {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                PremiumUtils.markRewardExpiredPrompted(activity);
            }
        }
    }

    public static class PurchaseDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.purchaseInApp(PremiumUtils.defaultSku);
        }
    }

    /**
     * Each user move of the seek bar sends 'SetSpeed' at once, with no confirm step. The positive
     * button, labelled only without pro access, purchases.
     */
    public static class PlaybackSpeedDialog extends AlertDialogFragment {
        @Override
        public String formatSeekText(int progress) {
            return String.format("%.1fx", progressToSpeed(progress));
        }

        /**
         * Progress 0..15 maps to 0.5..2.0 in 0.1 steps, e.g. 7 gives 1.2.
         */
        public final float progressToSpeed(int progress) {
            return (float) progress / 10 + 0.5f;
        }

        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.purchaseInApp(PremiumUtils.defaultSku);
        }

        @Override
        public void onSeekBarChanged(int progress, boolean fromUser) {
            if (!fromUser) return;

            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null || activity.mediaController == null) {
                return;
            }

            Bundle args = new Bundle();
            args.putFloat("Speed", progressToSpeed(progress));
            activity.mediaController.sendCommand("SetSpeed", args, null);
        }
    }

    /**
     * The interstitial ad loaded in onPostCreate; shown when a new play queue starts, and null
     * while none is loaded or after it was shown.
     */
    public InterstitialAd interstitialAd = null;

    /**
     * Refreshes the elapsed time and the seek bar and, while playing or buffering, schedules the
     * next refresh as message 3.
     */
    public final void refreshPosition() {
        // A negative delay (not playing, unknown duration, or no controller) ends the refresh loop
        // until something calls this again.
        long delay = getLastUpdate();
        if (delay >= 0)
            postDelayedUpdate(delay);
    }

    /**
     * Message 22: the scrim over the status bar strip, 50% black while the expanded player sheet
     * lies under it, 0 to clear it.
     */
    public final void setStatusBarScrim(int color) {
        // Falls back to the app bar when there is no status strip view.
        View view = statusBarDummy != null ? statusBarDummy : appBarLayout;
        if (view != null)
            view.setForeground(color == 0 ? null : new ColorDrawable(color));
    }

    /**
     * Search collapses on focus loss even with text in it when this returns true; screens that
     * show ads beside their search override it.
     */
    public boolean isAdSupported() {
        return false;
    }

    /**
     * Screens whose search must stay open return false.
     */
    public boolean canCollapseSearch() {
        return true;
    }

    // Screens with a floating action button override this.
    public void onFabClicked() {
    }

    // The cloud playlists were turned off (sign-out): the list on screen is loaded again.
    public void refreshCloudPlaylists() {
        refreshCurrentFragment();
    }

    /**
     * The screen's error banner, which gets the top inset; none by default.
     */
    public View getErrorView() {
        return null;
    }

    /**
     * Id of the playing library item, or -1 when nothing from the library plays.
     */
    public long getCurrentMediaId() {
        MediaItem item = playerService != null ? playerService.getCurrentMediaItem() : null;
        if (item == null || !(item.getDomain() instanceof NGMediaStore.Domain))
            return -1;
        return (Long) item.getId();
    }

    // Screens whose list shows the playing item scroll to it; nothing to scroll by default.
    public void scrollToItem(long itemId) {
    }

    // Screens that mirror the play queue in their own list override this.
    public void doSyncQueue() {
    }

    // The "downloaded only" switch of the drawer changed: the list on screen is loaded again.
    public void onDownloadedOnlyChanged() {
        refreshCurrentFragment();
    }

    /**
     * The consent form is needed only by builds that show ads.
     */
    public boolean shouldRequestConsent(Context context) {
        return !App.adsDisabled;
    }

    // Screens that paint their own status bar return false.
    public boolean usesStatusBarColor() {
        return true;
    }

    /**
     * A route needs an upgrade (feature names it, for the log): the store opens.
     */
    public void showUpgrade(String feature) {
        Logger.debug("BasePlayerActivity", "showUpgrade: " + feature);
        startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }

    // The list of the current screen became empty; screens with an empty view override this.
    public void onListEmptied() {
    }

    /**
     * "View songs" of a genre or composer; the genre and composer screens open the songs list.
     */
    public void onItemPlayRequested(Uri contentUri, long itemId, String title) {
    }

    // Called after a back-stack change; screens with their own toolbar views override it.
    public void refreshToolbar() {
    }
}
