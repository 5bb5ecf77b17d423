/*
 * Cursor-backed RecyclerView adapter base that derives fast-scroll section labels from the current
 * sort, manages thumbnails held by view holders, and routes row clicks either to an ItemListener
 * or into a multi-select set of row ids. swapCursor parses the sort spec, keeps or rebuilds an
 * AlphabetIndexer for the sort column, and passes the cursor to replaceCursor. Bound holders get
 * click listeners from bindClickListeners; in multi-select mode these toggle ids in selectedIds,
 * and every real change is reported through onSelectionChanged. Detaching or recycling a holder
 * cancels its thumbnail task and drops its artwork.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.FastScroller;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.CursorRecyclerAdapter;
import unnamed.PermissionUtils;

public abstract class BaseItemAdapter extends CursorRecyclerAdapter implements FastScroller.SectionLabelProvider {
    /**
     * When true, bindClickListeners does not attach a long-click listener, so a long press cannot
     * start a selection.
     */
    public boolean selectionLocked = false;
    public long lastUpdateTime = -1L;
    public ItemListener listener;
    public boolean multiSelect = false;
    /**
     * List of Long row ids; it is null unless multiSelect is on, and setMultiSelect replaces it
     * with an empty list when it turns on.
     */
    public ArrayList selectedIds = null;

    public AlphabetIndexer indexer = null;
    public String indexColumn = null;
    public String sortKey = null;
    public String sortSpec = null;

    /**
     * Column positions for bindFlags; -1 means the cursor has no such column and that flag check
     * is skipped.
     */
    public int localColumnIndex = -1;
    public int flagColumnIndex = -1;

    public interface ItemListener {
        void onItemClick(int position, long id, String title, String thumbUri, int flags);

        boolean onItemLongClick(int position, long id, String title);

        void onOverflowClick(long id, String title, View overflowButton, int flags);

        void onSelectionChanged(Long[] ids);
    }

    public BaseItemAdapter(Context context, ItemListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        recycleViewHolder((ItemViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        detachViewHolder((ItemViewHolder) holder);
    }

    /**
     * Cancels any pending thumbnail load, then drops the artwork so a reused holder does not show
     * the previous row's image.
     */
    public final void clearViewHolder(ItemViewHolder holder) {
        if (holder.thumbnailTask != null) {
            holder.thumbnailTask.cancel();
            holder.thumbnailTask = null;
        }
        holder.thumbnailKey = null;
        if (holder.image != null) {
            setThumbnail(holder, null);
        }
    }

    public void recycleViewHolder(ItemViewHolder holder) {
        if (!hasStableIds()) clearViewHolder(holder);
    }

    public void detachViewHolder(ItemViewHolder holder) {
        clearViewHolder(holder);
    }

    public final void clearIndexer() {
        if (indexer != null) {
            indexer.setCursor(null);
        }
        indexer = null;
    }

    /**
     * Takes the first comma-separated term as sortKey and its first word as indexColumn: for
     * "title DESC,year" they are "title DESC" and "title".
     */
    public Cursor swapCursor(Cursor cursor, String sort) {
        final String prevSortSpec = sortSpec;
        sortSpec = sort;
        final String sortCol = (sort != null) ? sort.split(",")[0] : null;
        sortKey = sortCol;
        indexColumn = (sortCol != null) ? sortCol.split(" ")[0] : null;
        if (cursor != null) {
            final String[] indexCols = getIndexableColumns();
            // The indexable check compares the full sortKey, so the indexer is kept only when that
            // exact term is listed. With the same sort spec as before the existing indexer is
            // pointed at the new cursor; otherwise a new one is built.
            if ((indexCols == null) || (!Arrays.asList(indexCols).contains(sortKey))) clearIndexer();
            else if ((indexer != null) && (sort.equals(prevSortSpec))) indexer.setCursor(cursor);
            else {
                final int sortColumn = cursor.getColumnIndex(indexColumn);
                if (sortColumn != -1) {
                    // The alphabet starts with a space, so the indexer gets a section for blank
                    // keys ahead of the letters.
                    indexer = new AlphabetIndexer(cursor, sortColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                } else {
                    Log.e("BaseItemAdapter", "could not find index for sortColumn");
                    clearIndexer();
                }
            }
        } else clearIndexer();
        return super.replaceCursor(cursor);
    }

    public String[] getIndexableColumns() {
        return null;
    }

    @Override
    public boolean hasSectionLabels() {
        return (indexer != null);
    }

    /**
     * Callers must check hasSectionLabels first, because this reads the indexer without a null
     * check; a section index out of range gives null.
     */
    @Override
    public String getSectionLabel(int position) {
        final Object[] sections = indexer.getSections();
        if (sections == null) return null;
        final int section = indexer.getSectionForPosition(position);
        if ((section < 0) || (section >= sections.length)) return null;
        return sections[section].toString();
    }

    /**
     * Setting the same drawable again is a no-op. The previous cached artwork is marked inactive
     * only after the new one is in place.
     */
    public void setThumbnail(ItemViewHolder holder, Drawable drawable) {
        Drawable prevDrawable = holder.image.getDrawable();
        if (prevDrawable == drawable) return;

        holder.image.setImageDrawable(drawable);

        if (drawable instanceof ArtworkCache.CachedArtwork) {
            holder.thumbnailKey = ((ArtworkCache.CachedArtwork) drawable).getUri();
        }

        if (prevDrawable instanceof ArtworkCache.CachedArtwork) {
            ((ArtworkCache.CachedArtwork) prevDrawable).setActive(false);
        }
    }

    /**
     * Every view lookup may return null when a layout lacks that id, so code using these fields
     * checks for null, except titleView, which click handlers read directly.
     */
    public abstract static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final CheckBox checkBox;
        public final View container;
        public final TextView titleView;
        public final TextView subtitleView;
        public final ImageView overflowButton;

        public ArtworkCache.Cancelable thumbnailTask = null;
        public String thumbnailKey = null;

        public int flags = 0;

        public ItemViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            container = view.findViewById(R.id.container);
            titleView = (TextView) view.findViewById(R.id.line1);
            subtitleView = (TextView) view.findViewById(R.id.line2);
            overflowButton = (ImageView) view.findViewById(R.id.overflow);
            if (overflowButton != null) {
                PermissionUtils.setTint(overflowButton, view.getContext().getResources().getColor(R.color.overflow));
            }
        }
    }

    /**
     * Rebuilds the flags for each bind: bit 2 when the source-type value is above Local's, bit 4
     * when the flag column is non-null and equals 1. The bits go out with click and overflow
     * callbacks.
     */
    public void bindFlags(ItemViewHolder holder, Cursor cursor) {
        holder.flags = 0;
        if ((localColumnIndex != -1) && (cursor.getInt(localColumnIndex) > NGMediaStore.SourceType.Local.getValue())) {
            holder.flags |= 2;
        }
        if ((flagColumnIndex != -1) && (!cursor.isNull(flagColumnIndex)) && (cursor.getInt(flagColumnIndex) == 1)) {
            holder.flags |= 4;
        }
    }

    public void bindClickListeners(final ItemViewHolder holder, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In multi-select a row tap toggles the checkbox and the selection instead of
                // opening the item, which requires layouts used in multi-select to have a
                // checkbox.
                if (multiSelect) {
                    boolean checked = (!holder.checkBox.isChecked());
                    holder.checkBox.setChecked(checked);
                    setItemSelected(BaseItemAdapter.this, holder.getItemId(), checked);
                } else if (listener != null) {
                    int position = holder.getPosition();
                    long id = holder.getItemId();
                    listener.onItemClick(position, id, holder.titleView.getText().toString(), holder.thumbnailKey, holder.flags);
                }
            }
        });
        if (!selectionLocked) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        int position = holder.getPosition();
                        long id = holder.getItemId();
                        // When the listener accepts the long press the row is marked selected;
                        // updateSelection ignores this unless multiSelect is on by then.
                        if (listener.onItemLongClick(position, id, holder.titleView.getText().toString())) {
                            setItemSelected(BaseItemAdapter.this, id, true);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        if (holder.checkBox != null) {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean checked = holder.checkBox.isChecked();
                    setItemSelected(BaseItemAdapter.this, holder.getItemId(), checked);
                }
            });
        }
        if (holder.overflowButton != null) {
            holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        long id = holder.getItemId();
                        listener.onOverflowClick(id, holder.titleView.getText().toString(),
                                holder.overflowButton, holder.flags);
                    }
                }
            });
        }
    }

    /**
     * Rebinds all rows so the long-click listeners are no longer attached.
     */
    public void lockSelection() {
        if (!selectionLocked) {
            selectionLocked = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Each call discards the current selection, even when the mode does not change, and rebinds
     * every row.
     */
    public void setMultiSelect(boolean value) {
        multiSelect = value;
        lastUpdateTime = System.currentTimeMillis();
        selectedIds = (value) ? new ArrayList() : null;
        notifyDataSetChanged();
    }

    /** The row ids of every row, in list order. */
    public long[] getAllIds() {
        final long[] ids = new long[getItemCount()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = getItemId(i);
        }
        return ids;
    }

    /**
     * Null when multi-select is off; otherwise a snapshot of the ids in the order they were
     * selected.
     */
    public Long[] getSelectedIds() {
        if (!multiSelect) return null;
        return (Long[]) selectedIds.toArray(new Long[selectedIds.size()]);
    }

    /**
     * Duplicate adds and removals of missing ids return early, so onSelectionChanged fires only on
     * a real change.
     */
    public final void updateSelection(long id, boolean select) {
        if (!multiSelect) return;
        if (select) {
            if (selectedIds.contains(id)) return;
            selectedIds.add(id);
        } else {
            if (!selectedIds.contains(id)) return;
            // The long id boxes to Long, so this calls remove(Object), not remove(int index).
            selectedIds.remove(id);
        }
        if (listener != null) listener.onSelectionChanged(getSelectedIds());
    }

    public static void setItemSelected(BaseItemAdapter adapter, long id, boolean selected) {
        adapter.updateSelection(id, selected);
    }

    /**
     * Works as a toggle: with 5 rows and 5 ids selected it clears them all; with 3 of 5 it selects
     * all 5. Only the counts are compared.
     */
    public void selectAll() {
        if (!multiSelect) return;
        final int itemCount = getItemCount();
        if (itemCount == 0) return;
        final boolean all = (selectedIds.size() == itemCount);
        selectedIds.clear();
        if (!all) {
            for (int i = 0; i < itemCount; ++i) {
                selectedIds.add(getItemId(i));
            }
        }
        notifyDataSetChanged();
        if (listener != null) listener.onSelectionChanged(getSelectedIds());
    }
}
