/*
 * Shows the download service's task list as a swipeable, reorderable list and lets finished
 * downloads be played. The activity adds one list fragment, whose adapter starts from a snapshot
 * of the service's tasks and then follows the service's add, move and remove callbacks. Each row's
 * holder observes its task for progress and state changes, and drops that observer when the row is
 * recycled. Drags and swipes go to the service, which reports back to the adapter. A swipe marks
 * the holder as selected so that a list decoration can fade a red band over the gap while the
 * removal animates.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BaseListAdapter;
import unnamed.FormatUtils;
import unnamed.PermissionUtils;

public class DownloadsActivity extends BasePlayerActivity {

    /**
     * Used by the list decoration to find the holder whose removal is about to animate.
     */
    public static RecyclerView.ViewHolder getFirstViewHolder(RecyclerView.ItemAnimator animator) {
        return findFirstPendingHolder(animator);
    }

    /**
     * Returns null when the animator is not a DefaultItemAnimator or the field cannot be read (any
     * exception is swallowed), and also when the list is null or empty.
     */
    public static RecyclerView.ViewHolder findFirstPendingHolder(RecyclerView.ItemAnimator animator) {
        try {
            // reads the first holder from the animator's private holder list
            Field field = DefaultItemAnimator.class.getDeclaredField("mPendingRemovals");
            field.setAccessible(true);
            ArrayList<?> list = (ArrayList<?>) field.get(animator);
            if (list != null && list.size() > 0) {
                return (RecyclerView.ViewHolder) list.get(0);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so it is only added
        // on a first start; otherwise two list fragments would stack in the container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.main_container, new DownloadsFragment(), "DownloadsFragment");
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base menu is built first and the download items are inflated after it, so they come
        // after the base items; the base result is still returned.
        boolean handled = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.downloads, menu);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Context context = getApplicationContext();

        // Each handled item returns true, so only unknown items fall through to the base class.
        switch (item.getItemId()) {
            case R.id.menu_clear_completed:
                DownloadService.removeMatching(DownloadService.finishedTaskFilter);
                return true;

            case R.id.menu_download_all:
                DownloadService.pauseAll(context);
                return true;

            case R.id.menu_pause_all:
                DownloadService.queuePendingTasks();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getTitleResId() {
        return R.string.downloads;
    }

    public static class DownloadsFragment extends BaseFragment
            implements DownloadsAdapter.DownloadItemListener, DownloadService.QueueListener {

        public RecyclerView recyclerView = null;
        public DownloadsAdapter adapter = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.recycler_view, container, false);
            recyclerView = root.findViewById(R.id.recycler_view);
            return root;
        }

        @Override
        public void onDestroyView() {
            // Stops service callbacks first, because onTaskAdded, onTaskMoved and onTaskRemoved
            // use the adapter.
            DownloadService.removeListener(this);
            recyclerView.clearOnScrollListeners();
            // Releases the adapter and the view reference so the fragment does not keep the
            // destroyed view hierarchy.
            recyclerView.setAdapter(null);
            recyclerView = null;
            super.onDestroyView();
        }

        @Override
        public void onItemClick(DownloadService.FileDownloadTask task) {
            final BasePlayerActivity playerActivity = (BasePlayerActivity) getActivity();
            if (playerActivity == null) return;

            // Stays 0 if the clicked task is not among the finished tasks, so playback then starts
            // at the first queued item.
            int startIndex = 0;
            ArrayPlayQueue queue = new ArrayPlayQueue();
            // Builds a queue from every finished task in service order, skipping types other than
            // 1 and 2, and records where the clicked task landed. For example, with finished tasks
            // A (type 1), B (type 3) and C (type 2), clicking C appends A and then C, so
            // startIndex becomes 1.
            for (DownloadService.FileDownloadTask ft: DownloadService.filterTasks(DownloadService.finishedTaskFilter)) {
                List<Long> items = Arrays.asList(ft.itemId);

                switch (ft.getType()) {
                    case 1:
                        queue.appendItems(items, NGPodcastStore.Domain.class);
                        break;

                    case 2:
                        queue.appendItems(items, NGMediaStore.Domain.class);
                        break;

                    default:
                        continue;
                }

                // Compares by reference and runs after the append, so the index is the last queue
                // slot, which holds this task's item.
                if (ft == task) startIndex = queue.size() - 1;
            }
            queue.jumpTo(startIndex);

            playerActivity.playQueue(queue, true);
        }

        @Override
        public void onTaskAdded(DownloadService.FileDownloadTask task) {
            // Each of these three callbacks forwards a service change to the adapter, so the list
            // follows the service without being reloaded.
            adapter.addItem(task);
        }

        @Override
        public void onTaskMoved(int fromPosition, int toPosition) {
            adapter.moveItem(fromPosition, toPosition);
        }

        @Override
        public void onTaskRemoved(DownloadService.FileDownloadTask task) {
            adapter.removeItem(task);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Context context = recyclerView.getContext().getApplicationContext();
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter starts from a snapshot, and the listener is registered at the end of
            // this method, once the adapter these callbacks use exists.
            adapter = new DownloadsAdapter(this);
            adapter.setItems(DownloadService.getTasksSnapshot());
            recyclerView.setAdapter(adapter);

            // The drag flags 3 are UP|DOWN and the swipe flags 48 are START|END in
            // ItemTouchHelper's constants, so rows can be dragged vertically and swiped either
            // way.
            ItemTouchHelper.SimpleCallback swipe_callback = new ItemTouchHelper.SimpleCallback(3, 48)
            {
                // Created lazily on the first draw, because a context is only at hand from the
                // item view.
                public Drawable background;
                public Drawable icon;
                public int iconMargin;

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Only informs the service; the adapter moves the row when the service calls
                    // back onTaskMoved.
                    DownloadService.moveTask(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    DownloadsAdapter.DownloadViewHolder holder = (DownloadsAdapter.DownloadViewHolder) viewHolder;

                    // Marks the holder before removal so the decoration can tell a swiped removal
                    // from other animations.
                    DownloadsAdapter.DownloadViewHolder.setSelected(holder, true);
                    DownloadService.removeTask(DownloadsAdapter.DownloadViewHolder.getItem(holder));
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // Rows that are already being removed report NO_POSITION and get no
                    // background.
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    View itemView = viewHolder.itemView;

                    if (background == null) {
                        background = new ColorDrawable(Color.RED);
                        Context context = itemView.getContext();
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_clear_white_24dp);
                        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        iconMargin = context.getResources().getDimensionPixelSize(R.dimen.keyline_1);
                    }

                    int backLeft = 0, backRight = 0;
                    int iconLeft = 0, iconRight = 0;
                    int iconWidth = icon.getIntrinsicWidth();
                    // Negative dX means a swipe toward the left. The red area then runs from the
                    // right edge inward and the icon sits a margin from the right. For example,
                    // with a right edge of 1080 and dX of -200, the background spans 880 to 1080.
                    // A swipe to the right fills from 0 to dX, with the icon a margin from the
                    // left.
                    if (dX < 0.f) {
                        backLeft = itemView.getRight() + (int) dX;
                        backRight = itemView.getRight();
                        iconRight = itemView.getRight() - iconMargin;
                        iconLeft = iconRight - iconWidth;
                    } else {
                        backRight = (int) dX;
                        iconLeft = iconMargin;
                        iconRight = iconLeft + iconWidth;
                    }

                    background.setBounds(backLeft, itemView.getTop(), backRight, itemView.getBottom());
                    background.draw(c);

                    int iconSize = icon.getIntrinsicWidth();
                    // Centers the icon vertically. For example, a row from 100 to 172 with a
                    // 24-pixel icon gives a margin of 24, so the icon spans 124 to 148.
                    int margin = (itemView.getBottom() - itemView.getTop() - iconSize) / 2;
                    int iconTop = itemView.getTop() + margin;
                    int iconBottom = iconTop + iconSize;
                    icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                    icon.draw(c);

                    // The background and icon are drawn before the default drawing, which
                    // translates the row, so the row slides over them.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };

            ItemTouchHelper touch_helper = new ItemTouchHelper(swipe_callback);
            touch_helper.attachToRecyclerView(recyclerView);

            // while the item animator runs after a swipe, fade a red band over the gap left by the removed item
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                // animationStart is null until a swiped removal's animation is seen, and is reset
                // whenever the animator is idle.
                public Drawable shadow = new ColorDrawable(Color.RED);
                public Long animationStart = null;

                @Override
                public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    RecyclerView.ItemAnimator animator = parent.getItemAnimator();
                    if (animator != null && animator.isRunning()) {
                        float alpha;

                        if (animationStart == null) {
                            DownloadsAdapter.DownloadViewHolder holder = (DownloadsAdapter.DownloadViewHolder) DownloadsActivity.getFirstViewHolder(animator);
                            // If the pending holder is missing or was not swiped, nothing is drawn
                            // and animationStart stays null, so the check runs again on the next
                            // frame.
                            if (holder == null || !DownloadsAdapter.DownloadViewHolder.isSelected(holder)) return;
                            animationStart = System.currentTimeMillis();
                            alpha = 1.f;
                        } else {
                            long elapsed = System.currentTimeMillis() - animationStart;
                            // Alpha falls linearly from 1 to 0 as elapsed time reaches
                            // animator.getRemoveDuration(). For example, with getRemoveDuration() at 250 and 125 ms elapsed, alpha
                            // is 0.5 and the drawn alpha is 127. Past that point it stays at 0.
                            alpha = 1.f - Math.min((float) elapsed / animator.getRemoveDuration(), 1.f);
                        }

                        // Finds the last attached child with negative translation and the first
                        // with positive translation; the gap between their translated edges is
                        // where the band goes.
                        View above = null, below = null;
                        int index = 0, count = parent.getLayoutManager().getChildCount();
                        while (index < count) {
                            View child = parent.getLayoutManager().getChildAt(index++);
                            if (child.getTranslationY() < 0) above = child;
                            else if (child.getTranslationY() > 0) {
                                if (below == null) below = child;
                            }
                        }

                        int top = 0, bottom = 0;
                        // With both rows present, the band spans from the first row's translated
                        // bottom to the second row's translated top.
                        if (above != null && below != null) {
                            top = above.getBottom() + (int) above.getTranslationY();
                            bottom = below.getTop() + (int) below.getTranslationY();
                        } else {
                            // With only one of them, the band covers the distance that row still
                            // has to travel. For example, a child with bottom 500 and translationY
                            // -72 gives a band from 428 to 500. If neither exists, top and bottom
                            // stay 0 and the band is empty.
                            if (above != null) {
                                top = above.getBottom() + (int) above.getTranslationY();
                                bottom = above.getBottom();
                            }
                            if (below != null) {
                                top = below.getTop();
                                bottom = below.getTop() + (int) below.getTranslationY();
                            }
                        }

                        shadow.setBounds(0, top, parent.getWidth(), bottom);
                        // Scales the 0 to 1 alpha to the drawable's 0 to 255 range.
                        shadow.setAlpha( (int) (255.f * alpha));
                        shadow.draw(c);
                        super.onDrawOver(c, parent, state);
                    } else {
                        // Clears the start time so the next swipe starts a new fade.
                        animationStart = null;
                    }
                }
            });

            // Registered last, after the adapter exists, since the queue callbacks use it.
            DownloadService.addListener(this);
        }

    }

    public static class DownloadsAdapter extends BaseListAdapter {
        public interface DownloadItemListener {
            void onItemClick(DownloadService.FileDownloadTask task);
        }

        /**
         * May be null, in which case row clicks do nothing.
         */
        public DownloadItemListener itemListener = null;

        public DownloadsAdapter(DownloadItemListener listener) {
            itemListener = listener;
            // Stable ids come from getItemId below, so RecyclerView can match rows to tasks across
            // changes and animate moves.
            setHasStableIds(true);
        }

        public static class DownloadViewHolder extends RecyclerView.ViewHolder
                implements DownloadService.TaskObserver {

            public final TextView titleView;
            public final TextView subtitleView;
            public final ImageView checkView;
            public final ProgressBar progressBar;
            public final ImageButton pauseButton;
            public final ImageButton downloadButton;
            /**
             * The task this row shows and observes; null while the holder is unbound.
             */
            public DownloadService.FileDownloadTask item;
            /**
             * Set by a swipe and cleared on recycling, so a reused holder is not taken for a
             * swiped one.
             */
            public boolean selected = false;

            public static boolean isSelected(DownloadViewHolder holder) {
                return holder.selected;
            }

            public static DownloadService.FileDownloadTask getItem(DownloadViewHolder holder) {
                return holder.item;
            }

            public static void setSelected(DownloadViewHolder holder, boolean selected) {
                holder.selected = selected;
            }

            public DownloadViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.line1);
                subtitleView = itemView.findViewById(R.id.line2);
                checkView = itemView.findViewById(R.id.check);
                pauseButton = itemView.findViewById(R.id.pause);
                downloadButton = itemView.findViewById(R.id.download);
                progressBar = itemView.findViewById(R.id.progress);

                int overflowColor = ContextCompat.getColor(itemView.getContext(), R.color.overflow);
                // Gives the three icons the same overflow tint once, at creation, instead of on
                // every bind.
                for (ImageView iv: new ImageView[]{checkView, pauseButton, downloadButton})
                    PermissionUtils.setTint(iv, overflowColor);
            }

            /**
             * Moves the observer from the old task to the new one, so a holder observes one task
             * at most. Binding the same task again does nothing, which avoids registering twice;
             * binding null only unregisters.
             */
            public void bind(DownloadService.FileDownloadTask task) {
                if (item != task) {
                    if (item != null) item.removeObserver(this);
                    item = task;
                    if (item != null) item.addObserver(this);
                }
            }

            @Override
            public void onProgressChanged() {
                if (item == null) return;
                float progress = item.getProgress();
                // A progress of exactly 0 shows an indeterminate bar. Otherwise the value is
                // scaled to the bar's maximum while the task runs, so 0.37 with a max of 100 shows
                // 37; a task that is not running shows 0.
                progressBar.setIndeterminate(progress == 0.f);
                progressBar.setProgress(item.isRunning() ? (int)(progressBar.getMax()*progress) : 0);
            }

            @Override
            public void onStateChanged() {
                if (item == null) return;

                final boolean isRunning = item.isRunning();
                final boolean isFinished = item.isFinished();
                final boolean isSuspended = item.isSuspended();
                final boolean isFailed = item.isPending();

                checkView.setVisibility(isFinished ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
                // The four flags choose which of the check mark, progress bar, pause button and
                // download button appear for the task's current state.
                pauseButton.setVisibility(!isFinished && !isSuspended && !isFailed ? View.VISIBLE : View.GONE);
                downloadButton.setVisibility(isSuspended || isFailed ? View.VISIBLE: View.GONE);

                CharSequence download_info = null;
                // Failed tasks show the error message in red across the whole subtitle instead of
                // size and subtitle.
                if (isFailed) {
                    final Context context = itemView.getContext();
                    download_info = new SpannableString(
                            context.getString(R.string.download_failed, item.getError().getMessage()));
                    ((SpannableString)download_info).setSpan(
                            new ForegroundColorSpan(Color.RED), 0, download_info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    download_info = item.getSubtitle();
                    String sizeText = FormatUtils.formatSize(item.getSize());
                    // With a size, the subtitle becomes size, a middle dot and the old subtitle.
                    // For example, if formatSize returned "4.2 MB" (length 6), the text is "4.2 MB
                    // · Podcast"; characters 0 to 6 get the bitrate color and the span 7 to 8
                    // bolds the dot. A null size leaves the plain subtitle.
                    if (sizeText != null) {
                        int sizeLength = sizeText.length();

                        Context context = itemView.getContext();
                        final int color = MaterialColors.getColor(context, R.attr.bitrateTextColor, Color.BLACK);
                        download_info = new SpannableString(String.format("%s \u00b7 %s",
                                sizeText, download_info));
                        ((SpannableString)download_info).setSpan(
                                new ForegroundColorSpan(color), 0, sizeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((SpannableString)download_info).setSpan(
                                new StyleSpan(Typeface.BOLD), sizeLength + 1, sizeLength + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                subtitleView.setText(download_info);
                // Only finished rows accept clicks, so onItemClick is reached only for finished
                // tasks.
                itemView.setClickable(isFinished);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
            bindItem((DownloadViewHolder) holder, adapterPosition);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            unbindItem((DownloadViewHolder) holder);
        }

        public void bindItem(final DownloadViewHolder holder, int adapterPosition) {
            DownloadService.FileDownloadTask item = (DownloadService.FileDownloadTask) getItem(adapterPosition);
            holder.bind(item);

            holder.titleView.setText(item.getTitle());
            // Both updates run once at bind so the row reflects the task at once; after that the
            // observer callbacks keep it current.
            holder.onStateChanged();
            holder.onProgressChanged();
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.list_item_download, parent, false);
            final DownloadViewHolder holder = new DownloadViewHolder(v);
            // The listeners are set once per holder and read the holder's current task on each
            // click, so they stay correct after the holder is rebound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemListener != null)
                        itemListener.onItemClick(DownloadViewHolder.getItem(holder));
                }
            });

            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadService.FileDownloadTask task = DownloadViewHolder.getItem(holder);
                    task.enqueue();
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadService.FileDownloadTask task = DownloadViewHolder.getItem(holder);
                    task.pause();
                }
            });

            return holder;
        }

        public void unbindItem(final DownloadViewHolder holder) {
            // Clears the selected flag and unbinds, which removes the task observer so a recycled
            // row stops receiving updates for its old task.
            super.onViewRecycled(holder);
            DownloadViewHolder.setSelected(holder, false);
            holder.bind(null);
        }

        @Override
        public long getItemId(int adapterPosition) {
            DownloadService.FileDownloadTask item = (DownloadService.FileDownloadTask) getItem(adapterPosition);
            // The id is the hash of the task's tag, so it stays the same when tasks move position.
            return item.getTag().hashCode();
        }

    }

}
