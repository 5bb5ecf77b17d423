/*
 * Lists the episodes of one podcast, whose id is kept in the fragment arguments, through a
 * CursorLoader on the podcast's episodes URI. Sorting and the hide-listened filter are stored in
 * settings under per-podcast keys built by podcastPrefKey. Users without premium or podcast access
 * get the episode adapter wrapped in an ad adapter. A local broadcast receiver and a
 * download-queue listener are attached when the view is set up and detached in onDestroyView. The
 * receiver stops the pull-to-refresh spinner once PodcastUpdateService reports this podcast's feed
 * as updated. Episode actions such as play, delete, download and the synopsis sheet go to the
 * hosting activity or to services.
 */
package com.valreVel.cloudPlayer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AdRecyclerAdapter;
import unnamed.QueryIds;
import unnamed.SettingsStore;
import unnamed.PremiumUtils;

public class PodcastEpisodesFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {

	private AdRecyclerAdapter adView = null;
	private SwipeRefreshLayout refreshLayout = null;
	/**
	 * Set on registration and cleared on unregistration; onReceive checks it so a broadcast that
	 * arrives after the view is torn down is ignored.
	 */
	private boolean receiverRegistered = false;

	public PodcastEpisodesFragment() {
		setListType(0);
	}

	private DownloadService.QueueListenerAdapter downloadListener = new DownloadService.QueueListenerAdapter() {

		@Override
		public void onTaskAdded(DownloadService.FileDownloadTask task) {
			// Only type 1 download tasks matter here. Any change to them rebinds the whole list so
			// the episode rows can reflect the queue.
			if(task.getType() != 1)
				return;
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onTaskRemoved(DownloadService.FileDownloadTask task) {
			if(task.getType() != 1)
				return;
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * For example, key "Sorting" with id 42 gives "PodcastSorting-42". Locale.US keeps the number
	 * in ASCII digits whatever the device locale is.
	 */
	public static String podcastPrefKey(String key, long podcastId) {
		return String.format(Locale.US, "Podcast%s-%d", key, podcastId);
	}

	private String getHideListenedPref() {
		return getPrefName("HideListened");
	}

	public String getDescription() {
		return getStringArg("PodcastDescription");
	}

	public void setDescription(String description) {
		putStringArg("PodcastDescription", description);
		// The adapter is updated too when it exists; createAdapter reads the stored argument for
		// adapters built later.
		if(adapter != null)
			((PodcastEpisodeAdapter) adapter).setSynopsis(description);
	}

	private long getPodcastId() {
		return getLongArg("PodcastId", -1);
	}
	
	/**
	 * Any sort value not listed, including the default 11, falls back to newest publication date
	 * first. For example, sort 12 without reverse gives "Size DESC".
	 */
	public static String sortOrderClause(int sort, boolean reverse) {
		String sortOrder;
		switch(sort) {
			case 0:
				sortOrder = "FullTitle COLLATE NOCASE";
				break;
			case 12:
				sortOrder = "Size DESC";
				break;
			case 3:
				sortOrder = "Duration DESC";
				break;
			default:
				sortOrder = "PublicationDate DESC";
				break;
		}
		if(reverse)
			sortOrder = QueryIds.reverseSortOrder(sortOrder);
		return sortOrder;
	}
	
	public static String loadSortOrder(Context context, long podcastId) {
		String sortPref = podcastPrefKey("Sorting", podcastId);
		int sort = SettingsStore.getInt(context, sortPref, 11);
		// The reverse flag is stored under a key derived from both the sort key and the chosen
		// sort, so each sort keeps its own direction.
		boolean reverse = SettingsStore.getBoolean(context, BaseFragment.reverseKey(sortPref, sort), false);
		return sortOrderClause(sort, reverse);
	}
	
	public static PodcastEpisodesFragment newInstance(long podcastId) {
		final PodcastEpisodesFragment frag = new PodcastEpisodesFragment();
		frag.setPodcastId(podcastId);
		return frag;
	}
	
	private void setPodcastId(long id) {
		putLongArg("PodcastId", id);
	}

	@Override
	public int getLoaderId() {
		return 0x12810362;
	}

	@Override
	public int getFabLayout() {
		return 0;
	}

	@Override
	public String getPrefName(String key) {
		return podcastPrefKey(key, getPodcastId());
	}

	@Override
	public int getQuantityStringRes() {
		return 0;
	}

	@Override
	public int getListLayout(Context context) {
		return R.layout.recycler_view_refreshable;
	}

	@Override
	public Uri getContentUri() {
		return NGPodcastStore.Episodes.getContentUri();
	}

	@Override
	public int getDefaultSort() {
		return 11;
	}

	@Override
	public void setupAdapter(Context context) {
		// Users with any access get the base adapter. All others get the content adapter wrapped
		// by the ad adapter, and the wrapper is what the RecyclerView receives. The download
		// listener is added on both paths and removed in onDestroyView.
		if(PremiumUtils.hasAnyAccess(context) || PremiumUtils.hasPodcastsAccess(context))
			super.setupAdapter(context);
		else {
			adView = new AdRecyclerAdapter(context, context.getString(R.string.ad_unit_podcasts));
			adView.setFirstAdPosition(1);
			adView.setAdInterval(15);
			adView.setMinItemCount(5);
			adView.setMaxAdCount(3);
			adapter = createAdapter(context);
			adView.setContentAdapter(adapter);
			recyclerView.setAdapter(adView);
		}
		DownloadService.addListener(downloadListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = view.getContext().getApplicationContext();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.valreVel.podcast.feed_updated");
		// Uses the application context, matching the context used to unregister in onDestroyView.
		LocalBroadcastManager.getInstance(context).registerReceiver(feedUpdateReceiver, filter);
		receiverRegistered = true;
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	startFeedUpdate();
            }
        });
	}

	@Override
	public int getSortMenuResId() {
		return R.menu.podcast_episodes_sort;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.podcast_episodes_fragment, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final Context context = getActivity();
		if(context == null)
			return;
		final Context appContext = context.getApplicationContext();
		final MenuItem hideListenedItem = menu.findItem(R.id.menu_hide_listened);
		if(hideListenedItem != null)
			hideListenedItem.setChecked(SettingsStore.getBoolean(appContext, getHideListenedPref(), false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Context context = getActivity();
		if(context == null)
			return super.onOptionsItemSelected(item);
		final Context appContext = context.getApplicationContext();
		switch(item.getItemId()) {
			case R.id.menu_hide_listened: {
				// The menu item's checked state is flipped by hand and saved. onCreateLoader reads
				// this preference when it builds the query's where clause.
				final boolean hide = !item.isChecked();
				item.setChecked(hide);
				SettingsStore.putBoolean(appContext, getHideListenedPref(), hide);
				onSortChanged();
				return true;
			}
			case R.id.menu_refresh: {
				// The spinner is started here because this path does not come from a swipe;
				// feedUpdateReceiver stops it.
				refreshLayout.setRefreshing(true);
				startFeedUpdate();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!receiverRegistered)
				return;
			if("com.valreVel.podcast.feed_updated".equals(intent.getAction())) {
				long podcastId = intent.getLongExtra("podcast_id", -1);
				// Broadcasts for other podcasts are ignored, so only this podcast's update stops
				// the spinner.
				if(podcastId == getPodcastId())
					refreshLayout.setRefreshing(false);
			}
		}
	};

	private void startFeedUpdate() {
		final Context context = getActivity();
		if(context == null)
			return;
		final Context appContext = context.getApplicationContext();
		// The podcast id travels as the "podcast_id" extra, the same key the receiver reads back
		// from the broadcast.
		final Intent updateIntent = new Intent(appContext, PodcastUpdateService.class);
		updateIntent.putExtra("podcast_id", getPodcastId());
		updateIntent.setAction("com.valreVel.podcast.update_feed");
		appContext.startService(updateIntent);
	}

	@Override
	public void onDestroyView() {
		if(receiverRegistered) {
			receiverRegistered = false;
			// The context is taken from refreshLayout before that field is cleared further down.
			final Context context = refreshLayout.getContext().getApplicationContext();
			LocalBroadcastManager.getInstance(context).unregisterReceiver(feedUpdateReceiver);
		}
		DownloadService.removeListener(downloadListener);
		if(refreshLayout != null) {
			refreshLayout.setOnRefreshListener(null);
			refreshLayout = null;
		}
		super.onDestroyView();
		// The ad wrapper's content adapter is cleared after the base teardown.
		if(adView != null)
			adView.setContentAdapter(null);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		final Context context = getActivity();
		if(context == null)
			return null;

		final Context appContext = context.getApplicationContext();
		final Uri contentUri = NGPodcastStore.Episodes.getPodcastEpisodesUri(getPodcastId());

		final ArrayList<String> columnList = new ArrayList<>();
		columnList.add("_id");
		columnList.add("Type");
		columnList.add("Location");
		columnList.add("PartialLocation");
		columnList.add("SourceUri");
		columnList.add("FullTitle");
		columnList.add("Duration");
		columnList.add("PublicationDate");
		columnList.add("LastPlayPosition");
		columnList.add("Size");
		columnList.add("Synopsis");
		columnList.add("Type");

		final StringBuilder whereClause = new StringBuilder();
		final ArrayList<String> whereArgs = new ArrayList<>();
		// With hide-listened on, the clause is "Unlistened=1" and the argument array is empty.
		// With it off, both clause and arguments stay null, so all episodes are returned.
		if(SettingsStore.getBoolean(appContext, getHideListenedPref(), false))
			whereClause.append("Unlistened=1");
		String whereClauseStr = whereClause.toString();
		String[] whereArgsArr = null;
		if(whereClauseStr.length() == 0) {
			whereClauseStr = null;
		} else {
			whereArgsArr = whereArgs.toArray(new String[whereArgs.size()]);
		}

		// sortType and sortReverse are inherited fields; the clause comes from the same mapping as
		// loadSortOrder.
		final String sortOrder = sortOrderClause(sortType, sortReverse);

		return new CursorLoader(appContext, contentUri,
				columnList.toArray(new String[columnList.size()]), whereClauseStr, whereArgsArr, sortOrder);
	}

	@Override
	public BaseItemAdapter createAdapter(Context context) {
		final PodcastEpisodeAdapter adapter =  new PodcastEpisodeAdapter(context, this);
		adapter.setSynopsis(getDescription());
		return adapter;
	}

	@Override
	public void onItemClick(int position, long itemId, String coverUri, String title, int flags) {
		final PodcastEpisodesActivity parentActivity = (PodcastEpisodesActivity) getActivity();
		// Nothing plays unless the activity exists and its data-use check passes. Items with bit 8
		// set in their flags open the video player; all others are played as a single-item list
		// starting at index 0.
		if(parentActivity == null || !parentActivity.checkPlaybackDataUse(flags))
			return;

		if((flags & 8) != 0) {
			final Uri episodeUri = NGPodcastStore.Episodes.getEpisodeUri(itemId);
			parentActivity.openVideoPlayer(episodeUri);
		} else {
			playIds(NGPodcastStore.Domain.class, new Long[]{ itemId }, 0, false);
		}

		final Context appContext = parentActivity.getApplicationContext();
		App.logEvent(appContext, "dt_podcast_episode_play");
	}

	public void queueDownload(long id) {
		DownloadService.removeTaskById(1, id);
	}

	public void deleteEpisode(long id) {
		final Context context = getActivity();
		if(context == null)
			return;

		final Context appContext = context.getApplicationContext();
		final Intent intent = new Intent(appContext, PodcastUpdateService.class);
		intent.putExtra("episode_id", id);
		intent.setAction("com.valreVel.podcast.delete_episode");
		appContext.startService(intent);
	}

	public void downloadEpisode(long id) {
		final Context context = getActivity();
		if(context == null)
			return;

		final Context appContext = context.getApplicationContext();
		DownloadService.startPodcastDownload(appContext, id,true);

		App.logEvent(appContext, "dt_podcast_episode_download");
	}

	public void showEpisodeDialog(long id, String title, String desc) {
		final BaseActivity parentActivity = (BaseActivity) getActivity();
		if(parentActivity == null)
			return;

		// Title and synopsis are stored as arguments through the builder methods, so setupDialog
		// can read them back.
		new EpisodeDialog().setTitle(title).setSynopsis(desc).show(
				parentActivity.getSupportFragmentManager(), "EpisodeDialog");
	}

	public static class EpisodeDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

		@Override
		public void setupDialog(Dialog dialog, int style) {
			super.setupDialog(dialog, style);

			final View view = View.inflate(getContext(), R.layout.sheet_podcast_episode, null);

			final TextView titleView = (TextView) view.findViewById(android.R.id.title);
			titleView.setText(getArgString("Title"));

			final TextView messageView = (TextView) view.findViewById(android.R.id.message);
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			final String synopsis = getArgString("Synopsis");
			final CharSequence message;
			// A null or empty synopsis shows a fixed string instead. Otherwise the synopsis is
			// parsed as HTML, and LinkMovementMethod lets its links be tapped.
			if(TextUtils.isEmpty(synopsis))
				message = getString(R.string.no_synopsis_available);
			else
				message = Html.fromHtml(synopsis);
			messageView.setText(message);

			dialog.setContentView(view);
		}

		/**
		 * Creates the arguments bundle the first time it is needed and returns this dialog, so
		 * setTitle and setSynopsis can be chained.
		 */
		public EpisodeDialog putArg(String key, String value) {
			Bundle args = getArguments();
			if(args == null) {
				args = new Bundle();
				setArguments(args);
			}

			args.putString(key, value);
			return this;
		}

		public EpisodeDialog setTitle(String title) {
			return putArg("Title", title);
		}

		public EpisodeDialog setSynopsis(String synopsis) {
			return putArg("Synopsis", synopsis);
		}

		private String getArgString(String key) {
			BaseBundle args = getArguments();
			// Returns null when there are no arguments, and that null falls through to the
			// empty-synopsis branch in setupDialog.
			return args == null ? null : args.getString(key);
		}
	}
}
