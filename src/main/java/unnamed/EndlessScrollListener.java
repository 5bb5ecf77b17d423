package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled to within {@code threshold} rows of its end; it
 * asks again only after the list has grown (or after reset()).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final int threshold;
    private int requestedAtCount = -1;

    public EndlessScrollListener(int threshold) {
        this.threshold = threshold;
    }

    public abstract void onLoadMore();

    public void reset() {
        requestedAtCount = -1;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager) || dy < 0) {
            return;
        }
        int total = lm.getItemCount();
        int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        if (total > 0 && last >= total - 1 - threshold && total > requestedAtCount) {
            requestedAtCount = total;
            onLoadMore();
        }
    }
}
