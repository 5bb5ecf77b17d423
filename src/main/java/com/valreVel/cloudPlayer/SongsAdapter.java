/*
 * RecyclerView adapter over a song cursor that binds title, artist, track number, play indicator
 * and an optional thumbnail, and lets the user drag to reorder playlist members. swapCursor
 * refreshes the column indices that bindItemWithAnimation and getSectionLabel read, so it has to
 * run for a cursor before its rows are bound. While playlistId is set, rows are matched to the
 * playing track through their MediaId column, and onMoveItem rewrites PlayOrder for the moved
 * range in one content provider batch. setPlaylistId and setPlayingId rebind all rows only when
 * the value really changes.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import java.util.ArrayList;
import java.util.Objects;

import unnamed.FormatUtils;
import unnamed.ViewAnimUtils;

public class SongsAdapter extends TrackListAdapter implements DraggableItemAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SongsAdapter";

    /**
     * Null means the adapter is not in playlist mode; setPlaylistId stores negative ids as null as
     * well.
     */
    public Long playlistId = null;
    public long playingId = -1;
    /**
     * These stay -1 until swapCursor fills them from getColumnIndex, which also returns -1 for a
     * column the cursor lacks.
     */
    public int titleColumn = -1;
    public int artistColumn = -1;
    public int localPathColumn = -1;
    public int mediaIdColumn = -1;
    public int durationColumn = -1;
    public int trackNumberColumn = -1;
    public int artworkPathColumn = -1;
    public int albumArtworkPathColumn = -1;

    public String unknownArtist = null;

    public Drawable defaultArtwork = null;

    /**
     * SQL ORDER BY clauses. BASIC_SORT_ORDERS holds only the two text orders, returned by
     * getIndexableColumns; Duration section labels are handled in getSectionLabel.
     */
    public static final String[] SORT_ORDERS = {
            "SortTitle COLLATE UNICODE",
            "SortArtistName COLLATE UNICODE",
            "Duration DESC",
            "Duration"
    };

    public static final String[] BASIC_SORT_ORDERS = {
            "SortTitle COLLATE UNICODE",
            "SortArtistName COLLATE UNICODE",
    };

    /**
     * defaultArtwork is loaded only when artwork is shown; otherwise it stays null.
     */
    public SongsAdapter(Context context, ItemListener listener, boolean shouldShowArtwork) {
        super(context, listener, shouldShowArtwork);

        unknownArtist = context.getString(R.string.unknown_artist);
        if (shouldShowArtwork) {
            defaultArtwork = ArtworkCache.getInstance().getDefaultAlbumArtwork2x();
        }
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItemWithAnimation((TrackViewHolder) holder, cursor);
    }

    public ItemDraggableRange createRowHolder(TrackViewHolder trackViewHolder, int position) {
        return null;
    }

    @Override
    public void bindItemWithAnimation(TrackViewHolder holder, Cursor cursor) {
        super.bindItemWithAnimation(holder, cursor);

        // The track number is shown only when the column exists and holds a value for this row.
        if (trackNumberColumn != -1 && !cursor.isNull(trackNumberColumn)) {
            holder.trackNumber.setVisibility(View.VISIBLE);
            // Keeps the last three digits: 2005 shows as 5, and 12 stays 12.
            int num = cursor.getInt(trackNumberColumn) % 1000;
            holder.trackNumber.setText(String.valueOf(num));
        } else {
            holder.trackNumber.setVisibility(View.GONE);
        }

        // In playlist mode the MediaId column is compared with playingId. Otherwise the row id is
        // used.
        long id = (playlistId != null ? cursor.getLong(mediaIdColumn) : holder.getItemId());
        holder.playIndicator.setVisibility(playingId == id ?
                View.VISIBLE : View.GONE);

        String title = cursor.getString(titleColumn);
        String artist = cursor.getString(artistColumn);
        // The literal "<unknown>" from the store is replaced by the localized unknown-artist text.
        if ("<unknown>".equals(artist)) {
            artist = unknownArtist;
        }
        boolean missing = cursor.isNull(localPathColumn);

        holder.titleView.setText(title);
        holder.subtitleView.setText(artist);

        // Sets bit 1 when the row has a local path.
        if (!missing) {
            holder.flags |= 1;
        }

        // The track's own artwork path wins over the album's; when neither is set the default
        // artwork is shown.
        if (dragEnabled) {
            String artworkPath = null;
            if (!cursor.isNull(artworkPathColumn)) {
                artworkPath = cursor.getString(artworkPathColumn);
            } else if (!cursor.isNull(albumArtworkPathColumn)) {
                artworkPath = cursor.getString(albumArtworkPathColumn);
            }

            if (artworkPath != null) {
                String artworkUri = "file://" + artworkPath;
                ArtworkCache.CachedArtwork artwork = ArtworkCache.getInstance()
                        .getCachedForUri(artworkUri, 0);
                if (artwork != null) {
                    setThumbnail(holder, artwork);
                } else {
                    // The position is captured when the request is made. If the holder has been
                    // rebound to another position by the time the callback runs, the loaded
                    // artwork is marked inactive and dropped, so it is not shown on the wrong row.
                    final int holderTag = holder.getPosition();
                    holder.thumbnailTask = ArtworkCache.getInstance().requestArtwork(artworkUri, 0,
                            new ArtworkCache.ArtworkListener() {
                                @Override
                                public void onArtworkLoaded(ArtworkCache.CachedArtwork artwork) {
                                    if (artwork == null) {
                                        setThumbnail(holder, defaultArtwork);
                                        return;
                                    }

                                    // the holder was rebound while loading
                                    if (holder.getPosition() != holderTag) {
                                        artwork.setActive(false);
                                        return;
                                    }

                                    // Only thumbnails that load asynchronously fade in over 100
                                    // ms; a cache hit is set at once without animation.
                                    holder.image.setAlpha(0.f);
                                    setThumbnail(holder, artwork);
                                    holder.image
                                            .animate()
                                            .alpha(1.f)
                                            .setDuration(100);
                                }
                            });
                }
            } else {
                setThumbnail(holder, defaultArtwork);
            }
        }
    }

    @Override
    public boolean hasSectionLabels() {
        if (!"Duration".equals(indexColumn)) {
            return super.hasSectionLabels();
        }

        return true;
    }

    @Override
    public String[] getIndexableColumns() {
        return BASIC_SORT_ORDERS;
    }

    @Override
    public String getSectionLabel(int position) {
        String title = null;
        if (!"Duration".equals(indexColumn)) {
            return super.getSectionLabel(position);
        }

        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return title;
        }

        long duration = cursor.getLong(durationColumn);
        title = FormatUtils.formatDuration(context, duration / 1000);

        return title;
    }

    @Override
    public boolean onCheckCanDrop(int position, int state) {
        return true;
    }

    @Override
    public boolean hasDragHandle() {
        // Dragging is offered only for a real playlist (non-negative id) that is sorted by
        // PlayOrder, the column onMoveItem rewrites.
        return playlistId != null && playlistId >= 0 && "PlayOrder".equals(sortKey);
    }

    /**
     * Starts a drag only when the drag handle is visible and y is less than the handle's width
     * plus ViewAnimUtils.getHorizontalOffset for the handle.
     */
    public boolean isDropTarget(TrackViewHolder holder, int stage, int y, int position) {
        final View dragHandle = holder.dragHandle;
        if (dragHandle.getVisibility() != View.VISIBLE) {
            return false;
        }

        return y < dragHandle.getWidth() + ViewAnimUtils.getHorizontalOffset(dragHandle);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int stage, int y, int position) {
        return isDropTarget((TrackViewHolder) holder, stage, y, position);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return createRowHolder((TrackViewHolder) holder, position);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // Dropping a row in its own place sends no batch and leaves DateModified unchanged.
        if (fromPosition == toPosition) {
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri uri = NGMediaStore.Collection2.Members.getItemUri(playlistId);

        //move item
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uri)
                .withSelection("_id=?",
                        new String[]{
                                String.valueOf(getItemId(fromPosition))})
                .withValue("PlayOrder", toPosition);
        operations.add(cpo.build());

        //move others
        if (toPosition > fromPosition) {
            for (int i = fromPosition + 1; i <= toPosition; ++i) {
                cpo = ContentProviderOperation.newUpdate(uri)
                        .withSelection("_id=?",
                                new String[]{String.valueOf(getItemId(i))})
                        .withValue("PlayOrder", i - 1);
                operations.add(cpo.build());
            }
        } else if (toPosition < fromPosition) {
            for (int i = fromPosition - 1; i >= toPosition; --i) {
                cpo = ContentProviderOperation.newUpdate(uri)
                        .withSelection("_id=?",
                                new String[]{String.valueOf(getItemId(i))})
                        .withValue("PlayOrder", i + 1);
                operations.add(cpo.build());
            }
        }

        //update date modified
        Uri collectionUri = NGMediaStore.Collection2.getCollectionUri(playlistId);
        cpo = ContentProviderOperation.newUpdate(collectionUri)
                .withValue("DateModified", System.currentTimeMillis());
        operations.add(cpo.build());

        try {
            // Everything, including the DateModified bump, goes out in one batch. On failure the
            // method returns before notifyItemMoved() is called.
            context.getContentResolver().applyBatch(NGMediaStore.authority, operations);
        } catch (Exception error) {
            Log.e(TAG, "applyBatch error", error);
            return;
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    @Override
    public Cursor swapCursor(Cursor cursor, String indexFilterString) {
        Cursor c = super.swapCursor(cursor, indexFilterString);

        if (cursor != null) {
            titleColumn = cursor.getColumnIndex("Title");
            artistColumn = cursor.getColumnIndex("ArtistName");
            localPathColumn = cursor.getColumnIndex("LocalPath");
            localColumnIndex = cursor.getColumnIndex("SourceType");
            flagColumnIndex = cursor.getColumnIndex("Pinned");
            trackNumberColumn = cursor.getColumnIndex("TrackNumber");
            if (playlistId != null) {
                mediaIdColumn = cursor.getColumnIndex("MediaId");
            }
            if ("Duration".equals(indexColumn)) {
                durationColumn = cursor.getColumnIndex("Duration");
            }
            artworkPathColumn = cursor.getColumnIndex("ArtworkLocalPath");
            albumArtworkPathColumn = cursor.getColumnIndex("AlbumArtworkLocalPath");
        }

        return c;
    }

    /**
     * Null and negative ids both turn playlist mode off. Rows are rebound only when the stored
     * value changes, because the play indicator and the drag handle depend on it.
     */
    public void setPlaylistId(Long playlistId) {
        Long oldPlaylistId = this.playlistId;

        if (playlistId != null && playlistId >= 0) {
            this.playlistId = playlistId;
        } else {
            this.playlistId = null;
        }

        if (!Objects.equals(this.playlistId, oldPlaylistId)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Changing the playing id can move the indicator to any row, so all rows are rebound; setting
     * the same id again does nothing.
     */
    public void setPlayingId(long id) {
        if (playingId != id) {
            playingId = id;
            notifyDataSetChanged();
        }
    }
}
