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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.widget.FastScroller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AdAdapter;
import unnamed.FI;
import unnamed.IZ;
import unnamed.JZ;
import unnamed.LZ;
import unnamed.PremiumUtils;
import unnamed.Ri;
import unnamed.SettingsStore;
import unnamed.Uz;
import unnamed.ZK;
import unnamed.bm0;
import unnamed.p7;

/**
 * Shows one radio browse page. The root page has no BrowseUrl argument, and the loader id is
 * derived from that argument.
 */
public class RadioListFragment extends BaseFragment implements JZ.a, RadioBrowseAdapter.OnItemClickListener {
    private static final String TAG = "RadioListFragment";

    private static final int MSG_ID_SHOW_PROGRESS = 91000;

    private static final String BROWSE_URL_KEY = "BrowseUrl";
    private static final String BROWSE_TITLE_KEY = "BrowseTitle";

    public interface BrowseItemListener {
        void onBrowseItemSelected(RadioTimeHelper.BrowseItem item);
    }

    public static class RadioBrowseLoader extends p7 {
        public String categoryId;
        public String browseUrl;
        public List loadedItems = null;

        public RadioBrowseLoader(Context context, String categoryId, String url) {
            super(context);
            this.categoryId = categoryId;
            this.browseUrl = url;
        }

        /**
         * Load failures are logged and return null, and showResults turns a null list into the
         * visible error view.
         */
        @Override
        public List H() {
            try {
                // A non-null browseUrl selects the favorites browse. Otherwise stations are
                // browsed by categoryId.
                if (browseUrl != null) {
                    return RadioTimeHelper.browseFavorites(i(), browseUrl);
                } else {
                    return RadioTimeHelper.browseStations(i(), categoryId);
                }
            } catch (Exception error) {
                Log.e(TAG, "browse error", error);
            }
            return null;
        }

        /**
         * Caches the result so a later s() can hand it back without reloading. Returns without
         * caching when l() is true.
         */
        public void deliverItems(List items) {
            if (l()) {
                return;
            }

            // get the loaded result
            loadedItems = items;

            // call onLoadFinished
            if (m()) {
                super.f(items);
            }
        }

        @Override
        public void f(Object data) {
            deliverItems((List) data);
        }

        /**
         * Drops the cached list after t(), so the next s() starts a fresh load.
         */
        @Override
        public void r() {
            super.r();

            t();
            loadedItems = null;
        }

        /**
         * Cached items go out first. A new load starts only when z() is true or nothing is cached.
         */
        @Override
        public void s() {
            if (loadedItems != null) {
                // deliver any previously loaded data immediately
                deliverItems(loadedItems);
            }

            // start loading if content has changed
            if (z() || (loadedItems == null)) {
                h();
            }
        }

        @Override
        public void t() {
            // attempt to cancel the current load task if possible
            b();
        }
    }

    public RadioBrowseAdapter listAdapter = null;
    public AdAdapter adapter = null;
    public RecyclerView recyclerView = null;
    public TextView errorView = null;
    public View progressView = null;
    public LZ localBroadcastManager = null;

