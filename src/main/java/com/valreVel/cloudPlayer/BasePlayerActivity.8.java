/*
 * Base activity for the player screens, setting up window insets, the action bar colour, cast
 * routing, search, the play-queue panel and shared activity-result handling for the concrete
 * player activities. onCreate sizes the bars from the system insets and builds the media-route
 * selector, and onCreateOptionsMenu then hands that selector to the media-route menu item.
 * Playback requests go through playQueue, which runs at once when playerService is set and
 * otherwise parks the work in pendingRunnable and observes the service connection. setDrawerState
 * switches the queue panel in and out, and onBackPressed closes the sheet, drawer, action mode and
 * search in that order before leaving.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.Serializable;
import java.util.ArrayList;
import unnamed.ActionModeWrapper;
import unnamed.ActionViewHelper;
import unnamed.AlertDialogFragment;
import unnamed.BackHandler;
import unnamed.CastIntents;
import unnamed.InstallInfo;
import unnamed.Logger;
import unnamed.MediaRouterController;
import unnamed.MenuBottomSheetDialog;
import unnamed.PremiumUtils;
import unnamed.RemoteDevice;
import unnamed.ServerPolicy;
import unnamed.ServiceListenerRegistry;
import unnamed.SessionHelper;
import unnamed.SpeedTextDrawable;
import unnamed.ValueObfuscator;
import unnamed.ValueObserver;
import unnamed.ViewAnimUtils;

public abstract class BasePlayerActivity extends BaseActivity
        implements MenuBottomSheetDialog.OnMenuItemSelectedListener, SessionHelper.SessionCallback
{
    public static boolean staticFlag;
    /**
     * Shared interpolator for evaluateColor; it is stateless, so one static instance serves every
     * activity.
     */
    public static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Overwritten with the top system inset in pixels each time window insets are applied, so it
     * holds the status-bar height rather than a count.
     */
    public static int launchCount = 0;
    public static String CLOUD_PLAYLISTS_PROMPTED_KEY = "CloudPlaylistsPrompted";

    public FloatingActionButton fab = null;
    public RepeatingImageButton nextButton = null;
    public boolean isRewardedAdShown = false;
    public boolean cloudAvailable = false;
    public View contentView = null;
    public boolean hasMainContainer = false;

    /**
     * Delete request held while a permission screen is open; onActivityResult posts it for codes
     * 1024 and 4913 on success and drops it otherwise.
     */
    public DeleteInfo pendingDelete;
    /**
     * Item waiting for the write-settings permission; onActivityResult passes it to setRingtone
     * once the permission is granted.
     */
    public Long pendingItemId;
    public ServiceListenerRegistry cloudSession = null;

    /**
     * Created in onCreate only when an inset view exists; while it is null, setQueueMode colours
     * the status bar directly instead.
     */
    public BoundedColorDrawable actionBarBackground = null;

    public DrawerLayout drawerLayout = null;
    public BackHandler backHandler = null;
    public TextView upgradeBanner = null;

    public RemoteDevice airPlayController;
    public MediaRouterController castHelper;
    public MediaRouteActionProvider mediaRouteProvider;
    public MenuItem searchMenuItem = null;
    public SearchView searchView = null;
    public MenuItem mediaRouteMenuItem = null;
    public ActionModeWrapper actionMode = null;

    public AnimatorSet animatorSet;
    public boolean pendingLayout;
    public View bottomSheetContent = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public Drawable albumArtPlaceholder = null;
    public LayerDrawable backgroundLayers = null;

    public ImageView albumArtView = null;

    public SpeedTextDrawable queueAdapter = null;
    public View emptyView = null;
    public View progressView = null;
    public View emptyStateView = null;
    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter queueAdapter2 = null;
    public androidx.recyclerview.widget.i itemTouchHelper = null;

    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.e mediaControllerCallback = null;

    /**
     * Forwards both search callbacks to the activity's own methods of the same names, so
     * subclasses can override them.
     */
    public final SearchView.m queryTextListener = new SearchView.m() {
        @Override
        public boolean m(String query) {
            return BasePlayerActivity.this.m(query);
        }

        @Override
        public boolean t(String query) {
            return BasePlayerActivity.this.t(query);
        }
    };

    public DownloadService.Listener downloadListener = new DownloadService.Listener() {
        @Override
        public void onChanged() {
            // The navigation view can be absent on some layouts, so the listener does nothing
            // there.
            if (getNavigationView(BasePlayerActivity.this) == null)
                return;
            // The downloads entry shows only while at least one download is active; a count of 0
            // hides it again.
            getNavigationView(BasePlayerActivity.this).getMenu().findItem(R.id.nav_downloads)
                    .setVisible(DownloadService.getActiveCount() > 0);
        }
    };

    /**
     * Route chosen before the player service was bound, kept so it can be applied once the service
     * exists.
     */
    public RemoteDevice.Route currentItem;
    public Runnable pendingRunnable;
    public ValueObserver serviceObserver;
    public ValueObserver mediaRouteCallback;
    public MediaControllerCompat.a controllerCallback;
    public SeekBar.OnSeekBarChangeListener seekBarListener;

    // ColorDrawable whose bottom edge is clipped to the top system inset
    public static class BoundedColorDrawable extends ColorDrawable {
        /**
         * Starts at 0, so the drawable has no height when its top is 0 until the insets listener
         * calls setMaxBottom with the top inset.
         */
        public int maxBottom = 0;

        public BoundedColorDrawable(int color) {
            super(color);
        }

        public void setMaxBottom(int maxBottom) {
            this.maxBottom = maxBottom;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Only the bottom edge is clamped: with maxBottom 63 and bounds of height 200 the
            // colour fills just the top 63 px, and a shorter view keeps its own bottom.
            super.setBounds(left, top, right, Math.min(bottom, maxBottom));
        }
    }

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

    /**
     * Holds the state of a pending delete; it is Serializable so it can be stored and passed on,
     * keeping the URI as a string.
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
         * Transient, so it is null after deserialisation and getUri rebuilds it from uriStr on the
         * next call.
         */
        public transient Uri cachedUri = null;

        /**
         * The URI must be non-null because its string form is taken here.
         */
        public DeleteInfo(Uri uri, Long[] item_ids, boolean remove) {
            this.uriStr = uri.toString();
            this.itemIds = item_ids;
            this.remove = remove;
        }

        public static Uri getCachedUri(DeleteInfo info) {
            return info.cachedUri;
        }

        public static void setCachedUri(DeleteInfo info, Uri uri) {
            info.cachedUri = uri;
        }

        /**
         * Parses uriStr lazily and caches the result, so repeated calls parse only once per
         * instance.
         */
        public Uri getUri() {
            if (cachedUri == null)
                cachedUri = Uri.parse(uriStr);
            return cachedUri;
        }

        /**
         * True only when the items exist in the cloud and nowhere locally; isCloudAndLocal covers
         * the case where both flags are set.
         */
        public boolean isCloudOnly() { return hasCloud && !hasLocal; }

        public boolean isCloudAndLocal() { return hasCloud && hasLocal; }
    }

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

    public static class ItemIdsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            // The host activity can be gone after recreation, in which case the click is ignored.
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null)
                return;
            // Reads the Long[] stored under "itemIds" and submits it together with the text the
            // user typed.
            Long[] itemIds = (Long[]) M().getSerializable("itemIds");
            submitItemIds(activity, getInputText(), itemIds);
        }
    }

    public static class PromptDialog extends AlertDialogFragment {
        @Override
        public void onItemClick(int which) {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null)
                return;
            // Any choice records that the prompt was shown, but only item 1 goes on to accept it.
            PremiumUtils.markPrompted(activity);
            if (which == 1)
                onPromptAccepted(activity);
        }

        @Override
        public void onCancelled() {
            // Cancelling also records the prompt, the same as choosing an item.
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity != null)
                PremiumUtils.markPrompted(activity);
        }
    }

    public static class PurchaseDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BaseActivity activity = (BaseActivity) I();
            if (activity == null)
                return;
            activity.startPurchase(PremiumUtils.purchaseItem);
        }
    }

    /**
     * Uses the application context for the intent and finishes this activity, so the album screen
     * replaces it instead of stacking on top.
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
     * With no bound service the route is only remembered in currentItem; album art stays enabled
     * when no route or a local route is chosen.
     */
    public final void onDeviceSelected(RemoteDevice.Route item) {
        if (playerService != null)
            playerService.setMediaRoute(item);
        else
            currentItem = item;
        if (albumArtView != null)
            albumArtView.setEnabled((item == null) || item.isLocal());
    }

    /**
     * Same pattern as openAlbum: extras carry the id and name, and this activity finishes after
     * the start.
     */
    public void openArtist(long artistId, String artistName) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, ArtistsActivity.class);
        intent.putExtra("ArtistId", artistId);
        intent.putExtra("ArtistName", artistName);
        startActivity(intent);
        finish();
    }

    public void playQueue(final PlayQueue queue, final boolean play) {
        // The runnable fetches the service when it runs rather than when it is built, so it still
        // works when deferred until the connection arrives.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getPlayerService(BasePlayerActivity.this).setPlayQueue(queue, play);
                applyPlayQueue(queue);
                if (getPlayPromptDialog(BasePlayerActivity.this) != null)
                    getPlayPromptDialog(BasePlayerActivity.this).show(BasePlayerActivity.this);
            }
        };
        // Only one deferred request is kept: a second call before the service connects replaces
        // the first in pendingRunnable.
        if (playerService != null)
            runnable.run();
        else {
            // run once the player service becomes available
            pendingRunnable = runnable;
            PlayerServices.Provider.get(this).getConnection().observe(this, serviceObserver);
        }
    }

    /**
     * Search text is handled only when the main fragment is a LibraryFragment; otherwise false
     * tells the SearchView the query was not consumed.
     */
    public boolean m(String query) {
        Fragment fragment = getMainFragment();
        if (fragment instanceof LibraryFragment)
            return ((LibraryFragment) fragment).onSearchQuery(query);
        return false;
    }

    /**
     * Returns true here; subclasses may override it, and onCreate, canShowMediaRoute and onDestroy
     * all depend on it.
     */
    public boolean isSheetExpanded() {
        return true;
    }

    /**
     * slideIn true shows the queue panel (progressView) and fades the background layer and artwork
     * out; false does the reverse.
     */
    public final void setDrawerState(final boolean slideIn, boolean animate)
    {
        // Nothing is done when the panel is already in the requested state, so repeated calls
        // neither restart animations nor relayout.
        if (isPlayQueueVisible() == slideIn)
            return;

        // A running transition is cancelled first so two animator sets never fight over the same
        // alphas.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }

        bottomSheetContent.requestLayout();
        if (slideIn)
            ((LinearLayoutManager)queueRecyclerView.getLayoutManager()).F2(queueAdapter2.getPlayQueue().getCurrentPos(), 0);

        if (animate) {
            final ArrayList<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(progressView, "alpha", slideIn? 0.0f : 1.0f, slideIn? 1.0f : 0.0f));
            if (!cloudAvailable) {
                // Runs opposite to the panel fade: 1 to 0 on slide-in, 0 to 1 on slide-out, and it
                // is added only when cloudAvailable is false.
                ValueAnimator fadeOut = ValueAnimator.ofFloat(slideIn? 1.0f : 0.0f, slideIn? 0.0f : 1.0f);
                fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Maps the animated fraction to a 0-255 alpha, e.g. 0.5 gives round(127.5)
                        // = 128, applied to layer 1 and the artwork together.
                        int alpha = Math.round((float) valueAnimator.getAnimatedValue() * 255);
                        getBackgroundLayers(BasePlayerActivity.this).getDrawable(1).setAlpha(alpha);
                        getArtworkDrawable(BasePlayerActivity.this).setAlpha(alpha);
                    }
                });
                animators.add(fadeOut);
            }
            animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Things that must be seen during the fade are made visible at the start, and
                    // things that end hidden are hidden at the end.
                    if (slideIn)
                        getBottomPanelView(BasePlayerActivity.this).setVisibility(View.VISIBLE);
                    else {
                        if (!hasFixedBackground(BasePlayerActivity.this))
                            getBackgroundLayers(BasePlayerActivity.this).getDrawable(1).setVisible(true, false);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!slideIn)
                        getBottomPanelView(BasePlayerActivity.this).setVisibility(View.GONE);
                    else {
                        if (!hasFixedBackground(BasePlayerActivity.this))
                            getBackgroundLayers(BasePlayerActivity.this).getDrawable(1).setVisible(false, false);
                    }
                    // Clears the stored animator once finished, so a later call does not cancel a
                    // completed set.
                    setCurrentAnimator(BasePlayerActivity.this, null);
                }
            });
            animatorSet.playTogether(animators);
            animatorSet.start();
        } else {
            // The non-animated path sets the same end states at once, so both paths finish with
            // the same visibility and alpha.
            if (!cloudAvailable) {
                backgroundLayers.getDrawable(1).setAlpha(slideIn ? 0 : 255);
                backgroundLayers.getDrawable(1).setVisible(!slideIn, false);
                albumArtPlaceholder.setAlpha(slideIn ? 0 : 255);
            }
            progressView.setVisibility(slideIn ? View.VISIBLE : View.GONE);
            progressView.setAlpha(slideIn ? 1.0f : 0.0f);
        }
    }

    public boolean canShowMediaRoute() {
        return isSheetExpanded();
    }

    /**
     * Interpolates between two ARGB colours (fraction 0 gives startValue, 1 gives endValue),
     * applies the result through setQueueMode and returns it to the caller.
     */
    public int evaluateColor(float fraction, int startValue, int endValue) {
        int queueColor = (Integer) argbEvaluator.evaluate(fraction, startValue, endValue);
        setQueueMode(queueColor);
        return queueColor;
    }

    /**
     * With a behaviour the result comes from comparing its R() value with 3; without one, it is
     * simply whether bottomSheetContent exists.
     */
    public boolean isSheetExpanded2() {
        if (bottomSheetBehavior != null)
            return bottomSheetBehavior.R() == 3;
        return bottomSheetContent != null;
    }

    public void setQueueMode(int color) {
        if (actionBarBackground != null)
            actionBarBackground.setColor(color);
        else
            setStatusBarColor2(color);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getApplicationContext();
        if (requestCode == 1024) {
            if (resultCode == RESULT_OK) {
                // For 1024 the returned tree URI gets persistable read and write permission before
                // the delete is posted, so access outlives this result.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (pendingDelete != null) {
                    // Message 7 carries the pending delete; clearing the field afterwards stops it
                    // being posted twice.
                    postBackgroundMessage(7, pendingDelete);
                    pendingDelete = null;
                }
            } else
                pendingDelete = null;
        } else if (requestCode == 4913) {
            // Code 4913 posts the pending delete in the same way as 1024 but takes no URI
            // permission first.
            if (resultCode == RESULT_OK) {
                if (pendingDelete != null) {
                    postBackgroundMessage(7, pendingDelete);
                    pendingDelete = null;
                }
            } else
                pendingDelete = null;
        } else if (requestCode == 1024) {
            if ((resultCode == 3) || (resultCode == 4)) {
                if (upgradeBanner != null)
                    upgradeBanner.setText(R.string.upgrade);
                if ((resultCode == 4) && (data != null) && data.getBooleanExtra("Upgrade", false))
                    navigateTo(R.id.nav_upgrade);
            }
        } else if (requestCode == 111) {
            // Only result code 3 updates the banner text and shows the enabled toast; any other
            // result leaves both alone.
            if (resultCode == 3) {
                if (upgradeBanner != null)
                    upgradeBanner.setText(R.string.upgrade);
                Toast toast = Toast.makeText(context, R.string.cloud_playlists_enabled, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (requestCode == 1026) {
            // Every result other than 2 counts as disabling: the toast is skipped in quiet mode,
            // but the playlists are refreshed anyway.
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
                setRingtone(pendingItemId);
                pendingItemId = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause, whatever screen comes next.
        isRewardedAdShown = true;
        // The download listener is removed on pause so a paused activity does not get count
        // updates.
        DownloadService.removeListener(downloadListener);
    }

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
        // A positive start margin on the main container sets hasMainContainer; a zero margin
        // leaves it false.
        hasMainContainer = ViewAnimUtils.getStartMargin(contentView) > 0;

        g0().j(this);

        addSystemUiFlags(768);

        // The drawer layout takes insets when present and the player sheet is the fallback; with
        // neither, only the status-bar colour is set.
        View windowInsetView = findViewById(R.id.nav_drawer_layout);
        if (windowInsetView == null)
            windowInsetView = findViewById(R.id.player_sheet);
        if (windowInsetView != null) {
            actionBarBackground = new BoundedColorDrawable(getThemePrimaryDarkColor());
            windowInsetView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Insets without system window values pass through unchanged, leaving margins
                    // and padding as they are.
                    if (!insets.hasSystemWindowInsets())
                        return insets;

                    int leftInset = insets.getSystemWindowInsetLeft();
                    int rightInset = insets.getSystemWindowInsetRight();
                    int topInset = insets.getSystemWindowInsetTop();
                    int bottomInset = insets.getSystemWindowInsetBottom();
                    // Limits the action bar colour to the status-bar strip, e.g. a top inset of 63
                    // px gives a 63 px coloured band.
                    getActionBarBackground(BasePlayerActivity.this).setMaxBottom(topInset);
                    // A container that fits system windows gets only the top inset re-dispatched;
                    // otherwise top padding is applied by hand and the colour goes on the
                    // status-bar view or the container.
                    if (actionBarContainer.getFitsSystemWindows())
                        actionBarContainer.dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0, topInset, 0, 0));
                    else {
                        actionBarContainer.setPadding(0, topInset, 0, 0);
                        if (statusBarView != null) {
                            ViewAnimUtils.setLayoutHeight(statusBarView, topInset);
                            statusBarView.setBackground(getActionBarBackground(BasePlayerActivity.this));
                        } else
                            actionBarContainer.setBackground(getActionBarBackground(BasePlayerActivity.this));
                    }
                    setActionBarPadding(BasePlayerActivity.this, rightInset);
                    launchCount = topInset;
                    proxyUpdateTitles(BasePlayerActivity.this);
                    if (getNavigationView(BasePlayerActivity.this) != null)
                        getNavigationView(BasePlayerActivity.this).dispatchApplyWindowInsets(insets.replaceSystemWindowInsets(0, topInset, 0, 0));
                    if (getContentView(BasePlayerActivity.this) != null) {
                        View signIn = getContentView(BasePlayerActivity.this).findViewById(R.id.signin_container);
                        View signOut = getContentView(BasePlayerActivity.this).findViewById(R.id.signout_container);
                        ViewAnimUtils.setTopMargin(signIn, topInset);
                        ViewAnimUtils.setTopMargin(signOut, topInset);
                    }
                    // Padding is added only while the error view's top padding is still 0, so
                    // repeated inset passes do not keep adding to its height.
                    if ((getErrorView(BasePlayerActivity.this) != null) && (getErrorView(BasePlayerActivity.this).getPaddingTop() == 0)) {
                        getErrorView(BasePlayerActivity.this).setPadding(0, topInset, 0, 0);
                        ViewAnimUtils.setLayoutHeight(getErrorView(BasePlayerActivity.this),
                                ViewAnimUtils.getLayoutHeight(getErrorView(BasePlayerActivity.this)) + topInset);
                    }
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Layout params are written only when a margin changed, because
                    // setLayoutParams starts a new layout and could repeat insets needlessly.
                    if ((layoutParams.leftMargin != leftInset) ||
                            (layoutParams.rightMargin != rightInset) ||
                            (layoutParams.bottomMargin != bottomInset)) {
                        layoutParams.leftMargin = leftInset;
                        layoutParams.rightMargin = rightInset;
                        layoutParams.bottomMargin = bottomInset;
                        v.setLayoutParams(layoutParams);
                    }

                    // The insets are consumed here so child views do not apply the same system
                    // insets again.
                    return insets.consumeSystemWindowInsets();
                }
            });
            // Asks for an inset pass at once so the listener runs before the first layout.
            windowInsetView.requestApplyInsets();
        } else
            setStatusBarColor2(getThemePrimaryDarkColor());

        // The route controller and cast selector are created only when isSheetExpanded is true,
        // and onCreateOptionsMenu later hands castHelper to the route provider.
        if (isSheetExpanded()) {
            airPlayController = RemoteDevice.getInstance(this);
            castHelper = new MediaRouterController.Builder()
                    .addControlCategory(CastIntents.categoryForApp("CAST_APP_ID"))
                    .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                    .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                    .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK").build();
        }

        if (App.adsDisabled) {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // When the secure Android id is unavailable, the install id is used in its place.
            if (android_id == null)
                android_id = InstallInfo.getInstallId(context);

            cloudSession =
                    new ServiceListenerRegistry(this, new ServerPolicy(this,
                            new ValueObfuscator(PremiumUtils.obfuscatorSalt,
                                    getPackageName(), android_id)), PremiumUtils.licenseKey);
        }
        // Passing 0 for both animations turns off the window transition for this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is built for a finishing activity or one without a toolbar; returning false
        // shows none.
        if (isFinishing())
            return false;

        if (toolbar == null)
            return false;

        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base, menu);

        if (canShowMediaRoute()) {
            mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
            mediaRouteProvider = (MediaRouteActionProvider) ActionViewHelper.getActionProvider(mediaRouteMenuItem);
            // Hands the route selector built in onCreate to the provider; it relies on castHelper
            // existing, which onCreate ensures when isSheetExpanded is true.
            mediaRouteProvider.n(castHelper);
        } else
            menu.removeItem(R.id.media_route_menu_item);

        // Search is offered only by subclasses that implement the SearchView query listener; other
        // screens lose the item.
        if (this instanceof SearchView.m) {
            searchMenuItem = menu.findItem(R.id.search_menu_item);
            ActionViewHelper.setOnActionExpandListener(searchMenuItem, new ActionViewHelper.ExpandListener() {
                // Captured when the listener is made, so collapsing restores the toolbar's own
                // start inset after expansion set it to 0.
                private final int insetStart = toolbar.getContentInsetStartWithNavigation();
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    toolbar.setContentInsetStartWithNavigation(0);
                    postMessage(23, false, false);
                    if (getFilterMenuItem(BasePlayerActivity.this) != null)
                        getFilterMenuItem(BasePlayerActivity.this).setVisible(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // canCollapseSearch can veto the collapse; returning false keeps the search
                    // view open.
                    if (!canCollapseSearch())
                        return false;
                    toolbar.setContentInsetStartWithNavigation(insetStart);
                    postMessage(23, true, false);
                    if (getFilterMenuItem(BasePlayerActivity.this) != null)
                        getFilterMenuItem(BasePlayerActivity.this).setVisible(true);
                    return true;
                }
            });

            searchView = (SearchView) ActionViewHelper.getActionView(searchMenuItem);
            searchView.setOnQueryTextFocusChangeListener(searchFocusListener);
            searchView.setOnQueryTextListener(queryTextListener);

            // Removes the default width cap so the expanded search view can fill the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
        } else
            menu.removeItem(R.id.search_menu_item);

        return true;
    }

    @Override
    public void onDestroy() {
        // The queue list is detached before super.onDestroy: drag helper, adapter and play queue
        // are cleared so the queue holds no reference to this activity.
        if (isSheetExpanded()) {
            if (queueRecyclerView != null) {
                itemTouchHelper.m(null);
                queueRecyclerView.w();
                queueRecyclerView.setAdapter(null);
                queueAdapter2.setPlayQueue(null);
                queueAdapter2.release();
            }

            if (mediaController != null)
                mediaController.k(controllerCallback);
        }

        // The session is released and nulled so a second destroy pass does not release it twice.
        if (cloudSession != null) {
            cloudSession.release();
            cloudSession = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open surface first: bottom sheet, then drawer, action mode and
        // expanded search, then g0().
        if (isSheetExpanded2())
            setBottomSheetExpanded(false, true);
        else if ((drawerLayout != null) && drawerLayout.F(Gravity.START))
            drawerLayout.d(Gravity.START);
        else if (actionMode != null)
            actionMode.finish();
        else if ((searchMenuItem != null) && ActionViewHelper.isActionViewExpanded(searchMenuItem))
            ActionViewHelper.collapseActionView(searchMenuItem);
        else {
            if (g0().o0() > 0)
                g0().Z0();
            else
                exitToBackground();
        }
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent e) {
        return super.onKeyDown(key, e);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the new one before message 15 is
        // sent.
        setIntent(intent);
        Logger.debug("BasePlayerActivity", "onNewIntent: " + intent);

        sendBackgroundMessage(15);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back handler sees menu selections first and can consume them before the default
        // handling.
        if ((backHandler != null) && backHandler.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (backHandler != null)
            backHandler.onConfigurationChanged(configuration);
    }

}
