/*
 * Base fragment that persists and applies list sort options, holds a text filter, posts messages
 * to itself, starts playback of id lists and runs a dismissable upsell banner. Sort type and
 * reverse flag live in SettingsStore under the name from getSortPrefName(); the sort-by dialog and
 * the reverse menu item both write through saveSortPrefs, which reloads the stored values and
 * feeds them to applySort, which calls onSortChanged only on a real change. Messages go through
 * one static callback that resolves a weak reference to the fragment before calling
 * handleFragmentMessage. Sort type and filter also round-trip through the instance-state bundle.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AlertDialogFragment;
import unnamed.PremiumUtils;
import unnamed.SettingsStore;
import unnamed.ViewAnimUtils;

public abstract class BaseFragment extends Fragment {
    private static final String PREF_SORTING = "Sorting";

    /**
     * Sort code from 0 to 13, matching the order in sortTypeForMenuItem; sortReverse is the
     * reverse flag stored for that code.
     */
    public int sortType = 0;
    public boolean sortReverse = false;
    /**
     * Null means no filter; setFilter stores empty strings as null too.
     */
    public String filter = null;

    /**
     * The static messageCallback is set up when the class loads, before any instance exists, so
     * every handler here routes through it.
     */
    public Handler handler = new Handler(messageCallback);
    // Messages carry only a weak reference to the fragment, so a pending message does not keep it alive.
    public static Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            WeakReference<BaseFragment> ref;
            // Every message on this handler must carry a Pair of (weak reference, payload) or a
            // bare weak reference; msg.obj is rewritten to the payload, or null, before
            // handleFragmentMessage sees it.
            if (msg.obj instanceof Pair) {
                Pair<WeakReference<BaseFragment>, Object> pair = (Pair<WeakReference<BaseFragment>, Object>) msg.obj;
                ref = pair.first;
                msg.obj = pair.second;
            } else {
                ref = (WeakReference<BaseFragment>) msg.obj;
                msg.obj = null;
            }
            final BaseFragment fragment = ref.get();
            if (fragment != null) {
                // Exceptions from handleFragmentMessage are logged and swallowed, and the message then
                // counts as unhandled.
                try {
                    return fragment.handleFragmentMessage(msg);
                } catch (Exception e) {
                    Log.e("BaseFragment", "handleMessage error for what=" + msg.what, e);
                }
            }
            return false;
        }
    };

    /**
     * Default leaves every message unhandled; subclasses override it to act on msg.what and the
     * unwrapped msg.obj.
     */
    public boolean handleFragmentMessage(Message msg) {
        return false;
    }

    public void onSortChanged() {
    }

    public boolean supportsSort() {
        return true;
    }

    /**
     * Default null turns sorting off: getSortPrefName returns null, the sort menu items are hidden
     * and requirePrefName throws.
     */
    public String getPrefName(String defaultName) {
        return null;
    }

    public String getStringArg(String key) {
        Bundle args = getArguments();
        return (args != null) ? args.getString(key) : null;
    }

    public void postMessage(int msg) {
        postMessageWithDelay(msg, null, 0);
    }

    public void postMessageWithObject(int msg, Object obj) {
        postMessageWithDelay(msg, obj, 0);
    }

    public void postMessageDelayed(int msg, int delay) {
        postMessageWithDelay(msg, null, delay);
    }

    /**
     * Wraps the payload with a weak reference to this fragment, which is the form messageCallback
     * unpacks; a delay of zero or less sends at once.
     */
    public void postMessageWithDelay(int msg, Object obj, int delay) {
        Message message = handler.obtainMessage(msg);
        message.obj = new Pair<>(new WeakReference<>(this), obj);
        if (delay > 0) handler.sendMessageDelayed(message, delay);
        else handler.sendMessage(message);
    }

    /**
     * Shows the activity's item options menu rather than starting playback; does nothing when
     * getActivity() returns null.
     */
    public void playUri(Uri uri, long id, String title, View source, int flags) {
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) return;
        activity.showItemOptionsMenu(uri, id, title, flags);
    }

    /**
     * Any id not listed falls through to the title case and gives 0; checkSortMenuItem holds the
     * reverse of this mapping.
     */
    public static int sortTypeForMenuItem(int itemId) {
        switch (itemId) {
            default:
            case R.id.sort_title_menu_item:
                return 0;
            case R.id.sort_artist_menu_item:
                return 1;
            case R.id.sort_year_menu_item:
                return 2;
            case R.id.sort_duration_menu_item:
                return 3;
            case R.id.sort_rating_menu_item:
                return 4;
            case R.id.sort_play_count_menu_item:
                return 5;
            case R.id.sort_date_added_menu_item:
                return 6;
            case R.id.sort_album_count_menu_item:
                return 7;
            case R.id.sort_media_count_menu_item:
                return 8;
            case R.id.sort_track_number_menu_item:
                return 9;
            case R.id.sort_original_menu_item:
                return 10;
            case R.id.sort_date_menu_item:
                return 11;
            case R.id.sort_size_menu_item:
                return 12;
            case R.id.sort_filename_menu_item:
                return 13;
        }
    }

    /**
     * Shows the upsell only when all three premium checks pass and the last dismissal is more than
     * 28 days old.
     */
    public static boolean shouldShowUpsell(Context context) {
        if ((App.isClassicBuild) && (!PremiumUtils.hasTwistPass(context)) && (PremiumUtils.shouldShowFreeTrialPrompt(context))) {
            // 1000 * 60 * 60 * 24 * 28 = 2,419,200,000 ms, so a banner dismissed on day 0 comes
            // back after day 28.
            long ONE_MONTH = 1000L * 60L * 60L * 24L * 28L;
            long DEFAULT_VALUE = 1517875200000L; // Feb 6, 2018
            // Written by the upsell click listener in onViewCreated; a user who never dismissed it
            // gets DEFAULT_VALUE.
            long last = SettingsStore.getLong(context, "UpsellDismissed", DEFAULT_VALUE);

            long now = System.currentTimeMillis();
            if (now - last > ONE_MONTH) {
                return true;
            }
        }
        return false;
    }

    public static class SortOptions {
        public int sortType;
        public boolean reverseOrder;
    }

    /**
     * The clicked item is passed on as the resultCode of onActivityResult, which BaseFragment.onActivityResult treats as a
     * sort menu item id.
     */
    public static class SortByDialog extends AlertDialogFragment {

        @Override
        public void onItemClicked(int item) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), item, null);
        }
    }

    /**
     * Always returns true. onSortChanged fires only when the normalized value changes: going from
     * null to "" changes nothing, and "abc" to "abd" triggers a reload.
     */
    public boolean setFilter(final String filter) {
        String newValue = TextUtils.isEmpty(filter) ? null : filter;
        // The reference check handles null to null; equals covers two equal strings that are
        // different objects.
        if ((this.filter != newValue) && ((newValue == null) || (!newValue.equals(this.filter)))) {
            this.filter = newValue;
            onSortChanged();
        }
        return true;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Shuffle with more than one item starts at a random index and ignores pos; a one-item list
     * keeps pos. The cast requires the host activity to be a BasePlayerActivity.
     */
    public void playList(Class domain, List list, int pos, boolean shuffle) {
        if ((list == null) || (list.size() == 0)) return;
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        final ArrayPlayQueue queue = new ArrayPlayQueue(list,
                (shuffle && (list.size() > 1)) ? new Random().nextInt(list.size()) : pos, domain);
        if (shuffle) queue.setShuffleEnabled(true);
        activity.playQueue(queue, true);
    }

    /**
     * Boxes the ids into a List in the same order, so position indexes the same element in both.
     */
    public void playIds(Class domain, Long[] ids, int position, boolean shuffle) {
        if ((ids == null) || (ids.length == 0)) return;
        final List list = new ArrayList(ids.length);
        for (Long id : ids) {
            list.add(id);
        }
        playList(domain, list, position, shuffle);
    }

    public void playDomainIds(Long[] ids, int position, boolean shuffle) {
        playIds(NGMediaStore.Domain.class, ids, position, shuffle);

        // The toast is shown only when a shuffled queue of two or more ids was started, and it
        // reports the full id count.
        if (shuffle && (ids != null) && (ids.length > 1)) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            activity.showSongCountToast(R.string.shuffled_x, ids.length, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getActivity().getApplicationContext();
        final boolean hasSort = (getSortPrefName() != null);
        if (hasSort) {
            final SortOptions sortOptions = loadSortOptions(context);
            sortType = sortOptions.sortType;
            sortReverse = sortOptions.reverseOrder;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("Filter")) {
                filter = savedInstanceState.getString("Filter", null);
            }
            sortType = savedInstanceState.getInt("Sorting");
            sortReverse = savedInstanceState.getBoolean("SortReverseOrder");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filter != null) {
            outState.putString("Filter", filter);
        }
        outState.putInt("Sorting", sortType);
        outState.putBoolean("SortReverseOrder", sortReverse);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        final Context context = getActivity();
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        // request code of the sort-by dialog
        if (reqCode == 880898865) {
            final int sortType = sortTypeForMenuItem(resultCode);
            // Reverse is passed as null, so only the type is written; loadSortOptions then reads
            // the reverse flag saved for that type, and each sort type keeps its own direction.
            saveSortPrefs(appContext, sortType, null);
        } else {
            super.onActivityResult(reqCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) return super.onOptionsItemSelected(item);
        final Context appContext = activity.getApplicationContext();
        switch (item.getItemId()) {
            // Flips the checked state, stores the new flag under the current type's reverse key,
            // and applySort reloads the list.
            case R.id.sort_reverse_sort: {
                final SortOptions sortOptions = loadSortOptions(appContext);
                item.setChecked(sortOptions.reverseOrder = (!item.isChecked()));
                saveSortPrefs(appContext, sortOptions.sortType, sortOptions.reverseOrder);
                return true;
            }
            case R.id.sortby_menu_item: {
                final int sortMenuId = getSortMenuResId();
                // Subclasses that expose a sort pref must also override getSortMenuResId.
                if (sortMenuId == 0) throw new IllegalStateException("sortMenuResId = 0");
                // The PopupMenu is never shown; it only supplies a Menu to inflate the sort items
                // into so the dialog can copy them.
                final PopupMenu popup = new PopupMenu(appContext, null);
                final Menu sortByMenu = popup.getMenu();
                final MenuInflater inflater = new MenuInflater(appContext);
                inflater.inflate(sortMenuId, sortByMenu);
                checkSortMenuItem(sortByMenu);

                // build dialog
                final AlertDialogFragment dlg = new SortByDialog();
                dlg.setTitleId(R.string.sort_by_dot).setItemsFromMenu(sortByMenu)
                        .setTargetFragment(this, 880898865);

                dlg.show(activity.getSupportFragmentManager(), "SortByDialog");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final Context context = getActivity();
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final boolean hasSort = (getSortPrefName() != null);
        MenuItem item = menu.findItem(R.id.sortby_menu_item);
        if (item != null) {
            item.setVisible(hasSort);
        }
        item = menu.findItem(R.id.sort_reverse_sort);
        if (item != null) {
            item.setVisible(hasSort);
            if (hasSort) {
                final SortOptions sortOptions = loadSortOptions(appContext);
                item.setChecked(sortOptions.reverseOrder);
            }
        }
    }

    public int getDefaultSort() {
        return 0;
    }

    public final String getSortPrefName() {
        return getPrefName(PREF_SORTING);
    }

    public final String requirePrefName() {
        final String prefName = getSortPrefName();
        if (prefName == null)
            throw new UnsupportedOperationException("subclass must provide prefName");
        return prefName;
    }

    /**
     * For a pref name "Songs" and type 3 this gives "Songs-ReverseOrder-3", one reverse flag per
     * sort type.
     */
    public static String reverseKey(final String prefName, int sortType) {
        return prefName + "-ReverseOrder-" + sortType;
    }

    /**
     * Reads the type first, falling back to getDefaultSort(), then reads the reverse flag stored
     * under that type's key, default false.
     */
    public final SortOptions loadSortOptions(final Context context) {
        final String prefName = requirePrefName();
        final SortOptions res = new SortOptions();
        res.sortType = SettingsStore.getInt(context, prefName, getDefaultSort());
        res.reverseOrder = SettingsStore.getBoolean(context, reverseKey(prefName, res.sortType), false);
        return res;
    }

    /**
     * Null leaves a value unchanged; a reverse flag is written only together with a type. Returns
     * the stored state after reloading it, which is what applySort receives.
     */
    public final SortOptions saveSortPrefs(final Context context, final Integer sortType, final Boolean reverse) {
        final String prefName = requirePrefName();
        if (sortType != null) {
            SettingsStore.putInt(context, prefName, sortType);
        }
        if ((sortType != null) && (reverse != null)) {
            SettingsStore.putBoolean(context, reverseKey(prefName, sortType), reverse);
        }
        final SortOptions res = loadSortOptions(context);
        applySort(res.sortType, res.reverseOrder);
        return res;
    }

    public int getSortMenuResId() {
        return 0;
    }

    /**
     * Checks the menu item for the stored sort type; a stored type with no entry in the map is
     * logged and nothing is checked.
     */
    public void checkSortMenuItem(final Menu menu) {
        final Context context = getActivity();
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final LongSparseArray<Integer> itemMap = new LongSparseArray<>();
        itemMap.put(9L, R.id.sort_track_number_menu_item);
        itemMap.put(10L, R.id.sort_original_menu_item);
        itemMap.put(0L, R.id.sort_title_menu_item);
        itemMap.put(1L, R.id.sort_artist_menu_item);
        itemMap.put(2L, R.id.sort_year_menu_item);
        itemMap.put(3L, R.id.sort_duration_menu_item);
        itemMap.put(4L, R.id.sort_rating_menu_item);
        itemMap.put(5L, R.id.sort_play_count_menu_item);
        itemMap.put(6L, R.id.sort_date_added_menu_item);
        itemMap.put(7L, R.id.sort_album_count_menu_item);
        itemMap.put(8L, R.id.sort_media_count_menu_item);
        itemMap.put(11L, R.id.sort_date_menu_item);
        itemMap.put(12L, R.id.sort_size_menu_item);
        itemMap.put(13L, R.id.sort_filename_menu_item);
        final SortOptions sortOptions = loadSortOptions(appContext);
        final Integer itemId = itemMap.get(sortOptions.sortType);
        if (itemId == null) {
            Log.e("BaseFragment", "unknown sort value: " + sortOptions.sortType);
        } else {
            final MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setChecked(true);
            }
        }
    }

    /**
     * Calls onSortChanged only when type or direction differs from the current fields, so repeated
     * saves of the same options do not reload.
     */
    public void applySort(final int sortType, final boolean reverse) {
        if ((this.sortType != sortType) || (this.sortReverse != reverse)) {
            this.sortReverse = reverse;
            this.sortType = sortType;
            onSortChanged();
        }
    }

    /**
     * Uses containsKey so that a missing key gives default_ instead of false.
     */
    public boolean getBooleanArg(String key, boolean default_) {
        Bundle args = getArguments();
        if ((args != null) && args.containsKey(key)) {
            return args.getBoolean(key);
        }
        return default_;
    }

    public long getLongArg(String key, long default_) {
        Bundle args = getArguments();
        if (args != null) {
            return args.getLong(key, default_);
        }
        return default_;
    }

    /**
     * Null means the key is absent, so callers can tell it apart from a stored 0.
     */
    public Long getLongArgOrNull(String key) {
        Bundle args = getArguments();
        if ((args != null) && args.containsKey(key)) {
            return args.getLong(key);
        }
        return null;
    }

    /**
     * Creates the arguments bundle on first use and returns this so calls can be chained;
     * putLongArg and putStringArg work the same way.
     */
    public BaseFragment putBooleanArg(String key, boolean value) {
        Bundle args = getArguments();
        if (args == null) {
            setArguments((args = new Bundle()));
        }
        args.putBoolean(key, value);
        return this;
    }

    public BaseFragment putLongArg(String key, long value) {
        Bundle args = getArguments();
        if (args == null) {
            setArguments((args = new Bundle()));
        }
        args.putLong(key, value);
        return this;
    }

    public BaseFragment putStringArg(String key, String value) {
        Bundle args = getArguments();
        if (args == null) {
            setArguments((args = new Bundle()));
        }
        args.putString(key, value);
        return this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only layouts with an upsell view get the banner behaviour; the rest skip this block.
        final View upsell = view.findViewById(R.id.upsell);
        if (upsell != null) {
            if (SettingsUtils.isDarkTheme(upsell.getContext())) {
                upsell.setBackgroundColor(Color.parseColor("#10ffffff"));
            }
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The timestamp is written before the animation starts, so shouldShowUpsell
                    // starts its 28-day wait from this click for both buttons.
                    SettingsStore.putLong(v.getContext(), "UpsellDismissed", System.currentTimeMillis());
                    final boolean upgrade = (v.getId() == R.id.upgrade);
                    // Height is taken once at click time, so the collapse scales from a fixed
                    // start: with height 120 and interpolatedTime 0.5 the banner is 60 px high at
                    // alpha 0.5.
                    final int height = upsell.getHeight();
                    final Animation anim = new Animation() {
                        @Override
                        public void applyTransformation(final float interpolatedTime, final Transformation t) {
                            ViewAnimUtils.setHeight(upsell, height - (int) (height * interpolatedTime));
                            upsell.setAlpha(1.0f - interpolatedTime);
                        }
                    };
                    anim.setDuration(300L);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            ((ViewGroup) upsell.getParent()).removeView(upsell);
                            if (upgrade) {
                                final BaseActivity activity = (BaseActivity) getActivity();
                                if (activity != null) {
                                    activity.purchaseProduct(PremiumUtils.twistPassSkus[0], "subs");
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });
                    upsell.startAnimation(anim);
                }
            };
            View button = upsell.findViewById(R.id.upgrade);
            View dismiss = upsell.findViewById(R.id.dismiss);

            if (button != null) {
                button.setOnClickListener(listener);
            }
            if (dismiss != null) {
                dismiss.setOnClickListener(listener);
            }
        }
    }
}
