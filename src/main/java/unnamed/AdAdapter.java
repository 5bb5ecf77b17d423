/*
 * Forwards everything a RecyclerView asks of an adapter to one delegate, and the relay observer
 * repeats the delegate's change notifications on this adapter, so a position here is the same
 * position in the delegate. Delegates are swapped only through setDelegate, which moves the relay
 * registration, copies stable ids while that is still allowed and refreshes the whole list. The
 * placement setters only store their values in fields. The view lifecycle callbacks are forwarded
 * only while a delegate is set.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Wraps a list adapter and would place ad rows among its rows (Google Mobile Ads). Ads are not
 * served in this build (the ads stand-in never fills), so the wrapper shows the wrapped adapter's
 * rows as they are: counts, view types, ids, binding and change notifications all pass through.
 * The placement settings are kept for when an ad does load.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    protected final String adUnitId;
    // Null until setDelegate is called. getItemCount treats null as zero rows, but the view type,
    // id, create and bind methods call it without a check, so they rely on a delegate being set
    // whenever rows exist.
    protected RecyclerView.Adapter delegate;
    protected int firstAdPosition;
    protected int adSpacing;
    protected int maxAdCount;
    protected int repeatInterval;
    protected int minItemCount;
    protected int maxLoadAttempts;

    // Registered on the current delegate only. Each callback passes the same positions and counts
    // to this adapter, which works because no rows are added among the delegate's rows.
    private final RecyclerView.AdapterDataObserver relay = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        // notifyItemMoved moves a single item, but this callback can report a range of itemCount
        // items, so a full refresh covers any move.
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public AdAdapter(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /** The adapter whose rows are shown; null detaches the current one. */
    public void setDelegate(RecyclerView.Adapter adapter) {
        // Unregisters from the old delegate first, so its later changes no longer reach this
        // adapter's observers.
        if (delegate != null) {
            delegate.unregisterAdapterDataObserver(relay);
        }
        delegate = adapter;
        if (adapter != null) {
            // RecyclerView rejects setHasStableIds once the adapter has observers. Stable ids are
            // therefore copied only before the wrapper is first observed, and a delegate set later
            // keeps the earlier setting.
            if (!hasObservers()) {
                setHasStableIds(adapter.hasStableIds());
            }
            adapter.registerAdapterDataObserver(relay);
        }
        // Also runs for null, so clearing the delegate empties the list because getItemCount then
        // returns 0.
        notifyDataSetChanged();
    }

    public void setWrappedAdapter(RecyclerView.Adapter adapter) {
        setDelegate(adapter);
    }

    public RecyclerView.Adapter getDelegate() {
        return delegate;
    }

    public void setFirstAdPosition(int position) {
        firstAdPosition = position;
    }

    public void setStartPosition(int position) {
        setFirstAdPosition(position);
    }

    public void setAdSpacing(int spacing) {
        adSpacing = spacing;
    }

    public void setInterval(int interval) {
        setAdSpacing(interval);
    }

    public void setMaxAdCount(int count) {
        maxAdCount = count;
    }

    public void setRepeatInterval(int interval) {
        repeatInterval = interval;
    }

    public void setMinItemCount(int count) {
        minItemCount = count;
    }

    public void setMaxLoadAttempts(int attempts) {
        maxLoadAttempts = attempts;
    }

    @Override
    public int getItemCount() {
        return delegate != null ? delegate.getItemCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegate.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegate.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        delegate.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (delegate != null) {
            delegate.onViewRecycled(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (delegate != null) {
            delegate.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (delegate != null) {
            delegate.onViewDetachedFromWindow(holder);
        }
    }

    // Forwarded to whichever delegate is set at attach time. A delegate set later is not told
    // about the RecyclerView by this method.
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (delegate != null) {
            delegate.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (delegate != null) {
            delegate.onDetachedFromRecyclerView(recyclerView);
        }
    }
}
