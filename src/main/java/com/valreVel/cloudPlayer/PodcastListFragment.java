/*
 * Shows podcasts in one of two modes chosen by a fragment argument: the user's subscriptions, or
 * directory results for a search filter or a category. Subscriptions load straight from the
 * subscribed-podcasts URI, with pull-to-refresh and a menu item starting PodcastUpdateService and
 * a local broadcast ending the refresh spinner. In directory mode the loader queries local
 * directory rows; when they are empty, a worker HandlerThread asks PodcastSearchHelper for a page
 * of results, and a delayed message ends the loading state or shows an error. Endless scrolling
 * then requests further pages, and the adapter may be wrapped in an ad adapter for users without
 * access.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AdAdapter;
import unnamed.EndlessScrollListener;
import unnamed.PodcastBaseActivity;
import unnamed.PodcastSearchHelper;
import unnamed.PremiumUtils;

public class PodcastListFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener {
	public AdAdapter adView = null;
	public SwipeRefreshLayout refreshLayout = null;
	public boolean receiverRegistered = false;

	/**
	 * Created only in directory mode in onCreate and quit in onDestroy; sendLoadMessage must not
	 * be called outside that span.
	 */
	public HandlerThread workerThread = null;
	public Handler workerHandler = null;

	public EndlessScrollListener scrollListener2 = null;
	/**
	 * Cleared when a page returns nothing or the list stays empty; the scroll listener checks it
	 * before loading more.
	 */
	public boolean hasMore = true;

	public View progressView = null;

	protected static final int MESSAGE_SEARCH = 43423;

	public PodcastListFragment() {
		super();
		setListType(0);
	}

	public static PodcastListFragment newInstance() {
		PodcastListFragment f = new PodcastListFragment();
		f.setSubscriptionsMode();
		return f;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Context ctx = getContext();
		if (ctx == null) return null;
		Context appContext = ctx.getApplicationContext();

		ArrayList<String> columns = new ArrayList<>();
		columns.add("_id");
		columns.add("FullTitle");
		columns.add("Author");
		columns.add("ArtworkPath");
		columns.add("SubscriptionCount");
		columns.add("Description");

		StringBuilder selection = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<>();

		Uri uri = null;
		String sort = null;

		long categoryId = getCategoryId();

		if (!TextUtils.isEmpty(filter)) {
			selection.append("SearchTerms=?");
			selectionArgs.add(filter);
		} else if (categoryId == -1) {
			if (!isSubscriptionsOnly()) {
				// Directory mode without filter or category has nothing to query, so an empty
				// cursor with the same columns is loaded instead.
				return new MatrixCursorLoader(appContext, columns.toArray(new String[columns.size()]));
			}

			columns.add("NewCount");
			columns.add("EpisodeCount");
			columns.add("UnlistenedCount");
			uri = NGPodcastStore.Podcasts.getSubscribedUri();
			sort = "FullTitle COLLATE NOCASE";
		} else {
			selection.append("CategoryId=?");
			selectionArgs.add(String.valueOf(categoryId));
		}

		String select = selection.toString();

		// An empty selection (the subscriptions case) is passed as null with null args, which the
		// loader treats as selecting all rows.
		String[] selectArgs = (select.length() > 0 ? selectionArgs.toArray(new String[selectionArgs.size()]) : null);
		if (selectArgs == null) {
			select = null;
		}

		if (uri == null) {
			uri = NGPodcastStore.Directory.getContentUri();
		}

		return new CursorLoader(appContext, uri, columns.toArray(new String[columns.size()]), select, selectArgs, sort);
	}

	// yields an empty cursor with the given columns
	public static final class MatrixCursorLoader extends CursorLoader {
		public String[] columns;

		public MatrixCursorLoader(Context appContext, String[] cols) {
			super(appContext);
			columns = cols;
		}

		@Override
		public Cursor loadInBackground() {
			return new MatrixCursor(columns, 0);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateCursor(loader, (Cursor)data);
	}

	public Loader lastLoader = null;

	@Override
	public void updateCursor(Loader loader, Cursor c) {
		final int prevItemCount = itemCount;

		super.updateCursor(loader, c);

		if (isSubscriptionsOnly()) {
			return;
		}

		// Acts only when a different loader delivered or the row count changed, so a reload with
		// the same results does not trigger another network page request.
		if (loader != lastLoader || prevItemCount != itemCount) {
			boolean isEmptyMatrixCursor = (loader instanceof MatrixCursorLoader);

			// The spinner shows only for an empty real query; the empty MatrixCursor means nothing
			// was asked for, so no progress is shown.
			progressView.setVisibility(itemCount == 0 && !isEmptyMatrixCursor ? View.VISIBLE : View.GONE);
			loadErrorView.setVisibility(View.GONE);

			if (itemCount == 0) {
				hasMore = false;
				updateLoadingState(false, false);
				if (!isEmptyMatrixCursor) {
					// Empty local results start a fetch of the first page of 20 on the worker
					// thread.
					sendLoadMessage(0, 20);
				}
			} else if (itemCount >= 20) {
				updateLoadingState(true, false);
				hasMore = true;
				scrollListener2.reset();
			}

			lastLoader = loader;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (isSubscriptionsOnly()) {
			Context ctx = view.getContext();
			Context appContext = ctx.getApplicationContext();

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.valreVel.podcast.subscribed_podcasts_updated");
			// Registered with the application context so unregistering in onDestroyView can use
			// any context of the same app.
			LocalBroadcastManager.getInstance(appContext).registerReceiver(updateReceiver, filter);
			receiverRegistered = true;

			refreshLayout = view.findViewById(R.id.swipe_refresh);
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					startPodcastUpdate();
				}
			});
		} else {
			progressView = view.findViewById(android.R.id.progress);

			// The argument 5 is passed to EndlessScrollListener's constructor; onLoadMore is
			// ignored once hasMore is false.
			scrollListener2 = new EndlessScrollListener(5) {
				@Override
				public void onLoadMore() {
					if (hasMore) {
						loadNextPage();
					}
				}
			};

			recyclerView.addOnScrollListener(scrollListener2);
		}
	}

	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores deliveries that arrive after onDestroyView has cleared the flag and
			// refreshLayout may already be null.
			if (!receiverRegistered) return;
			String action = intent.getAction();
			if ("com.valreVel.podcast.subscribed_podcasts_updated".equals(action)) {
				refreshLayout.setRefreshing(false);
			}
		}
	};

	private static final String SUBSCRIPTIONS_KEY = "Subscriptions";
	private static final String CATEGORY_ID_KEY = "CategoryId";

	public final boolean isSubscriptionsOnly() {
		return getBooleanArg(SUBSCRIPTIONS_KEY, false);
	}

	public final void setSubscriptionsMode() {
		putBooleanArg(SUBSCRIPTIONS_KEY, true);
	}

	@Override
	public int getLoaderId() {
		return 947979362;
	}

	@Override
	public Uri getContentUri() {
		return NGPodcastStore.SearchHistory.getContentUri();
	}

	@Override
	public boolean shouldShowEmptyView() {
		return false;
	}

	@Override
	public int getFabLayout() {
		return 0;
	}

	@Override
	public int getListLayout(Context ctx) {
		if (isSubscriptionsOnly()) {
			return BaseFragment.shouldShowUpsell(ctx) ? R.layout.recycler_view_refreshable_upsell : R.layout.recycler_view_refreshable;
		} else {
			return super.getListLayout(ctx);
		}
	}

	@Override
	public int getQuantityStringRes() {
		return 0;
	}

	@Override
	public BaseItemAdapter createAdapter(Context ctx) {
		return new PodcastAdapter(ctx, this, isSubscriptionsOnly());
	}

	@Override
	public String getPrefName(String itemName) {
		return null;
	}

	@Override
	public void setupAdapter(Context ctx) {
		// Ads are added only in directory mode and only when the user has neither any access nor
		// podcast access; the adapter is then wrapped so recyclerView shows the ad adapter, with
		// ads placed from position 1, every 15 items, at most 5, repeating every 3, and the base
		// setup is skipped.
		if (!isSubscriptionsOnly() && !PremiumUtils.hasAnyAccess(ctx)) {
			if (!PremiumUtils.hasPodcastsAccess(ctx)) {
				adView = new AdAdapter(ctx, ctx.getString(R.string.ad_unit_podcasts));
				adView.setStartPosition(1);
				adView.setInterval(15);
				adView.setMaxAdCount(5);
				adView.setRepeatInterval(3);

				adapter = createAdapter(ctx);
				adView.setWrappedAdapter(adapter);
				recyclerView.setAdapter(adView);
				return;
			}
		}

		super.setupAdapter(ctx);
	}

	public void setCategoryId(long id) {
		putLongArg(CATEGORY_ID_KEY, id);
	}

	public final long getCategoryId() {
		return getLongArg(CATEGORY_ID_KEY, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// refreshLayout exists only in subscriptions mode, where this menu item is inflated.
		if (item.getItemId() == R.id.menu_refresh) {
			refreshLayout.setRefreshing(true);
			startPodcastUpdate();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public final void startPodcastUpdate() {
		Context ctx = getContext();
		if (ctx == null) return;
		Context appContext = ctx.getApplicationContext();

		Intent i = new Intent(appContext, PodcastUpdateService.class);
		i.setAction("com.valreVel.podcast.update_subscribed_podcasts");
		appContext.startService(i);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isSubscriptionsOnly()) {
			inflater.inflate(R.menu.refresh, menu);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isSubscriptionsOnly() && workerThread == null) {
			workerThread = new HandlerThread("PodcastListFragment");
			workerThread.start();
			workerHandler = new Handler(workerThread.getLooper(), BaseFragment.messageCallback);
		}
	}

	@Override
	public void onDestroyView() {
		// Unregistering uses refreshLayout's context, so it must run before refreshLayout is set
		// to null below.
		if (receiverRegistered) {
			receiverRegistered = false;
			LocalBroadcastManager.getInstance(refreshLayout.getContext().getApplicationContext()).unregisterReceiver(updateReceiver);
		}

		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(null);
			refreshLayout = null;
		}

		super.onDestroyView();

		if (adView != null) {
			// Detaches the wrapped adapter so the ad adapter does not keep the destroyed list's
			// adapter.
			adView.setWrappedAdapter(null);
		}
	}

	@Override
	public void onDestroy() {
		if (workerThread != null) {
			// quit() drops pending messages, so queued page requests are discarded along with the
			// thread.
			workerThread.quit();
			workerThread = null;
			workerHandler = null;
		}
		lastLoader = null;

		super.onDestroy();
	}

	@Override
	public void onItemClick(int position, long podcastId, String title, String artworkPath, int flags) {
	}

	@Override
	public void onOverflowClick(long id, String title, View view, int flags) {
		PodcastBaseActivity activity = (PodcastBaseActivity)getContext();
		if (activity == null) return;
		activity.showPodcastMenu(id, title, flags);
	}

	@Override
	public boolean onItemLongClick(int position, long id, String title) {
		return false;
	}

	/**
	 * Starts the episodes screen with a shared-element transition of the tapped view, plus the
	 * player sheet when it is showing and the navigation bar background when present.
	 */
	public void openPodcastEpisodes(long podcastId, String title, String artworkPath, String description, int flags, View view) {
		BasePlayerActivity ctx = (BasePlayerActivity)getContext();
		if (ctx == null) return;

		ArrayList<androidx.core.util.Pair<View, String>> sharedElements = new ArrayList<>();

		sharedElements.add(androidx.core.util.Pair.create(view, "appbar_image"));

		boolean bottomSheetVisible = ctx.isBottomSheetVisible();

		if (bottomSheetVisible) {
			View sheet = ctx.findViewById(R.id.player_sheet);
			sharedElements.add(androidx.core.util.Pair.create(sheet, ViewCompat.getTransitionName(sheet)));
		}

		// share the navigation bar background
		View navigationBar = ctx.findViewById(android.R.id.navigationBarBackground);

		if (navigationBar != null) {
			sharedElements.add(androidx.core.util.Pair.create(navigationBar, "android:navigation:background"));
		}

		ActivityOptionsCompat caop = ActivityOptionsCompat.makeSceneTransitionAnimation(ctx, sharedElements.toArray(new androidx.core.util.Pair[sharedElements.size()]));

		Intent intent = new Intent(ctx.getApplicationContext(), PodcastEpisodesActivity.class);
		intent.putExtra("PodcastArtworkUri", artworkPath);
		intent.putExtra("PodcastId", podcastId);
		intent.putExtra("PodcastTitle", title);
		intent.putExtra("PlayerVisible", bottomSheetVisible);

		// When bit 0x1000 of flags is set the podcast is passed as subscribed and the description
		// is not sent; otherwise the description goes in the intent.
		if ((flags & 0x1000) != 0) {
			intent.putExtra("PodcastSubscribed", true);
		} else {
			intent.putExtra("PodcastDescription", description);
		}

		ContextCompat.startActivity(ctx, intent, caop.toBundle());
	}

	public final void sendLoadMessage(int page, int pageSize) {
		// Pending search and result messages are dropped first, so only the newest page request
		// runs and a stale error from an earlier one is not shown.
		workerHandler.removeMessages(MESSAGE_SEARCH);
		handler.removeMessages(43424);

		Message msg = workerHandler.obtainMessage(MESSAGE_SEARCH);
		// The fragment is held through a WeakReference, so a message waiting in the worker queue
		// does not keep the fragment from being collected.
		msg.obj = new Pair<Object, Object>(new WeakReference<Object>(this), null);
		msg.arg1 = page;
		msg.arg2 = pageSize;
		workerHandler.sendMessage(msg);
	}

	@Override
	public boolean handleFragmentMessage(Message msg) {
		final Context ctx = getContext();
		if (ctx == null) return super.handleFragmentMessage(msg);
		final Context appContext = ctx.getApplicationContext();

		String errorString = null;
		int numFound = 0;

		switch (msg.what) {
			case MESSAGE_SEARCH: {
				final long categoryId = getCategoryId();

				if (!TextUtils.isEmpty(filter)) {
					// A count of 0 for a search gets the "no matches" text; a negative count from
					// either helper is treated as a network error below.
					numFound = PodcastSearchHelper.countSearchMatches(appContext, filter, msg.arg1, msg.arg2);
					if (numFound == 0) {
						errorString = appContext.getString(R.string.voice_search_no_matches, filter);
					}
				} else if (categoryId != -1) {
					numFound = PodcastSearchHelper.countCategoryItems(appContext, (int)categoryId, msg.arg1, msg.arg2);
				}

				handler.removeMessages(43424);

				if (numFound <= 0) {
					if (numFound < 0) {
						errorString = appContext.getString(R.string.network_error);
					}

					// When a newer search is already queued, no result message is posted, so that
					// request's outcome decides what is shown.
					if (!workerHandler.hasMessages(MESSAGE_SEARCH)) {
						postMessageWithDelay(43424, errorString, 500);
					}
				}
				break;
			}

			case 43424: {
				// Ends paging and switches the adapter header from loading to its error state.
				hasMore = false;

				updateLoadingState(false, true);

				// The error text replaces the list only when nothing is listed; a null text, as
				// after an empty category page, just hides paging.
				if (itemCount == 0 && msg.obj != null) {
					loadErrorView.setText((String)msg.obj);
					loadErrorView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
				}
				break;
			}

			default:
				return super.handleFragmentMessage(msg);
		}
		return true;
	}

	public final void loadNextPage() {
		PodcastAdapter podcastAdapter = (PodcastAdapter)adapter;
		// The adapter's current count is passed as the page argument, with a page size of 20.
		sendLoadMessage(podcastAdapter.getCount(true), 20);
	}

	public final void updateLoadingState(boolean loading, boolean showError) {
		PodcastAdapter podcastAdapter = (PodcastAdapter)adapter;
		podcastAdapter.setHeaderVisible(loading, showError);
	}
}
