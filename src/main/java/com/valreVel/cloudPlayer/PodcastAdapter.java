/*
 * Shows podcasts from a cursor in a RecyclerView, binding title, subtitle, subscription state,
 * description and artwork into each row. swapCursor resolves column indexes once per cursor, and
 * bindViewHolder then reads rows by those indexes. An optional extra row can be added after the
 * last cursor row; it uses view type 1 and inflates the loading layout. Each row gathers flag bits
 * and a description while it is bound, and its click handler hands these to the listener when that
 * listener is a PodcastListFragment.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.widget.CheckableImageView;

import unnamed.PodcastBaseActivity;

public class PodcastAdapter extends BaseItemAdapter {
	private int titleColumn = -1;
	private int authorColumn = -1;
	private int descriptionColumn = -1;
	private int artworkPathColumn = -1;
	private int subscriptionCountColumn = -1;
	private Drawable defaultArtwork = null;
	/**
	 * Chosen once in the constructor; it decides which columns swapCursor must find and which
	 * controls each row shows.
	 */
	private boolean showDetails = false;

	private int newCountColumn = -1;
	private int episodeCountColumn = -1;
	private int unlistenedCountColumn = -1;

	/**
	 * When true, one extra row sits at position super.getItemCount(), just after the last cursor
	 * row.
	 */
	private boolean hasHeader = false;

	public PodcastAdapter(Context context, ItemListener listener, boolean showDetails) {
		super(context, listener);
		this.showDetails = showDetails;
		defaultArtwork = ArtworkCache.getInstance().getDefaultPodcastArtwork();
	}

	@Override
	public Cursor swapCursor(Cursor c, String filterString) {
		if(c != null) {
			titleColumn = c.getColumnIndexOrThrow("FullTitle");
			authorColumn = c.getColumnIndexOrThrow("Author");
			descriptionColumn = c.getColumnIndexOrThrow("Description");
			artworkPathColumn = c.getColumnIndexOrThrow("ArtworkPath");
			subscriptionCountColumn = c.getColumnIndexOrThrow("SubscriptionCount");
			if(showDetails) {
				newCountColumn = c.getColumnIndexOrThrow("NewCount");
				episodeCountColumn = c.getColumnIndexOrThrow("EpisodeCount");
				unlistenedCountColumn = c.getColumnIndexOrThrow("UnlistenedCount");
			}
		}
		return super.swapCursor(c, filterString);
	}

	public int getCount(boolean includeHeader) {
		if(includeHeader)
			return super.getItemCount();
		else
			return getItemCount();
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
		final PodcastViewHolder holder = (PodcastViewHolder) viewHolder;
		super.bindFlags(holder, cursor);

		final Context context = holder.itemView.getContext();
		final Context appContext = context.getApplicationContext();

		// Flags are rebuilt from this row's data on every bind, so a recycled holder keeps no bits
		// from its previous row.
		holder.flags = 0;

		holder.titleView.setText(cursor.getString(titleColumn));
		if(showDetails) {
			final int episodeCount = cursor.getInt(episodeCountColumn);
			int unlistenedCount = cursor.getInt(unlistenedCountColumn);
			if(unlistenedCount > 0)
				holder.flags |= 0x2000;
			final Resources res = appContext.getResources();

			// For example, 12 episodes with 3 unlistened gives the two plural strings joined as
			// "%s (%s)", such as "12 episodes (3 unlistened)".
			String subtitle = res.getQuantityString(R.plurals.Nepisodes, episodeCount, episodeCount);
			if(unlistenedCount > 0)
				subtitle = String.format("%s (%s)", subtitle, res.getQuantityString(R.plurals.Nunlistened, unlistenedCount, unlistenedCount));
			holder.subtitleView.setText(subtitle);

			final int newCount = cursor.getInt(newCountColumn);
			// GONE rather than INVISIBLE, so a podcast with no new episodes takes no space for the
			// badge.
			holder.getNewCountView().setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
			if(newCount > 0)
				holder.getNewCountView().setText(String.valueOf(newCount));
		} else {
			holder.subtitleView.setText(cursor.getString(authorColumn));
		}

		final boolean subscribed = cursor.getInt(subscriptionCountColumn) > 0;
		if(subscribed)
			holder.flags |= 0x1000;
		holder.getSubscribedView().setChecked(subscribed);

		holder.setDescription(cursor.getString(descriptionColumn));

		// The artwork path is turned into a file URI, which is the cache key. A cache hit is shown
		// at once; otherwise the artwork is requested asynchronously and the default image is
		// never shown in the meantime.
		final String artPath = cursor.getString(artworkPathColumn);
		if(artPath != null) {
			final String artUrl = "file://" + artPath;
			final ArtworkCache.CachedArtwork artwork = ArtworkCache.getInstance().getCachedForUri(artUrl, 0);
			if(artwork != null) {
				setThumbnail(holder, artwork);
			} else {
				// The position is captured so the callback can tell whether this holder was
				// rebound to another row before loading finished.
				final int position = holder.getPosition();
				holder.thumbnailTask = ArtworkCache.getInstance().requestArtwork(artUrl, 0, new ArtworkCache.ArtworkListener() {
					@Override
					public void onArtworkLoaded(ArtworkCache.CachedArtwork result) {
						if(result == null) {
							setThumbnail(holder, defaultArtwork);
							return;
						}
						// If the holder now shows a different row, the loaded artwork is marked
						// inactive and not displayed, so a recycled row never shows another
						// podcast's image.
						if(holder.getPosition() != position) {
							result.setActive(false);
							return;
						}
						// The alpha is reset to zero first so the late image fades in over 100 ms
						// instead of appearing abruptly.
						holder.image.setAlpha(0.f);
						setThumbnail(holder, result);
						holder.image.animate().alpha(1.f).setDuration(100);
					}
				});
			}
		} else
			setThumbnail(holder, defaultArtwork);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The extra row has no cursor data behind it, so passing it to the base class would read
		// past the cursor.
		if(hasHeader && super.getItemCount() == position)
			// header
			return;
		super.onBindViewHolder(holder, position);
	}

	@Override
	public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(
				viewType == 1 ? R.layout.list_item_loading : R.layout.list_item_podcast, parent, false);
		final PodcastViewHolder holder = new PodcastViewHolder(view);
		if(viewType != 1) {
			bindClickListeners(holder, view);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing unless the listener is a PodcastListFragment. Title,
					// artwork key, description and flags are all read from what the last bind
					// stored in the holder.
					if(!(listener instanceof PodcastListFragment))
						return;
					final PodcastListFragment podcastsFragment = (PodcastListFragment) listener;
					podcastsFragment.openPodcastEpisodes(holder.getItemId(),
							holder.titleView.getText().toString(), holder.thumbnailKey, holder.getDescription(), holder.flags, holder.image);
				}
			});
			// With details shown, the subscribe toggle is hidden and the overflow button takes its
			// place.
			if(showDetails) {
				holder.getSubscribedView().setVisibility(View.GONE);
				holder.overflowButton.setVisibility(View.VISIBLE);
			} else {
				holder.getSubscribedView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!(listener instanceof Fragment))
							return;
						final PodcastBaseActivity parent = (PodcastBaseActivity) ((Fragment) listener).getActivity();
						if(parent == null)
							return;
						final long podcastId = holder.getItemId();
						// A checked toggle opens the unsubscribe dialog and leaves its own state
						// to that flow. An unchecked toggle is checked at once, before subscribe
						// is called.
						if(holder.getSubscribedView().isChecked())
							parent.showUnsubscribeDialog(podcastId, holder.titleView.getText().toString());
						else {
							holder.getSubscribedView().setChecked(true);
							parent.subscribe(podcastId);
						}
					}
				});
			}
		}
		return holder;
	}

	@Override
	public int getItemCount() {
		final int count = super.getItemCount();
		return hasHeader ? count + 1 : count;
	}

	/**
	 * Nothing happens when visibility is unchanged. With anim set, the row at index
	 * super.getItemCount() is reported as inserted or removed; without it, no change is reported
	 * at all.
	 */
	public void setHeaderVisible(boolean visible, boolean anim) {
		if(hasHeader != visible) {
			hasHeader = visible;
			if(anim) {
				final int count = super.getItemCount();
				if(hasHeader)
					notifyItemInserted(count);
				else
					notifyItemRemoved(count);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		if(hasHeader && super.getItemCount() == position)
			return Integer.MAX_VALUE;
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		// With 10 cursor rows and the extra row visible, position 10 is type 1 and positions 0 to
		// 9 are type 0.
		return hasHeader && super.getItemCount() == position ? 1 : 0;
	}

	public static class PodcastViewHolder extends ItemViewHolder {

		private String description;
		private final TextView newCountView;
		private final CheckableImageView subscribedView;

		public TextView getNewCountView() {
			return newCountView;
		}

		public CheckableImageView getSubscribedView() {
			return subscribedView;
		}

		public PodcastViewHolder(View view) {
			super(view);
			newCountView = (TextView) view.findViewById(R.id.new_count);
			subscribedView = (CheckableImageView) view.findViewById(R.id.subscribed);
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String desc) {
			description = desc;
		}
	}
}
