/*
 * Shows the rows of a content Uri through a loader. onCreateView inflates the list layout and an
 * optional button, onViewCreated picks a linear or grid layout manager and builds the adapter, and
 * onResume starts or reattaches the loader, whose cursor arrives in onLoadFinished. updateCursor
 * swaps that cursor into the adapter and compares the new row count with itemCount to toggle the
 * empty message, the button and a count in the title. A long click or the select menu item opens
 * an action mode for multi-select commands, while the scroll listener hides and shows the button,
 * using the two animator fields as in-progress markers.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.FastScroller;

import unnamed.GridItemFragment;
import unnamed.ListItemFragment;
import unnamed.SettingsStore;
import unnamed.ViewAnimUtils;

/**
 * Abstract base for fragments that show a cursor-backed list or grid in a RecyclerView, with an
 * optional floating button that hides while scrolling. The subclass must be a ListItemFragment or
 * GridItemFragment, or call setListType before the view is set up; otherwise onViewCreated throws.
 */
public abstract class BaseItemFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Non-null only while the selection action mode is open; onItemLongClick checks it so a second
     * mode is never started.
     */
    public ActionMode actionMode = null;
    public RecyclerView recyclerView = null;
    public BaseItemAdapter adapter = null;
    public TextView loadErrorView = null;
    public View fab = null;
    /**
     * Set by hideFab while the button slides out, and cleared by its listener on end or cancel;
     * showFab cancels it first.
     */
    public ObjectAnimator showAnimator = null;
    /**
     * Set by showFab while the button slides in, and cleared on end or cancel; hideFab cancels it,
     * and showFab returns early while it is set.
     */
    public ObjectAnimator hideAnimator = null;
    /**
     * When true, updateCursor appends the row count to the activity title; the value survives
     * recreation through the saved state bundle.
     */
    public boolean showCountInTitle = false;
    /**
     * Row count of the last cursor seen; updateCursor compares it with the new count to detect the
     * list becoming empty or filled.
     */
    public int itemCount = 0;

    // 0 = list, 1 = grid, -1 = not set
    public int listType = -1;

    public BaseItemFragment() {
        // Lets the fragment take part in the options menu, which onPrepareOptionsMenu and
        // onOptionsItemSelected depend on.
        setHasOptionsMenu(true);
    }

    public abstract Uri getContentUri();

    public abstract int getLoaderId();

    public abstract BaseItemAdapter createAdapter(final Context context);

    public abstract int getQuantityStringRes();

    /**
     * Used only for list layouts; a null result adds no divider.
     */
    public RecyclerView.ItemDecoration createItemDecoration(Context context) {
        return null;
    }

    public int getEmptyMessageRes() {
        return App.isClassicBuild ? R.string.no_media_classic : R.string.no_media_cloud;
    }

    public int getListLayout(final Context context) {
        return R.layout.recycler_view;
    }

    public int getFabLayout() {
        return R.layout.fab_shuffle;
    }

    /**
     * Called after the list or grid preference is toggled from the menu; it is empty here, so the
     * toggle changes nothing on screen unless a subclass acts on it.
     */
    public void onListReady() {
    }

    /**
     * When true, finishIfEmpty tells the activity once a list that had rows becomes empty.
     */
    public boolean isFinishOnEmpty() {
        return false;
    }

    // draws a plus sign centered in the shape's bounds
    public static class PlusIconShape extends Shape {
        /**
         * Half of the stroke dimension, so each bar extends strokeWidth on either side of the
         * center line.
         */
        public float strokeWidth = 0;
        public float iconSize = 0;

        public PlusIconShape(final Context context) {
            Resources r = context.getResources();
            iconSize = (float) r.getDimensionPixelSize(R.dimen.fab_plus_icon_size);
            strokeWidth = (float) r.getDimensionPixelSize(R.dimen.fab_plus_icon_stroke) / 2.0f;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // Only the width is read, so the plus is centered vertically only in square bounds.
            // Example: width 56, iconSize 24 and a stroke dimension of 4 give strokeWidth 2 and l
            // 16, so the horizontal bar covers x 16..40, y 26..30 and the vertical bar x 26..30, y
            // 16..40.
            float w = getWidth();
            float centerX = w / 2.0f;
            float l = (w - iconSize) / 2.0f;
            canvas.drawRect(l, centerX - strokeWidth, w - l, centerX + strokeWidth, paint);
            canvas.drawRect(centerX - strokeWidth, l, centerX + strokeWidth, w - l, paint);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null cursor also goes through updateCursor, which then only swaps it in and may reset
        // the title.
        Cursor cursor = (Cursor) data;
        updateCursor(loader, cursor);
    }

    @Override
    public void onSortChanged() {
        // restartLoader discards the current load and creates the loader again, whose cursor then
        // arrives in onLoadFinished; the isAdded check keeps this from running on a detached
        // fragment.
        if (isAdded()) {
            getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on first creation. The key must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showCountInTitle = savedInstanceState.getBoolean("ShowCountInTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        // The root is not attached here because the fragment manager adds it to the container.
        View view = inflater.inflate(getListLayout(context), container, false);

        // Either lookup returns null if the layout lacks the id; recyclerView is used unchecked
        // later, so every list layout must contain it.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        loadErrorView = (TextView) view.findViewById(R.id.load_error);

        // A layout id of 0 means no button. The button is also left out in pick mode. The host
        // must be a BasePlayerActivity or the cast throws, and the list layout root must be a
        // ViewGroup because the button is attached to it.
        int fabLayout = getFabLayout();
        if (fabLayout != 0) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null || !activity.isPickIntent()) {
                inflater.inflate(fabLayout, (ViewGroup) view, true);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Once the view is torn down, recyclerView is null until onCreateView runs again, so later
        // callbacks must check it, as onResume does.
        recyclerView.clearOnScrollListeners();
        // Detaching the adapter lets it go with the old view; onViewCreated builds a fresh one.
        recyclerView.setAdapter(null);
        recyclerView = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Context context = getActivity();
        // With no activity there is no context for preferences, so the item goes to the superclass
        // unhandled.
        if (context == null) {
            return super.onOptionsItemSelected(item);
        }

        final Context appContext = context.getApplicationContext();

        switch (item.getItemId()) {
            case R.id.select_items_menu_item:
                // Starts selection mode with no clicked item; onItemLongClick ignores its
                // arguments.
                onItemLongClick(-1, -1, null);
                break;
            case R.id.list_view_menu_item: {
                // The checkbox is flipped by hand, and the new value is saved under getPrefName,
                // where isListViewPreferred reads it back.
                boolean lv = !item.isChecked();
                item.setChecked(lv);

                saveListViewPreference(appContext, lv);
                onListReady();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public final String getPrefName() {
        // The key comes from the getPrefName overload called with "ListView"; a null key throws,
        // so any subclass that shows the list view item must supply one.
        String prefName = getPrefName("ListView");
        if (prefName == null) {
            throw new UnsupportedOperationException("subclass must provide prefName");
        }

        return prefName;
    }

    public final void updateGridDecoration(final Context context) {
        // Spacing is wanted only when the flat grid setting is off. Example: flat off with no
        // decorations adds one spacing decoration; flat on with one decoration removes index 0;
        // any other combination already matches and returns without rebinding.
        boolean isFixed = SettingsUtils.isFlatGrid(context);
        int count = recyclerView.getItemDecorationCount();
        if (!isFixed && count == 0) {
            final Resources r = context.getResources();
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, r.getDimensionPixelSize(R.dimen.grid_spacing)));
        } else if (isFixed && count != 0) {
            // In grid mode onViewCreated adds no other decoration, so index 0 is the spacing.
            recyclerView.removeItemDecorationAt(0);
        } else {
            return;
        }

        // Setting the same adapter again rebinds every item so the new spacing applies. During onViewCreated
        // the adapter is still null, so this step is skipped.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Grid settings can change while the fragment is paused, so the span count and spacing are
        // checked again on every resume.
        if (this instanceof GridItemFragment || listType == 1) {
            // keep the span count and grid spacing in sync with the current settings
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager glm = (GridLayoutManager) layoutManager;
                    Context context = recyclerView.getContext();
                    int n = SettingsUtils.getGridColumns(context);
                    if (glm.getSpanCount() != n) {
                        glm.setSpanCount(n);
                        // Items are laid out again with offsets recomputed for the new span count.
                        recyclerView.invalidateItemDecorations();
                    }

                    updateGridDecoration(context);
                }
            }
        }


        // initLoader reuses an existing loader with this id and delivers its data again, or
        // creates one on first resume; results arrive through onLoadFinished.
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Restored in onCreate under the same key.
        bundle.putBoolean("ShowCountInTitle", showCountInTitle);
    }

    public void onFabClicked() {
        // Plays every id the adapter returns against the content Uri; nothing happens if the
        // activity is gone or the adapter returns null.
        long[] items = adapter.getAllIds();

        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity != null && items != null) {
            activity.playItemIds(items, getContentUri());
        }
    }

    public void finishIfEmpty() {
        // Acts only when filter is null and the subclass opts in through isFinishOnEmpty.
        if (filter == null && isFinishOnEmpty()) {
            BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity == null) {
                return;
            }

            activity.onListEmptied();
        }
    }

    public void updateCursor(Loader loader, Cursor cursor) {
        // The loader must be a CursorLoader or this cast throws; its sort order goes to the
        // adapter with the cursor.
        final CursorLoader cl = (CursorLoader) loader;
        adapter.swapCursor(cursor, cl.getSortOrder());

        if (cursor != null) {
            final int n = cursor.getCount();
            // finishIfEmpty runs only on a change from rows to none. Example: itemCount 5 with n 0
            // calls it; itemCount 0 with n 0 does not.
            if (itemCount != 0 && n == 0) {
                finishIfEmpty();
            }

            if (n == 0) {
                if (fab != null) {
                    fab.setVisibility(View.GONE);
                }
            } else if (itemCount == 0) {
                if (loadErrorView != null) {
                    loadErrorView.setVisibility(View.GONE);
                }
                if (fab != null) {
                    fab.setVisibility(View.VISIBLE);
                }
            }

            // Stored before shouldShowEmptyView, which reads itemCount.
            itemCount = n;

            if (shouldShowEmptyView()) {
                showEmptyMessage();
            }
        }

        if (showCountInTitle) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            if (activity != null) {
                String title = activity.getString(activity.getTitleResId());
                // A null cursor leaves the title without a count; with 12 rows " (12)" is
                // appended.
                if (cursor != null) {
                    title += String.format(" (%d)", itemCount);
                }
                activity.setTitle(title);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the old cursor from the adapter.
        adapter.swapCursor(null, null);
    }

    public boolean isListViewPreferred(Context context) {
        // With no stored value the default comes from SettingsUtils.isDefaultToListView.
        return SettingsStore.getBoolean(context, getPrefName(), SettingsUtils.isDefaultToListView(context));
    }

    public final void saveListViewPreference(final Context context, boolean value) {
        SettingsStore.putBoolean(context, getPrefName(), value);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return;
        }

        final Context appContext = activity.getApplicationContext();

        MenuItem mi;

        mi = menu.findItem(R.id.select_items_menu_item);
        if (mi != null) {
            // Selection mode is offered only outside pick mode, where setupAdapter locks the
            // adapter's selection.
            mi.setVisible(!activity.isPickIntent());
        }

        mi = menu.findItem(R.id.list_view_menu_item);
        if (mi != null) {
            // Keeps the checkbox in line with the stored preference each time the menu is
            // prepared.
            mi.setChecked(isListViewPreferred(appContext));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fast scroller is optional in the layout and is bound to the same RecyclerView when
        // present.
        FastScroller fs = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (fs != null) {
            fs.setRecyclerView(recyclerView);
        }

        // The button exists only when onCreateView inflated a button layout; without it no scroll
        // listener is added.
        fab = view.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFabClicked();
                }
            });

            int fabLayout = getFabLayout();
            if (fabLayout != 0) {
                // The scroll listener is the only caller of hideFab and showFab.
                recyclerView.addOnScrollListener(scrollListener);

                if (fabLayout == R.layout.fab_plus) {

                    // The plus drawable is built on the first layout pass, once the button has a
                    // size, and the listener removes itself so this runs once.
                    fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            ShapeDrawable d = new ShapeDrawable(new PlusIconShape(view.getContext()));
                            // An intrinsic size of -1 gives the drawable no size of its own, so it
                            // takes the bounds it is given and the plus scales with the button.
                            d.setIntrinsicWidth(-1);
                            d.setIntrinsicHeight(-1);

                            Paint p = d.getPaint();
                            p.setColor(0xffffffff);
                            p.setStyle(Paint.Style.FILL);
                            p.setAntiAlias(true);

                            if (fab instanceof ImageView) {
                                ImageView iv = (ImageView) fab;
                                iv.setImageDrawable(d);
                            }

                            fab.removeOnLayoutChangeListener(this);
                        }
                    });
                }
            }
        }

        final Context context = recyclerView.getContext();
        final Context appContext = context.getApplicationContext();

        // The list branch is checked first, so listType 0 wins even on a GridItemFragment.
        if (this instanceof ListItemFragment || listType == 0) {
            RecyclerView.ItemDecoration dividerItemDecoration = createItemDecoration(context);
            if (dividerItemDecoration != null) {
                recyclerView.addItemDecoration(dividerItemDecoration);
            }

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        } else if (this instanceof GridItemFragment || listType == 1) {

            // Runs before the layout manager and adapter are set, so the rebind step is skipped.
            updateGridDecoration(appContext);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(appContext, SettingsUtils.getGridColumns(appContext)));
        } else {
            throw new IllegalStateException("list or grid not specified");
        }


        // The adapter is set last, after the layout manager, so its first bind uses the chosen
        // layout.
        setupAdapter(appContext);
    }

    public void setupAdapter(final Context context) {
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();

        adapter = createAdapter(context);
        if (activity != null && activity.isPickIntent()) {
            adapter.lockSelection();
        }

        recyclerView.setAdapter(adapter);
    }

    public static void setActionMode(final BaseItemFragment fragment, ActionMode mode) {
        // Static so the anonymous ActionMode callback can set the field on the enclosing fragment.
        fragment.actionMode = mode;
    }

    public boolean onItemLongClick(int type, long id, String name) {
        // Returns false while a mode is already open, so the long click counts as unhandled.
        if (actionMode != null) {
            return false;
        }

        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return false;
        }

        activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d("BaseItemFragment", "onCreateActionMode");

                // actionMode must be set before onSelectionChanged, which returns early while it
                // is null; this way the title shows the zero count.
                setActionMode(BaseItemFragment.this, mode);
                adapter.setMultiSelect(true);
                onSelectionChanged(new Long[]{});
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Log.d("BaseItemFragment", "onPrepareActionMode");

                // Delete and add-to are enabled only while something is selected; the result is
                // true only when an item's enabled state flips, which tells the action mode its
                // menu changed.
                boolean changed = false;
                boolean selection = false;

                Long[] selectedItems = adapter.getSelectedIds();
                if (selectedItems != null && selectedItems.length > 0) {
                    selection = true;
                }

                for (int i : new int[]{R.id.menu_delete, R.id.menu_add_to}) {
                    MenuItem mi = menu.findItem(i);
                    if (mi == null) {
                        Log.e("BaseItemFragment", "unable to find menuItem");
                        continue;
                    }
                    if (mi.isEnabled() != selection) {
                        mi.setEnabled(selection);
                        changed = true;
                    }
                }
                return changed;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d("BaseItemFragment", "onActionItemClicked: " + item.getTitle());

                final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
                if (activity == null) {
                    return false;
                }

                Long[] selectedItems = adapter.getSelectedIds();
                int id = item.getItemId();
                if (id == R.id.menu_delete) {
                    Uri uri = getContentUri();
                    // The last argument tells deleteSelection whether the Uri is a collection
                    // members Uri.
                    activity.deleteSelection(uri, selectedItems, NGMediaStore.Collection2.Members.isMembersUri(uri));
                } else if (id == R.id.menu_select_all) {
                    // Select all keeps the mode open; the other known commands also return true,
                    // and only unknown ids return false.
                    adapter.selectAll();
                    return true;
                } else if (id == R.id.menu_edit_metadata ||
                        id == R.id.menu_add_to_playlist
                        || id == R.id.menu_add_to_queue_next || id == R.id.menu_add_to_queue
                        || id == R.id.menu_add_to_new_queue) {
                    activity.handleMediaCommand(getContentUri(), selectedItems, item.getItemId());
                } else {
                    Log.d("BaseItemFragment", "onActionItemClicked unhandled: " + item.getTitle());
                    return false;
                }

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                Log.d("BaseItemFragment", "onDestroyActionMode");

                // Leaving the mode turns off multi-select and clears actionMode, so
                // onItemLongClick can start a new one.
                adapter.setMultiSelect(false);
                setActionMode(BaseItemFragment.this, null);
            }
        });

        return true;
    }

    public final void showEmptyMessage() {
        loadErrorView.setVisibility(View.VISIBLE);
        // While an import runs the importing text replaces the subclass message. loadErrorView
        // must be non-null; shouldShowEmptyView checks this before updateCursor calls here.
        loadErrorView.setText(MediaLibraryService.library.isImportRunning() ? R.string.no_media_importing : getEmptyMessageRes());
    }

    public boolean shouldShowEmptyView() {
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null || loadErrorView == null) {
            return false;
        }

        final Context appContext = activity.getApplicationContext();

        // Shown only when there are no items, the fragment is added, the view is not already visible and no
        // media scan is running.
        return (itemCount == 0 && isAdded() && loadErrorView.getVisibility() != View.VISIBLE
                && !MediaStoreHelper.isScanning(appContext));
    }

    public void onSelectionChanged(Long[] items) {
        if (actionMode == null) {
            return;
        }

        int resId = getQuantityStringRes();
        // The plural form is chosen for the count and then filled in; in English 1 gives the
        // singular form and 3 the plural, each formatted with the number. invalidate re-runs
        // onPrepareActionMode so delete and add-to follow the selection.
        String format = getResources().getQuantityString(resId, items.length);
        actionMode.setTitle(String.format(format, items.length));
        actionMode.invalidate();
    }

    public void onOverflowClick(long id, String name, View v, int position) {
        if (actionMode != null) {
            // An open selection mode is closed before playUri runs.
            actionMode.finish();
        }

        playUri(getContentUri(), id, name, v, position);
    }

    private float getFabBottomY() {
        // Bottom edge of the RecyclerView in its parent's coordinates, used as the hidden position
        // of the button.
        return recyclerView.getY() + (float) recyclerView.getHeight();
    }

    private float getFabTargetY() {
        // The button's layout params must be MarginLayoutParams or the cast throws.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();

        int fabHeight = fab.getHeight();
        // Before the first layout the height is 0, so it is measured instead.
        if (fabHeight == 0) {
            fabHeight = ViewAnimUtils.measureHeight(fab);
        }

        // Example: RecyclerView y 0 and height 1000, button height 56 and bottom margin 16 give a
        // target y of 928.
        return getFabBottomY() - (float) (fabHeight + lp.bottomMargin);
    }

    private void hideFab(boolean isAnimate) {
        // A cancelled slide-in clears hideAnimator through its own listener before the checks
        // below.
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }

        // Nothing to do if a slide-out is already running or the button is already gone.
        if (showAnimator != null || fab.getVisibility() == View.GONE) {
            return;
        }

        if (!isAnimate) {
            // The unanimated path serves onScrolled, which fires on every scroll step.
            fab.setVisibility(View.GONE);
            return;
        }

        // Slides from the current y down to the RecyclerView's bottom edge over 250 ms, then hides
        // the view.
        showAnimator = ObjectAnimator.ofFloat(fab, "y", fab.getY(), getFabBottomY())
                .setDuration(250);

        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // cancel() on a running animator also calls onAnimationEnd, so a slide-out cut
                // short by showFab still leaves the button GONE, which lets showFab pass its
                // visibility check.
                fab.setVisibility(View.GONE);

                setShowAnimator(BaseItemFragment.this, null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setShowAnimator(BaseItemFragment.this, null);
            }
        });
        showAnimator.start();
    }

    private void showFab() {
        if (showAnimator != null) {
            showAnimator.cancel();
        }

        if (hideAnimator != null || fab.getVisibility() == View.VISIBLE) {
            return;
        }

        final float currentY = fab.getY();
        final float targetY = getFabTargetY();

        float fromY;
        // A y of 0 is taken as a button not yet positioned, so the slide-in starts from the bottom
        // edge.
        if (currentY == 0.0f) {
            fromY = getFabBottomY();
        } else {
            fromY = currentY;
        }

        hideAnimator = ObjectAnimator.ofFloat(fab, "y", fromY, targetY)
                .setDuration(250);

        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible when the slide starts, since hideFab may have left it GONE.
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setHideAnimator(BaseItemFragment.this, null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setHideAnimator(BaseItemFragment.this, null);
            }
        });
        hideAnimator.start();
    }

    public static void setShowAnimator(final BaseItemFragment fragment, ObjectAnimator animator) {
        fragment.showAnimator = animator;
    }

    public static void setHideAnimator(final BaseItemFragment fragment, ObjectAnimator animator) {
        fragment.hideAnimator = animator;
    }

    /**
     * Static entry points that the anonymous scroll listener uses to reach the private hide and
     * show methods.
     */
    public static void hideFabFromScroll(final BaseItemFragment fragment, boolean isAnimate) {
        fragment.hideFab(isAnimate);
    }

    public static void showFabFromScroll(final BaseItemFragment fragment) {
        fragment.showFab();
    }

    public void setListType(int type) {
        // The type can be set once; a second call throws, even with the same value.
        if (listType != -1) {
            throw new IllegalStateException("type already set");
        }
        listType = type;
    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            // With no rows the button stays as updateCursor left it.
            if (itemCount == 0) {
                return;
            }

            switch (scrollState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // The button comes back only when scrolling stops at the very top; stopping at
                    // any offset above 0 leaves it hidden.
                    if (recyclerView.computeVerticalScrollOffset() == 0) {
                        showFabFromScroll(BaseItemFragment.this);
                    }

                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    hideFabFromScroll(BaseItemFragment.this, true);
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any position below the top hides the button at once, without animation; unlike
            // onScrollStateChanged this does not check itemCount.
            boolean canScrollUp = recyclerView.computeVerticalScrollOffset() > 0;
            if (canScrollUp) {
                hideFabFromScroll(BaseItemFragment.this, false);
            }
        }
    };

}
