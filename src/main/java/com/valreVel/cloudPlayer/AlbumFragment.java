/*
 * Shows one album's songs under a collapsing artwork header: as the list scrolls, the title
 * shrinks and rises, the floating button follows the header's edge and then shrinks away, and the
 * toolbar fills with the album's vibrant colour. Album name, artwork path and colour come from a
 * separate cursor loader, and artwork comes from the shared ArtworkCache. The fragment holds at
 * most one retained CachedArtwork at a time, swapped through setArtwork. The scroll listener keeps
 * scrollY, which drives both updateHeader and the item decoration that paints the header. scrollY,
 * name, colour and artwork URI survive recreation through the saved-instance bundle.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import unnamed.ColorUtils;
import unnamed.ViewAnimUtils;

public class AlbumFragment extends SongsFragment {
    /**
     * Artwork painted by the item decoration. The fragment owns one retain on it, which setArtwork
     * gives back when the artwork is replaced or cleared.
     */
    public ArtworkCache.CachedArtwork artwork = null;
    public String artworkUri = null;
    public String albumName = null;
    /**
     * Tints the title backdrop, the toolbar and the header overlay. setAlbumInfo resets it to a
     * fixed default, and the loader may replace it later.
     */
    public int vibrantColor = 0;

    /**
     * Pixel sizes set in onActivityCreated and read by updateHeader and the decoration; they stay
     * 0 until then.
     */
    public int imageHeight = 0;
    public int toolbarHeight = 0;
    public int actionBarHeight = 0;
    public int fabSize = 0;
    /**
     * Total vertical scroll of the list, never below 0. It is re-derived from the header row's top
     * while that row is visible.
     */
    public int scrollY = 0;

    public TextView titleView = null;
    /**
     * Each is non-null only while its fab animation runs, so repeated scroll events do not restart
     * an animation already in progress.
     */
    public ViewPropertyAnimator hideAnimator = null;
    public ViewPropertyAnimator showAnimator = null;

    public int getVibrantColor() {
        return vibrantColor;
    }

    @Override
    public void checkSortMenuItem(Menu menu) {
        super.checkSortMenuItem(menu);
        // Shows the track-number sort item for album lists. The null check covers menus that lack
        // it.
        final MenuItem trackSort = menu.findItem(R.id.sort_track_number_menu_item);
        if (trackSort != null) {
            trackSort.setVisible(true);
        }
    }

    @Override
    public void onSortChanged() {
        // The album-details loader is restarted only while the fragment is attached; the base
        // class then handles the song list.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(313508078, null, this);
        }
        super.onSortChanged();
    }

    public void setAlbumInfo(long albumId, long artistId, long genreId, String name, String artUri) {
        albumName = name;
        artworkUri = artUri;
        vibrantColor = Color.parseColor("#ff35434e");

        // Before onViewCreated the title view is null. In that case onViewCreated applies the
        // title and loads the artwork itself.
        if (titleView != null) {
            updateTitle();
            loadArtwork();
        }

        super.setAlbumFilter(albumId, artistId, genreId);
    }

    public void setAlbum(long id, String name, String artUri) {
        setAlbumInfo(id, -1, -1, name, artUri);
    }

    /**
     * The caller hands over one retain, taken by getCachedForUri or decodeArtwork. If the same
     * object is passed again, that extra retain is dropped at once. If a different object is
     * passed, the adapter redraws and the old artwork is released, which may send its bitmap to
     * the reuse pool.
     */
    public final void setArtwork(ArtworkCache.CachedArtwork a) {
        ArtworkCache.CachedArtwork old = artwork;
        if (old != a) {
            artwork = a;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (old != null) {
                old.setActive(false);
            }
        } else if (a != null) {
            a.setActive(false);
        }
    }

    public final void updateTitle() {
        String name = albumName;
        // "<unknown>" is replaced with the localized unknown-album string; any other name is shown
        // as given.
        if ("<unknown>".equals(name)) {
            name = titleView.getContext().getString(R.string.unknown_album);
        }
        titleView.setText(name);
    }

    @Override
    public boolean supportsSort() {
        return false;
    }

    @Override
    public int getDefaultSort() {
        return 9;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            scrollY = savedInstanceState.getInt("ScrollY", 0);
            albumName = savedInstanceState.getString("AlbumName");
            vibrantColor = savedInstanceState.getInt("AlbumVibrantColor", 0);
            artworkUri = savedInstanceState.getString("AlbumArtworkUri");
        }
    }

    /**
     * Checks only the caches, large slot first and then medium, and never decodes. A hit comes
     * back already retained. A miss passes null, which releases any artwork held now.
     */
    public final void loadArtwork() {
        ArtworkCache.CachedArtwork a = null;
        if (artworkUri != null) {
            a = ArtworkCache.getInstance().getCachedForUri(artworkUri, 1);
            if (a == null) {
                a = ArtworkCache.getInstance().getCachedForUri(artworkUri, 0);
            }
        }
        setArtwork(a);
    }

    @Override
    public int getFabLayout() {
        return 0;
    }

    /**
     * Lays out the header for a scroll offset y: title scale and position, bar colours, fab
     * position and fab visibility. It does nothing while detached.
     */
    public final void updateHeader(int y) {
        BasePlayerActivity a = ((BasePlayerActivity) getActivity());
        if (a == null) {
            return;
        }

        // scale title
        final int barHeight = actionBarHeight + toolbarHeight;
        // Distance the list can scroll before the header is fully collapsed under the status bar
        // and action bar.
        final int scrollRange = imageHeight - barHeight;
        // Scale runs from 1.3 down to 1.0 as y moves from 70% to 100% of scrollRange. With
        // scrollRange 400: y 0 gives 1.0, clamped to 0.3, so s is 1.3; y 340 gives 60/400 = 0.15,
        // so s is 1.15; y of 400 or more gives s 1.0.
        final float s = Math.min(0.3F, Math.max(0.0F, (scrollRange - y) / (float) scrollRange)) + 1.0F;
        int tMax = (int) (actionBarHeight * s);
        titleView.setPivotX(0);
        titleView.setPivotY(0);
        titleView.setScaleX(s);
        titleView.setScaleY(s);
        // The title sits tMax above the header's bottom edge and moves up with the scroll, but
        // never above the status-bar inset.
        titleView.setTranslationY(Math.max(toolbarHeight, imageHeight - tMax - y));

        // status/tool bar
        if ((imageHeight - y) <= barHeight) {
            titleView.setBackgroundColor(vibrantColor);
            a.setToolbarBackgroundColor(vibrantColor);
            a.setAppBarElevation(a.getAppBarElevation());
            a.setTitle(albumName);
        } else {
            titleView.setBackgroundColor(Color.TRANSPARENT);
            a.setToolbarBackgroundColor(Color.TRANSPARENT);
            a.setAppBarElevation(0);
            a.setTitle(null);
        }

        // animate tool bar color
        final float darkAlpha = Math.min(1, y / (float) scrollRange);
        a.evaluateColor(darkAlpha, Color.argb(128, 0, 0, 0), ColorUtils.normalize(vibrantColor));

        // move fab
        final int k = imageHeight;
        final int fabMargin = fabSize / 2;
        // The fab centre follows the header's bottom edge (k - fabMargin - y) and stops at the
        // bars. With imageHeight 600, fabSize 56 and barHeight 200: y 100 gives 472, and y 500
        // would give 72 but is clamped to 172.
        final int fabY = Math.max(barHeight - fabMargin,
                Math.min(k - fabMargin, k - fabMargin - y));
        fab.setTranslationY(fabY);

        // scale fab
        if (y > scrollRange / 2) {
            if ((hideAnimator == null) && (fab.getVisibility() != View.INVISIBLE)) {
                hideAnimator = fab.animate()
                        .scaleX(0)
                        .scaleY(0)
                        .setDuration(100)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fab.setVisibility(View.INVISIBLE);
                                hideAnimator = null;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled hide is treated like a finished one, so hideAnimator
                                // is cleared and later hides can run.
                                fab.setVisibility(View.INVISIBLE);
                                hideAnimator = null;
                            }
                        });
            }
        } else {
            if ((showAnimator == null) && (fab.getVisibility() != View.VISIBLE)) {
                showAnimator = fab.animate()
                        .scaleX(1)
                        .scaleY(1)
                        .setDuration(100)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Made visible at the start so the grow animation can be seen.
                                fab.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                showAnimator = null;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                showAnimator = null;
                            }
                        });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final BasePlayerActivity a = (BasePlayerActivity) getActivity();
        if (a == null) {
            return;
        }

        a.getApplicationContext();
        // Header metrics are measured here, after the activity exists. The status-bar inset stands
        // in as toolbarHeight in all header math.
        imageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        fabSize = ViewAnimUtils.measureHeight(fab);
        toolbarHeight = BasePlayerActivity.statusBarInsetTop;
        actionBarHeight = a.getActionBarSize();

        a.clearLightStatusBar();

        // Applies the restored scroll position before any scroll event arrives.
        updateHeader(scrollY);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.album, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BasePlayerActivity a = (BasePlayerActivity) getActivity();
        if (a == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.menu_edit_artwork:
                // Artwork editing targets the album whose id is in the arguments, defaulting to -1
                // when the argument is absent.
                a.handleMediaCommand(NGMediaStore.Albums.contentUri, new Long[]{getLongArg("AlbumId", -1)},
                        item.getItemId());
                return true;
            case R.id.menu_edit_metadata:
                // Metadata editing targets every song in the list.
                a.handleMediaCommand(NGMediaStore.Media.contentUri, getSongIds(),
                        item.getItemId());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getListLayout(Context context) {
        return R.layout.fragment_album;
    }

    @Override
    public RecyclerView.ItemDecoration createItemDecoration(Context context) {
        return new RecyclerView.ItemDecoration() {
            public final Rect tempRect = new Rect();

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the first row is pushed down by imageHeight. onDraw paints the header into
                // that gap.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top += imageHeight;
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);

                // The header is painted only while some part of it can still be on screen.
                if (scrollY < imageHeight) {
                    // Parallax: the header moves at half the scroll speed. At scrollY 200 the
                    // shift is 100 and the clip height is imageHeight - 100, so the clip's bottom
                    // lands at screen y imageHeight - 200, the first row's top.
                    int shift = (int) (scrollY * 0.5);
                    c.save();
                    c.translate(0, -shift);
                    c.clipRect(0, 0, parent.getWidth(), imageHeight - (scrollY - shift));

                    float alpha = 1.0f;
                    if (artwork != null) {
                        final Bitmap b = artwork.getBitmap();
                        // Scales the bitmap to the list width and keeps its aspect ratio.
                        final float artworkScale = parent.getWidth() / (float) b.getWidth();
                        tempRect.set(0, 0, parent.getWidth(), (int) (b.getHeight() * artworkScale));
                        c.drawBitmap(b, null, tempRect, null);
                        c.drawARGB(80, 0, 0, 0);

                        final int barHeight = actionBarHeight + toolbarHeight;
                        final int scrollRange = imageHeight - barHeight;
                        // The colour overlay fades in over the artwork as the header collapses.
                        // Without artwork alpha stays 1, giving a solid colour block.
                        alpha = Math.min(scrollY / (float) scrollRange, 1.0f);
                    }

                    c.drawARGB((int) (alpha * 255), Color.red(vibrantColor), Color.green(vibrantColor),
                            Color.blue(vibrantColor));

                    c.restore();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle arg) {
        // Album-details query. Its column order (name, artwork path, colour) matches the indexes
        // read in updateCursor.
        if (id == 313508078) {
            final Context context2 = getActivity();
            // With no activity there is no context, so no loader is created.
            if (context2 == null) {
                return null;
            }

            final Context context = context2.getApplicationContext();
            long albumId = getLongArg("AlbumId", -1);

            return new CursorLoader(
                    context,
                    NGMediaStore.Albums.getItemUri(albumId),
                    new String[]{
                            "AlbumName",
                            "ArtworkLocalPath",
                            "ArtworkVibrantColor"},
                    null,
                    null,
                    null
            );
        }
        return super.onCreateLoader(id, arg);
    }

    @Override
    public void updateCursor(Loader loader, Cursor data) {
        if (loader.getId() == 313508078) {
            // An empty result leaves the current name, colour and artwork as they are.
            if (!data.moveToFirst()) {
                return;
            }

            albumName = data.getString(0);
            updateTitle();

            // A null colour keeps the current value; otherwise the stored colour is normalized
            // first.
            if (!data.isNull(2)) {
                vibrantColor = ColorUtils.normalize(data.getInt(2));
            }

            // set artwork
            final String path = data.getString(1);
            if (!TextUtils.isEmpty(path)) {
                // The loader's path becomes a file URI. The large slot is then decoded on the
                // cache's worker thread, and the result is delivered back on this thread's looper.
                artworkUri = "file://" + path;
                ArtworkCache.getInstance().requestArtwork(artworkUri,
                        1, new ArtworkCache.ArtworkListener() {
                            @Override
                            public void onArtworkLoaded(ArtworkCache.CachedArtwork cached) {
                                // A failed decode keeps whatever artwork is held. A success hands
                                // its retain to setArtwork.
                                if (cached == null) {
                                    return;
                                }
                                setArtwork(cached);
                            }
                        });
            }

            // Redraws the header with the new name and colour.
            updateHeader(scrollY);
        } else {
            super.updateCursor(loader, data);
        }
    }

    @Override
    public boolean isFinishOnEmpty() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.title);
        if (albumName != null) {
            updateTitle();
        }

        // track scroll events for effects
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // calculate total scroll
                scrollY = Math.max(0, scrollY + dy);

                final LinearLayoutManager a =
                        ((LinearLayoutManager) (AlbumFragment.this.recyclerView.getLayoutManager()));

                // correct scroll, if we haven't scrolled beyond the header
                if (a != null && a.findFirstVisibleItemPosition() == 0) {
                    final View header = a.getChildAt(0);
                    if (header != null) {
                        final int newScrollY = imageHeight - header.getTop();
                        if (newScrollY != scrollY) {
                            scrollY = newScrollY;
                        }
                    }
                }

                // update header to reflect scroll
                updateHeader(scrollY);
            }
        });

        // Picks up artwork that is already cached, before the loader reports its path.
        loadArtwork();
    }

    @Override
    public void onStart() {
        super.onStart();

        // initLoader reuses an existing loader with this id rather than restarting it.
        LoaderManager.getInstance(this).initLoader(313508078, null, this);
    }

    @Override
    public void onDestroyView() {
        // Gives back the held retain while the view goes away, so the bitmap can return to the
        // reuse pool.
        setArtwork(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match the ones read in onCreate.
        outState.putInt("ScrollY", scrollY);
        outState.putString("AlbumName", albumName);
        outState.putInt("AlbumVibrantColor", vibrantColor);
        outState.putString("AlbumArtworkUri", artworkUri);
    }
}
