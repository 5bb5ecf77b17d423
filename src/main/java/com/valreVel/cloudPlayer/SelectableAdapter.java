/*
 * Adapter base that shows SelectableItem rows from either a paging differ or a plain list differ,
 * tracks a selection by item id, and lets rows be dragged to new places before the data source
 * catches up. Both differs report changes through listUpdateCallback, which forwards them to the
 * RecyclerView and keeps positionMap in step. moveItem builds and permutes positionMap so that
 * getItem and binding show the local order; later differ moves are applied to the map until it is
 * identity again and is dropped. bindClickListeners wires each holder's views to static handlers
 * that read the bound item from the holder tag.
 */
package com.valreVel.cloudPlayer;

import android.view.MotionEvent;
import android.view.View;

import androidx.paging.AsyncPagingDataDiffer;
import androidx.paging.CombinedLoadStates;
import androidx.paging.ItemSnapshotList;
import androidx.paging.PagingData;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.widget.FastScroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.Flow;
import unnamed.IntArrays;
import unnamed.SelectableItem;

public abstract class SelectableAdapter extends RecyclerView.Adapter<MediaItemViewHolder> implements FastScroller.SectionTitleProvider {
    /**
     * Null when the paging differ is in use; the constructor makes exactly one of differ and
     * pagingDiffer non-null, and every data access checks pagingDiffer first.
     */
    public final AsyncListDiffer differ;
    /**
     * Read at bind and click time: in selection mode clicks toggle selection instead of calling
     * onItemClickListener, and the drag handle is hidden.
     */
    public boolean selectionMode;
    public final AsyncPagingDataDiffer pagingDiffer;
    /**
     * Selection is matched by getId, not by object identity, so a fresh copy of an item from a new
     * page still counts as selected.
     */
    public final List<SelectableItem> selectedItems;
    public boolean isListLayout;

    /**
     * Changing it through setStateId rebinds every row with payload 1.
     */
    public Long stateId;

    // Maps section start positions to their titles for the fast scroller.
    public HashMap sectionTitles;

    public Function1 onItemClickListener;

    public Function1 onItemLongClickListener;

    public Function1 onItemInfoClickListener;

    /**
     * When set, drag handles are shown outside selection mode and report ACTION_DOWN on them with
     * the holder.
     */
    public Function1 onItemTouchListener;

    /**
     * Called with the new selection count after each add, remove or replace.
     */
    public Function1 onSelectionChangedListener;

    // Maps displayed positions to underlying item positions after local moves.
    public int[] positionMap;

    /**
     * Shared by both differs so that inserts, moves and changes reach the RecyclerView and
     * positionMap stays consistent with the new underlying order.
     */
    public final ListUpdateCallback listUpdateCallback = new ListUpdateCallback() {
        @Override
        public void onInserted(int position, int count) {
            if (positionMap != null) {
                // Inserted positions map to themselves, and every old underlying position at or
                // past the insert point shifts up by count. Example: map [1,0,2], one item
                // inserted at 1, gives [2,1,0,3].
                int[] map = new int[positionMap.length + count];
                for (int i = 0; i < map.length; ++i) {
                    if (i >= position && i < position + count) {
                        map[i] = i;
                    } else {
                        int value = positionMap[i < position ? i : i - count];
                        map[i] = value >= position ? value + count : value;
                    }
                }
                positionMap = map;
            }
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            // Moves already reported by moveItem are not notified again.
            if (positionMap == null) {
                // Without a pending local order the differ's move is the only one, so the view
                // must be told about it.
                notifyItemMoved(fromPosition, toPosition);
            } else {
                // A differ move shifts the underlying positions the map points to. Once the map is
                // identity again, later lookups go straight to the differ's order.
                boolean identity = true;
                // Example: map [1,0,2] after a local swap, then the differ moves 0 to 1; value 1
                // drops to 0 and value 0 becomes 1, giving [0,1,2], which is identity, so the map
                // is cleared.
                for (int i = 0; i < positionMap.length; ++i) {
                    int value = positionMap[i];
                    if (value == fromPosition) {
                        value = toPosition;
                    } else if (fromPosition < toPosition && value > fromPosition && value <= toPosition) {
                        value--;
                    } else if (toPosition < fromPosition && value >= toPosition && value < fromPosition) {
                        value++;
                    }
                    positionMap[i] = value;
                    identity &= value == i;
                }
                if (identity) {
                    positionMap = null;
                }
            }
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            notifyItemRangeChanged(position, count, payload);
        }
    };

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public SelectableAdapter(DiffUtil.ItemCallback diffCallback, boolean enableAsyncDiffer) {

        // The flag chooses the paging differ when true and the list differ when false; both use
        // the same item callback and update callback.
        this.differ = enableAsyncDiffer ? (AsyncListDiffer) null : new AsyncListDiffer(
                listUpdateCallback, (new AsyncDifferConfig.Builder(diffCallback)).build());

        this.pagingDiffer = enableAsyncDiffer ? new AsyncPagingDataDiffer(diffCallback, listUpdateCallback) : (AsyncPagingDataDiffer) null;

        this.selectedItems = new ArrayList<>();
    }

