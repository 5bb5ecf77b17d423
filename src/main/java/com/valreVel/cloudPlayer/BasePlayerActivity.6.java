/*
 * Provides the shared player screen behaviour that concrete activities extend: starting shuffled
 * playback of whole albums, artists, composers or genres, turning incoming view or voice-search
 * intents into a play queue, and keeping launcher shortcuts up to date. It also drives the repeat,
 * shuffle and SuperSound controls, and guards playback behind a data-use setting and the
 * exact-alarm permission. User choices come back through small dialog fragments. When the user
 * confirms one, its positive handler reaches back into the activity to start a screen, send a
 * background message or send a media-controller command. Arguments a dialog needs travel in a
 * Bundle under keys that its click handler reads back.
 */
package com.valreVel.cloudPlayer;
import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.mediarouter.app.MediaRouteActionProvider;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import unnamed.AlertDialogFragment;
import unnamed.CursorUtils;
import unnamed.FileUtils2;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaRouterController;
import unnamed.MenuBottomSheetDialog;
import unnamed.PlayerBinding;
import unnamed.PlayerDelegate;
import unnamed.PremiumUtils;
import unnamed.QueryIds;
import unnamed.SessionManager;
import unnamed.VoiceSearchParams;

/**
 * Base for player screens; listens for session events and bottom-sheet menu selections, while
 * subclasses supply the layout, search handling and item editing.
 */
