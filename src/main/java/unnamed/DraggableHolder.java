package unnamed;

/** A list row that shows when it is picked up for dragging and when it is let go. */
public interface DraggableHolder {
    void onItemSelected();

    void onItemCleared();
}
