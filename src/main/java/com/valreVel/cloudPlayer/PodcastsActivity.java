/*
 * Shows the podcasts screen: two tabs, one for the user's subscribed podcasts and one for a
 * category directory, plus a floating button that queues every unlistened downloaded episode.
 * Message 4101 rebuilds the shared podcasts list of episode ids, and 4102 then shows or hides the
 * button from that list. Message 4101 is sent once in onCreate and again whenever the
 * subscribed-podcasts content changes. Subscribing happens by pasted URL, by OPML import or
 * through the directory, and search submissions open the directory activity. The content observer
 * registered in onCreate must be unregistered in onDestroy.
 */
package com.valreVel.cloudPlayer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.PodcastProviderUtil;
import com.valreVel.providers.PodcastProviderUtil.Category;
import com.google.android.material.tabs.TabLayout;
import com.rometools.opml.feed.opml.Opml;
import com.rometools.opml.feed.opml.Outline;
import com.rometools.rome.io.WireFeedInput;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import unnamed.CursorUtils;
import unnamed.PodcastBaseActivity;
import unnamed.QueryIds;
import unnamed.AlertDialogFragment;
import unnamed.BaseListAdapter;

public class PodcastsActivity extends PodcastBaseActivity implements SearchView.OnQueryTextListener {
    public TabLayout tabLayout = null;
    public ViewPager viewPager = null;
    /**
     * Time of the last submitted search in milliseconds; 0 until a search is made, so
     * isAdSupported starts out true.
     */
    public long lastSearchTime = 0;
    /**
     * Holds episode ids, not podcast ids, filled by message 4101 and read by the floating button
     * and the page listener.
     */
    public ArrayList podcasts = new ArrayList();
    /**
     * Built with a null Handler, so onChange may run on any thread; it only forwards a 4101 with
     * arg 1, so the later 4102 animates the button.
     */
    public ContentObserver podcastsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            sendBackgroundMessageWithArg(4101, null, 1);
        }
    };

    /**
     * Holds the icon and title views of one category row in the directory list.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView)itemView.findViewById(R.id.image);
            this.title = (TextView)itemView.findViewById(R.id.line1);
        }
    }

    /**
     * Lists PodcastProviderUtil categories and reports taps to the listener given at construction.
     */
    public static class CategoryAdapter extends BaseListAdapter {
        public CategoryClickListener listener;

        public CategoryAdapter(CategoryClickListener categoryClickListener) {
            this.listener = categoryClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategory((CategoryViewHolder)holder, position);
        }

        public void bindCategory(CategoryViewHolder holder, int position) {
            Category category = (Category)getItem(position);
            holder.icon.setImageResource(category.iconResId);
            holder.title.setText(category.labelResId);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            final CategoryViewHolder holder = new CategoryViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read at click time from the holder, not captured at bind
                        // time, so a row that moved still reports its current item.
                        listener.onCategoryClicked((Category)getItem(holder.getAdapterPosition()));
                    }
                }
            });
            return holder;
        }

        public static interface CategoryClickListener {
            void onCategoryClicked(Category category);
        }
    }

    /**
     * Directory tab: a fixed category list whose rows open PodcastDirectoryActivity filtered by
     * category.
     */
    public static class DirectoryFragment extends Fragment implements CategoryAdapter.CategoryClickListener {
        public RecyclerView recyclerView = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.recycler_view, container, false);
            this.recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Context context = this.recyclerView.getContext().getApplicationContext();
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            CategoryAdapter adapter = new CategoryAdapter(this);
            adapter.setItems(PodcastProviderUtil.getCategories());
            this.recyclerView.setAdapter(adapter);
        }

        @Override
        public void onCategoryClicked(Category category) {
            FragmentActivity activity = getActivity();
            // A tap can arrive after the fragment is detached, when there is no activity to start
            // from.
            if (activity == null) {
                return;
            }
            Intent intent = new Intent(activity.getApplicationContext(), PodcastDirectoryActivity.class);
            intent.putExtra("CategoryId", category.id);
            activity.startActivity(intent);
        }
    }

    /**
     * Pages: position 0 is the user's podcast list, position 1 is the category directory.
     */
    public static class PodcastPagerAdapter extends FragmentPagerAdapter {
        public Context context;

        public PodcastPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        /**
         * Must equal the number of cases handled in getItem() and getPageTitle().
         */
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                default: {
                    // Reached only if the pager asks for a position at or past getCount.
                    throw new IllegalStateException("invalid pager position");
                }
                case 1: {
                    return new DirectoryFragment();
                }
                case 0: {
                    return PodcastListFragment.newInstance();
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                default: {
                    return null;
                }
                case 1: {
                    return this.context.getString(R.string.directory);
                }
                case 0: {
                    return this.context.getString(R.string.my_podcasts);
                }
            }
        }
    }

    /**
     * Positive button hands the entered text to the host activity's subscribeByUrl; the host must
     * be a PodcastBaseActivity.
     */
    public static class SubscribeUrlDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            PodcastBaseActivity activity = (PodcastBaseActivity)this.getActivity();
            if (activity == null) {
                return;
            }
            activity.subscribeByUrl(this.getText());
        }
    }

    @Override
    public void onFabClicked() {
        // An empty list means no unlistened downloaded episodes, so there is nothing to queue.
        if (this.podcasts.size() == 0) {
            return;
        }
        ArrayPlayQueue queue = new ArrayPlayQueue();
        // Each id in podcasts is queued as an NGPodcastStore.Domain item, in the order message
        // 4101 collected them.
        queue.appendItems(this.podcasts, NGPodcastStore.Domain.class);
        this.playQueue(queue, true);
    }

    @Override
    public boolean isAdSupported() {
        // Returns false for two seconds after a search is submitted; a search at time t gives
        // false at t+1500 and true at t+2500.
        return System.currentTimeMillis() - this.lastSearchTime > 2000L;
    }

    @Override
    public int getTitleResId() {
        return R.string.podcasts;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_podcasts;
    }

    @Override
    public int getBottomInset() {
        return R.id.nav_podcasts;
    }

    /**
     * Subscribes to every feed in an OPML document that is not already subscribed. An empty toast
     * appears if none were new; otherwise the view moves to the My Podcasts tab.
     */
    public final void importOpml(Context context, Uri uri) {
        int newCount = 0;
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        catch (Exception e) {
            Log.e("PodcastsActivity", "error opening opml stream", e);
            this.showLongToast(R.string.file_open_error);
            return;
        }
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            Opml opml = (Opml)new WireFeedInput().build(inputStreamReader);
            // Only the top-level outlines are visited; outlines nested inside another outline are
            // not read.
            for (Outline outline : opml.getOutlines()) {
                String feedUrl = outline.getXmlUrl();
                // Outlines without an xmlUrl, such as folders, carry no feed to subscribe to.
                if (TextUtils.isEmpty(feedUrl)) {
                    continue;
                }
                long count = QueryIds.count(context, ((NGPodcastStore.Podcasts)null).getSubscribedUri(), "FeedUrl=?", new String[]{feedUrl});
                // Only an exact count of 1 counts as subscribed; with feeds A already subscribed
                // and B new, only B is subscribed and newCount ends at 1.
                if (count == 1L) {
                    Log.d("PodcastsActivity", "already subscribed to: " + feedUrl);
                    continue;
                }
                this.subscribeByUrl(feedUrl);
                ++newCount;
            }
            if (newCount == 0) {
                this.showLongToast(R.string.import_opml_no_new_podcasts);
            } else {
                // Message 4099 selects tab 0 so the newly added subscriptions are visible.
                this.postMessage(4099, null, false);
            }
        }
        catch (Exception exception) {
            Log.e("PodcastsActivity", "error parsing opml stream", exception);
            this.showLongToast(R.string.import_opml_parse_error);
        }
        finally {
            // Both are closed quietly and either may still be null here; the reader is closed
            // before the stream it wraps.
            CursorUtils.closeQuietly(inputStreamReader);
            CursorUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Opens the subscribe-by-URL dialog, prefilling it from the clipboard when a usable entry is
     * found.
     */
    public final void showSubscribeUrlDialog() {
        String clipText = null;
        ClipboardManager clipboardManager = (ClipboardManager)this.getSystemService("clipboard");
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            int itemCount = clipData.getItemCount();
            // Items are scanned in order. The first item with a URI wins even if it would fail the
            // validator. Otherwise the first text that passes URL_VALIDATOR wins, so a clip of
            // "hello" then a valid URL prefills the URL.
            for (int i = 0; i < itemCount; ++i) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    clipText = uri.toString();
                    break;
                }
                CharSequence charSequence = item.getText();
                if (charSequence == null) continue;
                String text = charSequence.toString();
                if (!AlertDialogFragment.URL_VALIDATOR.validate(text)) continue;
                clipText = text;
                break;
            }
        }
        AlertDialogFragment alertDialogFragment = new SubscribeUrlDialog();
        // The same URL_VALIDATOR checks whatever the user types before subscribing.
        alertDialogFragment.setTitleId(R.string.subscribe_url_title).setCustomView(R.layout.dialog_edittext).setPositiveTextId(R.string.subscribe).setNegativeTextId(R.string.cancel).setTextValidator(AlertDialogFragment.URL_VALIDATOR);
        if (clipText != null) {
            alertDialogFragment.setText(clipText);
        }
        alertDialogFragment.show(this.getSupportFragmentManager(), "SubscribeUrlDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 8394 is the request code used when the OPML file picker is launched.
        if (requestCode == 8394) {
            // -1 is Activity.RESULT_OK; a cancelled pick is ignored silently.
            if (resultCode == -1) {
                Uri uri = intent.getData();
                if (uri == null) {
                    Log.e("PodcastsActivity", "opml pick returned null uri");
                } else {
                    // Importing is deferred to message 4100 instead of being run here.
                    this.postMessage(4100, uri, true);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context context = this.getApplicationContext();
        this.tabLayout = (TabLayout)this.findViewById(R.id.appbar_tabs);
        this.viewPager = (ViewPager)this.findViewById(R.id.main_pager);
        // Tabs are bound before the adapter is set; the tab titles come from getPageTitle.
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                // With no queued episodes the button is left as message 4102 set it, hidden.
                if (PodcastsActivity.this.podcasts.size() == 0) {
                    return;
                }
                if (position == 0) {
                    PodcastsActivity.this.fab.show();
                } else {
                    PodcastsActivity.this.fab.hide();
                }
            }
        });
        PodcastPagerAdapter podcastPagerAdapter = new PodcastPagerAdapter(context, this.getSupportFragmentManager());
        this.viewPager.setAdapter(podcastPagerAdapter);
        // Message 4097 may switch to the directory tab when nothing is subscribed; message 4101
        // fills the episode list for the button.
        this.sendBackgroundMessage(4097);
        this.sendBackgroundMessage(4101);
        // Only the subscribed URI itself is watched, not descendant URIs.
        this.getContentResolver().registerContentObserver(((NGPodcastStore.Podcasts)null).getSubscribedUri(), false, this.podcastsObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.podcasts, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        this.getContentResolver().unregisterContentObserver(this.podcastsObserver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.menu_subscribe_url: {
                this.showSubscribeUrlDialog();
                return true;
            }
            // This case has no body and falls out of the switch into the file-picker code below.
            case R.id.menu_import_opml: 
        }
        // Asks for any openable document of any MIME type; the result returns to onActivityResult
        // under request code 8394.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        this.startActivityForResult(intent, 8394);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any search view left expanded from an earlier visit is collapsed on return.
        this.collapseSearchView();
    }

    @Override
    public boolean handleUiMessage(Message message) {
        Context context = this.getApplicationContext();
        switch (message.what) {
            default: {
                return super.handleUiMessage(message);
            }
            case 4097: {
                // With zero subscriptions the screen opens on the directory tab through message
                // 4098.
                long count = QueryIds.count(context, ((NGPodcastStore.Podcasts)null).getSubscribedUri(), null, null);
                if (count == 0L) {
                    this.postMessage(4098, null, false);
                }
                return true;
            }
            case 4098: {
                this.viewPager.setCurrentItem(1);
                return true;
            }
            case 4099: {
                this.viewPager.setCurrentItem(0);
                return true;
            }
            case 4100: {
                Uri uri = (Uri)message.obj;
                this.importOpml(context, uri);
                return true;
            }
            case 4101: {
                ArrayList<Long> episodeIds;
                this.podcasts.clear();
                // Only podcasts with at least one unlistened downloaded episode are read, ordered
                // by title ignoring case.
                ArrayList<Long> podcastIds = QueryIds.list(context, ((NGPodcastStore.Podcasts)null).getSubscribedUri(), "_id", "UnlistenedDownloadedCount> 0", null, "FullTitle COLLATE NOCASE");
                if (podcastIds != null && podcastIds.size() > 0) {
                    for (Long podcastId : podcastIds) {
                        // Each podcast's episodes follow that podcast's own saved sort order.
                        String sortOrder = PodcastEpisodesFragment.loadSortOrder(context, podcastId);
                        // Podcast A giving episodes [5,3] and podcast B giving [9] produce
                        // podcasts [5,3,9].
                        episodeIds = QueryIds.list(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "_id", "(Location IS NOT NULL) AND (Unlistened=1)", null, sortOrder);
                        if (episodeIds == null || episodeIds.size() <= 0) continue;
                        this.podcasts.addAll(episodeIds);
                    }
                }
                // arg1 is passed through unchanged so the button update knows whether the refresh
                // came from the content observer.
                this.sendUiMessageWithArg(4102, null, message.arg1);
                return true;
            }
            // This case has no body and falls out of the switch into the button update below.
            case 4102: 
        }
        // arg1 of 1 comes from the content observer and uses animated hide and show; any other
        // value sets visibility directly.
        if (message.arg1 == 1) {
            if (this.podcasts.size() == 0) {
                this.fab.hide();
            } else {
                this.fab.show();
            }
            return true;
        }
        // 8 is View.GONE and 0 is View.VISIBLE.
        this.fab.setVisibility(this.podcasts.size() == 0 ? 8 : 0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Recorded before anything else so isAdSupported reports false while the search results
        // open.
        this.lastSearchTime = System.currentTimeMillis();
        super.onQueryTextSubmit(query);
        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, PodcastDirectoryActivity.class);
        intent.putExtra("SearchQuery", query);
        this.startActivity(intent);
        return true;
    }

}