    /** Kotlin's default for enableAsyncDiffer: the paging differ. */
    public SelectableAdapter(DiffUtil.ItemCallback diffCallback) {
        this(diffCallback, true);
    }

    public SelectableAdapter(DiffUtil.ItemCallback diffCallback, boolean enableAsyncDiffer,
                             int mask, DefaultConstructorMarker marker) {

        // When bit 2 of mask is set, enableAsyncDiffer is replaced by true, matching the
        // one-argument constructor.
        this(diffCallback, (mask & 2) != 0 ? true : enableAsyncDiffer);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");

        // Grid managers, including subclasses of GridLayoutManager, count as a non-list layout;
        // any other manager counts as a list.
        isListLayout = !(recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Override
    public void onBindViewHolder(MediaItemViewHolder viewHolder, int position) {
        bindHolder(viewHolder, position);
    }

    @Override
    public void onBindViewHolder(MediaItemViewHolder viewHolder, int position, List<Object> list) {
        bindHolderWithPayloads(viewHolder, position, list);
    }

    @Override
    public void onViewDetachedFromWindow(MediaItemViewHolder holder) {
        // Detaching from the window unbinds only when ids are not stable; see handleAttached.
        handleAttached(holder);
    }

    @Override
    public void onViewRecycled(MediaItemViewHolder holder) {
        // A recycled view always loses its pending artwork load and drawable.
        handleDetached(holder);
    }

    /**
     * Adding an item whose id is already selected changes nothing and fires no listener.
     */
    public final void addSelected(SelectableItem item) {

        if (!isSelected(item)) {
            selectedItems.add(item);

            Function1 listener = onSelectionChangedListener;
            if (listener != null) {
                listener.invoke(selectedItems.size());
            }
        }
    }

    /**
     * Position is a displayed position; the returned item is null when the paging differ has a
     * placeholder there, which bindHolderWithPayloads allows for.
     */
    public final SelectableItem getItem(int position) {
        // While a local move is pending, displayed positions go through the map. Inserted items
        // extend the map.
        if (positionMap != null) {
            position = positionMap[position];
        }

        AsyncPagingDataDiffer paging = pagingDiffer;
        if (paging != null) {
            return (SelectableItem) paging.getItem(position);
        } else {
            AsyncListDiffer listDiffer = differ;
            Intrinsics.checkNotNull(listDiffer);
            return (SelectableItem) listDiffer.getCurrentList().get(position);
        }
    }

    /**
     * Only valid in paging mode; fails the null check when the list differ is in use.
     */
    public final ItemSnapshotList getSnapshot() {
        AsyncPagingDataDiffer paging = pagingDiffer;
        Intrinsics.checkNotNull(paging);
        return paging.snapshot();
    }

    /** Load states of the paging differ, which the paging list fragments watch. */
    public final Flow<CombinedLoadStates> getLoadStateFlow() {
        AsyncPagingDataDiffer paging = pagingDiffer;
        Intrinsics.checkNotNull(paging);
        return paging.getLoadStateFlow();
    }

    public final Long getStateId() {
        return stateId;
    }

    public final List<SelectableItem> getSelectedItems() {
        return selectedItems;
    }

    public final boolean isListLayout() {
        return isListLayout;
    }

    /**
     * On the first move the map starts as identity over the current count. Later moves compose
     * onto the same map until differ moves bring it back to identity.
     */
    public final void moveItem(int fromPosition, int toPosition) {
        // The identity map is sized from getItemCount at the first move, so it must be created
        // before any further differ inserts extend it.
        if (positionMap == null) {
            int itemCount = getItemCount();
            positionMap = new int[itemCount];

            for (int i = 0; i < itemCount; ++i) {
                positionMap[i] = i;
            }
        }

        // Shift the mapped positions one step at a time towards the target.
        if (fromPosition < toPosition) {
            // Adjacent swaps carry the moved entry to its target and shift the others back one
            // place. Example: identity [0,1,2], move 0 to 2, gives [1,0,2] then [1,2,0].
            for (int i = fromPosition; i < toPosition; ++i) {
                if (positionMap != null) {
                    IntArrays.swap(positionMap, i, i + 1);
                }
            }

        } else {
            // Moving back walks from fromPosition down to toPosition+1, swapping each entry with
            // the one before it. Example: identity [0,1,2], move 2 to 0, gives [0,2,1] then
            // [2,0,1]; when from equals to, nothing is swapped.
            int lowerBound = toPosition + 1;
            if (lowerBound <= fromPosition) {
                for (int i = fromPosition; true; --i) {
                    if (positionMap != null) {
                        IntArrays.swap(positionMap, i, i - 1);
                    }

                    if (i == lowerBound) {
                        break;
                    }
                }
            }
        }

        // Only the view is notified here; the data source still has the old order until the differ
        // reports it.
        notifyItemMoved(fromPosition, toPosition);
    }

    public void bindHolder(MediaItemViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // An empty payload list means a full bind.
        bindHolderWithPayloads(holder, position, new ArrayList());
    }

    public void bindHolderWithPayloads(MediaItemViewHolder holder, int position, List payloads) {

        Intrinsics.checkNotNullParameter(holder, "holder");
        Intrinsics.checkNotNullParameter(payloads, "payloads");

        SelectableItem item = getItem(position);
        // The click handlers read the item back from this tag, so they always act on the item
        // bound most recently.
        holder.setTag(item);

        boolean selected = false;

        // Outside selection mode rows are drawn unchecked even if selectedItems is not empty.
        if (item != null && selectionMode) {
            selected = isSelected(item);
        }

        holder.getArtwork().setChecked(selected);
        holder.itemView.setSelected(selected);

        View dragHandle = holder.getDragHandle();
        if (dragHandle != null) {
            int showHandle = 0;

            // The drag handle is only shown outside selection mode when dragging is enabled.
            if (!selectionMode && onItemTouchListener != null) {
                showHandle = 1;
            }

            // 0 is View.VISIBLE and 8 is View.GONE, so the handle shows only when showHandle is 1.
            dragHandle.setVisibility(showHandle != 0 ? (showHandle == 1 ? 0 : 8) : 8);
        }
    }

    @Override
    public String getSectionTitle(int index) {

        HashMap titles = sectionTitles;
        Intrinsics.checkNotNull(titles);
        
        Set keySet = titles.keySet();
        Intrinsics.checkNotNullExpressionValue(keySet, "<get-keys>(...)");
        
        // Keys are section start positions; sorting them each call lets a binary search find the
        // section that holds index.
        List keys = CollectionsKt.sorted(keySet);

        int index2 = CollectionsKt.binarySearch(keys, index, 0, keys.size());
        int key = 0;

        // Without an exact match, use the section that starts before the position.
        if (index2 < 0) {
            // A miss returns -(insertion point)-1, so -index2-2 is the key just before index.
            // Example: keys [0,10,25] and index 12 give -3, then key 10. An index before the first
            // key clamps to the first section.
            Object obj = keys.get(Math.max(0, -index2 - 2));
            key = ((Number) obj).intValue();
        } else {
            Object obj = keys.get(index2);
            key = ((Number) obj).intValue();
        }

        titles = sectionTitles;
        Intrinsics.checkNotNull(titles);
        
        Object title = titles.get(key);
        Intrinsics.checkNotNull(title);
        
        return (String) title;
    }

    public void handleAttached(MediaItemViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Called from onViewDetachedFromWindow, so the superclass detach handling runs here.
        super.onViewDetachedFromWindow(holder);

        // With stable ids a detached view is likely to be reattached unchanged, so its artwork is
        // kept.
        if (!hasStableIds()) {
            unbindHolder(holder);
        }
    }

    public void handleDetached(MediaItemViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onViewRecycled(holder);

        unbindHolder(holder);
    }

    public final void unbindHolder(MediaItemViewHolder holder) {
        // Cancelling first stops a load started for the old item from setting artwork on a view
        // that may now show another item.
        ArtworkCache.Cancelable pendingLoad = holder.getPendingLoad();

        if (pendingLoad != null) {
            pendingLoad.cancel();
        }

        holder.setPendingLoad(null);
        holder.setArtworkDrawable(null);
    }

    public final void removeSelected(SelectableItem item) {
        // Removal only fires the listener when an item with a matching id is present; remove
        // itself then relies on the item's equality.
        if (isSelected(item)) {
            selectedItems.remove(item);

            Function1 listener = onSelectionChangedListener;
            if (listener != null) {
                listener.invoke(selectedItems.size());
            }
        }
    }

    @Override
    public boolean hasSections() {
        HashMap titles = sectionTitles;
        Integer size = titles != null ? titles.size() : null;
        boolean result = true;

        // True only when a map is set and holds at least one section.
        if (size == null || size.intValue() <= 0) {
            result = false;
        }

        return result;
    }

    public final boolean isSelected(SelectableItem item) {
        Iterator iterator = selectedItems.iterator();

        SelectableItem next;
        // Linear scan by id; an empty selection returns false at once.
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            next = (SelectableItem) iterator.next();
        } while (next.getId() != item.getId());

        return true;
    }

    public final <T extends SelectableItem> void setOnItemClickListener(Function1<? super T, Unit> listener) {
        onItemClickListener = listener;
    }

    public final <T extends SelectableItem> void setOnItemLongClickListener(Function1<? super T, Boolean> listener) {
        onItemLongClickListener = listener;
    }

    /**
     * Entering or leaving selection mode always starts from an empty selection.
     */
    public final void setSelectionMode(boolean value) {
        selectionMode = value;
        selectedItems.clear();

        // Rows are rebound when leaving selection mode, to clear checks, or when drag handles
        // exist, since their visibility depends on the mode.
        if (!value || onItemTouchListener != null) {
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    public final <T extends SelectableItem> void setOnItemInfoClickListener(Function1<? super T, Unit> listener) {
        onItemInfoClickListener = listener;
    }

    public final void setStateId(Long value) {
        // Rebinding is skipped when the new id equals the old one, including both being null.
        boolean unchanged = Intrinsics.areEqual(stateId, value);
        stateId = value;

        if (!unchanged) {
            notifyItemRangeChanged(0, getItemCount(), 1);
        }
    }

    public final void setSectionTitles(HashMap map) {
        sectionTitles = map;
    }

    @Override
    public int getItemCount() {
        AsyncPagingDataDiffer paging = pagingDiffer;
        int count;
        if (paging != null) {
            count = paging.getItemCount();
        } else {
            AsyncListDiffer listDiffer = differ;
            Intrinsics.checkNotNull(listDiffer);
            count = listDiffer.getCurrentList().size();
        }

        return count;
    }

    /**
     * Replaces the whole selection, fires the listener and rebinds all rows even if the list is
     * unchanged.
     */
    public final void setSelectedItems(List<? extends SelectableItem> value) {
        Intrinsics.checkNotNullParameter(value, "value");

        selectedItems.clear();
        selectedItems.addAll((Collection) value);

        Function1 listener = onSelectionChangedListener;
        if (listener != null) {
            listener.invoke(selectedItems.size());
        }

        notifyItemRangeChanged(0, getItemCount());
    }

    public final void setOnSelectionChangedListener(Function1<? super Integer, Unit> listener) {
        onSelectionChangedListener = listener;
    }

    public final <H extends MediaItemViewHolder> H bindClickListeners(final H holder) {
        Intrinsics.checkNotNullParameter(holder, "vh");
        final SelectableAdapter adapter = this;

        // Handlers get the holder rather than an item, so one listener set per holder stays valid
        // across rebinds.
        holder.itemView.setOnClickListener(v -> handleItemClick(holder, this, v));
        holder.itemView.setOnLongClickListener(v -> handleItemLongClick(holder, adapter, v));
        holder.getOverflowButton().setOnClickListener(v -> handleItemInfoClick(holder, adapter, v));

        View dragHandle;
        if ((dragHandle = holder.getDragHandle()) != null) {
            // The touch listener is only attached to holders whose layout has a drag handle.
            dragHandle.setOnTouchListener((v, event) -> handleItemTouch(adapter, holder, v, event));
        }

        return holder;
    }

    public final Object submitPagingData(PagingData data, Continuation continuation) {
        AsyncPagingDataDiffer paging = pagingDiffer;
        if (paging != null) {
            Object obj;
            // Returns the suspension marker when submitData suspends so the caller's coroutine
            // waits for it; otherwise completes with Unit.
            if ((obj = paging.submitData(data, continuation)) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return obj;
            }

            return Unit.INSTANCE;
        } else {
            // In list mode paging data is ignored.
            return Unit.INSTANCE;
        }
    }

    public final void submitList(List list) {
        AsyncListDiffer listDiffer = differ;
        if (listDiffer != null) {
            // In paging mode submitted lists are ignored.
            listDiffer.submitList(list);
        }
    }

    public static final void handleItemClick(MediaItemViewHolder holder, SelectableAdapter adapter, View v) {
        SelectableItem item = (SelectableItem) holder.getTag();
        // A holder without a bound item ignores the click.
        if (item != null) {
            if (adapter.selectionMode) {
                // value 1 means the item was not selected and is being added.
                int value = adapter.isSelected(item) ? 0 : 1;

                if (value != 0) {
                    adapter.addSelected(item);
                } else {
                    adapter.removeSelected(item);
                }

                // The row's check state is set here directly, so no rebind is needed after a
                // toggle.
                holder.getArtwork().setChecked(value != 0, true);
                holder.itemView.setSelected(value != 0);
            } else {
                Function1 listener = adapter.onItemClickListener;
                if (listener != null) {
                    listener.invoke(item);
                }
            }
        }
    }

    public static final boolean handleItemLongClick(MediaItemViewHolder holder, SelectableAdapter adapter, View v) {

        SelectableItem item;
        // With no long-click listener the click is not consumed.
        if (holder.getTag() != null && adapter.onItemLongClickListener != null) {
            Function1 listener = adapter.onItemLongClickListener;
            Intrinsics.checkNotNull(listener);

            item = (SelectableItem) holder.getTag();
            Intrinsics.checkNotNull(item);

            // A handled long click starts selection with this item.
            boolean value = (Boolean) listener.invoke(item);
            // The listener's return value decides both whether the press is consumed and whether
            // the item becomes selected; putting the adapter in selection mode is left to the
            // listener.
            if (value) {
                item = (SelectableItem) holder.getTag();
                Intrinsics.checkNotNull(item);
                adapter.addSelected(item);

                holder.getArtwork().setChecked(true, true);
                holder.itemView.setSelected(true);
            }

            return value;
        } else {
            return false;
        }
    }

    public static final void handleItemInfoClick(MediaItemViewHolder holder, SelectableAdapter adapter, View v) {

        SelectableItem item = (SelectableItem) holder.getTag();
        if (item != null) {
            Function1 listener = adapter.onItemInfoClickListener;
            if (listener != null) {
                listener.invoke(item);
            }
        }
    }

    public static final boolean handleItemTouch(SelectableAdapter adapter, MediaItemViewHolder holder, View v, MotionEvent event) {
        // Only the initial press reports the holder; other touch events on the handle are ignored.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Function1 listener = adapter.onItemTouchListener;

            if (listener != null) {
                listener.invoke(holder);
            }
        }
        // Returning false leaves the event unconsumed so the handle view still receives it.
        return false;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
