/*
 * Base activity for the player screens. It sets up the navigation drawer and the search view
 * styling, brings up the bottom player sheet, and manages the storage permission and a chain of
 * one-per-resume prompts for the trial, cloud playlists, rating and rewarded ads. onPostCreate
 * builds the drawer and player views. onResume refreshes the UI that depends on a subscription,
 * handles the two custom player intent actions, and checks and requests the storage permission.
 * onRequestPermissionsResult finishes that permission flow. onStart and onStop add and remove the
 * cloud listener as a pair. The nested dialog fragments send their button clicks back to the
 * hosting activity.
 */
package com.valreVel.cloudPlayer;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;
import java.lang.reflect.Field;
import java.util.ArrayList;
import unnamed.ActionViewHelper;
import unnamed.AlertDialogFragment;
import unnamed.B2;
import unnamed.D1;
import unnamed.Logger;
import unnamed.MenuBottomSheetDialog;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;
import unnamed.Vc0;
import unnamed.ViewAnimUtils;
import unnamed.XG0;
import unnamed.ZT;
import unnamed.aU;
import unnamed.i50;
import unnamed.kL;
import unnamed.qI;
import unnamed.v50;
import unnamed.va0;
import unnamed.w50;

public abstract class BasePlayerActivity extends BaseActivity implements kL.m,
        MenuBottomSheetDialog.OnMenuItemSelectedListener {
    /**
     * Set to true just before onResume makes its storage permission request. Because it is static
     * and this class only ever sets it to true, that request from onResume fires at most once
     * while the flag stays set, even across several instances of the activity.
     */
    public static boolean sCloudSyncEnabled;
    public v50 castHelper;
    public w50 airPlayController;
    /**
     * Refreshed on every onResume from a settings lookup.
     */
    public boolean cloudAvailable = false;
    public View mainContentView = null;
    public DrawerLayout drawerLayout = null;
    public D1 drawerToggle = null;
    public va0 navigationView = null;
    public TextView upgradeBanner = null;
    public View navHeaderView = null;
    public MenuItem searchMenuItem = null;
    public SearchView searchView = null;
    public MenuItem mediaRouteMenuItem = null;
    public View bottomSheetView = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;
    public ImageView playerArtView = null;
    public RepeatingImageButton seekButton = null;
    public ImageView playerIconView = null;
    public ImageView shuffleIcon = null;
    public ImageView secondaryIconView = null;
    public ImageView extraIconView = null;
    public XG0 overlayHelper = null;
    public Integer pendingCode = null;
    public AudioPlayerService playerService = null;
    public MediaControllerCompat mediaController = null;
    public MediaControllerCompat.e mediaControllerCallback = null;
    public final SearchView.m searchListener = new SearchView.m() {
        @Override
        public boolean m(String query) {
            return BasePlayerActivity.this.handleSearchQuery(query);
        }

        @Override
        public boolean t(String query) {
            return BasePlayerActivity.this.handleSearchText(query);
        }
    };
    /**
     * Filled by collectMenuItems in onPrepareOptionsMenu. setMenuItemsVisible casts every entry to
     * MenuItem, so only MenuItem objects may be stored here.
     */
    public ArrayList menuItems = null;
    public final View.OnClickListener navigationClickListener;
    public w50.a cloudListener;
    public String currentTitle;
    public Vc0 connectionObserver;
    public RepeatingImageButton.RepeatListener repeatListener;
    public final aU adLoadCallback;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The drawer is built before the player views, and both run after super.onPostCreate so
        // that the toolbar and layout already exist.
        setupDrawer();
        setupPlayerViews();

        final Context context = getApplicationContext();

        if (shouldShowRatingPrompt(context)) {
            // The interstitial ad unit is picked by the concrete subclass: RadioActivity uses the
            // radio unit, PodcastEpisodesActivity the podcast unit, and any other screen the
            // playback unit.
            ZT.load(this, context.getString(this instanceof RadioActivity ? R.string.ad_unit_magic_radio_interstitial
                    : this instanceof PodcastEpisodesActivity ? R.string.ad_unit_podcast_interstitial
                    : R.string.ad_unit_playback_interstitial),
                    new B2.a().g(), adLoadCallback);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        final Context context = getApplicationContext();

        // The prompts are checked in priority order and each one returns after showing its dialog,
        // so at most one dialog appears per resume. The rate dialog is reached only when neither
        // of the build-specific dialogs was shown.
        if (!App.isClassicBuild) {
            // The trial-expired dialog shows when there is no subscription, ad fill is active and
            // the TrialExpiredDisplayed flag is still unset. The flag is written when any button
            // of TrialExpiredDialog is pressed, so the dialog keeps coming back on each resume
            // until the user answers it.
            if (!PremiumUtils.hasAnySubscription(context) && PremiumUtils.isAdFillActive(context)
                    && !TrialExpiredDialog.isTrialExpired(context)) {
                final AlertDialogFragment dialog = new TrialExpiredDialog();
                dialog.A2(false);
                dialog.setTitleId(R.string.trial_expired_title).setMessageId(R.string.trial_expired_cloud_message).
                        setPositiveTextId(R.string.upgrade).setNegativeTextId(R.string.enable_ads);
                dialog.D2(g0(), "TrialExpiredDialog");
                return;
            }
            if (shouldPromptCloudPlaylists(context)) {
                final AlertDialogFragment dialog = new SignInDialog();
                dialog.setTitleId(R.string.cloud_playlists_prompt_title).setMessageId(R.string.cloud_playlists_prompt_message).
                        setPositiveTextId(R.string.enable).setNegativeTextId(R.string.cancel);
                dialog.D2(g0(), "CloudPlaylistsDialog");
                return;
            }
        }
        if (isUpgradePromptAllowed(context)) {
            RateAppDialog.showRateAppDialog(g0());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returning false while the activity finishes keeps the menu from being shown.
        if (isFinishing()) {
            return false;
        }

        super.onPrepareOptionsMenu(menu);

        // If the reflective read or write throws, for example because the field is missing or
        // holds another type, the exception is logged and the rest of the menu preparation still
        // runs.
        if (mediaRouteMenuItem != null) {
            View mediaRouterActionView = mediaRouteMenuItem.getActionView();
            // the route button keeps its indicator in a private field, so it is tinted through reflection
            try {
                final Field mRemoteIndicatorFieldObj = i50.class.getDeclaredField("mRemoteIndicator");
                mRemoteIndicatorFieldObj.setAccessible(true);
                Drawable remoteIndicatorObj = (Drawable) mRemoteIndicatorFieldObj.get(mediaRouterActionView);
                if (remoteIndicatorObj != null) {
                    mRemoteIndicatorFieldObj.set(mediaRouterActionView, tintDrawable(remoteIndicatorObj));
                }
            } catch (Exception ex) {
                Logger.error("BasePlayerActivity", "error tinting MediaRouter RemoteIndicator", ex);
            }
        }

        // The search plate is made transparent, the query text and hint take the toolbar icon
        // color, and the close icon is tinted so that the search view matches the toolbar.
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
            // The menu items are collected first, so setMenuItemsVisible can act on this menu
            // whatever branch follows.
            collectMenuItems(menu);
            String fragmentTitle = getFragmentTitle();

            if (fragmentTitle != null) {
                // The query listener is removed while the fragment title is put in
                // programmatically, so the submit from setQuery does not reach handleSearchQuery.
                // clearFocus keeps the keyboard down, and the listener is then attached again.
                searchView.setOnQueryTextListener(null);
                ActionViewHelper.expandActionView(searchMenuItem);
                searchView.setQuery(fragmentTitle, true);
                searchView.clearFocus();
                searchView.setOnQueryTextListener(searchListener);
            } else if (ActionViewHelper.isActionViewExpanded(searchMenuItem)) {
                ActionViewHelper.collapseActionView(searchMenuItem);
            }
        }

        return true;
    }

    /**
     * Holds the storage permission result from the previous onResume check or permission callback,
     * and is null before the first check. onResume compares against it to catch a change from
     * denied to granted.
     */
    public Integer lastPermissionResult = null;
    public boolean isRewardedAdShown = false;

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume.
        isRewardedAdShown = false;

        // The listener shows the downloads drawer item only while DownloadService reports at least
        // one task.
        DownloadService.addListener(downloadListener);

        onCloudDisabled();
        Context context = getApplicationContext();
        cloudAvailable = SettingsUtils.isDarkTheme(context);

        // Handles a subscription bought since the drawer was set up. upgradeBanner is only set
        // after navigationView has been found in setupDrawer, so navigationView is non-null here.
        // Setting the banner to null afterwards keeps this block from running again.
        if (upgradeBanner != null && PremiumUtils.hasAnySubscription(context)) {
            final ViewGroup parent = (ViewGroup) upgradeBanner.getParent();
            if (parent != null) {
                parent.removeView(upgradeBanner);
            }
            ViewAnimUtils.setTopOffset(navigationView.findViewById(R.id.design_navigation_view), 0);
            upgradeBanner = null;
        }

        if (shuffleIcon != null) {
            // Image level 1 when the EQ setting is on, 0 when it is off.
            shuffleIcon.setImageLevel(SettingsUtils.isEqEnabled(context) ? 1 : 0);
        }

        if (isSheetExpanded()) {
            SessionManager.MediaSessionConnection.getInstance(this).getConnectedState().i(this, connectionObserver);
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // Resetting the action to MAIN stops a later resume with the same intent from handling it
        // again. If no media controller exists yet, the action is kept in currentTitle instead.
        if ("com.valreVel.cloudPlayer.PUI".equals(action) || "com.valreVel.cloudPlayer.UP_NEXT".equals(action)) {
            intent.setAction(Intent.ACTION_MAIN);
            if (mediaController == null) {
                currentTitle = action;
            } else if (mediaController.b() != null) {
                setPlayerBarVisible(true);
                setBottomSheetExpanded(true, false);

                // Only UP_NEXT with an ArrayPlayQueue passes true to setDrawerState. For example,
                // PUI, or UP_NEXT with any other queue type, passes false.
                final boolean openUpNext = "com.valreVel.cloudPlayer.UP_NEXT".equals(action);
                final boolean openUpNextPopup = openUpNext && playerService.getCurrentQueue() instanceof ArrayPlayQueue;

                setDrawerState(openUpNextPopup, false);
            }
        }

        // The returned string is used as the permission name for the check, the request and the
        // settings keys.
        final String permission = describeCurrentItem();
        final int permissionResult = checkSelfPermission(permission);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            registerListener();
            // Runs a rescan when the permission was denied on the previous check and is granted
            // now. For example, the user is denied on one resume, grants access in system
            // settings, and the next resume sees GRANTED after DENIED and calls
            // requestScan(context, true).
            if (lastPermissionResult != null && lastPermissionResult == PackageManager.PERMISSION_DENIED) {
                MediaLibraryService.scanner.requestScan(context, true);
            }
        } else if (!SettingsStore.getBoolean(context, "StoragePermissionDenied" + permissionToLabel(permission), false)) {
            if (g0().h0("PermissionRequestDialog") == null && !sCloudSyncEnabled) {
                sCloudSyncEnabled = true;
                requestPermissions(new String[]{ permission }, 1115788051);
            }
        }
        // Stored whichever branch ran, so the next resume can compare against it.
        lastPermissionResult = permissionResult;

        // The consent request takes precedence. Otherwise, classic builds that still show ads and
        // have no subscription load a rewarded ad, passing false in the rewarded-prompt case and
        // true in the reward-expired case.
        if (shouldRequestConsent(context)) {
            requestConsentInfo(false);
        } else if (App.isClassicBuild && !App.adsDisabled && !PremiumUtils.hasAnySubscription(context)) {
            if (PremiumUtils.shouldShowRewardedAdPrompt(context)) {
                loadRewardedAd(false);
            } else if (PremiumUtils.shouldShowRewardExpiredPrompt(context)) {
                loadRewardedAd(true);
            }
        }

        // One-shot flag: it is always cleared here. The sleep timer dialog follows only on Android
        // 12 (API 31) or later, and only when exact alarms may be scheduled. On older versions the
        // flag is cleared with no dialog.
        if (isPaused) {
            isPaused = false;

            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.canScheduleExactAlarms()) {
                showSleepTimerDialog();
            }
        }

        sendBackgroundMessageDelayed(28, 1000L);
    }

    public boolean isPaused;

    @Override
    public void onStart() {
        super.onStart();

        // onStart and onStop both act only under the same isSheetExpanded() check. The cloud
        // listener added here is therefore removed in onStop as long as that check gives the same
        // answer at both points.
        if (isSheetExpanded()) {
            scrollToCurrent();

            if (airPlayController != null) {
                airPlayController.b(castHelper, cloudListener, 4);
                setPlaybackCallback(airPlayController.A(castHelper));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isSheetExpanded()) {
            uiHandler.removeMessages(3);

            if (airPlayController != null) {
                airPlayController.s(cloudListener);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions or results array, as happens when the request is interrupted, is
        // ignored in both branches, and lastPermissionResult is then left unchanged.
        if (requestCode == 1115788050) {
            if ((permissions.length > 0) && (grantResults.length > 0)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mediaControllerCallback.b();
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
                    // Decision table for a denial. If no rationale is needed, the settings dialog
                    // is shown every time, with Open settings and Dismiss buttons. If a rationale
                    // is needed and StoragePermissionAgain is unset, the explanatory
                    // PermissionDialog is shown once. If a rationale is needed and the flag is
                    // already set, the permission is requested again directly. For example, a
                    // first denial with rationale shows PermissionDialog, and a second one
                    // re-requests.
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
                        dialog.D2(g0(), "PermissionRequestDialog");

                        // StoragePermissionDenied stops onResume from asking again, and
                        // StoragePermissionAgain limits the explanatory dialog to one showing.
                        SettingsStore.putBoolean(context, (shouldShowRationale ? "StoragePermissionAgain" : "StoragePermissionDenied") + permissionToLabel(permission), true);

                        // After a final denial the library is still rescanned when the settings
                        // allow a scan.
                        if (!shouldShowRationale && SettingsUtils.isLibraryScanAllowed(context)) {
                            MediaLibraryService.scanner.requestScan(context, true);
                        }
                    } else {
                        requestPermissions(new String[]{permission}, 1115788051);
                    }
                }
                // Lets the next onResume detect a change in the permission state.
                lastPermissionResult = grantResults[0];
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public DownloadService.QueueListenerAdapter downloadListener = new DownloadService.QueueListenerAdapter() {
        @Override
        public void onChanged() {
            // Returns early when the navigation view accessor returns null, as happens when
            // setupDrawer found no drawer or removed it.
            if (BasePlayerActivity.getNavigationView(BasePlayerActivity.this) == null) {
                return;
            }
            BasePlayerActivity.getNavigationView(BasePlayerActivity.this).getMenu().findItem(R.id.nav_downloads)
                    .setVisible(DownloadService.getTaskCount() > 0);
        }
    };

    /**
     * Plain holder for queue data. The constructor leaves itemList null.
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
     * Reads the itemIds argument and passes it, together with the dialog text, to deleteItems. The
     * argument must have been stored as a Long[] for the cast to succeed.
     */
    public static class DeleteItemsDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            final Object obj = M().getSerializable("itemIds");
            BasePlayerActivity.deleteItems(activity, getText(), (Long[]) obj);
        }
    }

    /**
     * Sends background message 26 with an ItemRef made from the uri argument, the itemId argument
     * (-1 when it is absent) and the dialog text.
     */
    public static class ItemSelectDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            final BaseActivity activity = (BaseActivity) I();
            if (activity == null) {
                return;
            }

            activity.sendBackgroundMessageWithObject(26, new ItemRef((Uri) getParcelable("uri"),
                    getLong2("itemId", -1L), getText()));
        }
    }

    /**
     * Opens the settings entry through the same drawer item id the navigation menu uses.
     */
    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            BasePlayerActivity.openMenuItem(activity, R.id.nav_settings);
        }
    }

    /**
     * Requests the storage permission again with the request code onResume uses, so the answer
     * goes through the same branch of onRequestPermissionsResult.
     */
    public static class PermissionDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            activity.requestPermissions(new String[] { BasePlayerActivity.getStoragePermission(activity) }, 1115788051);
        }
    }

    /**
     * Starts the sign-in activity with request code 111.
     */
    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            activity.startActivityForResult(new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), 111);
        }
    }

    /**
     * Every button records TrialExpiredDisplayed, which stops onPostResume from showing this
     * dialog again. Button 1 starts the purchase of the default SKU.
     */
    public static class TrialExpiredDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(final int button) {
            final BaseActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            SettingsStore.putBoolean(activity, "TrialExpiredDisplayed", true);
            if (button == 1) {
                activity.purchaseInApp(PremiumUtils.defaultSku);
            }
        }

        /**
         * Reads the flag written by onButtonClicked. It stays false until a button has been
         * pressed.
         */
        public static boolean isTrialExpired(final Context context) {
            return SettingsStore.getBoolean(context, "TrialExpiredDisplayed", false);
        }
    }

    /**
     * Every button press and a cancel alike record the reward-expired prompt as shown. Button 0
     * goes to onDeleteConfirmed, button 1 starts a purchase, and any other button does nothing
     * more.
     */
    public static class OfflineModeDialog extends AlertDialogFragment {
        @Override
        public void onButtonClicked(final int button) {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            PremiumUtils.markRewardExpiredPrompted(activity);

            switch (button) {
                case 0:
                    BasePlayerActivity.onDeleteConfirmed(activity);
                    break;

                case 1:
                    activity.purchaseInApp(PremiumUtils.defaultSku);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            PremiumUtils.markRewardExpiredPrompted(activity);
        }
    }

    /**
     * Every button press and a cancel record the rewarded-ad prompt as shown. Only button 1 goes
     * on to onDeleteConfirmed.
     */
    public static class ChoiceDialogFragment extends AlertDialogFragment {
        @Override
        public void onButtonClicked(final int button) {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }

            PremiumUtils.markRewardedAdPrompted(activity);

            switch (button) {
                case 1:
                    BasePlayerActivity.onDeleteConfirmed(activity);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onCancelled() {
            final BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) {
                return;
            }
            PremiumUtils.markRewardedAdPrompted(activity);
        }
    }

    public static String CLOUD_PLAYLISTS_PROMPTED_KEY = "CloudPlaylistsPrompted";

    // true while the bottom sheet is being dragged or is settling
    public final boolean isBottomSheetMoving() {
        DTBottomSheetBehavior behavior = bottomSheetBehavior;
        if (behavior == null) {
            return false;
        }
        int state = behavior.R();
        return state == 1 || state == 2;
    }

    public void setMenuItemsVisible(boolean visible) {
        // Does nothing before collectMenuItems has filled the list.
        ArrayList list = menuItems;
        if (list == null) {
            return;
        }
        for (MenuItem item : (ArrayList<MenuItem>) list) {
            item.setVisible(visible);
        }
    }

    public boolean isBottomSheetVisible() {
        // False when no bottom sheet view was set up.
        View view = bottomSheetView;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public final void setupDrawer() {
        // Attached before any early return, so the toolbar navigation button has a handler even on
        // screens without a drawer.
        toolbar.setNavigationOnClickListener(navigationClickListener);
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.nav_drawer_layout);
        drawerLayout = layout;
        // Three early exits: no drawer layout, no navigation view inside it, or a screen with no
        // drawer entry. Each leaves drawerLayout null, so later code can treat a null drawerLayout
        // as "no drawer".
        if (layout == null) {
            return;
        }
        if ((navigationView = (va0) layout.findViewById(R.id.navigation)) == null) {
            drawerLayout = null;
            return;
        }
        int navigationItemId = getNavigationItemId();
        if (navigationItemId == 0) {
            // this screen has no drawer entry, so the drawer is removed
            ((ViewGroup) navigationView.getParent()).removeView(navigationView);
            setUpButtonVisible(true);
            drawerLayout = null;
            navigationView = null;
            return;
        }
        navHeaderView = navigationView.o(0);
        // While the drawer slides, focus is cleared from an expanded search view and c() is called
        // on any active popup, so neither stays on top of the opening drawer.
        drawerToggle = new D1(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void d(View view, float slideOffset) {
                super.d(view, slideOffset);
                if (BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this) != null
                        && ActionViewHelper.isActionViewExpanded(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this))) {
                    ((SearchView) ActionViewHelper.getActionView(BasePlayerActivity.getSearchMenuItem(BasePlayerActivity.this))).clearFocus();
                }
                if (BasePlayerActivity.getActivePopup(BasePlayerActivity.this) != null) {
                    BasePlayerActivity.getActivePopup(BasePlayerActivity.this).c();
                }
            }
        };
        drawerLayout.a(drawerToggle);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        final Context context = getApplicationContext();
        navigationView.setCheckedItem(getNavigationItemId());
        navigationView.setNavigationItemSelectedListener(new va0.d() {
            @Override
            public boolean a(MenuItem item) {
                // toggle() fires the checked-change listener attached further down, and that
                // listener stores the new value.
                if (item.getItemId() == R.id.nav_downloaded_only) {
                    ((SwitchCompat) item.getActionView()).toggle();
                    BasePlayerActivity.this.onDownloadedOnlyChanged();
                } else {
                    BasePlayerActivity.navigateTo(BasePlayerActivity.this, item.getItemId());
                }
                return true;
            }
        });
        onCloudDisabled();
        if (navHeaderView != null) {
            navHeaderView.findViewById(R.id.signin_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasePlayerActivity.this.signIn();
                }
            });
            navHeaderView.findViewById(R.id.signout_click).setOnClickListener(new View.OnClickListener() {
                // Only the sign-out item is handled here. It starts the sign-out activity with
                // request code 1026, and any other item returns false.
                public final boolean onSignOutItemClick(Context itemContext, MenuItem item) {
                    if (item.getItemId() == R.id.menu_signout) {
                        BasePlayerActivity.this.startActivityForResult(new Intent(itemContext, GoogleSignOutActivity.class), 1026);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onClick(View view) {
                    // The popup is anchored on the sign-out text in the same parent as the clicked
                    // view.
                    PopupMenu popup = new PopupMenu(view.getContext(),
                            ((View) view.getParent()).findViewById(R.id.signout_text));
                    popup.setOnMenuItemClickListener(item -> onSignOutItemClick(context, item));
                    popup.inflate(R.menu.signout);
                    popup.show();
                }
            });
        }
        SwitchCompat downloadedOnlySwitch = (SwitchCompat) navigationView.getMenu()
                .findItem(R.id.nav_downloaded_only).getActionView();
        // The stored value is set before the listener is attached, so this first setChecked does
        // not fire the listener and save the value again.
        downloadedOnlySwitch.setChecked(SettingsUtils.isDownloadedOnly(context));
        downloadedOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                SettingsUtils.setDownloadedOnly(context, isChecked);
                BasePlayerActivity.this.onDownloadedOnlyChanged();
            }
        });
        // With a subscription, the banner is removed and the menu offset reset to 0. Without one,
        // the menu is pushed down by the banner height so the banner does not cover the first
        // items, and the label reads free trial or upgrade depending on whether a trial is
        // available.
        if ((upgradeBanner = (TextView) navigationView.findViewById(R.id.upgrade_banner)) != null) {
            View menuView = navigationView.findViewById(R.id.design_navigation_view);
            if (PremiumUtils.hasAnySubscription(context)) {
                ((ViewGroup) upgradeBanner.getParent()).removeView(upgradeBanner);
                ViewAnimUtils.setTopOffset(menuView, 0);
                upgradeBanner = null;
            } else {
                ViewAnimUtils.setTopOffset(menuView, upgradeBanner.getLayoutParams().height);
                upgradeBanner.setText(!App.isClassicBuild && PremiumUtils.isTrialAvailable(context)
                        ? R.string.start_free_trial : R.string.upgrade);
                upgradeBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The trial path closes the drawer from the start edge (8388611 is
                        // Gravity.START), then starts sign-in with the Trial extra, request code
                        // 1024 and a delay value of 250. Without a trial, it buys directly when
                        // the fast_buy_enabled check returns true and otherwise opens the upgrade
                        // screen.
                        if (!App.isClassicBuild && PremiumUtils.isTrialAvailable(context)) {
                            BasePlayerActivity.getDrawerLayout(BasePlayerActivity.this).d(8388611);
                            Intent intent = new Intent(context, GoogleSignInActivity.class);
                            intent.putExtra("Trial", true);
                            BasePlayerActivity.startActivityForResultDelayed(BasePlayerActivity.this, intent, 1024, 250);
                        } else if (qI.j().i("fast_buy_enabled")) {
                            BasePlayerActivity.this.purchaseInApp(PremiumUtils.defaultSku);
                        } else {
                            BasePlayerActivity.navigateTo(BasePlayerActivity.this, R.id.nav_upgrade);
                        }
                    }
                });
            }
        }
        // open the drawer once on first launch
        if (!SettingsStore.getBoolean(context, "DrawerDisplayed", false)) {
            // The flag is written before the drawer opens, so this happens only on the first run.
            SettingsStore.putBoolean(context, "DrawerDisplayed", true);
            drawerLayout.K(8388611);
        }
        drawerToggle.m();
        setUpButtonVisible(g0().o0() > 0);
    }

    /**
     * True only for the settings, upgrade and downloads drawer ids.
     */
    public final boolean isDrawerSpecialItem(int id) {
        return id == R.id.nav_settings
                || id == R.id.nav_upgrade
                || id == R.id.nav_downloads;
    }
}
