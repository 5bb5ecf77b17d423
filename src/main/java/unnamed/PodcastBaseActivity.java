/*
 * Base screen for podcast actions: it opens the per-podcast bottom-sheet menu and the confirmation
 * and credential dialogs, and starts PodcastUpdateService with action intents for subscribe,
 * unsubscribe, feed update and episode download. Play and mark-all-listened are posted as
 * background messages 12401 and 12400 with the podcast id as the object, and handleUiMessage
 * carries them out against the podcast's episodes content URI. While the screen is resumed, a
 * local broadcast receiver listens for auth-required broadcasts and opens the credentials dialog,
 * whose save button sends the typed username and password back to the service.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.PodcastEpisodesFragment;
import com.valreVel.cloudPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.util.ArrayList;

public abstract class PodcastBaseActivity extends BasePlayerActivity
        implements MenuBottomSheetDialog.OnMenuItemSelectedListener {

    /**
     * Registered in onResume and unregistered in onPause, so auth requests broadcast while the
     * screen is paused are not shown here; missing id extras arrive as -1.
     */
    public BroadcastReceiver authRequiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.valreVel.podcast.auth_required".equals(action)) {
                long podcastId = intent.getLongExtra("podcast_id", -1);
                long episodeId = intent.getLongExtra("episode_id", -1);
                String podcastTitle = intent.getStringExtra("podcast_title");
                String username = intent.getStringExtra("username");
                PodcastBaseActivity.this.onCredentialsRequested(podcastId, episodeId, podcastTitle, username);
            }
        }
    };

    public final void onCredentialsRequested(final long podcastId, final long episodeId, String podcastTitle, String username) {
        final FragmentManager fm = getSupportFragmentManager();
        final String tag = "CredentialsDialog";
        // Shows at most one credentials dialog: a second request while a dialog with this tag
        // exists is dropped, not queued.
        if (fm.findFragmentByTag(tag) != null) {
            Log.d("PodcastBaseActivity", "onCredentialsRequested: already displaying dialog");
            return;
        }

        AlertDialogFragment alert = new CredentialsDialog().withIds(podcastId, episodeId)
                .setCustomView(R.layout.dialog_credentials)
                .setPositiveTextId(R.string.save)
                .setTitle(podcastTitle);
        // An empty or null username gives the plain auth-required prompt; a non-empty one picks
        // the invalid-credentials message in red with the username prefilled.
        if (TextUtils.isEmpty(username)) {
            alert.setMessageId(R.string.podcast_auth_required);
        } else {
            alert.setMessageId(R.string.invalid_credentials);
            alert.setMessageColor(Color.RED);
            alert.setText(username);
        }

        alert.show(fm, tag);
    }

    /**
     * Posts message 12400; the database update itself runs in handleUiMessage.
     */
    public void markAllListened(long podcastId) {
        sendBackgroundMessageWithObject(12400, podcastId);
    }

    public void showPodcastMenu(long podcastId, String podcastTitle, int viewFlags) {
        Bundle params = new Bundle();
        // Title and id travel in the bundle so onMenuItemSelected can read them back from the
        // dialog.
        params.putString("title", podcastTitle);
        params.putLong("podcastId", podcastId);
        MenuBottomSheetDialog menu = MenuBottomSheetDialog.newListInstance(R.menu.podcast_option)
                .setIconId(R.drawable.ic_rss_feed_white_24dp)
                .setTitle(podcastTitle)
                .setBundle(params);
        // Bit 0x1000 keeps Remove and hides Unsubscribe, and without it the reverse;
        // mark-all-listened stays only when bit 0x2000 is set. E.g. flags 0x3000 keep Remove and
        // mark-all-listened, while 0 keeps Unsubscribe only of the three.
        if ((viewFlags & 0x1000) != 0) {
            menu.addRemovedItem(R.id.menu_remove);
        } else {
            menu.addRemovedItem(R.id.menu_unsubscribe);
        }
        if ((viewFlags & 0x2000) == 0) {
            menu.addRemovedItem(R.id.menu_mark_all_listened);
        }
        menu.show(getSupportFragmentManager(), "PodcastMenu");
    }

    /**
     * Posts message 12401; the queue is chosen and sent in handleUiMessage, not here.
     */
    public void playPodcast(long podcastId) {
        sendBackgroundMessageWithObject(12401, podcastId);
        App.logEvent(getApplicationContext(), "dt_podcast_play");
    }

    /**
     * Remove and unsubscribe both use UnsubscribeDialog, so confirming either sends the same
     * unsubscribe action; only the prompt and button text differ.
     */
    public void showRemoveDialog(final long podcastId, String podcastTitle) {
        UnsubscribeDialog.newInstance(podcastId)
                .setMessage(getString(R.string.podcast_remove_prompt, podcastTitle))
                .setNegativeTextId(R.string.cancel)
                .setPositiveTextId(R.string.remove)
                .show(getSupportFragmentManager(), "RemoveDialog");
    }

    /**
     * The service receives only the id here, while subscribeByUrl sends the same action with a URL
     * extra instead. The notification permission request follows the service start regardless of
     * how the subscription turns out.
     */
    public void subscribe(final long podcastId) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.valreVel.podcast.subscribe");
        intent.putExtra("podcast_id", podcastId);
        context.startService(intent);
        App.logEvent(context, "dt_podcast_subscribe");

        if (needsNotificationPermission()) {
            requestNotificationPermission();
        }
    }

    /**
     * Same flow as subscribe, but the service gets podcast_url and no podcast_id.
     */
    public void subscribeByUrl(String podcastUrl) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.valreVel.podcast.subscribe");
        intent.putExtra("podcast_url", podcastUrl);
        context.startService(intent);
        App.logEvent(context, "dt_podcast_subscribe");

        if (needsNotificationPermission()) {
            requestNotificationPermission();
        }
    }

    public void showUnsubscribeDialog(final long podcastId, String podcastTitle) {
        UnsubscribeDialog.newInstance(podcastId)
                .setMessage(getString(R.string.podcast_unsubscribe_prompt, podcastTitle))
                .setNegativeTextId(R.string.cancel)
                .setPositiveTextId(R.string.unsubscribe)
                .show(getSupportFragmentManager(), "UnsubscribeDialog");
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, keeping one registration per
        // resumed period.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(authRequiredReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getApplicationContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valreVel.podcast.auth_required");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(authRequiredReceiver, intentFilter);
    }

    @Override
    public boolean handleUiMessage(Message msg) {
        final Context context = getApplicationContext();
        int messageID = msg.what;
        switch (messageID) {
            // Picks episodes in three widening passes, all in the podcast's saved sort order:
            // unlistened episodes that have a location, then any unlistened, then all. E.g. if
            // every episode is listened, the first two passes return nothing and the whole podcast
            // is queued.
            case 12401: {
                final Long podcastId = (Long) msg.obj;
                final String orderBy = PodcastEpisodesFragment.loadSortOrder(context, podcastId);
                final Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
                String where = "(Location IS NOT NULL) AND (Unlistened=1)";
                ArrayList<? extends Long> ids = QueryIds.query(context, uri, "_id", where, null, orderBy);
                // A null result is treated like an empty one and moves on to the next pass.
                if (ids == null || ids.size() == 0) {
                    where = "Unlistened=1";
                    ids = QueryIds.query(context, uri, "_id", where, null, orderBy);
                    if (ids == null || ids.size() == 0) {
                        where = null;
                        ids = QueryIds.query(context, uri, "_id", where, null, orderBy);
                    }
                }
                // If all three passes are empty, nothing is sent and the message still counts as
                // handled.
                if (ids != null && ids.size() > 0) {
                    boolean isPlaying = true;
                    sendQueueUpdate(ArrayPlayQueue.createWith(ids, NGPodcastStore.Domain.class), isPlaying);
                }
                break;
            }
            // The update has no selection, so both positions become Long.MAX_VALUE for all rows
            // under the podcast's episodes URI.
            case 12400: {
                final Long podcastId = (Long) msg.obj;
                final ContentValues v = new ContentValues(2);
                v.put("LastPlayPosition", Long.MAX_VALUE);
                v.put("FurthestPlayPosition", Long.MAX_VALUE);
                final Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
                context.getContentResolver().update(uri, v, null, null);
                break;
            }
            // Other message ids go to the superclass; the ids handled here return true.
            default: {
                return super.handleUiMessage(msg);
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuBottomSheetDialog dialog, MenuItem item) {
        // Only menus inflated from podcast_option are handled here; others pass to the superclass.
        if (dialog.getMenuResId() != R.menu.podcast_option) {
            return super.onMenuItemSelected(dialog, item);
        }

        BaseBundle extras = dialog.getBundle();
        String podcastTitle = extras.getString("title");
        // Reads back the title and id stored by showPodcastMenu; an unmatched item is still
        // reported as handled.
        long podcastId = extras.getLong("podcastId");
        int itemId = item.getItemId();
        if (itemId == R.id.menu_remove) {
            showRemoveDialog(podcastId, podcastTitle);
        } else if (itemId == R.id.menu_unsubscribe) {
            showUnsubscribeDialog(podcastId, podcastTitle);
        } else if (itemId == R.id.menu_mark_all_listened) {
            markAllListened(podcastId);
        }

        return true;
    }

    /**
     * Confirmation dialog that, on the positive button, asks PodcastUpdateService to unsubscribe
     * the stored podcast id.
     */
    public static class UnsubscribeDialog extends AlertDialogFragment {

        public static UnsubscribeDialog newInstance(long podcastId) {
            UnsubscribeDialog dialog = new UnsubscribeDialog();
            dialog.putLong("PodcastId", podcastId);
            return dialog;
        }

        @Override
        public void onPositiveClicked() {
            final Context context = getActivity();
            // Returns without action when getActivity() yields null.
            if (context == null) {
                return;
            }
            Context applicationContext = context.getApplicationContext();
            Intent intent = new Intent(applicationContext, PodcastUpdateService.class);
            intent.setAction("com.valreVel.podcast.unsubscribe");
            // Yields -1 only if the id was never stored; newInstance always stores it.
            intent.putExtra("podcast_id", getLong("PodcastId", -1));
            applicationContext.startService(intent);
        }
    }

    /**
     * Collects a username and password and sends them with the podcast id to PodcastUpdateService;
     * whether an episode id was stored decides between downloading that episode and updating the
     * feed.
     */
    public static class CredentialsDialog extends AlertDialogFragment {

        public CredentialsDialog withIds(long podcastId, long episodeId) {
            putLong("PodcastId", podcastId);
            // -1 means no episode, so nothing is stored, and onPositiveClicked reads the absence
            // back as -1.
            if (episodeId != -1) {
                putLong("EpisodeId", episodeId);
            }
            return this;
        }

        @Override
        public void onPositiveClicked() {
            final Context context = getActivity();
            if (context == null) {
                // A dialog no longer attached to an activity ignores the click.
                return;
            }
            Context applicationContext = context.getApplicationContext();
            long podcastId = getLong("PodcastId", -1);
            long episodeId = getLong("EpisodeId", -1);
            Intent intent = new Intent(applicationContext, PodcastUpdateService.class);
            intent.putExtra("podcast_id", podcastId);
            intent.putExtra("username", getEditTextValue(R.id.username));
            intent.putExtra("password", getEditTextValue(R.id.password));
            // E.g. an auth broadcast with episode_id 42 leads to download_episode for 42, while
            // one without an episode leads to update_feed.
            if (episodeId != -1) {
                intent.setAction("com.valreVel.podcast.download_episode");
                intent.putExtra("episode_id", episodeId);
            } else {
                intent.setAction("com.valreVel.podcast.update_feed");
            }
            applicationContext.startService(intent);
        }
    }
}
