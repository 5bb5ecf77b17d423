/*
 * Keeps a playback queue as a list of item ids, each position tied to a source provider through a
 * run map, with an optional shuffle order, and shows it in a RecyclerView. Positions passed in and
 * returned are play positions; when shuffle is on, mShuffleIndex maps each play position to the
 * natural index used by mItemIds, mItemCache and the domain map. Item metadata is loaded lazily
 * through per-domain providers built by reflection and cached by natural index. Inserts, moves and
 * removals run under mLock and then notify weakly held adapters. QueueAdapter binds rows from the
 * cache and, on a miss, loads the item on a background thread before rebinding on the main thread.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import unnamed.ColorUtils;
import unnamed.CursorUtils;
import unnamed.BaseItemProvider;
import unnamed.DragStartListener;
import unnamed.DraggableHolder;
import unnamed.MediaItem;

public class ArrayPlayQueue extends PlayQueue {
    private static final long serialVersionUID = 0L;

    /**
     * Carries what extractItem takes out of the queue: the id, the domain it was mapped to and any
     * cached MediaItem, so moveItem can reinsert it without reloading.
     */
    public static class RemovedItem {
        public Object itemId;
        public String domainName;
        public MediaItem cachedItem;

        public RemovedItem(Object itemId, String domainName, MediaItem cachedItem) {
            super();
            this.itemId = itemId;
            this.domainName = domainName;
            this.cachedItem = cachedItem;
        }
    }

    /**
     * Returns the value of the greatest key not above key, or null when key is below every key or
     * the map is empty; this is how a position finds its domain run, e.g. with {0:A, 5:B}, key 7
     * gives B and key 4 gives A.
     */
    public static Object floorValue(TreeMap m, Object key) {
        Map.Entry k = m.floorEntry(key);
        return k == null ? null : k.getValue();
    }

    /**
     * Removes the ids listed in a media-deleted broadcast; a missing or empty MediaIds extra is
     * ignored. It is registered in setEventListener.
     */
    public class MediaDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valreVel.action.MEDIA_DELETED".equals(action)) {
                long deletedMediaIds[] = intent.getLongArrayExtra("MediaIds");
                if (deletedMediaIds != null && deletedMediaIds.length > 0) {
                    removeMediaIds(deletedMediaIds);
                }
            }
        }
    }

    /**
     * Item ids in natural (insertion) order; the queue's size is the size of this list.
     */
    private ArrayList<Object> mItemIds = null;
    /**
     * Natural index to loaded MediaItem. Entries appear when getItem loads them and must be
     * shifted whenever ids are inserted or removed.
     */
    private HashMap<Integer, MediaItem> mItemCache = null;
    /**
     * Null when shuffle is off; otherwise slot i holds the natural index of the item played i-th,
     * one slot per id.
     */
    private int[] mShuffleIndex = null;
    /**
     * Play position of the current item, counted in shuffle order when mShuffleIndex is set.
     */
    private int mCurrentPos = 0;
    /**
     * Provider instances created on demand, keyed by domain class name.
     */
    private HashMap<String, BaseItemProvider> mDomainMap = null;
    /**
     * Run map from the natural index where a run of same-domain items starts to that domain's
     * class name, read with floorValue; lookups that find no entry at or below a position throw or
     * log a missing mapping.
     */
    private TreeMap<Integer, String> mItemDomainMap = null;
    /**
     * Receiver and handlers are created when an event listener is set and dropped when it is
     * cleared; see setEventListener.
     */
    private BroadcastReceiver mIntentReceiver = null;
    private HandlerThread mHandlerThread = null;
    private Handler mBackHandler = null;
    private Handler mMainHandler = null;
    private RecyclerView.Adapter mAdapter = null;

    /**
     * Adapters are held weakly so a discarded adapter need not unregister; cleared references are
     * pruned while notifying.
     */
    private ArrayList<WeakReference<RecyclerView.Adapter>> mObservers = null;

    /**
     * Goes through appendItems so the domain map gets its first entry at 0.
     */
    public static ArrayPlayQueue createWith(Collection items, Class domainType)
    {
        ArrayPlayQueue q = new ArrayPlayQueue();
        q.appendItems(items, domainType);
        return q;
    }

    public ArrayPlayQueue()
    {
        super();
        initCollections();
    }

    /**
     * Maps the whole list to one domain with a single entry at 0; startPos is stored without a
     * range check.
     */
    public ArrayPlayQueue(Collection items, int startPos, Class domainType)
    {
        this();
        mItemIds.addAll(items);
        mItemDomainMap.put(0, domainType.getName());
        mCurrentPos = startPos;
    }

    /**
     * Prefills the cache so beanItems, in the same order as items, cover positions 0, 1, 2 and so
     * on without loading.
     */
    public ArrayPlayQueue(Collection items, Collection beanItems, int startPos, Class domainType)
    {
        this(items, startPos, domainType);

        int pos = 0;
        for (MediaItem beanItem : (Collection<MediaItem>) beanItems)
            mItemCache.put(pos++, beanItem);
    }

    /**
     * Deserialization does not run this class's constructors, so the containers are rebuilt first.
     * Reads what writeObject writes: current position, item count and ids, mapping count and
     * (position, class name) pairs, then the shuffle array. That array is read only when
     * isShuffleEnabled() is true, so the superclass flag must match whether it was written.
     * Providers, cache, receiver and handlers start empty.
     */
    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        initCollections();
        mCurrentPos = ois.readInt();
        int numItems = ois.readInt();
        for (int i = 0; i < numItems; i++)
            mItemIds.add(ois.readObject());

        int numMappings = ois.readInt();
        for (int i = 0; i < numMappings; i++) {
            int pos = ois.readInt();
            String cname = ois.readUTF();
            mItemDomainMap.put(pos, cname);
        }

        if (isShuffleEnabled()) {
            int n = ois.readInt();
            mShuffleIndex = new int[n];
            for (int i = 0; i < n; i++)
                mShuffleIndex[i] = ois.readInt();
        }
    }

    /**
     * Writes under mLock so ids, mappings and shuffle array form one consistent snapshot; cached
     * items, providers and handlers are not written.
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException
    {
        synchronized (mLock) {

            oos.writeInt(mCurrentPos);

            int numItems = size();
            oos.writeInt(numItems);
            for (int i = 0; i < numItems; i++)
                oos.writeObject(mItemIds.get(i));

            Set<Map.Entry<Integer, String>> mappings = mItemDomainMap.entrySet();
            oos.writeInt(mappings.size());
            for (Map.Entry<Integer, String> e : mappings) {
                oos.writeInt(e.getKey());
                oos.writeUTF(e.getValue());
            }
            if (mShuffleIndex != null) {
                int n = mShuffleIndex.length;
                oos.writeInt(n);
                for (int i = 0; i < n; i++)
                    oos.writeInt(mShuffleIndex[i]);
            }
        }
    }

    @Override
    public boolean canShuffle() {
        return true;
    }

    /**
     * pos may range from 0 to size() inclusive. Inserting at the end, or into an empty queue,
     * takes the append path, which also creates the first domain entry.
     */
    public void insertAt(final int pos, final Collection items, Class domainClass)
    {
        synchronized (mLock) {
            final int length = size();
            if (pos < 0 || pos > length)
                throw new ArrayIndexOutOfBoundsException(pos);
            if (length == 0 || pos == length)
                appendItems(items, domainClass);
            else {
                insertItemsWithDomain(pos, items, domainClass.getName());
                notifyDataChanged();
                notifyStopped();
            }
        }
    }

    /**
     * Appends under one domain. A new domain entry is added at the old size only when the last run
     * has a different domain, so repeated appends of one domain keep a single run. With shuffle
     * on, the new items get identity slots at the end, so they play after the shuffled part in
     * their own order.
     */
    public void appendItems(final Collection items, Class domainClass)
    {
        synchronized (mLock) {
            int currSize = size();
            int addedSize = items.size();
            String domainName = (String) floorValue(mItemDomainMap, currSize);
            mItemIds.addAll(items);
            if (domainName == null || !domainName.equals(domainClass.getName()))
                mItemDomainMap.put(currSize, domainClass.getName());
            if (mShuffleIndex != null) {
                int newIndex[] = new int[size()];
                for (int i = 0; i < mShuffleIndex.length; i++)
                    newIndex[i] = mShuffleIndex[i];
                for (int i = currSize; i < currSize + addedSize; i++)
                    newIndex[i] = i;
                mShuffleIndex = newIndex;
            }
            notifyDataChanged();
            notifyStopped();

        }
    }

    /**
     * Inserts items at natural index pos under domainName, keeping the domain map, cache and
     * shuffle array aligned. The run covering pos must exist, or IllegalStateException is thrown
     * before anything changes.
     */
    public final void insertItemsWithDomain(final int pos, final Collection items, final String domainName)
    {
        synchronized (mLock) {
            String tailDomain = (String) floorValue(mItemDomainMap, pos);
            if (tailDomain == null) throw new IllegalStateException("missing mapping");
            int itemsInserted = items.size();
            mItemIds.addAll(pos, items);

            // Keeps every entry up to and including pos; if the new domain differs, the inserted
            // block gets its own run and the interrupted run resumes after it. Example: {0:A,
            // 5:B}, inserting 2 items of B at 3 gives {0:A, 3:B, 5:A}, and the old 5:B then shifts
            // to 7:B.
            TreeMap<Integer, String> replaceMap = new TreeMap<Integer, String>(mItemDomainMap.headMap(pos, true));
            if (!tailDomain.equals(domainName)) {
                replaceMap.put(pos, domainName);
                replaceMap.put(pos+itemsInserted, tailDomain);
            }
            // Entries after pos move up by the inserted count; they are read from the old map,
            // which is replaced only afterwards.
            Map.Entry<Integer,String> next = mItemDomainMap.higherEntry(pos);
            while (next != null) {
                int key = next.getKey();
                replaceMap.put(key+itemsInserted, next.getValue());
                next = mItemDomainMap.higherEntry(key);
            }
            mItemDomainMap = replaceMap;
            // Walks down from the end so each cached entry moves before its old slot is reused; a
            // slot whose source had nothing cached is cleared.
            for (int i = size()-1; i >= pos+itemsInserted; i--) {
                if (mItemCache.containsKey(i-itemsInserted))
                    mItemCache.put(i, mItemCache.remove(i-itemsInserted));
                else
                    mItemCache.remove(i);
            }
            // Natural indices at or above pos grow by the count, and slots at or after pos shift
            // right; the new natural indices then fill slots pos to pos+n-1. E.g. [2,0,1] with one
            // item at pos 1 gives [3,1,0,2].
            if (mShuffleIndex != null) {
                int newIndex[] = new int[size()];
                for (int i = 0; i < mShuffleIndex.length; i++) {
                    int offset = mShuffleIndex[i] >= pos ? itemsInserted : 0;
                    if (i < pos)
                        newIndex[i] = mShuffleIndex[i] + offset;
                    else
                        newIndex[i+itemsInserted] = mShuffleIndex[i] + offset;
                }
                for (int i = pos; i < pos+itemsInserted; i++)
                    newIndex[i] = i;
                mShuffleIndex = newIndex;
            }
        }
    }

    /**
     * Inserts right after the current play position, or at 0 for an empty queue.
     */
    public void insertAfterCurrent(final Collection items, Class domainClass)
    {
        synchronized (mLock) {
            int pos = size() == 0 ? 0 : mCurrentPos+1;
            insertAt(pos, items, domainClass);
        }
    }

    /**
     * Ignores an adapter that is already registered; the list is created on first use.
     */
    public final void registerObserver(RecyclerView.Adapter listener)
    {
        if (mObservers == null)
            mObservers = new ArrayList<WeakReference<RecyclerView.Adapter>>();
        else {
            for (WeakReference<RecyclerView.Adapter> o : mObservers) {
                if (o.get() == listener)
                    return;
            }
        }
        mObservers.add(new WeakReference<RecyclerView.Adapter>(listener));
    }

    /**
     * Removes the first reference to listener and returns at once, so the for-each iterator is
     * never advanced over the changed list.
     */
    public final void unregisterObserver(RecyclerView.Adapter listener)
    {
        if (mObservers == null)
            return;
        for (WeakReference<RecyclerView.Adapter> rr : mObservers) {
            if (rr.get() == listener) {
                mObservers.remove(rr);
                return;
            }
        }
    }

    /**
     * Uses an explicit iterator so references cleared by the garbage collector can be removed
     * during the walk.
     */
    public final void notifyDataChanged()
    {
        if (mObservers == null)
            return;
        Iterator<WeakReference<RecyclerView.Adapter>> it = mObservers.iterator();
        while (it.hasNext()) {
            RecyclerView.Adapter adapter = it.next().get();
            if (adapter == null)
                it.remove();
            else
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pruning walk as notifyDataChanged, but passes the move so adapters can animate a single
     * row.
     */
    public final void notifyItemMoved(int from, int to)
    {
        if (mObservers == null)
            return;
        Iterator<WeakReference<RecyclerView.Adapter>> it = mObservers.iterator();
        while (it.hasNext()) {
            RecyclerView.Adapter adapter = it.next().get();
            if (adapter == null)
                it.remove();
            else
                adapter.notifyItemMoved(from, to);
        }
    }


    @Override
    public boolean canSeek() {
        return true;
    }

    /**
     * Returns only what is already cached for play position i, after mapping it through the
     * shuffle array, and never loads; QueueAdapter relies on this for quick binding on the UI
     * thread.
     */
    public MediaItem getCachedItem(int i) {
        synchronized (mLock) {
            int ii = 0;
            if (i < 0 || i >= size())
                throw new ArrayIndexOutOfBoundsException(i);
            if (mShuffleIndex != null)
                ii = mShuffleIndex[i];
            else
                ii = i;
            return mItemCache.get(ii);
        }
    }

    public int getCurrentPos() {
        synchronized (mLock) { return mCurrentPos; }
    }

    /**
     * Maps play position i to its natural index, returns the cached item or asks that index's
     * domain provider to load it by id, and caches a non-null result. Returns null when no
     * provider is available or the provider returns nothing. setContext must be called first
     * because providers are built with mContext.
     */
    public MediaItem getItem(int i) {
        synchronized (mLock) {
            int ii;
            if (mContext == null)
                throw new IllegalStateException("setContext must be called before getItem");
            if (i < 0 || i >= size())
                throw new ArrayIndexOutOfBoundsException(i);
            if (mShuffleIndex != null)
                ii = mShuffleIndex[i];
            else
                ii = i;
            MediaItem bean = mItemCache.get(ii);
            if (bean == null) {
                BaseItemProvider provider = getMediaDomain(ii);
                if (provider != null) {
                    bean = provider.getItem(mItemIds.get(ii));
                    if (bean != null)
                        mItemCache.put(ii, bean);
                }
            }
            return bean;
        }
    }

    /**
     * Id at play position i, read under the lock and returned after releasing it.
     */
    public final Object getItemId(int i) {
        Object item;
        synchronized (mLock) {
            if (i < 0 || i >= size())
                throw new ArrayIndexOutOfBoundsException(i);
            item = mItemIds.get(mShuffleIndex != null ? mShuffleIndex[i] : i);
        }
        return item;
    }

    /**
     * Collects ids whose domain matches domainType, in play order.
     */
    public Object[] getItemIdsForDomain(Class domainType) {
        String domainName = domainType.getName();
        ArrayList<Object> items = new ArrayList<Object>();
        synchronized (mLock) {
            for (int i = 0; i < size(); i++) {
                int ii = mShuffleIndex != null ? mShuffleIndex[i] : i;
                String mapDomainName = (String) floorValue(mItemDomainMap, ii);
                if (mapDomainName == null)
                    throw new IllegalStateException("missing mapping");
                if (mapDomainName.equals(domainName)) {
                    items.add(mItemIds.get(ii));
                }
            }
        }
        return items.toArray(new Object[items.size()]);
    }

    /**
     * pos is a natural index. The first lookup of a domain builds its provider by reflection,
     * passing mContext to the constructor at index 0 of getConstructors(), and keeps it in
     * mDomainMap. On failure it logs, reports to Crashlytics and returns null without caching, so
     * the next call tries again.
     */
    public final BaseItemProvider getMediaDomain(int pos) {
        String domainName;
        synchronized (mLock) {
            domainName = (String) floorValue(mItemDomainMap, pos);
            if (domainName != null) {
                BaseItemProvider provider = mDomainMap.get(domainName);
                if (provider == null) {
                    try {
                        provider = (BaseItemProvider) Class.forName(domainName).getConstructors()[0].newInstance(mContext);
                        if (provider == null) {
                            Log.e("ArrayPlayQueue", "getMediaDomain: newInstance failed");
                        } else {
                            mDomainMap.put(domainName, provider);
                        }
                    } catch (Exception e) {
                        // Reporting is wrapped so a failure inside Crashlytics cannot escape this
                        // handler.
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception e2) {
                        }
                        Log.e("ArrayPlayQueue", "error loading MediaDomain class: " + domainName, e);
                    }
                }
                return provider;
            } else
                Log.e("ArrayPlayQueue", "getMediaDomain: error getting mapped value for pos=" + pos);
        }
        return null;
    }

    /**
     * Loads the current item and up to two neighbours on each side through getItem, so nearby
     * entries are cached, and returns only the current one. E.g. with mCurrentPos 0 and 10 items,
     * positions -2 and -1 are skipped and 0, 1, 2 are loaded. Returns null on an empty queue.
     */
    @Override
    public MediaItem getCurrentItem() {
        MediaItem item = null;
        synchronized (mLock) {
            for (int i = mCurrentPos - 2; i < Math.min(mCurrentPos + 3, size()); i++) {
                if (i < 0) continue;
                MediaItem bean = getItem(i);
                if (i == mCurrentPos)
                    item = bean;
            }
        }
        return item;
    }

    /**
     * Next item in play order, or null at the end; repeat mode is not consulted here.
     */
    @Override
    public MediaItem getNextItem() {
        synchronized (mLock) {
            return (mCurrentPos + 1) < size() ? getItem(mCurrentPos+1) : null;
        }
    }

    /**
     * Replaces all four containers with empty ones; the shuffle array, observers and current
     * position are left as they are.
     */
    public final void initCollections() {
        mItemIds = new ArrayList<Object>();
        mDomainMap = new HashMap<String, BaseItemProvider>();
        mItemDomainMap = new TreeMap<Integer, String>();
        mItemCache = new HashMap<Integer, MediaItem>();
    }

    /**
     * from and to are play positions and must both be in range. The item is pulled out with its
     * domain and cache entry and reinserted at to, then the current position follows: a moved
     * current item stays current, and an item crossing it shifts it by one. E.g. current 3, moving
     * 5 to 2 makes it 4; moving 1 to 4 makes it 2.
     */
    public void moveItem(final int from, final int to) {
        if (from == to) return;
        synchronized (mLock) {
            int length = size();
            if (from < 0 || from >= length)
                throw new ArrayIndexOutOfBoundsException(from);
            if (to < 0 || to >= length)
                throw new ArrayIndexOutOfBoundsException(to);
            RemovedItem ri = extractItem(from);
            insertItemsWithDomain(to, Arrays.asList(ri.itemId), ri.domainName);
            // Puts the extracted cache entry back at its new slot so the item need not be
            // reloaded.
            if (ri.cachedItem != null)
                mItemCache.put(to, ri.cachedItem);
            if (from == mCurrentPos)
                mCurrentPos = to;
            else if (from > mCurrentPos && to <= mCurrentPos)
                mCurrentPos++;
            else if (from < mCurrentPos && to >= mCurrentPos)
                mCurrentPos--;
            notifyItemMoved(from, to);
            notifyStopped();
        }
    }

    /**
     * pos is a play position. When the current item is removed, the current position stays on its
     * slot, which now holds the next item, or steps back if the last item was removed; an emptied
     * queue reports completion instead. Removing an item before the current one shifts it down by
     * one.
     */
    public void removeItem(int pos) {
        synchronized (mLock) {
            if (pos < 0 || pos >= size())
                throw new ArrayIndexOutOfBoundsException(pos);
            boolean stopCurrent = (mCurrentPos == pos);
            extractItem(pos);
            if (stopCurrent) {
                final int length = size();
                if (length == 0) {
                    notifyCompleted();
                } else {
                    if (mCurrentPos == length)
                        mCurrentPos -= 1;
                    notifyStateChanged(4, false);
                }
            } else {
                if (pos < mCurrentPos)
                    mCurrentPos--;
            }
            notifyDataChanged();
            notifyStopped();
        }
    }

    /**
     * Removes play position pos and returns what it held. With shuffle on, pos is first mapped to
     * its natural index, that slot is dropped and higher natural indices are lowered by one, e.g.
     * [1,2,0] removing slot 0 gives [1,0].
     */
    public final RemovedItem extractItem(int pos) {
        synchronized (mLock) {
            Object item;
            if (mShuffleIndex != null) {
                int index = mShuffleIndex[pos];
                int newIndex[] = new int[mShuffleIndex.length-1];
                for (int i = 0, j = 0; i < mShuffleIndex.length; i++) {
                    if (i != pos) {
                        newIndex[j++] = mShuffleIndex[i] <= index ? mShuffleIndex[i] : mShuffleIndex[i]-1;
                    }
                }
                mShuffleIndex = newIndex;
                pos = index;
            }
            // Entries before pos are kept. An entry at pos is kept only when the next item still
            // belongs to that run, since that item moves into pos; later entries move down by one.
            // E.g. {0:A, 3:B, 4:A} removing 3 gives {0:A, 3:A}.
            TreeMap<Integer, String> replaceMap;
            if (pos > 0)
                replaceMap = new TreeMap<Integer, String>(mItemDomainMap.headMap(pos, false));
            else
                replaceMap = new TreeMap<Integer, String>();
            if (pos+1 < size()) {
                String domainTail = mItemDomainMap.get(pos);
                if (domainTail != null && domainTail.equals((String)floorValue(mItemDomainMap, pos+1)))
                    replaceMap.put(pos, domainTail);
            }
            Map.Entry<Integer,String> next = mItemDomainMap.higherEntry(pos);
            while (next != null) {
                int key = next.getKey();
                replaceMap.put(key-1, next.getValue());
                next = mItemDomainMap.higherEntry(key);
            }
            // Read from the old map, before it is replaced, to report the removed item's domain.
            String domainName = (String) floorValue(mItemDomainMap, pos);
            if (domainName == null)
                throw new IllegalStateException("missing mapping");
            mItemDomainMap = replaceMap;
            item = mItemIds.remove(pos);
            if (item == null)
                throw new IllegalStateException("null itemId");
            // Takes out the removed item's cache entry and shifts later ones down, clearing slots
            // whose successor was not cached.
            MediaItem cachedItem = mItemCache.remove(pos);
            for (int i = pos; i < size(); i++) {
                if (mItemCache.containsKey(i+1))
                    mItemCache.put(i, mItemCache.remove(i+1));
                else mItemCache.remove(i);
            }
            return new RemovedItem(item, domainName, cachedItem);
        }
    }

    /**
     * Removes each media-store item whose id is in ids. The scan runs over natural indices; each
     * match is mapped back to its play position for removeItem, and j steps back because removal
     * shifts the next item into slot j. Ids are compared as Long, so only ids stored as Long can
     * match.
     */
    public final void removeMediaIds(long[] ids) {
        String domainNameMusicURI = NGMediaStore.Domain.class.getName();
        synchronized (mLock) {
            for (int i = 0; i < ids.length; i++) {
                Long id = ids[i];
                for (int j = 0; j < mItemIds.size(); j++) {
                    if (id.equals(mItemIds.get(j)) && domainNameMusicURI.equals(floorValue(mItemDomainMap, j))) {
                        int k = j;
                        if (mShuffleIndex != null) {
                            for (int s = 0; s < mShuffleIndex.length; s++) {
                                if (mShuffleIndex[s] == j) {
                                    k = s;
                                    break;
                                }
                            }
                        }
                        removeItem(k);
                        j--;
                    }
                }
            }
        }
    }

    @Override
    public boolean canSkipNext() {
        return true;
    }

    @Override
    public boolean canSkipPrevious() {
        return true;
    }

    /**
     * Steps back one play position unless already at the first; there is no wrap-around.
     */
    @Override
    public boolean skipPrevious() {
        synchronized (mLock) {
            if (mCurrentPos <= 0)
                return false;
            mCurrentPos--;
            notifyStateChanged(1, true);
            notifyDataChanged();
        }
        return true;
    }

    /**
     * Makes pos current and reports a step back of one as reason 1, a step forward of one as 2 and
     * any other jump as 5; returns false without notifying when pos is already current.
     */
    public boolean jumpTo(int pos) {
        synchronized (mLock) {
            if (pos < 0 || pos >= size())
                throw new ArrayIndexOutOfBoundsException(pos);
            if (pos != mCurrentPos) {
                int reason = pos == mCurrentPos-1 ? 1 : (pos == mCurrentPos+1 ? 2 : 5);
                mCurrentPos = pos;
                notifyStateChanged(reason, true);
                notifyDataChanged();
                return true;
            }
        }
        return false;
    }

    public int size() {
        synchronized (mLock) {
            return mItemIds.size();
        }
    }

    /**
     * Advances one play position. At the end with repeat-all it wraps to 0 and draws a new shuffle
     * order if shuffle is on; otherwise it returns false, signalling end of queue only when manual
     * is true. Listeners receive !manual as the second argument.
     */
    @Override
    public boolean updateState(int reason, boolean manual) {
        Log.d("ArrayPlayQueue", "next advancing=" + manual);
        synchronized (mLock) {
            if (mCurrentPos < size()-1) {
                mCurrentPos += 1;
                notifyStateChanged(reason, !manual);
                notifyDataChanged();
            } else if (getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ALL) {
                mCurrentPos = 0;
                if (isShuffleEnabled())
                    mShuffleIndex = CursorUtils.shuffledIndices(size());
                notifyStateChanged(reason, !manual);
                notifyDataChanged();
            } else {
                if (manual)
                    notifyEndOfQueue();
                return false;
            }
        }
        return true;
    }

    /**
     * A non-null callback registers the media-deleted receiver and starts the background thread,
     * each only once, so repeated calls add nothing. A null callback unregisters the receiver,
     * clears the item cache and stops the thread. setContext must be called first in both cases.
     */
    @Override
    public void setEventListener(Handler handler, PlayQueue.EventListener callback) {
        synchronized (mLock) {
            super.setEventListener(handler, callback);
            Context context = mContext;
            if (context == null)
                throw new IllegalStateException("setContext must be called before getItem");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            if (callback != null) {
                if (mIntentReceiver == null) {
                    mIntentReceiver = new MediaDeletedReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.valreVel.action.MEDIA_DELETED");
                    lbm.registerReceiver(mIntentReceiver, filter);
                }
                if (mHandlerThread == null) {
                    mHandlerThread = new HandlerThread("ArrayPlayQueue");
                    mHandlerThread.start();
                    mBackHandler = new Handler(mHandlerThread.getLooper());
                    mMainHandler = new Handler();
                }
                return;
            }
            if (mIntentReceiver != null) {
                lbm.unregisterReceiver(mIntentReceiver);
                mIntentReceiver = null;
            }
            mItemCache.clear();
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }
            mBackHandler = null;
            mMainHandler = null;
        }
    }

    @Override
    public boolean canRepeat() {
        return true;
    }

    /**
     * Before enabling, mCurrentPos is a natural index; the new order is rearranged so that index
     * sits in slot 0, and play carries on from the same item at position 0. Disabling maps the
     * current slot back to its natural index. Nothing changes when the superclass reports no
     * change.
     */
    @Override
    public boolean setShuffleEnabled(final boolean enabled) {
        synchronized (mLock) {
            boolean changed = super.setShuffleEnabled(enabled);
            if (changed) {
                if (enabled) {
                    mShuffleIndex = CursorUtils.shuffledIndices(size());
                    for (int i = 0; i < mShuffleIndex.length; i++) {
                        if (mShuffleIndex[i] == mCurrentPos && i != 0) {
                            int tmp = mShuffleIndex[0];
                            mShuffleIndex[0] = mCurrentPos;
                            mShuffleIndex[i] = tmp;
                            break;
                        }
                    }
                    mCurrentPos = 0; //0 is now the index of current
                } else if (mShuffleIndex != null) {
                    mCurrentPos = mShuffleIndex[mCurrentPos];
                    mShuffleIndex = null;
                }
                notifyDataChanged();
                notifyStopped();
            }
            return changed;
        }
    }

    /**
     * Row views for one queue entry; the original background is saved at creation so a drag
     * highlight can be undone.
     */
    public static class QueueViewHolder extends RecyclerView.ViewHolder implements DraggableHolder {
        public final ImageView mReorderHandle;
        public final TextView mTitleView;
        public final TextView mArtistView;
        public final ImageView mOverflowButton;
        public final Drawable mDefaultBackground;

        public QueueViewHolder(View itemView) {
            super(itemView);
            mDefaultBackground = this.itemView.getBackground();
            mReorderHandle = (ImageView) itemView.findViewById(R.id.reorder);
            mTitleView = (TextView) itemView.findViewById(R.id.line1);
            mArtistView = (TextView) itemView.findViewById(R.id.line2);
            mOverflowButton = (ImageView) itemView.findViewById(R.id.overflow);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackground(mDefaultBackground);
        }

        /**
         * Tints the row with the theme container color at 10% alpha, or with a fixed translucent
         * color when the attribute resolves to 0.
         */
        @Override
        public void onItemSelected() {
            int base = MaterialColors.getColor(itemView.getContext(),
                    R.attr.containerBackground, 0x00000000);
            int alpha = (base == 0x00000000) ? 0x20000000 : ColorUtils.withAlpha(base, 0.1f);
            itemView.setBackgroundColor(alpha);
        }
    }

    /**
     * Shows an ArrayPlayQueue in a RecyclerView and owns its own background thread for loading
     * rows that are not cached yet, which release() stops.
     */
    public static class QueueAdapter extends RecyclerView.Adapter {
        public DragStartListener mDragListener;
        public Context mViewContext;
        public ArrayPlayQueue mQueue = null;
        public String mUnknownArtist = null;
        public Handler mMainHandler = null;
        public Handler mBackHandler = null;
        public HandlerThread mHandlerThread = null;

        public QueueAdapter(Context context, DragStartListener dragListener) {
            this.mViewContext = context;
            this.mDragListener = dragListener;
            mHandlerThread = new HandlerThread("ArrayPlayQueue");
            mHandlerThread.start();
            mBackHandler = new Handler(mHandlerThread.getLooper());
            mMainHandler = new Handler();
            // Stable ids come from getItemId below and let RecyclerView keep rows matched across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindViewHolder((QueueViewHolder) holder, i);
        }

        public ArrayPlayQueue getPlayQueue() {
            return mQueue;
        }

        /**
         * After this no rows load again: bindViewHolder and the posted runnables see the null
         * handlers or queue and stop.
         */
        public void release() {
            if (mQueue != null) {
                mQueue.unregisterObserver(this);
                mQueue = null;
            }
            mHandlerThread.quit();
            mBackHandler = mMainHandler = null;
            mHandlerThread = null;
        }

        /**
         * Moves observer registration from the old queue to the new one and redraws; setting the
         * same queue does nothing.
         */
        public void setPlayQueue(ArrayPlayQueue queue) {
            if (mQueue != queue) {
                if (mQueue != null)
                    mQueue.unregisterObserver(this);
                mQueue = queue;
                if (mQueue != null)
                    mQueue.registerObserver(this);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (mQueue == null)
                return 0;
            return mQueue.size();
        }

        /**
         * Long ids are used as they are; any other id type falls back to its hashCode.
         */
        @Override
        public long getItemId(int i) {
            Object o;
            if (mQueue == null)
               throw new IllegalStateException("null playQueue");
            o = mQueue.getItemId(i);
            if (o == null)
                throw new IllegalStateException("null itemId");
            if (o instanceof Long)
                return (Long) o;
            return o.hashCode();
        }

        /**
         * Binds from the cache only. The reorder handle's image level is 1 on the current row;
         * with nothing cached, title and artist are cleared. An empty artist shows the
         * unknown-artist string, fetched once. Returns whether an item was found.
         */
        public final boolean bindItem(QueueViewHolder holder, int i) {
            holder.mReorderHandle.setImageLevel(mQueue.getCurrentPos() == i ? 1 : 0);
            MediaItem bean = mQueue.getCachedItem(i);
            String title = null;
            String artist = null;
            if (bean != null) {
                MediaMetadataCompat m = bean.getMetadata();
                title = m.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                artist = m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                if (TextUtils.isEmpty(artist)) {
                    if (mUnknownArtist == null)
                        mUnknownArtist = mViewContext.getString(R.string.unknown_artist);
                    artist = mUnknownArtist;
                }
            }
            holder.mTitleView.setText(title);
            holder.mArtistView.setText(artist);
            return bean != null;
        }

        /**
         * On a cache miss the row stays blank while PositionBinder loads the item off the UI
         * thread.
         */
        public void bindViewHolder(final QueueViewHolder holder, final int i) {
            if (!bindItem(holder, i)) {
                if (mBackHandler == null) return; // adapter already released
                mBackHandler.post(new PositionBinder(this, holder, i));
            }
        }

        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_queue, viewGroup, false);
            final QueueViewHolder holder = new QueueViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time, since the row may have moved after
                    // binding.
                    int position = holder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        mQueue.jumpTo(position);
                }
            });
            holder.mReorderHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Starts a drag on touch down and returns false so the touch is not consumed.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
            holder.mOverflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getBindingAdapterPosition();
                    PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_remove:
                                    // Reads the position again when the menu item is chosen, since
                                    // the queue may have changed while the menu was open.
                                    int current = holder.getBindingAdapterPosition();
                                    if (current != RecyclerView.NO_POSITION)
                                        mQueue.removeItem(current);
                                    return true;
                            }
                            Log.d("ArrayPlayQueue", "onMenuItemClick unhandled: " + item.getTitle());
                            return false;
                        }
                    });
                    popupMenu.inflate(R.menu.queue_item_option);
                    popupMenu.show();
                }
            });

            return holder;
        }
    }

    /**
     * Runs on the adapter's background thread: loads one item into the queue cache through
     * getItem, then hands over to the main thread to bind it.
     */
    private static class PositionBinder implements Runnable {
        private final ArrayPlayQueue.QueueViewHolder holder;
        private final ArrayPlayQueue.QueueAdapter adapter;
        private final int position;

        public PositionBinder(final ArrayPlayQueue.QueueAdapter adapter, final ArrayPlayQueue.QueueViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            if (holder.getBindingAdapterPosition() != this.position) return; // position has changed before we got around to binding it
            ArrayPlayQueue queue = adapter.mQueue;
            Handler mainHandler = adapter.mMainHandler;
            if (queue == null || mainHandler == null) return; // adapter already released
            // The result is discarded; the call is made to fill the cache, which bindItem then
            // reads.
            queue.getItem(position);
            mainHandler.post(new BindRetry(this));
        }
    }

    /**
     * UI-thread half of the async bind; it binds from the now-filled cache and logs if the item
     * still could not be loaded.
     */
    private static class BindRetry implements Runnable {
        private final PositionBinder binder;

        public BindRetry(final PositionBinder binder) {
            this.binder = binder;

        }

        @Override
        public void run() {
            // check if position changed before we could retry on ui thread
            if (binder.holder.getBindingAdapterPosition() != binder.position) return;
            if (binder.adapter.mQueue == null) return; // adapter already released
            if (!binder.adapter.bindItem(binder.holder, binder.position)) {
                Log.e("ArrayPlayQueue", "bindVH failed pos=" + binder.position);
            }
        }
    }
}
