/*
 * Lets the user browse radio listings as a stack of RadioListFragment pages and play the chosen
 * station. A browse item that is audio builds a RadioPlayQueue and plays it. Any other item pushes
 * a new list page onto the back stack through message 7192, sent after a 250 ms delay. When the
 * selected media route cannot carry live audio, the route is dropped first and playback is posted
 * as message 7193.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;

import unnamed.PermissionStore;

public class RadioActivity extends BasePlayerActivity
        implements RadioListFragment.BrowseItemListener, SearchView.OnQueryTextListener {
    /**
     * An item held back until permission request 4349 returns; it is then browsed once and
     * cleared.
     */
    public RadioTimeHelper.BrowseItem pendingItem;

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();

        // Once every pushed page has been popped, the title returns to the root Radio title.
        if (isBackStackEmpty()) {
            int resId = getTitleResId();
            if (resId != 0) {
                setTitle(resId);
            }
        }
    }

    @Override
    public int getBottomInset() {
        return R.id.nav_radio;
    }

    @Override
    public int getTitleResId() {
        return R.string.radio;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create fragment.
        Context context = this.getApplicationContext();
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            RadioListFragment fragment = new RadioListFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_container, fragment, "RadioFragment");
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 4349: {
                if (pendingItem != null) {
                    sendUiMessageWithObject(7192, pendingItem);
                    pendingItem = null;
                }
                break;
            }
        }
    }

    @Override
    public boolean handleUiMessage(Message message) {
        switch (message.what) {
            default: {
                return super.handleUiMessage(message);
            }
            case 7192: {
                RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem)message.obj;
                FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
                RadioListFragment fragment = new RadioListFragment();
                fragment.setBrowseArgs(item.URL, item.text);
                transaction.replace(R.id.main_container, fragment, null);
                transaction.addToBackStack(null);
                // A commit after the activity state is saved throws IllegalStateException; that
                // navigation is logged and dropped.
                try {
                    transaction.commit();
                }
                catch (IllegalStateException e) {
                    Log.e("RadioActivity", "commit error", e);
                }
                return true;
            }
            case 7193: {
                PlayQueue queue = (PlayQueue) message.obj;
                playQueue(queue, true);
                return true;
            }
        }
    }

    @Override
    public void onBrowseItemSelected(RadioTimeHelper.BrowseItem item) {
        if (item.isAudio()) {
            Context context = getApplicationContext();

            RadioTimeHelper.RadioPlayQueue playQueue = new RadioTimeHelper.RadioPlayQueue(item.guide_id);

            // check for cast
            boolean casting = false;
            MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute();
            ComponentName componentName = route.getProvider().getComponentName();
            // True when the route comes from the app's own PermissionStore provider.
            boolean switched = componentName.equals(new ComponentName(context, PermissionStore.class));
            String className = componentName.getClassName();
            // Both Cast provider service class names count as casting.
            boolean isCast1 = className.endsWith(".CastMediaRouteProviderService");
            boolean isCast2 = className.endsWith(".CastMediaRoute2ProviderService_Persistent");
            if (isCast1 || isCast2) {
                casting = true;
            }
            // A route that is not LIVE_AUDIO-capable, not the app's own and not Cast is released
            // first. Playback is paused if running, the route is unselected, and playback is
            // posted as message 7193 to run afterward.
            if (!route.supportsControlCategory("android.media.intent.category.LIVE_AUDIO") && !switched && !casting) {
                if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) transportControls.pause();
                mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                postMessage(7193, playQueue, false);
                Toast toast = Toast.makeText(this, R.string.casting_radio, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                playQueue(playQueue, true);
            }

            App.logEvent(context, "dt_radio_play");

        } else {
            // Non-audio items open their listing as a new page, sent through message 7192.
            this.sendUiMessageWithObjectDelayed(7192, item, 250);
        }
    }
}
