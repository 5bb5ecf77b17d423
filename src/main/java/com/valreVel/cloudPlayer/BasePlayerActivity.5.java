/*
 * Drives the shared player screen for the activities that extend this class: it rebuilds the
 * navigation drawer menu and its sign-in header, mirrors media-session metadata and playback state
 * onto the now-playing views, and opens the item options sheet and the playlist name dialog.
 * Playback updates arrive through onPlaybackUpdate. While the bottom sheet is expanded they are
 * only cached in currentMetadata and currentPlaybackState; otherwise they are drawn at once. A
 * buffering state queues an UPDATE_PROGRESS message on uiHandler, and getLastUpdate redraws the
 * elapsed time and seek bar and returns how many milliseconds to wait before the next redraw.
 * Every view field may be null for a given layout, so most updates check them first.
 */
package com.valreVel.cloudPlayer;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.RepeatingImageButton;
import com.google.firebase.auth.FirebaseAuth;
import java.lang.ref.WeakReference;
import java.util.Set;
import unnamed.AlertDialogFragment;
import unnamed.AuthUser;
import unnamed.CastButton;
import unnamed.ConnectionObserver;
import unnamed.FormatUtils;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.MediaRouterController;
import unnamed.MenuBottomSheetDialog;
import unnamed.MetadataHelper;
import unnamed.NavDrawerView;
import unnamed.PremiumUtils;
import unnamed.SessionHelper;
import unnamed.SettingsStore;
import unnamed.ShortcutUtils;
import unnamed.SpeedTextDrawable;
import unnamed.ViewAnimUtils;

