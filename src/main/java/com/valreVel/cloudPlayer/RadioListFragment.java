/*
 * Shows radio browse results in a RecyclerView, loaded off the main thread by an AsyncTaskLoader
 * whose id comes from the browse URL argument. onResume posts a delayed progress message and calls
 * initLoader. onLoadFinished passes the list to showResults, which cancels that message, hides the
 * progress view, shows the error text for a null list and gives the items to the adapter. A local
 * favorites-changed broadcast and onSortChanged both restart the same loader id. In onCreate, when
 * PremiumUtils.hasTwistPass is true and a Firebase user is signed in, favorites are pulled from
 * Firestore if none are stored locally, or pushed once if they are stored but not yet marked
 * synced.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.widget.FastScroller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AdAdapter;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;

public class RadioListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, RadioBrowseAdapter.OnItemClickListener {
    private static final String TAG = "RadioListFragment";

    /**
     * Posted with a 300 ms delay. handleFragmentMessage shows the progress view when the message
     * fires, and showResults removes the message first, so a load that finishes within 300 ms
     * never shows the spinner.
     */
    private static final int MSG_ID_SHOW_PROGRESS = 91000;

    private static final String BROWSE_URL_KEY = "BrowseUrl";
    private static final String BROWSE_TITLE_KEY = "BrowseTitle";

    /**
     * Host activities implement this to receive clicked items; onItemClick does nothing for an
     * activity that does not implement it.
     */
    public interface BrowseItemListener {
        void onBrowseItemSelected(RadioTimeHelper.BrowseItem item);
    }

    /**
     * Loads one browse list and keeps the last result in loadedItems. A non-null browseUrl selects
     * browseFavorites; otherwise categoryId goes to browseStations.
     */
    public static class RadioBrowseLoader extends AsyncTaskLoader<List> {
        public String categoryId;
        public String browseUrl;
        public List loadedItems = null;

        public RadioBrowseLoader(Context context, String categoryId, String url) {
            super(context);
            this.categoryId = categoryId;
            this.browseUrl = url;
        }

        @Override
        public List loadInBackground() {
            try {
                if (browseUrl != null) {
                    return RadioTimeHelper.browseFavorites(getContext(), browseUrl);
                } else {
                    return RadioTimeHelper.browseStations(getContext(), categoryId);
                }
            } catch (Exception error) {
                Log.e(TAG, "browse error", error);
            }
            return null;
        }

        /**
         * Caches the result so a later onStartLoading() can hand it back without reloading. Returns without
         * caching when isReset() is true.
         */
        public void deliverItems(List items) {
            if (isReset()) {
                return;
            }

            // get the loaded result
            loadedItems = items;

            // call onLoadFinished
            if (isStarted()) {
                super.deliverResult(items);
            }
        }

        @Override
        public void deliverResult(List data) {
            deliverItems(data);
        }

        /**
         * Drops the cached list after onStopLoading(), so the next onStartLoading() starts a fresh load.
         */
        @Override
        public void onReset() {
            super.onReset();

            onStopLoading();
            loadedItems = null;
        }

        /**
         * Cached items go out first. A new load starts only when takeContentChanged() is true or nothing is cached.
         */
        @Override
        public void onStartLoading() {
            if (loadedItems != null) {
                // deliver any previously loaded data immediately
                deliverItems(loadedItems);
            }

            // start loading if content has changed
            if (takeContentChanged() || (loadedItems == null)) {
                forceLoad();
            }
        }

        @Override
        public void onStopLoading() {
            // attempt to cancel the current load task if possible
            cancelLoad();
        }
    }

    public RadioBrowseAdapter listAdapter = null;
    public AdAdapter adapter = null;
    public RecyclerView recyclerView = null;
    public TextView errorView = null;
    public View progressView = null;
    public LocalBroadcastManager localBroadcastManager = null;

    public BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only for this action in onCreate, but the action is checked again before
            // any loader work is done.
            if (!"com.valreVel.action.RADIO_FAVORITES_CHANGED".equals(intent.getAction())) {
                return;
            }

            String url = getStringArg(BROWSE_URL_KEY);
            // Only the favorites list or the top-level list reacts to the broadcast. Example: a
            // null url or "RadioFavorites" goes on; any other URL returns here.
            if (url != null && !"RadioFavorites".equals(url)) {
                return;
            }

            LoaderManager loaderManager = LoaderManager.getInstance(RadioListFragment.this);
            // This id must be computed the same way here, in onSortChanged and in onResume. Otherwise
            // they address different loaders.
            int loaderId = (url == null ? 1217626676 : url.hashCode());
            // A fragment that is no longer added destroys its loader instead of restarting it, so
            // no result is delivered to showResults.
            if (isAdded()) {
                postMessageDelayed(MSG_ID_SHOW_PROGRESS, 300);
                loaderManager.restartLoader(loaderId, null, RadioListFragment.this);
            } else {
                loaderManager.destroyLoader(loaderId);
            }
        }
    };

    @Override
    public boolean handleFragmentMessage(Message msg) {
        switch (msg.what) {
            case MSG_ID_SHOW_PROGRESS:
                progressView.setVisibility(View.VISIBLE);
                return true;
        }

        return false;
    }

    @Override
    public void onSortChanged() {
        // When isAdded() is false, the sort change is ignored rather than queued.
        if (!isAdded()) {
            return;
        }

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        String url = getStringArg(BROWSE_URL_KEY);
        int loaderId = (url == null ? 1217626676 : url.hashCode());

        loaderManager.restartLoader(loaderId, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();
        // Without an activity the method returns before the receiver is registered, before the
        // favorites sync and before the title is set.
        if (activity == null) {
            return;
        }

        final Context appContext = activity.getApplicationContext();

        // Guarded so the receiver is registered once per registration cycle. onDestroy unregisters it and
        // resets the field.
        if (localBroadcastManager == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valreVel.action.RADIO_FAVORITES_CHANGED");

            localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            localBroadcastManager.registerReceiver(favoritesReceiver, filter);
        }

        if (PremiumUtils.hasTwistPass(appContext)) {
            //sync from server if needed
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                // Pull case: nothing is stored locally, so the user's stations collection is read
                // and each document id becomes one favorite outline id.
                if (!RadioTimeHelper.hasFavorites(appContext)) {
                    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                    firestore.collection("users").document(user.getUid())
                            .collection("stations").get()
                            .addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        Set<String> favOutlines = new HashSet<>();
                                        QuerySnapshot snapshot = (QuerySnapshot) task.getResult();
                                        if (snapshot != null) {
                                            List docs = snapshot.getDocuments();
                                            if (docs != null) {
                                                for (DocumentSnapshot doc : (List<DocumentSnapshot>) docs) {
                                                    favOutlines.add(doc.getId());
                                                }
                                            }
                                        }
                                        // Runs for any successful query, even an empty one, so an
                                        // empty result still saves an empty set and marks the
                                        // favorites as synced.
                                        RadioTimeHelper.saveFavorites(appContext, favOutlines);
                                        SettingsStore.putBoolean(appContext, "RadioFavoritesSynced", true);
                                        // Reloads only when something was pulled and this is the
                                        // top-level list, which has no browse URL.
                                        if (favOutlines.size() > 0 && getStringArg(BROWSE_URL_KEY) == null) {
                                            onSortChanged();
                                        }
                                    } else {
                                        Log.e(TAG, "error getting favorites", task.getException());
                                    }
                                }
                            });
                } else if (!SettingsStore.getBoolean(appContext, "RadioFavoritesSynced", false)) {
                    Set<String> favorites = RadioTimeHelper.getFavorites(appContext);
                    // With no local favorites the flag stays unset, so this check runs again on
                    // the next onCreate.
                    if (favorites != null && favorites.size() > 0) {
                        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                        CollectionReference stations = firestore.collection("users").document(user.getUid())
                                .collection("stations");
                        HashMap<String, Object> favMap = new HashMap<>();
                        favMap.put("favorite", true);
                        for (String favOutlineId : favorites) {
                            stations.document(favOutlineId)
                                    .set(favMap)
                                    .addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {
                                            if (!task.isSuccessful()) {
                                                Log.e(TAG, "error pushing favorite", task.getException());
                                            }
                                        }
                                    });
                        }

                        // Set as soon as the writes are queued, before any of them completes;
                        // failures of single writes are only logged by the listener above.
                        SettingsStore.putBoolean(appContext, "RadioFavoritesSynced", true);
                    }
                }
            }
        }

        String title = getStringArg(BROWSE_TITLE_KEY);
        if (title != null) {
            activity.setTitle(title);
        }
    }

    /**
     * Called on the main thread from onLoadFinished. A null list means the load failed and shows
     * errorView; a non-null list, even an empty one, hides it.
     */
    public void showResults(Loader loader, List items) {
        handler.removeMessages(MSG_ID_SHOW_PROGRESS);
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(items == null ? View.VISIBLE : View.GONE);
        listAdapter.setItems(items);
    }


    /**
     * Both values are stored as fragment arguments. The URL later decides the loader id, what the
     * loader browses and whether the ad adapter is used.
     */
    public void setBrowseArgs(String url, String title) {
        putStringArg(BROWSE_URL_KEY, url);
        putStringArg(BROWSE_TITLE_KEY, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen from shouldShowUpsell; both layouts must provide the recycler_view,
        // load_error and progress ids looked up below.
        int layoutId = shouldShowUpsell(inflater.getContext()) ?
                R.layout.recycler_view_upsell : R.layout.recycler_view;

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(layoutId, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        //set empty view
        errorView = (TextView) rootView.findViewById(R.id.load_error);
        progressView = rootView.findViewById(android.R.id.progress);
        errorView.setText(R.string.network_error);

        return rootView;
    }

    /**
     * Unregisters before super and clears the field, so the next onCreate registers again.
     */
    @Override
    public void onDestroy() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(favoritesReceiver);
            localBroadcastManager = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        recyclerView.clearOnScrollListeners();
        recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.setDelegate(null);
        }
        recyclerView = null;
        progressView = null;
        errorView = null;
        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        listAdapter.clearItems();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showResults(loader, (List) data);
    }

    @Override
    public void onResume() {
        super.onResume();
        postMessageDelayed(MSG_ID_SHOW_PROGRESS, 300);

        String url = getStringArg(BROWSE_URL_KEY);
        int loaderId = (url == null ? 1217626676 : url.hashCode());

        LoaderManager.getInstance(this).initLoader(loaderId, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        if (context == null) {
            return null;
        }

        Context appContext = context.getApplicationContext();
        String url = getStringArg(BROWSE_URL_KEY);
        return new RadioBrowseLoader(appContext, url, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
        }

        final Context appContext = recyclerView.getContext().getApplicationContext();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        listAdapter = new RadioBrowseAdapter(this);
        if (getStringArg(BROWSE_URL_KEY) == null || PremiumUtils.hasAnyAccess(appContext)) {
            recyclerView.setAdapter(listAdapter);
        } else {
            adapter = new AdAdapter(appContext, appContext.getString(R.string.ad_unit_magic_radio));
            adapter.setFirstAdPosition(Math.max(R.layout.list_item_radio, R.layout.list_section));
            adapter.setMaxAdCount(15);
            adapter.setAdSpacing(5);
            adapter.setMaxLoadAttempts(3);
            adapter.setDelegate(listAdapter);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(RadioTimeHelper.BrowseItem outline) {
        FragmentActivity a = getActivity();

        if (!(a instanceof BrowseItemListener)) {
            return;
        }

        ((BrowseItemListener) a).onBrowseItemSelected(outline);
    }
}