    /**
     * Only the root page or the "RadioFavorites" page reacts to favorite changes. Other browse
     * pages keep their list.
     */
    public BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.valreVel.action.RADIO_FAVORITES_CHANGED".equals(intent.getAction())) {
                return;
            }

            String url = getStringArg(BROWSE_URL_KEY);
            if (url != null && !"RadioFavorites".equals(url)) {
                return;
            }

            JZ loaderManager = b0();
            // This id must be computed the same way here, in onSortChanged and in m1. Otherwise
            // they address different loaders.
            int loaderId = (url == null ? 1217626676 : url.hashCode());
            if (H0()) {
                // The spinner is posted with a 300 ms delay and cancelled in showResults, so a
                // fast reload never flashes it.
                postDelayedMessage(MSG_ID_SHOW_PROGRESS, 300);
                loaderManager.f(loaderId, null, RadioListFragment.this);
            } else {
                loaderManager.a(loaderId);
            }
        }
    };

    /**
     * Runs only if a load outlasts the 300 ms delay posted before it.
     */
    @Override
    public boolean onHandleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ID_SHOW_PROGRESS:
                progressView.setVisibility(View.VISIBLE);
                return true;
        }

        return false;
    }

    @Override
    public void onSortChanged() {
        // When H0() is false, the sort change is ignored rather than queued.
        if (!H0()) {
            return;
        }

        JZ loaderManager = b0();
        String url = getStringArg(BROWSE_URL_KEY);
        int loaderId = (url == null ? 1217626676 : url.hashCode());

        loaderManager.f(loaderId, null, this);
    }

    @Override
    public void L0(Bundle savedInstanceState) {
        super.L0(savedInstanceState);

        final ZK activity = I();
        if (activity == null) {
            return;
        }

        final Context appContext = activity.getApplicationContext();

        // Guarded so the receiver is registered once per registration cycle. W0 unregisters it and
        // resets the field.
        if (localBroadcastManager == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valreVel.action.RADIO_FAVORITES_CHANGED");

            // Registered on the application context, not the activity.
            localBroadcastManager = LZ.b(appContext);
            localBroadcastManager.c(favoritesReceiver, filter);
        }

        if (PremiumUtils.hasTwistPass(appContext)) {
            //sync from server if needed
            FI user = FirebaseAuth.getInstance().f();
            if (user != null) {
                // If there are no local favorites, the server list replaces them. If local
                // favorites were never marked synced, they are pushed up instead.
                if (!RadioTimeHelper.hasFavorites(appContext)) {
                    FirebaseFirestore firestore = FirebaseFirestore.f();
                    firestore.c("users").L(user.Q())
                            .k("stations").m()
                            .addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(Task task) {
                                    if (task.isSuccessful()) {
                                        Set<String> favOutlines = new HashSet<>();
                                        bm0 snapshot = (bm0) task.getResult();
                                        if (snapshot != null) {
                                            List docs = snapshot.k();
                                            if (docs != null) {
                                                for (Uz doc : (List<Uz>) docs) {
                                                    favOutlines.add(doc.n());
                                                }
                                            }
                                        }
                                        // Saved even when the server returned no documents, and
                                        // the sync flag is set either way.
                                        RadioTimeHelper.saveFavorites(appContext, favOutlines);
                                        SettingsStore.putBoolean(appContext, "RadioFavoritesSynced", true);
                                        // Only the root page is refreshed, and only when something
                                        // was pulled down.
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
                    if (favorites != null && favorites.size() > 0) {
                        FirebaseFirestore firestore = FirebaseFirestore.f();
                        Ri stations = firestore.c("users").L(user.Q())
                                .k("stations");
                        HashMap<String, Object> favMap = new HashMap<>();
                        favMap.put("favorite", true);
                        // Each favorite is written as its own document with favorite=true.
                        for (String favOutlineId : favorites) {
                            stations.L(favOutlineId)
                                    .D(favMap)
                                    .addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(Task task) {
                                            if (!task.isSuccessful()) {
                                                Log.e(TAG, "error pushing favorite", task.getException());
                                            }
                                        }
                                    });
                        }

                        // Set right after the writes are issued, without waiting for them. Failed
                        // pushes are only logged and are not retried by this code.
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
     * Removes any pending spinner message so a late one cannot show the spinner over results.
     */
    public void showResults(IZ loader, List items) {
        handler.removeMessages(MSG_ID_SHOW_PROGRESS);
        progressView.setVisibility(View.GONE);
        errorView.setVisibility(items == null ? View.VISIBLE : View.GONE);
        listAdapter.setItems(items);
    }


    public void setBrowseArgs(String url, String title) {
        putStringArg(BROWSE_URL_KEY, url);
        putStringArg(BROWSE_TITLE_KEY, title);
    }

    @Override
    public View V0(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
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
     * Unregisters before super and clears the field, so the next L0 registers again.
     */
    @Override
    public void W0() {
        if (localBroadcastManager != null) {
            localBroadcastManager.e(favoritesReceiver);
            localBroadcastManager = null;
        }

        super.W0();
    }

    /**
     * Detaches both adapters and drops view references, since the views outlive nothing after
     * this.
     */
    @Override
    public void Y0() {
        recyclerView.w();
        recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.setDelegate(null);
        }
        recyclerView = null;
        progressView = null;
        errorView = null;
        super.Y0();
    }

    @Override
    public void f(IZ loader) {
        listAdapter.clearItems();
    }

    @Override
    public void m(IZ loader, Object data) {
        showResults(loader, (List) data);
    }

    /**
     * Starts or reconnects to the loader with the same id the receiver and sort change use.
     */
    @Override
    public void m1() {
        super.m1();
        postDelayedMessage(MSG_ID_SHOW_PROGRESS, 300);

        String url = getStringArg(BROWSE_URL_KEY);
        int loaderId = (url == null ? 1217626676 : url.hashCode());

        b0().d(loaderId, null, this);
    }

    /**
     * Returns null when no activity is attached. The loader gets the application context so it
     * does not hold the activity.
     */
    @Override
    public IZ onCreateLoader(int id, Bundle args) {
        Context context = I();
        if (context == null) {
            return null;
        }

        Context appContext = context.getApplicationContext();
        String url = getStringArg(BROWSE_URL_KEY);
        return new RadioBrowseLoader(appContext, url, filter);
    }

    @Override
    public void q1(View view, Bundle savedInstanceState) {
        super.q1(view, savedInstanceState);

        final FastScroller fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);
        }

        final Context appContext = recyclerView.getContext().getApplicationContext();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        listAdapter = new RadioBrowseAdapter(this);
        // Ads are placed only on non-root pages and only for users without any access. Otherwise
        // the list adapter is used directly.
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

    /**
     * Clicks are dropped unless the host activity implements BrowseItemListener.
     */
    @Override
    public void onItemClick(RadioTimeHelper.BrowseItem outline) {
        ZK a = I();

        if (!(a instanceof BrowseItemListener)) {
            return;
        }

        ((BrowseItemListener) a).onBrowseItemSelected(outline);
    }
}
