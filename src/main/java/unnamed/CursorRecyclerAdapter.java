package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a Cursor. Item ids are the rows' _id values. The cursor
 * belongs to whoever hands it in (a Loader closes its own cursors), so a replaced cursor is
 * returned, not closed.
 */
public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    private Cursor cursor;
    private int idColumn = -1;

    public CursorRecyclerAdapter(Context context) {
        this.context = context;
        setHasStableIds(true);
    }

    /** Binds the holder to the row the cursor is moved to. */
    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the rows of the new cursor (null for none) and returns the previous cursor. */
    public Cursor replaceCursor(Cursor newCursor) {
        if (newCursor == cursor) return null;
        final Cursor old = cursor;
        cursor = newCursor;
        idColumn = (newCursor != null) ? newCursor.getColumnIndex("_id") : -1;
        notifyDataSetChanged();
        return old;
    }

    private boolean isValid() {
        return (cursor != null) && !cursor.isClosed();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isValid() || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("cannot move cursor to position " + position);
        }
        bindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return isValid() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (isValid() && (idColumn != -1) && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return RecyclerView.NO_ID;
    }
}
