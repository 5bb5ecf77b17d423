/*
 * Lists podcast episodes from a cursor and can show an optional synopsis row above them. When a
 * synopsis is set, position 0 is the synopsis row (view type 1). Every other position is shifted
 * down by one before reaching the base adapter's cursor logic. swapCursor caches column indexes
 * that bindEpisode then reads to fill the title, date, duration, size, play progress and download
 * controls. Each EpisodeViewHolder observes at most one download task and swaps observers as rows
 * are rebound or recycled. Button clicks are forwarded to the listener only when it is a
 * PodcastEpisodesFragment.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;

import unnamed.CircleProgressDrawable;
import unnamed.FormatUtils;
import unnamed.PermissionUtils;
import unnamed.ViewAnimUtils;

public class PodcastEpisodeAdapter extends BaseItemAdapter {
    /**
     * Column indexes stay at -1 until a non-null cursor is swapped in, and keep their old values
     * if a null cursor is swapped in.
     */
    public int titleColumn = -1;
    public int publicationDateColumn = -1;
    public int durationColumn = -1;
    public int sizeColumn = -1;
    public int locationColumn = -1;
    public int lastPlayPositionColumn = -1;
    public int synopsisColumn = -1;
    public int typeColumn = -1;
    /**
     * When non-null, it adds an extra first row that shows this HTML text.
     */
    public String synopsis = null;

    public PodcastEpisodeAdapter(Context context, ItemListener listener) {
        super(context, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((EpisodeViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindEpisode((EpisodeViewHolder) holder);
    }

    @Override
    public long[] getAllIds() {
        // Uses the base adapter's count and ids, so the synopsis row and its placeholder id are
        // left out. An empty list gives null rather than an empty array.
        int count = super.getItemCount();
        if (count == 0) {
            return null;
        }
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = super.getItemId(i);
        }
        return ids;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindEpisode((EpisodeViewHolder) holder, cursor);
    }

    @Override
    public void detachViewHolder(ItemViewHolder holder) {
        unbindEpisode((EpisodeViewHolder) holder);
    }

    @Override
    public Cursor swapCursor(Cursor cursor, String orderBy) {
        // Indexes are looked up by name on each swap, so a cursor with a different column order
        // still binds correctly. A missing column gives -1.
        if (cursor != null) {
            titleColumn = cursor.getColumnIndex("FullTitle");
            publicationDateColumn = cursor.getColumnIndex("PublicationDate");
            durationColumn = cursor.getColumnIndex("Duration");
            sizeColumn = cursor.getColumnIndex("Size");
            locationColumn = cursor.getColumnIndex("Location");
            lastPlayPositionColumn = cursor.getColumnIndex("LastPlayPosition");
            synopsisColumn = cursor.getColumnIndex("Synopsis");
            typeColumn = cursor.getColumnIndex("Type");
        }
        return super.swapCursor(cursor, orderBy);
    }

    // long descriptions are collapsed to about three lines with a "read more" toggle
    public final void bindSynopsis(final EpisodeViewHolder holder) {
        // Both the full text and its plain-string form are kept. The measurement and cut use the
        // plain string, and the click listener switches between the full and truncated versions.
        final Spanned text = Html.fromHtml(synopsis);
        String body = text.toString();
        Context context = holder.itemView.getContext();

        // Before the first layout the title width is 0, so the large artwork size stands in as the
        // line width and the division below cannot be by zero.
        int availWidth = holder.titleView.getWidth();
        if (availWidth == 0) {
            availWidth = ArtworkUtils.Companion.getLargeArtworkSize(context);
        }

        int textWidth = ViewAnimUtils.measureText(body, holder.titleView.getPaint());
        // Gives an estimated line count from one long text measurement. Text under four lines is
        // shown in full with no toggle. The listener and background are cleared because holders
        // are reused.
        int numLines = textWidth / availWidth;
        if (numLines < 4) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackground(null);
            holder.titleView.setText(text);
            return;
        }

        // Keeps about three lines' worth of characters. Example: 1000 characters over 5 estimated
        // lines gives 1000 / 5 * 3 = 600. The text is then cut at the first space at or after
        // index 600.
        int approxCharacters = body.length() / numLines * 3;

        int index = body.indexOf(' ', approxCharacters);
        if (index < 0) {
            // no word break after the cut point
            index = approxCharacters;
        }

        String more = context.getString(R.string.read_more);
        // The suffix is added after the cut, so the read-more label always forms the last
        // characters of the truncated string.
        String truncated = body.substring(0, index) + "...  " + more.toUpperCase();

        final SpannableString spannable = new SpannableString(truncated);
        // Bold and accent-color spans cover only the trailing label, from length minus the label
        // length to the end.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), truncated.length() - more.length(), truncated.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int accentColor = ContextCompat.getColor(context, R.color.accent_normal);
        spannable.setSpan(new ForegroundColorSpan(accentColor), truncated.length() - more.length(), truncated.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Object showMore = holder.titleView.getTag();
        // The tag records whether the truncated form is showing. A null tag counts as truncated,
        // so a freshly bound row starts collapsed.
        boolean shouldShowMore = showMore == null || Boolean.TRUE.equals(showMore);
        holder.titleView.setText(shouldShowMore ? spannable : text);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object show = holder.titleView.getTag();
                boolean showMore = show == null || Boolean.TRUE.equals(show);
                // Each click shows the other form and stores the flipped flag, so repeated clicks
                // alternate between full and truncated text.
                holder.titleView.setText(showMore ? text : spannable);
                holder.titleView.setTag(!showMore);
            }
        });
    }

    public void bindItem(EpisodeViewHolder holder, int position) {
        // With a synopsis present, row 0 is bound here. The remaining positions are lowered by one
        // to match cursor rows.
        if (synopsis != null) {
            if (position == 0) {
                bindSynopsis(holder);
                return;
            }
            position -= 1;
        }
        super.onBindViewHolder(holder, position);
    }

    public void bindEpisode(EpisodeViewHolder holder, Cursor cursor) {
        // The base flags are set first. Bits 1 (local file) and 8 (video type) are then added on
        // top.
        super.bindFlags(holder, cursor);

        Context context = holder.itemView.getContext().getApplicationContext();

        holder.titleView.setText(cursor.getString(titleColumn));

        long date = cursor.getLong(publicationDateColumn);
        // 0 means no date; the date view is then cleared.
        if (date != 0) {
            // month and day on separate lines
            String dateString = DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR).toUpperCase().replace(" ", "\n");
            EpisodeViewHolder.getPubDate(holder).setText(dateString);
        } else {
            EpisodeViewHolder.getPubDate(holder).setText("");
        }

        CharSequence subtitle = "";
        long duration = cursor.getLong(durationColumn);
        // Durations are in milliseconds. Example: 2,700,000 ms is under one hour and gives 45
        // minutes through the string resource. 5,400,000 ms gives 5400 seconds, which
        // formatElapsedTime shows as 1:30:00.
        if (duration > 0) {
            if (duration < 3600000) {
                // just show minutes for times less than 1 hour
                subtitle = context.getString(R.string.min, duration / 60000);
            } else {
                subtitle = DateUtils.formatElapsedTime(duration / 1000);
            }
        }

        long size = cursor.getLong(sizeColumn);
        String fileString = FormatUtils.formatFileSize(size);
        if (fileString != null) {
            // The format puts a space at index dot, so index dot + 1 is the middle dot separator,
            // which is the only character made bold.
            int dot = subtitle.length();
            SpannableString subtitleStr = new SpannableString(String.format("%s \u00B7 %s", subtitle, fileString));
            subtitleStr.setSpan(new StyleSpan(Typeface.BOLD), dot + 1, dot + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitle = subtitleStr;
        }

        holder.subtitleView.setText(subtitle);

        long lastPos = cursor.getLong(lastPlayPositionColumn);
        if (lastPos > 0) {
            // Progress is capped at 1, and a zero duration with a saved position counts as fully
            // played. Example: 900,000 ms played of 3,600,000 ms gives 0.25, which sets level 25.
            float percent = duration != 0 ? Math.min(1, ((float) lastPos) / duration) : 1.0f;
            EpisodeViewHolder.getProgressDrawable(holder).setLevel((int) (percent * 100));
            holder.subtitleView.setCompoundDrawables(EpisodeViewHolder.getProgressDrawable(holder), null, null, null);
        } else {
            holder.subtitleView.setCompoundDrawables(null, null, null, null);
        }

        // An empty location means the episode has no local file. Only rows with a file get the
        // delete button and flag bit 1.
        boolean isStreaming = TextUtils.isEmpty(cursor.getString(locationColumn));
        if (!isStreaming) {
            holder.flags |= 1;
        }
        EpisodeViewHolder.getDeleteButton(holder).setVisibility(isStreaming ? View.GONE : View.VISIBLE);

        if (!isStreaming) {
            EpisodeViewHolder.getProgressBar(holder).setVisibility(View.GONE);
            EpisodeViewHolder.getDownloadButton(holder).setVisibility(View.GONE);
            EpisodeViewHolder.getCancelButton(holder).setVisibility(View.GONE);
            // A row with a local file stops observing any download task, so updates from another
            // row's task cannot change its buttons.
            holder.setDownloadTask(null);
        } else {
            // Rows without a file look up the download task for this item id and refresh the
            // buttons and progress bar from its current state at once.
            holder.setDownloadTask(DownloadService.findTask(1, holder.getItemId()));
            holder.onStateChanged();
            holder.onProgressChanged();
        }

        // keep the synopsis for the info dialog
        EpisodeViewHolder.setMediaUrl(holder, cursor.getString(synopsisColumn));

        // set video flag
        String type = cursor.getString(typeColumn);
        if (type != null && type.startsWith("video/")) {
            // Bit 8 marks video episodes and is passed on through onItemClick.
            holder.flags |= 8;
        }
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the synopsis row. It gets the description layout and no listeners here,
        // because bindSynopsis sets its click listener.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType == 1 ? R.layout.list_item_podcast_desc : R.layout.list_item_podcast_episode, parent, false);
        final EpisodeViewHolder holder = new EpisodeViewHolder(view);

        if (viewType != 1) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Position -1 is passed. The item is identified by its id, title,
                        // thumbnail key and flags, all read from the holder at click time.
                        listener.onItemClick(-1, holder.getItemId(), holder.titleView.getText().toString(), holder.thumbnailKey, holder.flags);
                    }
                }
            });

            EpisodeViewHolder.getDownloadButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadService.FileDownloadTask task = holder.downloadTask;
                    // With a task attached, this button pauses that task. Otherwise it asks the
                    // fragment to start a download for this item.
                    if (task != null) {
                        task.pause();
                    } else if (listener instanceof PodcastEpisodesFragment) {
                        ((PodcastEpisodesFragment) listener).downloadEpisode(holder.getItemId());
                    }
                }
            });

            EpisodeViewHolder.getCancelButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener instanceof PodcastEpisodesFragment) {
                        ((PodcastEpisodesFragment) listener).queueDownload(holder.getItemId());
                    }
                }
            });
            EpisodeViewHolder.getDeleteButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener instanceof PodcastEpisodesFragment) {
                        ((PodcastEpisodesFragment) listener).deleteEpisode(holder.getItemId());
                    }
                }
            });
            EpisodeViewHolder.getInfoButton(holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener instanceof PodcastEpisodesFragment) {
                        long id = holder.getItemId();
                        String title = holder.titleView.getText().toString();
                        // This value comes from the synopsis column that bindEpisode stored in
                        // mediaUrl.
                        String synopsis = EpisodeViewHolder.getMediaUrl(holder);
                        ((PodcastEpisodesFragment) listener).showEpisodeDialog(id, title, synopsis);
                    }
                }
            });
        }
        return holder;
    }

    public void unbindEpisode(EpisodeViewHolder holder) {
        // Detaches the download task as well, so a recycled holder no longer receives progress
        // callbacks.
        super.detachViewHolder(holder);
        holder.setDownloadTask(null);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        return synopsis != null ? count + 1 : count;
    }

    public void setSynopsis(String newSynopsis) {
        // The references are compared, not the text, and any change refreshes the whole list,
        // because every position shifts by one.
        if (synopsis != newSynopsis) {
            synopsis = newSynopsis;
            super.notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        if (synopsis != null) {
            // The synopsis row has no cursor row, so it gets the fixed id Integer.MAX_VALUE.
            if (position == 0)
                return Integer.MAX_VALUE;
            position -= 1;
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return synopsis != null && position == 0 ? 1 : 0;
    }

    /**
     * Observes one FileDownloadTask at a time through setDownloadTask and updates the progress bar
     * and the download and cancel buttons from its callbacks.
     */
    public static class EpisodeViewHolder extends ItemViewHolder implements DownloadService.TaskObserver {
        public final TextView pubDate;
        public final ImageButton downloadButton;
        public final ProgressBar progressBar;
        public final ImageButton cancelButton;
        public final ImageButton deleteButton;
        public final ImageButton infoButton;
        public DownloadService.FileDownloadTask downloadTask;

        public CircleProgressDrawable progressDrawable;
        public String mediaUrl;

        public EpisodeViewHolder(View view) {
            super(view);
            pubDate = (TextView) view.findViewById(R.id.pub_date);
            downloadButton = (ImageButton) view.findViewById(R.id.download);
            cancelButton = (ImageButton) view.findViewById(R.id.cancel);
            deleteButton = (ImageButton) view.findViewById(R.id.delete);
            infoButton = (ImageButton) view.findViewById(R.id.info);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);

            int color = ContextCompat.getColor(view.getContext(), R.color.overflow);
            ImageButton[] buttons = { downloadButton, cancelButton, deleteButton, infoButton };
            // Buttons missing from the inflated layout are null and are skipped.
            for (ImageButton button : buttons) {
                if (button != null) {
                    PermissionUtils.setTint(button, color);
                }
            }

            // The drawable is drawn at a fixed 50 by 50 bounds, because setCompoundDrawables uses
            // the bounds already set on it.
            if (subtitleView != null) {
                // create progress drawable for subtitle
                progressDrawable = new CircleProgressDrawable();
                progressDrawable.setBounds(0, 0, 50, 50);
                progressDrawable.setColor(color);
                subtitleView.setCompoundDrawablePadding(15);
            }
        }

        public static ImageButton getCancelButton(EpisodeViewHolder holder) {
            return holder.cancelButton;
        }

        public static ImageButton getDeleteButton(EpisodeViewHolder holder) {
            return holder.deleteButton;
        }

        public static ImageButton getDownloadButton(EpisodeViewHolder holder) {
            return holder.downloadButton;
        }

        public static ImageButton getInfoButton(EpisodeViewHolder holder) {
            return holder.infoButton;
        }

        public static CircleProgressDrawable getProgressDrawable(EpisodeViewHolder holder) {
            return holder.progressDrawable;
        }

        public static ProgressBar getProgressBar(EpisodeViewHolder holder) {
            return holder.progressBar;
        }

        public static TextView getPubDate(EpisodeViewHolder holder) {
            return holder.pubDate;
        }

        public static String getMediaUrl(EpisodeViewHolder holder) {
            return holder.mediaUrl;
        }

        public static void setMediaUrl(EpisodeViewHolder holder, String mediaUrl) {
            holder.mediaUrl = mediaUrl;
        }

        @Override
        public void onStateChanged() {
            // A task that is idle or running counts as active. Active shows cancel instead of
            // download, and only running shows the progress bar.
            boolean idle = downloadTask != null && downloadTask.isIdle();
            boolean running = downloadTask != null && downloadTask.isRunning();
            boolean active = idle || running;
            progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
            cancelButton.setVisibility(active ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onProgressChanged() {
            if (downloadTask == null)
                return;
            float progress = downloadTask.getProgress();
            // A progress of exactly 0 switches the bar to indeterminate. A non-running task shows
            // 0. Example: progress 0.4 with a max of 100 shows 40.
            progressBar.setIndeterminate(progress == 0.0f);
            progressBar.setProgress(downloadTask.isRunning() ? (int) (progress * progressBar.getMax()) : 0);
        }

        public void setDownloadTask(DownloadService.FileDownloadTask task) {
            // The old task's observer is removed before the new one is added, so a holder is never
            // registered on two tasks. Setting the same task again does nothing.
            if (downloadTask != task) {
                if (downloadTask != null) {
                    downloadTask.removeObserver(this);
                }
                downloadTask = task;
                if (task != null) {
                    task.addObserver(this);
                }
            }
        }
    }
}
