package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter over an in-memory list of items: subclasses create and bind the holders,
 * this class keeps the items and notifies the list of each change.
 */
public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ArrayList<T> items = new ArrayList<>();

    /** The item at the position. */
    public T getItem(int position) {
        return items.get(position);
    }

    /** The items, in list order (a copy). */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Replaces all items (null clears the list). */
    public void setItems(List<? extends T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** Replaces all items (null clears the list). */
    public void setItems(T[] newItems) {
        setItems(newItems == null ? null : Arrays.asList(newItems));
    }

    /** Adds the item at the end of the list. */
    public void addItem(T item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /** Removes the item, if it is in the list. */
    public void removeItem(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Moves the item at fromPosition to toPosition. */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition || fromPosition < 0 || fromPosition >= items.size()
                || toPosition < 0 || toPosition >= items.size()) {
            return;
        }
        T item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /** Removes all items. */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
