/*
 * Shows one podcast's episode list under a collapsing app bar with artwork, and opens with a
 * shared element transition from the caller. The podcast id, title, artwork and subscription state
 * come first from the launching intent and are then refreshed from the podcast row that the cursor
 * loader, started in onResume, delivers to onLoadFinished. That row drives the title, artwork, FAB
 * icon, menu visibility, and one feed update request per activity instance. Menu actions and
 * destruction post numeric messages that handleUiMessage turns into episode downloads or an IsNew
 * reset through the content resolver.
 */
package com.valreVel.cloudPlayer;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.valreVel.cloudPlayer.ArtworkCache.ArtworkListener;
import com.valreVel.cloudPlayer.ArtworkCache.CachedArtwork;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import unnamed.ColorUtils;
import unnamed.PodcastBaseActivity;
import unnamed.QueryIds;
import unnamed.ViewAnimUtils;

public class PodcastEpisodesActivity extends PodcastBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    public PodcastEpisodesFragment episodesFragment = null;
    public FloatingActionButton appBarFab = null;
    public ImageView appBarImage = null;
    public CachedArtwork artwork = null;

    /**
     * Set from the loader's NewCount, and if true onDestroy clears the new flag on every episode
     * of this podcast.
     */
    public boolean hasNewEpisodes = false;
    /**
     * Defaults to true so the download-all item shows until the loader reports that every episode
     * is already downloaded.
     */
    public boolean canDownloadAll = true;
    public boolean subscribed = false;
    public long podcastId = -1;
    public String podcastTitle = null;
    /**
     * Kept current by the app bar offset listener in onCreate and read by finishAfterTransition.
     */
    public boolean toolbarCollapsed = false;
    public boolean updateChecked = false;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_podcast_episodes;
    }

    @Override
    public float getAppBarElevation() {
        return 0;
    }

    @Override
    public int getBottomInset() {
        return -1;
    }

    /**
     * Gives empty bodies for three of the listener callbacks so anonymous subclasses only
     * implement onTransitionStart and onTransitionEnd.
     */
    public abstract static class TransitionAdapter implements Transition.TransitionListener {
        @Override
        public void onTransitionCancel(Transition transition) {}
        @Override
        public void onTransitionPause(Transition transition) {}
        @Override
        public void onTransitionResume(Transition transition) {}
    }

    @Override
    public void finishAfterTransition() {
        // A (nearly) collapsed toolbar skips the shared element return animation and just closes.
        if (toolbarCollapsed) {
            finish();
        } else {
            super.finishAfterTransition();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        /* enable activity transitions */
        getWindow().requestFeature(13);
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();

        getWindow().setSharedElementsUseOverlay(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        long duration = getWindow().getTransitionBackgroundFadeDuration();
        // The background fade runs 50 ms longer than the shared element transition, which below is
        // set to the original duration.
        getWindow().setTransitionBackgroundFadeDuration(duration + 50);

        Transition transition = getWindow().getSharedElementEnterTransition();
        if (transition instanceof TransitionSet) {
            TransitionSet transitionSet = (TransitionSet) transition;
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            for (int i = 0; i < transitionSet.getTransitionCount(); i++) {
                transitionSet.getTransitionAt(i).setInterpolator(interpolator);
            }
        }
        transition.setDuration(duration);

        /* hide the FAB while the shared element transition runs and bring it back when it ends */
        transition.addListener(new TransitionAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                appBarFab.setVisibility(View.GONE);
            }
            @Override
            public void onTransitionEnd(Transition transition) {
                clearLightStatusBar();

                appBarFab.show();
            }
        });

        /* match the enter and return transition durations */
        transition = getWindow().getEnterTransition();
        if (transition != null) {
            transition.setDuration(duration);
        }

        transition = getWindow().getReturnTransition();
        if (transition != null) {
            transition.setDuration(duration);
        }

        /* track whether the toolbar is collapsed */
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Collapsed means within one toolbar height of full collapse; with a scroll range
                // of 500 and a toolbar of 150, offset -360 gives 360 - 500 = -140 >= -150 (true)
                // and offset -300 gives -200 (false).
                toolbarCollapsed = Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange()
                        >= -toolbar.getHeight();
            }

        });

        Intent i = getIntent();

        /* hide the player sheet unless the caller says it is visible */
        boolean playerVisible = i.getBooleanExtra("PlayerVisible", false);

        if (!playerVisible) {
            findViewById(R.id.player_sheet).setVisibility(View.GONE);
            ViewAnimUtils.setOffset(bottomSheetContent, 0);
        }

        // Falls back to -1 when the caller passes no id; onRestoreInstanceState later overwrites
        // this with the saved value.
        podcastId = i.getLongExtra("PodcastId", -1);
        podcastTitle = i.getStringExtra("PodcastTitle");
        setTitle(podcastTitle);

        appBarImage = (ImageView)findViewById(R.id.appbar_image);
        loadArtwork(i.getStringExtra("PodcastArtworkUri"));

        subscribed = i.getBooleanExtra("PodcastSubscribed", false);

        appBarFab = findViewById(R.id.appbar_fab);
        // fabClickListener is a field initializer, so it already exists when onCreate attaches it
        // here.
        appBarFab.setOnClickListener(fabClickListener);
        updateFabIcon();

        FragmentTransaction ft;
        String tag;
        // On a fresh start the fragment is created with the intent's description; after recreation
        // the restored fragment is looked up by the same tag, which must stay identical in both
        // branches.
        if (savedInstanceState == null) {
            ft = getSupportFragmentManager().beginTransaction();

            tag = "PodcastEpisodesFragment";
            episodesFragment = PodcastEpisodesFragment.newInstance(podcastId);
            String sinceString = i.getStringExtra("PodcastDescription");
            episodesFragment.setDescription(sinceString);
            ft.add(R.id.main_container, episodesFragment, tag);

            ft.commit();
        } else
            episodesFragment = (PodcastEpisodesFragment)getSupportFragmentManager().findFragmentByTag("PodcastEpisodesFragment");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // An empty result leaves the intent-supplied values on screen.
        if (cursor == null || !cursor.moveToFirst())
            return;

        podcastTitle = cursor.getString(cursor.getColumnIndexOrThrow("FullTitle"));
        final String description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
        final String artworkPath = cursor.getString(cursor.getColumnIndexOrThrow("ArtworkPath"));
        // The local subscribed shadows the field; the field is updated only in the block below.
        final boolean subscribed = cursor.getInt(cursor.getColumnIndexOrThrow("SubscriptionCount")) > 0;
        // Download-all stays offered while any episode lacks a download, e.g. 7 of 10 downloaded
        // gives true, 10 of 10 gives false.
        final boolean canDownload = cursor.getInt(cursor.getColumnIndexOrThrow("DownloadedCount")) != cursor.getInt(cursor.getColumnIndexOrThrow("EpisodeCount"));
        hasNewEpisodes = cursor.getInt(cursor.getColumnIndexOrThrow("NewCount")) > 0;

        // The menu is rebuilt only when one of its two visibility flags actually changed, since
        // onCreateOptionsMenu reads them.
        if (canDownloadAll != canDownload || this.subscribed != subscribed) {
            canDownloadAll = canDownload;
            this.subscribed = subscribed;
            invalidateOptionsMenu();
        }

        if (artworkPath != null)
            loadArtwork("file://" + artworkPath);

        setTitle(podcastTitle);
        updateFabIcon();

        // Once subscribed, the description from the database is not pushed to the fragment.
        if (!this.subscribed) {
            episodesFragment.setDescription(description);
        }

        // updateChecked is not saved in the instance state, so a recreated activity may request
        // the update once more.
        if (!updateChecked) {
            updateChecked = true;

            final Context context = getApplicationContext();
            boolean usePodcastArtwork = SettingsUtils.isArtworkEnabled(context);
            long lastUpdate = cursor.getLong(cursor.getColumnIndexOrThrow("LastUpdate"));
            long interval = System.currentTimeMillis() - lastUpdate;
            // && binds tighter than ||, so a feed never updated (LastUpdate 0) always triggers a
            // request, while otherwise the artwork setting must be on and more than 3,600,000 ms
            // (one hour) must have passed.
            if (usePodcastArtwork && interval > 3600000 || lastUpdate == 0) {
                Intent intent = new Intent(context, PodcastUpdateService.class);
                // Uses the subscription state just read from the cursor, not the field.
                intent.setAction(subscribed && usePodcastArtwork ? "com.valreVel.podcast.update_subscribed_podcasts" :  "com.valreVel.podcast.update_feed");
                intent.putExtra("podcast_id", podcastId);
                intent.putExtra("mark_new", false);
                startService(intent);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Queries the single podcast row whose columns onLoadFinished reads by name; each name read
     * there must appear in this list.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("FullTitle");
        columns.add("Author");
        columns.add("ArtworkPath");
        columns.add("SubscriptionCount");
        columns.add("Description");
        columns.add("EpisodeCount");
        columns.add("DownloadedCount");
        columns.add("NewCount");
        columns.add("LastUpdate");

        NGPodcastStore.Podcasts podcastsStore = null;
        Uri uri = podcastsStore.getPodcastUri(podcastId);

        return new CursorLoader(getApplicationContext(), uri,
                columns.toArray(new String[columns.size()]),
                null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episodes_activity, menu);

        // Visibility follows the fields last set from the intent or the loader; the null checks
        // allow for the inflated menu not containing these ids.
        MenuItem item = menu.findItem(R.id.menu_unsubscribe);
        if (item != null)
            item.setVisible(subscribed);
        item = menu.findItem(R.id.menu_download_all);
        if (item != null)
            item.setVisible(canDownloadAll);
        return true;
    }

    @Override
    public void onDestroy()
    {
        if (hasNewEpisodes) {
            /* mark all episodes as no longer new */
            sendBackgroundMessage(18401);
        }

        // Passing null deactivates the current artwork and clears the app bar image.
        setArtwork(null);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(final Bundle instate)
    {
        super.onRestoreInstanceState(instate);
        // Saved values take precedence over the intent extras that onCreate read.
        podcastId = instate.getLong("PodcastId");
        podcastTitle = instate.getString("PodcastTitle");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // initLoader reuses an existing loader with this id, so calling it on every resume does
        // not restart the query.
        getLoaderManager().initLoader(597510399, null, this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        outstate.putLong("PodcastId", podcastId);
        outstate.putString("PodcastTitle", podcastTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_download_all:
                /* download all episodes */
                sendBackgroundMessage(18400);
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog(podcastId, podcastTitle);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean handleUiMessage(Message msg)
    {

        final Context context = getApplicationContext();

        switch (msg.what) {
            case 18400: {
                /* download all episodes that have no local file yet */
                Uri episodes = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);

                // Selects episodes with no Location, newest publication first, so the download
                // service receives them in that order.
                ArrayList<Long> ids = QueryIds.queryIds(context,
                        episodes,
                        "_id",
                        "Location IS NULL", null,
                        "PublicationDate DESC");

                // With nothing left to download no service call and no toast happen.
                if (ids != null && ids.size() > 0) {
                    int N = ids.size();
                    // The ids are copied into a primitive array because the intent extra is sent
                    // as long[].
                    long[] eids = new long[N];
                    for (int i = 0; i < N; i++)
                        eids[i] = ids.get(i);

                    Intent i = new Intent(context, PodcastUpdateService.class);
                    i.setAction("com.valreVel.podcast.download_episode");
                    i.putExtra("episode_ids", eids);
                    context.startService(i);

                    showPluralToast(R.string.downloading_x, R.plurals.Nepisodes, N);
                }
            }
            break;

            case 18401:
                /* mark all episodes as no longer new */
                ContentValues values = new ContentValues(1);
                values.put("IsNew", false);
                Uri episodesUri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
                // No selection is given, so IsNew is cleared on every episode of this podcast.
                context.getContentResolver().update(episodesUri, values, null, null);
                break;

            default:
                return super.handleUiMessage(msg);
        }

        return true;
    }

    public View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The FAB plays when subscribed and subscribes otherwise, matching the icon chosen by
            // updateFabIcon.
            if (subscribed) {
                playPodcast(podcastId);
            } else {
                subscribe(podcastId);
            }
        }
    };

    /**
     * The view gets the new drawable before the old artwork is deactivated, so it never shows an
     * inactive one; a non-null artwork also recolours the app bar from its bitmap.
     */
    public final void setArtwork(CachedArtwork artwork) {
        CachedArtwork oldArtwork = this.artwork;
        this.artwork = artwork;

        appBarImage.setImageDrawable(artwork);

        if (oldArtwork != null)
            oldArtwork.setActive(false);

        if (this.artwork != null) {
            Bitmap bm = this.artwork.getBitmap();
            // Samples the pixel 5 pixels in from the bottom-left corner of the bitmap as the
            // palette colour.
            applyPaletteColor(bm.getPixel(5, bm.getHeight() - 5));
        }
    }

    /**
     * The image background always takes the colour, but the toolbar scrims change only when
     * luminance is below 0.6; lighter colours leave the previous scrims in place.
     */
    public final void applyPaletteColor(int color) {
        appBarImage.setBackgroundColor(color);

        final double lum = androidx.core.graphics.ColorUtils.calculateLuminance(color);
        if (lum < 0.6) {
            collapsingToolbar.setContentScrimColor(color);
            collapsingToolbar.setStatusBarScrimColor(ColorUtils.darken(color));
        }
    }

    /**
     * Skips a null uri or the uri already shown; otherwise it shows the cached entry for level 1
     * if present, else shows the level 0 entry if cached and still requests level 1
     * asynchronously, replacing the image when it arrives.
     */
    public void loadArtwork(String artworkUri) {
        if (artworkUri == null)
            return;

        if (this.artwork != null && artworkUri.equals(this.artwork.getUri()))
            return;

        CachedArtwork artwork = ArtworkCache.getInstance().getCachedForUri(artworkUri, 1);
        if (artwork != null) {
            setArtwork(artwork);
            return;
        }
        artwork = ArtworkCache.getInstance().getCachedForUri(artworkUri, 0);
        if (artwork != null)
            setArtwork(artwork);

        ArtworkCache.getInstance().requestArtwork(artworkUri, 1,
            new ArtworkListener() {
                @Override
                public void onArtworkLoaded(CachedArtwork artwork) {
                        // A failed load keeps whatever artwork is currently shown.
                        if (artwork == null)
                            return;

                        setArtwork(artwork);
                }
            }
        );
    }

    public void updateFabIcon() {
        // Call this after any change to subscribed so the icon matches what the FAB click will do.
        appBarFab.setImageResource(subscribed ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_add_white_24dp);
    }
}