public abstract class BasePlayerActivity extends BaseActivity
        implements SessionManager.SessionCallback,
                   MenuBottomSheetDialog.OnMenuItemSelectedListener {

    public MediaRouteActionProvider mCastProvider;

    public MediaRouterController mCastHelper;

    /**
     * Stays null until a permission result is recorded, so null means no result has arrived yet.
     */
    public Integer mLastPermissionResult = null;

    public View mContentView = null;

    public boolean hasMainContainer = false;

    public View mMenuAnchorView = null;

    /**
     * Player views that may be absent in a subclass layout; the repeat and shuffle setters below
     * return early when their button is null.
     */
    public DTSlidingQueueView mQueueView = null;
    public ImageView mRepeatButton = null;
    public ImageView mFavoriteImage = null;
    public ImageView mPreviousButton2 = null;
    public ImageView mShuffleButton = null;
    public ImageView mAlbumArtView = null;

    public Integer mPendingIndex = null;

    public PlayerDelegate mPlayerDelegate = null;

    /**
     * Forwards both search callbacks to the activity, so subclasses decide what a query does by
     * overriding handleSearchQuery and handleSearchText.
     */
    public final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean m(String query) {
            return BasePlayerActivity.this.handleSearchQuery(query);
        }

        @Override
        public boolean t(String newText) {
            return BasePlayerActivity.this.handleSearchText(newText);
        }
    };

    public PlayerBinding mPlayerBinding;

    /**
     * Carries what playItemIds needs after the first item starts: the picked ids, their collection
     * uri, the shuffled index order and the queue already playing. The queue field is not set by
     * the constructor and starts as null.
     */
    public static class QueueSnapshot {
        public ArrayList queue = null;
        public long[] ids;
        public Uri uri;
        public int[] positions;
        public ArrayPlayQueue arrayQueue;

        public QueueSnapshot(long[] ids, Uri uri, int[] positions, ArrayPlayQueue queue) {
            this.ids = ids;
            this.uri = uri;
            this.positions = positions;
            this.arrayQueue = queue;
        }
    }

    /**
     * The "uri" and "itemId" keys must match what RenameDialog reads back on confirm; the length
     * validator needs at least one character, so an empty name cannot be confirmed.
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
                .setText2(itemName);
        playlistNameDialog.show2(getSupportFragmentManager(), "RenameDialog");
    }

    /**
     * A current media id of -1 means nothing to scroll to, so the list is left where it is.
     */
    public final void scrollToCurrent() {
        long itemId = getCurrentMediaId();
        if (itemId != -1) scrollToItem(itemId);
    }

    /**
     * Subclasses without a player can override this to return false; the base always reports one.
     */
    public boolean hasPlayer() {
        return true;
    }

    /**
     * Clamps the level into 0..2 before using it as the drawable level, so 5 becomes 2 and -1
     * becomes 0. The second tintView argument is true only when repeat is off.
     */
    public final void setRepeatLevel(int level) {
        if (mRepeatButton == null) return;
        if (level < 0) level = 0;
        if (level > 2) level = 2;
        mRepeatButton.setImageLevel(level);
        tintView(mRepeatButton, level == 0);
    }

    /**
     * Shuffles the order of the picked collections, starts playback with the media of the first
     * one in that order, and hands the rest to postPendingOperation. With three album ids and an
     * order of [2, 0, 1], playback starts from the songs of itemIds[2]. An empty input array, a
     * null lookup or a lookup with no media ends without playing.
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
        // Shuffle is switched off on this queue so the first collection plays in its own order;
        // the random mix comes from the permutation instead.
        ArrayPlayQueue queue = new ArrayPlayQueue(arrayQueue, 0, NGMediaStore.Domain.class);
        queue.setShuffleEnabled(false);
        playQueue(queue, true);
        // Only a multi-item pick shows the toast and queues the remaining work; a single
        // collection is done once its queue starts.
        if (itemIds.length > 1) {
            int formatId = 0;
            // Chooses the plural resource from the collection uri; album-artist and plain artist
            // uris share one. A uri outside these four kinds leaves formatId at 0, and then no
            // toast is shown, but the snapshot is still posted.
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
                // The count fills both the plural choice and the %d slot, so three albums formats
                // the plural with 3 before it goes into the shuffled_x string.
                String playText = String.format(context.getResources().getQuantityString(formatId, itemIds.length), itemIds.length);
                Toast playToast = Toast.makeText(context, context.getString(R.string.shuffled_x, playText), Toast.LENGTH_SHORT);
                playToast.setGravity(Gravity.CENTER, 0, 0);
                playToast.show();
            }
            postPendingOperation(new QueueSnapshot(itemIds, uri, order, queue));
        }
    }

    /**
     * Publishes four launcher shortcuts ranked 4 down to 1: up next, recently added, top rated,
     * and then podcasts in the classic build or radio otherwise. The lock-screen player is
     * skipped.
     */
    public final void updateShortcuts() {
        if (this instanceof LockPlayerActivity) return;
        Context context = getApplicationContext();
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        List<ShortcutInfo> currentShortcuts = shortcutManager.getDynamicShortcuts();
        // When dynamic shortcuts already exist, addDynamicShortcuts updates entries with the same
        // ids in place. Otherwise setDynamicShortcuts installs the fresh list.
        boolean hasMatch = (currentShortcuts != null && currentShortcuts.size() > 0);
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        // This shortcut reopens the calling activity class itself. CLEAR_TOP with SINGLE_TOP lets
        // a running instance receive the UP_NEXT action instead of stacking a new copy.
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
        // The playlists screen is opened with -2 under its playlist-id key. The top-rated shortcut
        // below passes -4 the same way.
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
     * With music access on API 31 and later, the exact-alarm permission must be granted before the
     * timer dialog is shown; otherwise a dialog leads to the permission settings. Without access
     * the timer dialog still opens, using the upgrade layout and an upgrade button.
     */
    public final void showSleepTimerDialog() {
        Context context = getApplicationContext();
        boolean hasAccess = PremiumUtils.hasAnyAccess(context);
        // request for permission if required
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The short-circuit order matters: canScheduleExactAlarms exists only from API 31, so the
        // SDK test must come before it.
        if (!hasAccess || Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
            SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
            sleepTimerDialog
                .setTitleId(R.string.sleep_timer)
                .setNumberPicker(
                        hasAccess ? R.layout.dialog_number_picker : R.layout.dialog_sleep_upgrade,
                        1, 120, 15, new AlertDialogFragment.NumberFormatter() {
                    @Override
                    public String format(int value) {
                        return context.getResources().getQuantityString(R.plurals.Nminutes, value, value);
                    }
                })
                .setPositiveTextId(hasAccess ? R.string.set_timer : R.string.upgrade)
                .setNegativeTextId(R.string.cancel)
                .show2(getSupportFragmentManager(), "SleepTimerDialog");
        } else {
            new AlarmPermissionDialog()
                    .setTitleId(R.string.alarm_permission)
                    .setMessageId(R.string.sleep_timer_permission)
                    .setPositiveTextId(R.string.open_settings)
                    .setNegativeTextId(R.string.cancel)
                    .show2(getSupportFragmentManager(), "AlarmPermissionDialog");
        }
    }

    /**
     * The queue view is redrawn for every shuffle change, even when there is no shuffle button;
     * the button shows level 1 when shuffle is on and is tinted only when it is off.
     */
    public final void setShuffle(boolean enabled) {
        mQueueView.invalidate();
        if (mShuffleButton == null) return;
        mShuffleButton.setImageLevel(enabled ? 1 : 0);
        tintView(mShuffleButton, !enabled);
    }

    public final void showStoragePermissionError(boolean isMedia) {
        showPermissionErrorDialog(isMedia, R.string.storage_permission_play_error);
    }

    /**
     * Returns true at once when data use is allowed. Otherwise it shows the settings dialog and
     * returns false, so callers must stop the network action on false.
     */
    public boolean checkDataUse(Context context) {
        if (SettingsUtils.isDataUseAllowed(context)) return true;
        AlertDialogFragment dataUseDialog = new SettingsNavDialog();
        dataUseDialog.setTitleId(R.string.data_use_required)
                .setMessageId(R.string.data_use_request)
                .setPositiveTextId(R.string.open_settings)
                .setNegativeTextId(R.string.cancel);
        dataUseDialog.show2(getSupportFragmentManager(), "DataUseDialog");
        return false;
    }

    /**
     * Builds the SuperSound popup. The click handler writes changes into the stored config, and
     * the code after it checks the menu items that match the current config before showing.
     */
    public final void showSuperSoundMenu() {
        // Anchors to the sheet's menu view while the sheet is expanded, and to the toolbar
        // otherwise.
        View anchorView = isSheetExpanded2() ? mMenuAnchorView : toolbar;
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
                        // Each mode item sends users without music access to the store, and
                        // nothing is changed.
                        if (!PremiumUtils.hasMusicAccess(context)) {
                            startActivity(new Intent(context, StoreActivity.class));
                            break;
                        }
                        // Clicking the mode that is already checked does nothing, which avoids
                        // rewriting an unchanged config.
                        if (menuItem.isChecked()) break;
                        menuItem.setChecked(true);
                        // Menu ids map to the stored mode numbers 0 to 4; the popup setup below
                        // uses the reverse of the same table, so both must change together.
                        LongSparseArray modeIds = new LongSparseArray();
                        modeIds.put(R.id.menu_supersound_off, 0);
                        modeIds.put(R.id.menu_supersound_widening, 1);
                        modeIds.put(R.id.menu_supersound_crossfeed_default, 2);
                        modeIds.put(R.id.menu_supersound_crossfeed_chumoy, 3);
                        modeIds.put(R.id.menu_supersound_crossfeed_janmeier, 4);
                        Integer mode = (Integer) modeIds.get(itemId);
                        if (mode == null) break;
                        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                        if (config == null) break;
                        // The builder starts from the saved config, so only the mode and the
                        // default flag change; every other setting is kept.
                        SuperSoundProcessor.Config.Builder builder = new SuperSoundProcessor.Config.Builder(config);
                        builder.setMode(mode).setDefault(false);
                        SettingsUtils.setSuperSoundConfig(context, builder.build());
                        break;
                    case R.id.menu_supersound_bass_boost:
                        if (!PremiumUtils.hasMusicAccess(context)) {
                            startActivity(new Intent(context, StoreActivity.class));
                            break;
                        }
                        // Bass boost is a toggle independent of the mode. A checked item becomes
                        // false and an unchecked one becomes true.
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
                        // Returning false leaves unknown items to other handlers; every handled
                        // branch returns true even when it stops early.
                        return false;
                }
                return true;
            }
        });

        popupMenu.inflate(R.menu.supersound);
        Menu menu = popupMenu.getMenu();
        SuperSoundProcessor.Config superSoundConfig = SettingsUtils.getSuperSoundConfig(context);
        if (superSoundConfig != null) {
            // Reverse table from the stored mode to its menu id. A config with mode 3 checks the
            // crossfeed_chumoy item, and a mode outside 0 to 4 is only logged, leaving no mode
            // checked.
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
     * Like checkDataUse but with playback wording. A caller with bit 0 set, for example flags 3,
     * skips the check and always gets true.
     */
    public boolean checkPlaybackDataUse(int flags) {
        // flag bit 0 skips the data use check
        if ((flags & 1) == 0 && !SettingsUtils.isDataUseAllowed(getApplicationContext())) {
            AlertDialogFragment dataUseDialog = new SettingsNavDialog();
            dataUseDialog.setTitleId(R.string.data_use_required)
                    .setMessageId(R.string.playback_data_use_request)
                    .setPositiveTextId(R.string.open_settings)
                    .setNegativeTextId(R.string.cancel);
            dataUseDialog.show2(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }
        return true;
    }

    public final void togglePlayQueue() {
        setDrawerState(!isPlayQueueVisible(), true);
    }

    /**
     * The base only logs, so editing does nothing unless a subclass overrides this.
     */
    public void editItem(Uri uri, long itemId, String itemName) {
        Logger.debug("BasePlayerActivity", "NOP - subclass must override");
    }

    /**
     * Builds a queue from the launch intent, or returns null when there is none, the intent is not
     * a view or voice-search action, or nothing matches.
     */
    public final PlayQueue getPlayQueueFromIntent() {
        Context context = getApplicationContext();
        Intent intent = getIntent();
        if (intent == null) return null;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) return null;

            // The stored intent is replaced with an empty one, so a later call will not queue the
            // same uri a second time.
            setIntent(new Intent());
            String intentUrl = uri.toString();
            String authority = uri.getAuthority();
            if ("content".equals(uri.getScheme())) {
                // Download uris are turned into a file path by querying the public downloads table
                // with the id from the last path segment. The file path is then used only if the
                // query returns one.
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
                            intentUrl = "file://" + filePath;
                            uri = Uri.parse(intentUrl);
                        }
                    } catch (Exception e) {
                        Logger.error("BasePlayerActivity", "could not get file path for download=" + intentUrl);
                    }
                } else if ("media".equals(authority) || authority.endsWith("@media")) {
                    String filePath =
                            QueryIds.queryString(context, uri, MediaStore.Files.FileColumns.DATA,
                                                  null, null, null, null);
                    if (filePath != null) {
                        intentUrl = "file://" + filePath;
                        uri = Uri.parse(intentUrl);
                    }
                } else {
                    // Other content uris whose path begins with /file/ are used as a file path
                    // only when that file exists.
                    String path = uri.getPath();
                    if (path != null && path.startsWith("/file/")) {
                        // substring(5) keeps the leading slash, so "/file/sdcard/a.mp3" becomes
                        // "/sdcard/a.mp3".
                        String filePath = path.substring(5); /* remove /file */
                        if (FileUtils2.fileExists(filePath)) {
                            intentUrl = "file://" + filePath;
                            uri = Uri.parse(intentUrl);
                        }
                    }
                }
            }
            // A file that the media store knows is queued by its media id, so it plays as a
            // library song.
            if ("file".equals(uri.getScheme())) {
                long songId =
                        MediaStoreHelper.getMediaIdForPath(context, uri.getPath());
                if (songId != -1) return new ArrayPlayQueue(Arrays.asList(new Object[]{songId}), 0, NGMediaStore.Domain.class);
            }
            // Anything still unresolved, an unknown file or any other uri, is wrapped as a file
            // media item keyed by its url string; failure to build the item returns null.
            MediaItem mediaItem = new FileMediaDomain(context).createMediaItem(intentUrl);
            if (mediaItem == null) {
                Logger.error("BasePlayerActivity", "could not create media item from uri=" + intentUrl);
                return null;
            }

            return new ArrayPlayQueue(Arrays.asList(new Object[]{intentUrl}), Arrays.asList(mediaItem), 0, FileMediaDomain.class);
        } else if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(action)) {
            // Voice-search intents are cleared in the same way, and the query text together with
            // all extras is passed to the search.
            setIntent(new Intent());
            String searchQuery = intent.getStringExtra(SearchManager.QUERY);
            Bundle queryBundle = intent.getExtras();
            VoiceSearchParams voiceParams =
                new VoiceSearchParams(searchQuery, queryBundle);
            Logger.debug("BasePlayerActivity", "VoiceSearchParams: " + voiceParams);
            ArrayList itemIds = MediaStoreHelper.searchMediaIds(context, voiceParams);
            // Matches become a queue starting at the first result; with no matches a centred toast
            // names the query and null is returned.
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

    /**
     * On confirm, starts the Google sign-in screen for a result with request code 111.
     */
    public static class SignInDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)I();
            if (activity == null) return;
            activity.startActivityForResult(
                    new Intent(activity.getApplicationContext(), GoogleSignInActivity.class), 111);
        }
    }

    /**
     * On confirm, reads the Long[] stored under "itemIds" and passes it with the dialog text to
     * deleteItems.
     */
    public static class DeleteItemsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)I();
            if (activity == null) return;
            Long[] ids = (Long[])M().getSerializable("itemIds");
            BasePlayerActivity.deleteItems(activity, getText(), ids);
        }
    }

    /**
     * Reads back the "uri" and "itemId" set by showRenameDialog, where itemId falls back to -1,
     * and sends them with the entered name as background message 26.
     */
    public static class RenameDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BaseActivity activity = (BaseActivity)I();
            if (activity != null)
                activity.sendBackgroundMessageWithObject(26,
                        new ItemRef(
                                (Uri)getParcelable("uri"),
                                getLong2("itemId", -1L),
                                getText()));
        }
    }

    /**
     * Marks the activity paused before starting the system screen for exact-alarm permission.
     */
    public static class AlarmPermissionDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)I();
            if (activity == null) return;
            final String action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM;
            BasePlayerActivity.setPaused(activity, true);
            startActivity(new Intent(action));
        }
    }

    /**
     * Access is checked again at click time because the dialog may be showing the upgrade layout,
     * and in that case the store opens instead.
     */
    public static class SleepTimerDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)I();
            if (activity == null) return;
            Context context = activity.getApplicationContext();
            if (!PremiumUtils.hasAnyAccess(context)) {
                activity.startActivity(new Intent(context, StoreActivity.class));
                return;
            }
            // A null picker value sends nothing. Otherwise the minutes go to the media session as
            // a SetSleepTimer command.
            Integer minutes = getNumberPickerValue();
            if (minutes != null) {
                Bundle args = new Bundle();
                args.putInt("Minutes", (int)minutes);
                // The receiver runs on the activity's uiHandler, and it turns the TimeStr in the
                // reply into a centred confirmation toast.
                activity.mMediaController.sendCommand("SetSleepTimer", args, new ResultReceiver(activity.uiHandler) {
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
     * Shared by both data-use checks; confirming opens the settings entry of the activity menu.
     */
    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity)I();
            if (activity == null) return;
            BasePlayerActivity.openMenuItem(activity, R.id.nav_settings);
        }
    }

}