public abstract class BasePlayerActivity extends BaseActivity
        implements SessionHelper.SessionCallback, MenuBottomSheetDialog.OnMenuItemSelectedListener {

    /**
     * What identifies progress-redraw messages on uiHandler; onPlaybackUpdate removes pending ones
     * before it queues a new one, so at most one is pending from that path.
     */
    private static final int UPDATE_PROGRESS = 2;

    public MediaControllerCompat mediaController = null;
    /**
     * Holds the latest metadata and state received while the bottom sheet is expanded; a
     * collapsed-sheet update with a non-null value clears it again.
     */
    public MediaMetadataCompat currentMetadata;
    public PlaybackStateCompat currentPlaybackState;
    /**
     * When zero or more, getLastUpdate uses this position instead of the one read from the
     * playback state.
     */
    public long lastPosition;

    public ConnectionObserver connectionObserver;
    public NavDrawerView navigationView = null;
    public TextView upgradeBanner = null;
    public View bottomSheetView = null;

    public ImageView artworkView = null;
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
    public RepeatingImageButton previousButton = null;
    public ImageView favoriteImage = null;
    public ImageView previousButton2 = null;
    public ImageView playPauseButton = null;
    public RepeatingImageButton nextButton = null;
    public ImageView shuffleButton = null;
    public ImageView addImage = null;
    public ImageView shuffleIcon = null;
    public ImageView coverView = null;
    public CastButton castButton = null;
    public ImageView albumArtView = null;
    public SpeedTextDrawable queueAdapter = null;
    public View emptyView = null;

    public static int launchCount = 0;

    public AudioPlayerService playerService = null;

    public MediaRouterController castHelper;

    /**
     * While true, getLastUpdate leaves the seek bar alone and onPlaybackUpdate does not scroll to
     * the current item.
     */
    public boolean isFirstLaunch;

    public RepeatingImageButton.RepeatListener repeatListener;

    /**
     * Hands both query callbacks to the activity, one to handleSearchQuery and the other to
     * clearSearchFocusOnSubmit, and returns their results to the search view.
     */
    public final SearchView.OnQueryTextListener searchListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean m(String query) {
                    return BasePlayerActivity.this.handleSearchQuery(query);
                }

                @Override
                public boolean t(String query) {
                    return BasePlayerActivity.this.clearSearchFocusOnSubmit(query);
                }
            };

    /**
     * Recomputes which drawer entries are visible from settings, cloud links, premium state and
     * download count, then refreshes the header; does nothing until navigationView exists.
     */
    public final void onCloudDisabled() {
        if (navigationView == null) return;

        Menu menu = navigationView.getMenu();

        final Context applicationContext = getApplicationContext();
        Set<String> enabledNav = SettingsUtils.getEnabledScreens(applicationContext);
        // navTags and navIds are parallel arrays read at the same index, so navIds must have at
        // least as many entries as navTags.
        for (int i = 0; i < SettingsUtils.navTags.length; i++) {
            menu.findItem(SettingsUtils.navIds[i]).setVisible(enabledNav.contains(SettingsUtils.navTags[i]));
        }
        if (!SettingsUtils.debugBuild)
            menu.findItem(R.id.nav_podcasts).setVisible(false);

        boolean cloudLinked = SettingsUtils.isAnyCloudLinked(applicationContext);
        menu.findItem(R.id.nav_downloaded_only).setVisible(cloudLinked);

        // The upgrade entry shows on a classic build with ads still on, or whenever the free-trial
        // prompt applies; its action view separately shows only while a discount is active.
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
            // The header is present only with the pass: it is added when missing, and when it is
            // removed the method returns early because the sign-in views inside it are no longer
            // shown. Non-classic builds always fall through, so bottomSheetView must be set there.
            if (hasPass && headerCount == 0)
                navigationView.addHeader(bottomSheetView);
            else if (!hasPass && headerCount == 1) {
                navigationView.removeHeader(bottomSheetView);
                return;
            }
        }

        // update sign-in status if needed
        View signinHeader = bottomSheetView.findViewById(R.id.signin_container);
        View signoutHeader = bottomSheetView.findViewById(R.id.signout_container);

        AuthUser fbUser = null;
        try {
            // A failure while reading the current user is logged and treated as signed out, so the
            // sign-in container is shown rather than the activity crashing.
            fbUser = FirebaseAuth.getInstance().f();
        } catch (Exception ex) {
            Logger.error("BasePlayerActivity", "error getting fbUser", ex);
        }

        signinHeader.setVisibility(fbUser == null ? View.VISIBLE : View.GONE);
        signoutHeader.setVisibility(fbUser != null ? View.VISIBLE : View.GONE);
        if (fbUser != null) {
            TextView signoutText = (TextView) signoutHeader.findViewById(R.id.signout_text);
            int fg = signoutText.getTextColors().getDefaultColor();

            Drawable[] drawables = signoutText.getCompoundDrawables();
            // Index 2 of the compound drawables is the right-hand one; it is mutated before
            // tinting so the colour filter does not reach other views sharing the same drawable
            // state.
            if (drawables != null && drawables.length >= 3 && drawables[2] != null) {
                Drawable drawable = drawables[2].mutate();
                drawable.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
            }

            String name = fbUser.getDisplayName();
            // Subscribers get a fixed prefix in front of their display name.
            if (PremiumUtils.hasAnySubscription(applicationContext))
                name = "\uD83C\uDFB8 " + name;
            signoutText.setText(name);

            Uri photoUri = fbUser.getPhotoUri();

            ImageView signoutIcon = (ImageView) signoutHeader.findViewById(R.id.signout_icon);
            ImageView signoutImage = (ImageView) signoutHeader.findViewById(R.id.signout_image);

            // Exactly one of the two views is shown: the loaded profile photo when a URI exists,
            // otherwise the generic icon tinted to the text colour.
            signoutIcon.setVisibility(photoUri == null ? View.VISIBLE : View.GONE);
            signoutImage.setVisibility(photoUri == null ? View.GONE : View.VISIBLE);

            if (photoUri != null) {
                App.getImageLoader(applicationContext).h(photoUri).f(signoutImage);
            } else {
                Drawable drawable = signoutIcon.getDrawable().mutate();
                drawable.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public void onPurchasesProcessed() {
        super.onPurchasesProcessed();

        Context applicationContext = getApplicationContext();
        // Once any subscription exists, the banner is detached from its parent, the drawer content
        // padding that made room for it is reset to 0, and the field is nulled so this runs only
        // once.
        if (upgradeBanner != null && PremiumUtils.hasAnySubscription(applicationContext)) {
            final View nav_view = navigationView.findViewById(R.id.design_navigation_view);
            ((ViewGroup)upgradeBanner.getParent()).removeView(upgradeBanner);
            ViewAnimUtils.setPaddingTop(nav_view, 0);
            upgradeBanner = null;
        }

        // The drawer menu is rebuilt after every purchase update, since the upgrade entry and
        // header depend on premium state.
        onCloudDisabled();
    }

    @SuppressWarnings("ConstantConditions")
    public static class SettingsNavDialog extends AlertDialogFragment {
        @Override
        public void onNegativeClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) return;
            openMenuItem(activity, R.id.nav_settings);
        }
    }

    public static class DeleteItemsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            BasePlayerActivity activity = (BasePlayerActivity) I();
            if (activity == null) return;

            // itemIds is null when the caller passed none, because showNewPlaylistDialog adds the
            // key only for a non-null array.
            Long[] itemIds = (Long[]) M().getSerializable("itemIds");
            // Passes the dialog's entered text and the stored ids to deleteItems.
            deleteItems(activity, getText(), itemIds);
        }
    }

    /**
     * Opens a name-entry dialog whose positive button runs DeleteItemsDialog.onPositiveClicked
     * with the typed text and the given ids.
     */
    public void showNewPlaylistDialog(Long[] itemIds) {
        AlertDialogFragment dialog = new DeleteItemsDialog();
        Bundle bundle = new Bundle();
        if (itemIds != null) {
            bundle.putSerializable("itemIds", itemIds);
        }
        dialog.Z1(bundle);
        dialog.setTitleId(R.string.new_playlist_name)
                .setCustomView(R.layout.dialog_edittext)
                .setPositiveTextId(R.string.create_playlist)
                .setNegativeTextId(R.string.cancel)
                .setTextValidator(AlertDialogFragment.LengthValidator.withMinLength(1));
        dialog.D2(g0(), "NewPlaylistDialog");
    }

    /**
     * Applies new metadata and/or state to the player views; either argument may be null and only
     * the non-null parts are redrawn.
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
        // With no service or no queue there is nothing to show, so the cached fields are left as
        // set above and the views are untouched.
        if (queue == null) return;

        if (metadata != null) {
            animatePlayerBar(true, true);

            queueView.invalidate();

            RatingCompat rating = metadata.g(MediaMetadataCompat.METADATA_KEY_USER_RATING);
            // Without a rating, the rating bar and its container are hidden and addImage becomes
            // INVISIBLE, which keeps its space in the layout unlike GONE.
            if (rating == null) {
                if (ratingBar != null) {
                    ((View)ratingBar.getParent()).setVisibility(View.GONE);
                    ratingBar.setVisibility(View.GONE);
                }
                if (addImage != null)
                    addImage.setVisibility(View.INVISIBLE);
            } else {
                // Only heart and five-star ratings are handled; any other value leaves the rating
                // views as they were.
                switch (rating.d()) {
                    case RatingCompat.RATING_HEART: {
                        if (ratingBar != null) {
                            ((View)ratingBar.getParent()).setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);
                        }
                        if (addImage != null) {
                            addImage.setVisibility(View.VISIBLE);
                            addImage.setImageLevel(rating.f() ? 1 : 0);
                        }
                        break;
                    }

                    case RatingCompat.RATING_5_STARS: {
                        float value = rating.e();

                        if (ratingBar != null) {
                            // The container's visibility follows the RatingVisible setting
                            // (default true), while the bar itself is always made visible.
                            // addImage switches to level 1 only at exactly 5.0 stars, so 4.5 shows
                            // level 0.
                            boolean visible = SettingsStore.getBoolean(getApplicationContext(), "RatingVisible", true);
                            ((View)ratingBar.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
                            ratingBar.setRating(value);
                            ratingBar.setVisibility(View.VISIBLE);
                        }
                        if (addImage != null) {
                            addImage.setVisibility(View.VISIBLE);
                            addImage.setImageLevel(value == 5.0f ? 1 : 0);
                        }
                        break;
                    }
                }
            }

            String title = metadata.h(MediaMetadataCompat.METADATA_KEY_TITLE);
            String artist = metadata.h(MediaMetadataCompat.METADATA_KEY_ARTIST);
            // An empty or null artist is replaced by the unknown-artist string before any view is
            // filled.
            if (TextUtils.isEmpty(artist)) artist = getString(R.string.unknown_artist);

            if (titleView != null)
                titleView.setText(title);
            if (artistView != null)
                artistView.setText(artist);

            if (artistView2 != null) {
                // Combines both into one label; for title "Song" and artist "Band" the text is
                // "Song - Band" and the thin font covers characters 4 to 11, the " - Band" part.
                String labelText = (artist == null) ? title : title + " - " + artist;

                SpannableString styledString = new SpannableString(labelText);
                if (artist != null) {
                    styledString.setSpan(new TypefaceSpan("sans-serif-thin"), title.length(), styledString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Text is compared before being set so an identical label is not reassigned on
                // every update.
                if (!artistView2.getText().toString().equals(styledString.toString()))
                    artistView2.setText(styledString);
            } else {
                if (albumView != null && !albumView.getText().equals(title))
                    albumView.setText(title);
                if (artistOnlyView != null && !artistOnlyView.getText().equals(artist))
                    artistOnlyView.setText(artist);
            }

            final long duration = metadata.e(MediaMetadataCompat.METADATA_KEY_DURATION);
            // A duration of zero or less is treated as a live stream: the seek bar is hidden,
            // elapsed time shows "--:--" and the duration label reads live.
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

            // Holding previous or next repeats only for items with a known duration, with an
            // interval of 260; live streams get no repeat listener.
            previousButton.setRepeatListener(duration > 0 ? repeatListener : null, 260);
            nextButton.setRepeatListener(duration > 0 ? repeatListener : null, 260);

            final boolean isVideo = MetadataHelper.isVideo(metadata);
            // For video items, previous and next are hidden whatever the queue holds, and
            // favoriteImage and previousButton2 are shown instead.
            previousButton.setVisibility(!isVideo && queue.hasPrevious() ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(!isVideo && queue.hasNext() ? View.VISIBLE : View.GONE);

            favoriteImage.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            previousButton2.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            if (albumArtView != null && emptyView != null) {
                albumArtView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                emptyView.setVisibility(isVideo ? View.GONE : View.VISIBLE);
            }
            if (coverView != null && castButton != null) {
                coverView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                castButton.setVisibility(isVideo ? View.GONE : View.VISIBLE);
            }
        }

        if (state != null) {
            int playbackState = state.h();

            // Any pending progress redraw is dropped first; a buffering state then queues a fresh
            // one after 200 ms, wrapping the activity in a WeakReference so the queued message
            // does not keep it reachable.
            uiHandler.removeMessages(UPDATE_PROGRESS);
            if (playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                Message message = uiHandler.obtainMessage(UPDATE_PROGRESS);
                message.obj = new WeakReference<>(this);
                uiHandler.sendMessageDelayed(message, 200);
            } else {
                // Any state other than buffering restores the artist line in place of the artwork
                // placeholder.
                if (artistView.getVisibility() == View.GONE) {
                    artistView.setVisibility(View.VISIBLE);
                    artPlaceholder.setVisibility(View.GONE);
                }
            }

            // Buffering counts as playing, so the button shows pause (level 1) while audio is
            // loading as well as while it plays.
            int level = ((playbackState == PlaybackStateCompat.STATE_PLAYING) ||
                    (playbackState == PlaybackStateCompat.STATE_BUFFERING)) ? 1 : 0;
            playPauseButton.setContentDescription(getString((level == 1) ? R.string.pause : R.string.play));
            playPauseButton.setImageLevel(level);
            artworkView.setImageLevel(level);

            // playerService is known to be non-null here because a queue was obtained from it
            // above.
            updateFragmentPlayback(level == 1, playerService.getCurrentMediaItem());

            if (queueAdapter != null) {
                // The speed label uses one decimal place, so a speed of 1.0 appears as "1.0x".
                queueAdapter.setText(String.format("%.1fx", MetadataHelper.getPlaybackSpeed(state)));
            }

            if (coverView != null) {
                Bundle extras = state.c();
                // The cover view's level is 1 only when the state extras carry SkipSilence set to
                // true; missing extras give level 0.
                coverView.setImageLevel((extras != null && extras.getBoolean("SkipSilence", false)) ? 1 : 0);
            }
        }

        // Scrolls to the current item only when the second sheet is expanded and the first-launch
        // flag is clear.
        if (isSheetExpanded2() && !isFirstLaunch)
            scrollToCurrent();
    }

    /**
     * Lets the main fragment re-sort when it is a BaseFragment; any other fragment is ignored.
     */
    public void refreshCurrentFragment() {
        Fragment fragment = this.getMainFragment();
        if (fragment instanceof BaseFragment)
            ((BaseFragment)fragment).onSortChanged();
    }

    /**
     * Reads the controller's current state directly instead of waiting for a callback; no
     * controller or no state counts as not playing.
     */
    public final void syncPlaybackState() {
        boolean isPlaying = false;

        if (mediaController != null) {
            PlaybackStateCompat state = mediaController.c();
            if (state != null) {
                int playbackState = state.h();
                isPlaying = ((playbackState == PlaybackStateCompat.STATE_PLAYING) ||
                        (playbackState == PlaybackStateCompat.STATE_BUFFERING));
            }
        }

        updateFragmentPlayback(isPlaying, playerService != null ? playerService.getCurrentMediaItem() : null);
    }

    /**
     * Highlights the playing item only in a songs or item list fragment. The id is -1 (nothing
     * highlighted) when paused, when there is no item, or when the item is not from the
     * NGMediaStore domain.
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
     * Builds the options sheet for one item by comparing its content URI with each known
     * collection URI, then removing menu entries that do not apply. In flags, bit 1 allows
     * set-as-ringtone, bit 2 allows keep offline, and bit 4 marks the item as already kept
     * offline.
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

        // The icon stays 0 when the URI matches none of the known collections.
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
        // The bundle passes the item's identity to the sheet's selection callback; the key names
        // must match the ones used where the bundle is read.
        bundle.putString("tilte", title);
        bundle.putLong("itemId", itemId);
        bundle.putParcelable("contentUri", contentUri);

        MenuBottomSheetDialog menuSheet =
                MenuBottomSheetDialog.newListInstance(R.menu.item_option)
                        .setIconId(menuIconId)
                        .setTitle(title)
                        .setBundle(bundle);
        // Videos lose add-next and keep play-audio-only; every other type loses play-audio-only.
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

        // The create-shortcut entry survives only for playlists on a launcher that supports
        // pinning; every other case removes it.
        if (isPlaylist && ShortcutUtils.isPinSupported(applicationContext)) {

        } else {
            menuSheet.addRemovedItem(R.id.menu_create_shortcut);
        }

        // Rename stays only for playlists with an id of zero or more.
        if (!isPlaylist || (itemId < 0))
            menuSheet.addRemovedItem(R.id.menu_rename);

        if (!(isAudio || isAlbum || isAlbumArtist || isArtist))
            menuSheet.addRemovedItem(R.id.menu_edit_artwork);
        if (!isFolder)
            menuSheet.addRemovedItem(R.id.menu_ban_folder);

        // Playlists and folders ignore bit 2 and may be kept offline whenever any cloud account is
        // linked. For an audio item with flags 6, ringtone is removed (bit 1 clear), and keep
        // offline is kept and shown checked (bits 2 and 4 set).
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

        // An IllegalStateException while showing the sheet is logged instead of thrown, so the
        // menu simply does not open.
        try {
            menuSheet.D2(g0(), "OptionMenu");
        } catch (IllegalStateException e) {
            Logger.error("BasePlayerActivity", "show error", e);
        }
    }

    /**
     * Redraws elapsed time and seek-bar progress from the controller and returns the delay in
     * milliseconds before the next redraw. It returns -1 when there is no controller, metadata or
     * state, when the duration is unknown or live, or when the state is neither playing nor
     * buffering.
     */
    public final long getLastUpdate() {
        if (mediaController == null)
            return -1;

        final MediaMetadataCompat metadata = mediaController.b();
        final PlaybackStateCompat playbackState = mediaController.c();

        if (metadata == null || playbackState == null) {
            Logger.warn("BasePlayerActivity", "updatePosition: null metadata or playbackState");
            return -1;
        }

        // Determine duration and position
        long duration = metadata.e(MediaMetadataCompat.METADATA_KEY_DURATION);
        if (duration <= 0)
            return -1;

        long position = lastPosition >= 0 ? lastPosition : MetadataHelper.getPosition(playbackState);
        // An unknown position is drawn as 0, and any position past the end is capped at the
        // duration.
        if (position == PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN) {
            Logger.warn("BasePlayerActivity", "updatePosition: pos=-1");
            position = 0;
        }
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
                // Progress is on a 0 to 1000 scale; position 59800 of 60000 gives 996.67, which is
                // cast down to 996, and anything over 999 is forced to 1000.
                final float p = position * 1000f / duration;
                seekBar.setProgress((int) (p > 999f ? 1000f : p));
            }
        }

        switch (playbackState.h()) {
            case PlaybackStateCompat.STATE_BUFFERING: {
                // While buffering, the next check comes after a fixed second, whatever the
                // position.
                return 1000;
            }

            case PlaybackStateCompat.STATE_PLAYING: {
                return delay;
            }
        }

        return -1;
    }
}
