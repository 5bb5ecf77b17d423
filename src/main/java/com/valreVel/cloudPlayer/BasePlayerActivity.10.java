/*
 * Builds and wires the player bottom sheet for a base activity: the collapsed now-playing bar, the
 * expanded controls, the seek bar, rating and cast views, and a drag-and-swipe play queue list.
 * setupPlayerViews looks up every view once, stores it in a public field and attaches listener
 * fields that must already be assigned, so the rest of the class updates the views through those
 * fields. Queue gestures go through an ItemTouchHelper whose callbacks edit the adapter's play
 * queue and set or clear a pending position, which the bar's click handler reads to block
 * collapsing mid-gesture. Small dialog fragments route their button presses back to the host
 * activity, and helpers decide back navigation, a time-gated rating prompt and the notification
 * permission request.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.DTSeekBar;
import com.valreVel.widget.DTSlidingQueueView;
import com.valreVel.widget.FastScroller;
import com.valreVel.widget.RepeatingImageButton;
import com.google.android.material.bottomsheet.DTBottomSheetBehavior;

import unnamed.ActivityNavigator;
import unnamed.AlertDialogFragment;
import unnamed.BackHandler;
import unnamed.CastButton;
import unnamed.DividerDecoration;
import unnamed.DragStartListener;
import unnamed.DraggableHolder;
import unnamed.DrawableLoader;
import unnamed.HostCallbacks;
import unnamed.Logger;
import unnamed.MediaRouterController;
import unnamed.MenuBottomSheetDialog;
import unnamed.PlayPauseDrawable;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;
import unnamed.SpeedTextDrawable;

// This file holds part of the BasePlayerActivity class: the player sheet and its now-playing bar,
// the play queue wiring, and the dialogs that belong to the player. The rest of the class sits in
// other files. Used here, declared in other parts:
//   public PlaybackController airPlayController
//   public final SearchView.m searchListener
//   public final DTBottomSheetBehavior.c sheetCallback
//   public final DTSlidingQueueView.Listener slidingQueueListener
//   public final DTSlidingQueueView.DataSource slidingQueueAdapterListener
//   public static void deleteItems(BasePlayerActivity activity, String text, Long[] itemIds)
//   public static ArrayPlayQueue.QueueAdapter getQueueItem(BasePlayerActivity activity)
//   public static androidx.recyclerview.widget.ItemTouchHelper getItemTouchHelper(BasePlayerActivity activity)
//   public static Integer getPendingPosition(BasePlayerActivity activity)
//   public static DTBottomSheetBehavior getBottomSheetBehavior(BasePlayerActivity activity)
//   public static void setPendingPosition(BasePlayerActivity activity, Integer position)
//   public void confirmDeleteSelection(DeleteInfo info)
//   public void showNewPlaylistDialog(Long[] itemIds)
//   public final String getInterstitialAdKey()
//   public final void setPlayerBarVisible(boolean visible)
//   public boolean isSheetExpanded()
//   public boolean isSheetExpanded2()
//   public void addItemsToPlaylist(long playlistId, String name, Long[] itemIds)
//   public void connectCloud(String name)
//   public static class DeleteInfo implements Serializable
public abstract class BasePlayerActivity extends BaseActivity implements
        MenuBottomSheetDialog.OnMenuItemSelectedListener, HostCallbacks.Listener
{
    private static final String TAG = "BasePlayerActivity";

    /**
     * 24 × 3,600,000 ms = 86,400,000 ms, one day; shouldShowRatingPrompt compares elapsed time
     * against it.
     */
    private static final long DELETE_AD_DELAY = 24 * (60 * 60 * 1000);

    public static boolean sCloudSyncEnabled;
    public static int launchCount = 0;

    /**
     * Offers playlists as list items; the picked index selects both the label and the matching id,
     * so "playlistIds" must hold one id per label in the same order.
     */
    public static class AddToPlaylistDialog extends AlertDialogFragment
    {
        @Override
        public void onItemClicked(int which)
        {
            BasePlayerActivity a = (BasePlayerActivity) getHostActivity();
            if (a == null)
                return;
            // The "itemIds" entry holds the media ids to add, despite the local name counts.
            Bundle b = getArgs();
            String[] playLists = getItemLabels();
            Long[] counts = (Long[]) b.getSerializable("itemIds");
            Long[] ids = (Long[]) b.getSerializable("playlistIds");
            a.addItemsToPlaylist(ids[which], playLists[which], counts);
        }

        /**
         * The negative button goes to a new-playlist dialog instead, passing the same item ids
         * along.
         */
        @Override
        public void onNegativeClicked()
        {
            // Each dialog callback fetches the host and returns quietly if none is attached, so a
            // press after the activity has gone does nothing.
            BasePlayerActivity a = (BasePlayerActivity) getHostActivity();
            if (a == null)
                return;
            a.showNewPlaylistDialog((Long[]) getArgs().getSerializable("itemIds"));
        }

    }

    public static class DeleteFromCloudDialog extends AlertDialogFragment
    {
        /**
         * The checkbox value is saved as the "DeleteFromCloud" setting and also copied into this
         * request's DeleteInfo before the delete goes ahead, so the choice applies now and is
         * remembered.
         */
        @Override
        public void onNegativeClicked()
        {
            BasePlayerActivity a = (BasePlayerActivity) getHostActivity();
            if (a == null)
                return;
            Context context = a.getApplicationContext();
            boolean changeSetting = isCheckboxChecked();
            SettingsStore.putBoolean(context, "DeleteFromCloud", changeSetting);
            DeleteInfo deleteInfo = (DeleteInfo) getArgs().getSerializable("deleteInfo");
            deleteInfo.deleteFromCloud = changeSetting;
            a.confirmDeleteSelection(deleteInfo);
        }
    }

    public static class DeleteItemsDialog extends AlertDialogFragment
    {
        @Override
        public void onNegativeClicked()
        {
            BasePlayerActivity a = (BasePlayerActivity) getHostActivity();
            if (a == null)
                return;
            // The dialog's text is passed through as the text argument of deleteItems together
            // with the ids.
            Long[] counts = (Long[]) getArgs().getSerializable("itemIds");
            String tabName = getText();
            deleteItems(a, tabName, counts);
        }
    }

    /**
     * Only the negative button starts a connection, using the dialog text as the name; the
     * positive button and a cancel both disconnect airPlayController with argument 0.
     */
    public static class AuthDialog extends AlertDialogFragment
    {
        @Override
        public void onPositiveClicked()
        {
            onCancelled();
        }

        @Override
        public void onNegativeClicked()
        {
            BasePlayerActivity a = (BasePlayerActivity) getHostActivity();
            if (a == null)
                return;
            a.connectCloud(getText());
        }

        @Override
        public void onCancelled()
        {
            BasePlayerActivity a = (BasePlayerActivity) getHostActivity();
            if (a != null)
                a.airPlayController.disconnect(0);
        }
    }

    /**
     * All view fields stay null until setupPlayerViews finds them, and stay null if it returns
     * early, so readers elsewhere have to check for null.
     */
    public DrawerLayout drawerLayout = null;
    public BackHandler backHandler = null;
    public SearchView searchView = null;
    public View bottomSheetContent = null;
    public DTBottomSheetBehavior bottomSheetBehavior = null;

    public View menuAnchorView = null;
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

    /**
     * Passed to the cast button as its route selector; it has to be set before setupPlayerViews
     * runs.
     */
    public    MediaRouterController castHelper;
    public    CastButton castButton = null;
    public    ImageView albumArtView = null;
    public    SpeedTextDrawable queueAdapter = null;
    public    View emptyView = null;

    public View progressView = null;
    public View emptyStateView = null;
    public RecyclerView queueRecyclerView = null;
    public ArrayPlayQueue.QueueAdapter queueAdapter2 = null;
    public androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = null;

    /**
     * These listeners are read once during setupPlayerViews and attached then, so they must be
     * assigned first; assigning them later does not reach the views.
     */
    public SeekBar.OnSeekBarChangeListener seekListener;
    public View.OnClickListener controlClickListener;
    public View.OnClickListener menuClickListener;
    public RatingBar.OnRatingBarChangeListener ratingChangeListener;

    /**
     * Without a player_sheet view the method returns with every field null; when isSheetExpanded()
     * is false the sheet is taken out of its parent and dropped, so no player UI exists for this
     * activity.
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

        bottomSheetContent.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline)
            {
                // empty outline, so the sheet casts no shadow
                outline.setEmpty();
            }
        });

        // Consuming every touch keeps taps on empty parts of the sheet from reaching the content
        // laid out underneath it.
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
        // The behavior is attached only when the sheet sits directly in a CoordinatorLayout;
        // otherwise bottomSheetBehavior stays null and the bar gets no expand or collapse click
        // handler below.
        if (layoutParams instanceof CoordinatorLayout.LayoutParams)
        {
            bottomSheetBehavior = DTBottomSheetBehavior.O(bottomSheetContent);

            bottomSheetBehavior.V(sheetCallback);
        }

        menuAnchorView = bottomSheetContent.findViewById(R.id.player_bar);

        if (null != bottomSheetBehavior) {
            menuAnchorView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The behavior is fetched through the static accessor on each click rather
                    // than captured, so the current field value is used.
                    int state = getBottomSheetBehavior(BasePlayerActivity.this).R();
                    if (state == 4) // collapsed
                        getBottomSheetBehavior(BasePlayerActivity.this).b0(3);
                    else if (state == 3) // expanded
                    {
                        if (null != getPendingPosition(BasePlayerActivity.this))
                            return; // no collapse while a queue item is dragged or swiped
                        getBottomSheetBehavior(BasePlayerActivity.this).b0(4);
                    }
                }
            });
        }

        // The play/pause button shows a PlayPauseDrawable built over a two-layer drawable holding
        // a black and a white queue icon.
        artworkView = (ImageView)
                menuAnchorView.findViewById(R.id.npbar_play_pause);
        backgroundLayers = new LayerDrawable(new Drawable[]{
                DrawableLoader.getDrawable(
                        context, R.drawable.ic_queue_music_black_36dp),
                DrawableLoader.getDrawable(
                        context, R.drawable.ic_queue_music_white_36dp)
        });
        artworkLoader = new PlayPauseDrawable(resources,
                R.drawable.ic_play_pause_circle_outline_white_36dp, backgroundLayers);
        artworkView.setImageDrawable(artworkLoader);
        artworkView.setOnClickListener(controlClickListener);

        // The overflow button gets a similar two-layer drawable; the white layer is kept in
        // albumArtPlaceholder so it can be reached later.
        albumArtImage = (ImageView)
                menuAnchorView.findViewById(R.id.npbar_more);
        albumArtPlaceholder = DrawableLoader.getDrawable(
                context, R.drawable.ic_more_vert_white_36dp);
        albumArtImage.setImageDrawable(new LayerDrawable(new Drawable[]{
                DrawableLoader.getDrawable(
                        context, R.drawable.ic_more_vert_black_36dp),
                albumArtPlaceholder
        }));

        albumArtImage.setOnClickListener(menuClickListener);

        titleView = (TextView)
                menuAnchorView.findViewById(R.id.npbar_title);

        // Selecting the text view lets a marquee-ellipsized title scroll, if the layout turns
        // marquee on; the other text views below are selected for the same reason.
        titleView.setSelected(true);

        artistView = (TextView)
                menuAnchorView.findViewById(R.id.npbar_artist);

        artistView.setSelected(true);

        artPlaceholder = menuAnchorView.findViewById(R.id.npbar_buffering);

        // The artwork pager reads items from slidingQueueAdapterListener and reports to
        // slidingQueueListener, and uses the cache's default album art as its fallback cover.
        queueView = (DTSlidingQueueView)
                bottomSheetContent.findViewById(R.id.player_artwork);
        queueView.setDefaultCover(ArtworkCache.getInstance().getDefaultAlbumArtwork());
        queueView.setDataSource(slidingQueueAdapterListener);
        queueView.setListener(slidingQueueListener);

        ratingBar = (RatingBar) bottomSheetContent.findViewById(R.id.rating);
        // The rating row is optional in the layout; when present, the whole parent row is shown or
        // hidden by the "RatingVisible" setting, which defaults to shown.
        if (null != ratingBar) {
            boolean showRatingBar =
                    SettingsStore.getBoolean(
                            context, "RatingVisible", true);
            View ratingLayout = (View) ratingBar.getParent();
            ratingLayout.setVisibility(showRatingBar ? View.VISIBLE : View.GONE);
            ratingBar.setOnRatingBarChangeListener(ratingChangeListener);
        }

        artistView2 = (TextView)
                bottomSheetContent.findViewById(R.id.title_artist);
        albumView = (TextView)
                bottomSheetContent.findViewById(R.id.title);
        artistOnlyView = (TextView)
                bottomSheetContent.findViewById(R.id.artist);

        currentTimeView = (TextView)
                bottomSheetContent.findViewById(R.id.time_current);
        durationView = (TextView)
                bottomSheetContent.findViewById(R.id.time_total);

        // These three text views may be missing from some layouts, hence the checks; seekBar below
        // has no check and must exist.
        if (null != artistView2)
            artistView2.setSelected(true);
        if (null != albumView)
            albumView.setSelected(true);
        if (null != artistOnlyView)
            artistOnlyView.setSelected(true);

        seekBar = (DTSeekBar)
                bottomSheetContent.findViewById(R.id.time_progress);
        seekBar.setOnSeekBarChangeListener(seekListener);

        ViewGroup viewGroup = (ViewGroup)
                bottomSheetContent.findViewById(R.id.primary_controls);
        if (null != viewGroup) {
            repeatButton = (ImageView)
                    viewGroup.findViewById(R.id.button_repeat);
            favoriteImage = (ImageView) viewGroup.findViewById(R.id.button_replay10);
            previousButton = (RepeatingImageButton)
                    viewGroup.findViewById(R.id.button_prev);
            playPauseButton = (ImageView)
                    viewGroup.findViewById(R.id.button_playpause);
            nextButton = (RepeatingImageButton)
                    viewGroup.findViewById(R.id.button_next);
            previousButton2 = (ImageView) viewGroup.findViewById(R.id.button_forward30);
            shuffleButton = (ImageView)
                    viewGroup.findViewById(R.id.button_shuffle);
            addImage = (ImageView)
                    viewGroup.findViewById(R.id.button_favorite);
            shuffleIcon = (ImageView)
                    viewGroup.findViewById(R.id.button_equalizer);

            // Every child of primary_controls gets the same controlClickListener, including ones
            // not stored in a field, so that listener has to tell buttons apart by view.
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View v = viewGroup.getChildAt(i);
                v.setOnClickListener(controlClickListener);
            }
        }

        // With slotCount at 0 the loop below starts at the first child and attaches the listener
        // to every secondary control.
        final int slotCount = 0;
        ViewGroup layout = (ViewGroup)
                bottomSheetContent.findViewById(R.id.secondary_controls);
        if (null != layout) {
            // The cast button is optional; when present it takes castHelper as its route selector.
            castButton = (CastButton) layout.findViewById(R.id.button_cast);
            if (null != castButton)
                castButton.setRouteSelector(castHelper);

            albumArtView = (ImageView) layout.findViewById(R.id.button_speed);
            if (null != albumArtView) {
                // The speed button shows a SpeedTextDrawable built from a text-size dimension and
                // a colour resource; the drawable is kept in queueAdapter.
                queueAdapter = new SpeedTextDrawable(
                        albumArtView.getContext(), R.dimen.speed_text_size,
                        R.color.speed_text_color);
                albumArtView.setImageDrawable(queueAdapter);
            }
            emptyView = layout.findViewById(R.id.button_share);
            // addImage and shuffleIcon were already looked up under primary_controls; these
            // lookups replace them, so the value under secondary_controls wins, null included when
            // the id is absent there.
            addImage = (ImageView) layout.findViewById(R.id.button_favorite);
            shuffleIcon = (ImageView) layout.findViewById(R.id.button_equalizer);
            coverView = (ImageView) layout.findViewById(R.id.button_skipsilence);

            View v;
            for (int i = slotCount; i < layout.getChildCount(); ++i) {
                v = layout.getChildAt(i);
                v.setOnClickListener(controlClickListener);
            }
        }

        // Queue
        progressView = bottomSheetContent.findViewById(R.id.play_queue_container);
        // The queue panel also swallows touches so they don't fall through to the sheet behind it.
        progressView.setOnTouchListener(masterTouchListener);

        emptyStateView = progressView.findViewById(R.id.play_queue_title);

        // The list is looked up on the whole activity, not inside the sheet, so its id must be
        // unique in the activity layout.
        queueRecyclerView = (RecyclerView)
                findViewById(R.id.play_queue_recyclerview);

        queueRecyclerView.j(new DividerDecoration(queueRecyclerView.getContext()));

        queueRecyclerView.setHasFixedSize(true);
        queueRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // drag up and down, swipe towards the end
        itemTouchHelper =
                new androidx.recyclerview.widget.ItemTouchHelper(
                        new androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback(3, 32)
                        {
                            @Override
                            public void A(final RecyclerView.ViewHolder
                                    viewHolder, final int actionState)
                            {
                                // A nonzero action state means a drag or swipe has begun; storing
                                // it as the pending position is what makes the bar's click handler
                                // refuse to collapse the sheet until the gesture ends.
                                if (actionState != 0)
                                {
                                    if (viewHolder instanceof DraggableHolder)
                                        ((DraggableHolder) viewHolder).onItemSelected();
                                    setPendingPosition(BasePlayerActivity.this, actionState);
                                }

                                super.A(viewHolder, actionState);
                            }

                            @Override
                            public void B(final RecyclerView.ViewHolder viewHolder, final int direction)
                            {
                                // A swipe removes the item at the holder's index from the play
                                // queue itself; the adapter is expected to learn of the change
                                // through the queue.
                                int position = viewHolder.q();
                                getQueueItem(BasePlayerActivity.this).getPlayQueue().removeItem(position);
                            }

                            @Override
                            public void c(final RecyclerView recyclerView,
                                    final RecyclerView.ViewHolder viewHolder)
                            {
                                // Runs when the gesture ends: the holder is told it was released
                                // and the pending position is reset to null, which allows
                                // collapsing again.
                                super.c(recyclerView, viewHolder);
                                if (viewHolder instanceof DraggableHolder)
                                    ((DraggableHolder) viewHolder).onItemCleared();
                                setPendingPosition(BasePlayerActivity.this, null);
                            }

                            @Override
                            public boolean y(final RecyclerView recyclerView,
                                    final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target)
                            {
                                // Each move step is applied to the play queue at once, with both
                                // indices taken from q(), so the queue order follows the drag as
                                // it happens; returning true accepts the move.
                                getQueueItem(BasePlayerActivity.this)
                                .getPlayQueue().moveItem(source.q(), target.q());
                                return true;
                            }
                        });

        itemTouchHelper.attachToRecyclerView(queueRecyclerView);

        // Items start a drag through this listener by handing their holder to the touch helper's
        // H, read through the static accessor.
        queueAdapter2 = new ArrayPlayQueue.QueueAdapter(context, new DragStartListener()
        {
            @Override
            public void onStartDrag(final RecyclerView.ViewHolder viewHolder)
            {
                getItemTouchHelper(BasePlayerActivity.this).H(viewHolder);
            }
        });

        queueRecyclerView.setAdapter(queueAdapter2);

        FastScroller fastScroller = (FastScroller)
                progressView.findViewById(R.id.play_queue_fast_scroller);
        // The fast scroller has to sit inside the play queue container; it is bound to the same
        // list.
        fastScroller.setRecyclerView(queueRecyclerView);

        // When the sheet should open expanded, state 3 is sent to sheetCallback directly and the
        // player bar is shown, so the views match the expanded state without waiting for the
        // behavior to report it.
        if (isSheetExpanded2())
        {
            sheetCallback.b(bottomSheetContent, 3);
            setPlayerBarVisible(true);
        }
    }

    /**
     * Returns false whenever setupPlayerViews never built the queue panel.
     */
    public final boolean isPlayQueueVisible() {
        return null != progressView &&
                progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * Premium users never get the prompt. On the classic build only RadioActivity and
     * PodcastEpisodesActivity go on to the time check; on other builds subscribers go on only from
     * RadioActivity.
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

        // The stored start time lives under a key that getInterstitialAdKey supplies, so different
        // keys keep separate clocks.
        final String settingsInterstitialCounts =
                getInterstitialAdKey();

        long startTime = SettingsStore.getLong(
                c, settingsInterstitialCounts, 0L);
        // The first call stores the current time and then returns false, because almost no time
        // has passed. Example: stored at T, a call at T plus 25 hours sees 90,000,000 ms >
        // 86,400,000 ms and returns true.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            SettingsStore.putLong(c, settingsInterstitialCounts, startTime);
        }

        return System.currentTimeMillis() - startTime > DELETE_AD_DELAY;

    }

    /**
     * Assumes searchView has been set; it clears focus, which also drops the keyboard, and returns
     * false so the submit is reported as not consumed.
     */
    public boolean clearSearchFocusOnSubmit(String query) {
        searchView.clearFocus();
        return false;
    }

    public final void handleBackPress(final View view)
    {
        // When backHandler.f() is true the press only acts on the start drawer, through
        // drawerLayout.F, d and K; drawerLayout is used unchecked, so it must be set whenever
        // backHandler is.
        if (null != backHandler && backHandler.f()) {
            if (drawerLayout.F(Gravity.START))
                drawerLayout.d(Gravity.START);
            else
                drawerLayout.K(Gravity.START);
        } else if (getHostFragmentManager().getBackStackCount() > 0) {
            // An IllegalStateException from popping, for example after the state has been saved,
            // is logged and the press is dropped.
            try {
                getHostFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                Logger.error(TAG, "error popping stack", e);
            }
        } else {
            // With no drawer case and an empty back stack, the activity navigates up instead.
            ActivityNavigator.navigateUp(this);
        }
    }


    /**
     * Returns true only on API 33 or later, when POST_NOTIFICATIONS is not granted and no
     * rationale is due; if a rationale should be shown it returns false and leaves that case to
     * the caller.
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

}
