package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/** The ad wrapper under the names the episode list uses (see AdAdapter). */
public class AdRecyclerAdapter extends AdAdapter {
    public AdRecyclerAdapter(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    public void setContentAdapter(RecyclerView.Adapter<?> adapter) {
        setDelegate(adapter);
    }

    public void setAdInterval(int interval) {
        setAdSpacing(interval);
    }
}
