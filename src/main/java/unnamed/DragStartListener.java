package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/** Told when a list row's drag handle is pressed, so the ItemTouchHelper starts dragging it. */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
