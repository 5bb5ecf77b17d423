/*
 * Process-wide artwork store that decodes images on a background HandlerThread and keeps them in
 * two size slots: 0 for medium and 1 for large. Each slot is an LruCache capped at one eighth of
 * max heap, counted in bytes. Every lookup, decode and removal picks a slot's cache and its
 * bitmap-reuse stack by the same index. Each CachedArtwork counts user retains and a pin held
 * while it sits in the LRU. When both counts reach zero, its bitmap is pushed onto the slot's
 * stack as a SoftReference, to be reused as inBitmap by later decodes. initialize must run before
 * getInstance.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.res.ResourcesCompat;

import com.valreVel.cloudPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.widget.DTSlidingQueueView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import unnamed.IoUtils;
import unnamed.MediaItem;

public class ArtworkCache implements Handler.Callback {
    public Context context = null;
    /**
     * The worker handler runs decodes. The main handler runs on the looper of the thread that
     * built the cache and handles eviction messages.
     */
    public Handler workerHandler = null;
    public Handler mainHandler = null;
    /**
     * Target pixel edge for each slot index. sampleSize applies only to slot 1.
     */
    public int[] sizes = null;
    public int sampleSize = -1;
    /**
     * Raw lists indexed by slot: caches holds ArtworkLruCache instances and stacks holds Stacks of
     * SoftReference to bitmaps.
     */
    public List caches = null;
    public List stacks = null;

    public Drawable defaultAlbumArtwork = null;
    public Drawable defaultAlbumArtwork2x = null;
    public Drawable defaultArtistArtwork = null;
    public Drawable defaultArtistArtwork2x = null;
    public Drawable defaultPodcastArtwork = null;

    public interface Cancelable {
        void cancel();
    }

    public interface ArtworkListener {
        void onArtworkLoaded(CachedArtwork a);
    }

    /**
     * One asynchronous load. The Handler created in the constructor binds to the creating thread's
     * Looper, so results are posted back to that thread. The Android Handler constructor throws on
     * a thread without a Looper.
     */
    public static class ArtworkRequest implements Cancelable {
        public String uri = null;
        public int size = -1;
        public ArtworkListener listener = null;

        public Handler handler = null;
        /**
         * Checked only before decoding starts; cancelling after that has no effect.
         */
        public boolean cancelled = false;

        public ArtworkRequest(String artUri, int sizeIndex, ArtworkListener l) {
            uri = artUri;
            size = sizeIndex;
            listener = l;
            handler = new Handler();
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    ;

    /**
     * Artwork drawable with two counts: retainCount for users, via setActive, and pinCount for the
     * LRU entry. Counts change only under this object's lock.
     */
    public class CachedArtwork extends BitmapDrawable implements DTSlidingQueueView.Cover {
        public String uri = null;
        public int sampleSize = -1;
        public volatile int retainCount = 0;
        public volatile int pinCount = 0;
        public volatile boolean recycled = false;

        public CachedArtwork(Resources res, Bitmap bitmap, String uri, int sampleSize) {
            super(res, bitmap);
            this.uri = uri;
            this.sampleSize = sampleSize;
        }

        /**
         * Pools the bitmap once, when both counts are zero; the recycled flag prevents pushing it
         * twice. After that the bitmap may be decoded into by another request.
         */
        public final void recycleIfUnused() {
            synchronized (this) {
                if (recycled) {
                    return;
                }

                if (retainCount <= 0 && pinCount <= 0) {
                    Stack stack;

                    synchronized (stacks) {
                        // The sampleSize field holds the slot index that decodeArtwork passes in,
                        // so the matching slot's stack is used.
                        stack = (Stack) stacks.get(sampleSize);
                    }

                    synchronized (stack) {
                        stack.push(new SoftReference(getBitmap()));
                    }

                    recycled = true;
                }
            }
        }

        public String getUri() {
            return uri;
        }

        @Override
        public void setActive(boolean on) {
            synchronized (this) {
                if (on) {
                    retainCount += 1;
                } else {
                    // Releasing more times than retained throws instead of letting the count go
                    // negative.
                    if (retainCount == 0) {
                        throw new IllegalStateException("refCount already at 0");
                    }

                    retainCount -= 1;

                    recycleIfUnused();
                }
            }
        }

        public void setPinned(boolean on) {
            synchronized (this) {
                if (on) {
                    pinCount += 1;
                } else {
                    if (pinCount == 0) {
                        throw new IllegalStateException("refCount already at 0");
                    }

                    pinCount -= 1;

                    recycleIfUnused();
                }
            }
        }
    }

    ;

    public static String toFileUri(String uri) {
        if (uri.startsWith(NGMediaStore.fileUriPrefix)) {
            return "file://" + uri.substring(NGMediaStore.fileUriPrefix.length());
        }
        return uri;
    }

    public class ArtworkLruCache extends LruCache<String, CachedArtwork> {
        public ArtworkLruCache(int maxSize) {
            super(maxSize);
        }

        public void onEvicted(boolean evicted, String uri, CachedArtwork oldCache,
                              CachedArtwork newCache) {
            // Called for every entry that leaves the cache, whether by eviction, remove or
            // replacement through put. The pin is dropped later on the main handler's thread.
            mainHandler.sendMessage(mainHandler.obtainMessage(MSG_ARTWORK_EVICTED, oldCache));
        }

        ;

        public int sizeOfBitmap(String uri, CachedArtwork cache) {
            // Entries are weighed in bitmap bytes, which matches the byte-based cap.
            return cache.getBitmap().getByteCount();
        }

        @Override
        public void entryRemoved(boolean evicted, String uri, CachedArtwork oldCache,
                                 CachedArtwork newCache) {
            onEvicted(evicted, uri, oldCache, newCache);
        }

        @Override
        public int sizeOf(String uri, CachedArtwork cache) {
            return sizeOfBitmap(uri, cache);
        }
    }

    ;


    public static ArtworkCache instance = null;

    public static ArtworkCache getInstance() {
        synchronized (ArtworkCache.class) {
            if (instance == null) {
                // Throws until initialize has created the instance.
                throw new UnsupportedOperationException("no context");
            }
            return instance;
        }
    }

    public static ArtworkCache initialize(Context context) {
        synchronized (ArtworkCache.class) {
            // Only the first call's context is kept; later calls return the same instance.
            if (instance == null) {
                instance = new ArtworkCache(context);
            }
            return instance;
        }
    }

    public ArtworkCache(Context context) {
        this.context = context;

        // create worker thread handler
        HandlerThread t = new HandlerThread("ArtworkCache");
        t.start();
        workerHandler = new Handler(t.getLooper(), this);

        // create ui handler
        mainHandler = new Handler(this);

        // Two slots; the loops below size both lists from this array.
        sizes = new int[2];

        // create caches
        caches = new ArrayList();
        stacks = new ArrayList();
        for (int i = 0; i < sizes.length; i++) {
            stacks.add(i, new Stack());
        }

        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Cap for each slot, so both slots together may hold up to a quarter of max heap. For
        // example, a 256 MiB heap gives 32 MiB per slot.
        final int cacheSize = maxMemory / 8;

        for (int i = 0; i < sizes.length; i++) {
            caches.add(i, new ArtworkLruCache(cacheSize));
        }

        // calculate artwork scaling factors
        ArtworkUtils.Companion utils = ArtworkUtils.Companion;
        sizes[0] = utils.getMediumArtworkSize(context);
        sizes[1] = utils.getLargeArtworkSize(context);

        // The placeholders are loaded here, so Kotlin callers that read the fields directly
        // (defaultAlbumArtwork2x...) never see them unset.
        getDefaultAlbumArtwork();
        getDefaultAlbumArtwork2x();
        getDefaultArtistArtwork();
        getDefaultArtistArtwork2x();
        getDefaultPodcastArtwork();

        sampleSize = 1;
        int size = sizes[1]; // largest
        // Doubles sampleSize until size*size*12 no longer exceeds cacheSize, size being the large
        // size divided by sampleSize. The result applies only to slot 1 (see decodeArtwork).
        while (size * size * 12 > cacheSize) {
            // Example: a 32 MiB cap (33,554,432 bytes) with large size 2000 gives 48,000,000 bytes
            // at sample 1, which is over the cap. Sample 2 gives size 1000 and 12,000,000 bytes,
            // which fits.
            sampleSize *= 2;
            size = sizes[1] / sampleSize;
        }
    }

    private static final int MSG_LOAD_ARTWORK = 1;
    private static final int MSG_ARTWORK_EVICTED = 2;
    private static final int MSG_EVICT_ARTWORK = 3;

    @Override
    public boolean handleMessage(Message msg) {
        // Load messages arrive on the worker handler and eviction messages on the main handler;
        // both share this callback.
        switch (msg.what) {
            case MSG_LOAD_ARTWORK: {
                final ArtworkRequest r = (ArtworkRequest) msg.obj;
                if (!r.cancelled) {
                    final CachedArtwork a = decodeArtwork(r.uri, r.size);

                    // The result, including null on failure, goes to the listener on the
                    // requesting thread.
                    r.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            r.listener.onArtworkLoaded(a);
                        }
                    });
                }
                break;
            }

            case MSG_ARTWORK_EVICTED: {
                final CachedArtwork a = (CachedArtwork) msg.obj;
                // Drops the LRU pin. If nothing else retains the artwork, its bitmap goes to the
                // reuse pool.
                a.setPinned(false);
                break;
            }

            case MSG_EVICT_ARTWORK: {
                final String uri = (String) msg.obj;
                // Removes the URI from both slots. Each removal queues a MSG_ARTWORK_EVICTED,
                // which unpins the entry.
                for (int i : new int[]{0, 1}) {
                    ArtworkLruCache cache;
                    synchronized (caches) {
                        cache = (ArtworkLruCache) caches.get(i);
                    }
                    synchronized (cache) {
                        cache.remove(toFileUri(uri));
                    }
                }
                break;
            }

            default:
                return false;
        }
        return true;
    }

    public CachedArtwork getCachedForMedia(MediaItem item, int size) {
        final String artUri = getArtUri(item);
        if (artUri == null) {
            return null;
        }
        return getCachedForUri(artUri, size);
    }

    /**
     * A hit is returned already retained, and the caller must later call setActive(false).
     * LruCache.get also marks the entry as most recently used.
     */
    public CachedArtwork getCachedForUri(String uri, int size) {
        ArtworkLruCache cache;

        synchronized (caches) {
            cache = (ArtworkLruCache) caches.get(size);
        }

        synchronized (cache) {
            final CachedArtwork a = cache.get(toFileUri(uri));
            if (a != null) {
                a.setActive(true);
            }
            return a;
        }
    }

    public boolean hasCachedArtwork(MediaItem item, int size) {
        String uri = getArtUri(item);
        if (uri == null) {
            return false;
        }
        return hasCachedUri(uri, size);
    }

    public final boolean hasCachedUri(String uri, int size) {
        ArtworkLruCache cache;

        synchronized (caches) {
            cache = (ArtworkLruCache) caches.get(size);
        }

        // A lookup only: no retain is taken, but the entry's LRU position is still refreshed.
        synchronized (cache) {
            return cache.get(toFileUri(uri)) != null;
        }
    }

    public final String getArtUri(MediaItem item) {
        final MediaMetadataCompat md = item.getMetadata();

        // ART_URI is preferred, and ALBUM_ART_URI is used only when ART_URI is absent.
        String artworkUri = md.getString("android.media.metadata.ART_URI");
        if (artworkUri == null) {
            artworkUri = md.getString("android.media.metadata.ALBUM_ART_URI");
        }
        return artworkUri;
    }

    public boolean hasArtwork(MediaItem item) {
        return getArtUri(item) != null;
    }

    /**
     * Queues the decode on the worker thread. The returned handle can cancel the request only
     * before decoding starts.
     */
    public Cancelable requestArtwork(String uri, int size, ArtworkListener l) {
        final ArtworkRequest r = new ArtworkRequest(uri, size, l);
        workerHandler.sendMessage(workerHandler.obtainMessage(MSG_LOAD_ARTWORK, r));
        return r;
    }

    /**
     * Decodes synchronously on the caller's thread, unlike requestArtwork.
     */
    public CachedArtwork loadArtwork(MediaItem item, int size) {
        String uri = getArtUri(item);
        if (uri == null) {
            return null;
        }
        return decodeArtwork(uri, size);
    }

    public CachedArtwork decodeArtwork(String uri, int size) {
        // A cached hit skips decoding and already carries the caller's retain.
        CachedArtwork a = getCachedForUri(uri, size);
        if (a != null) {
            return a;
        }

        Bitmap bm = null;
        String filePath = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the large slot is downsampled; medium images decode at full size.
        options.inSampleSize = size == 1 ? sampleSize : 1;
        options.inMutable = true;

        final Stack stack;
        synchronized (stacks) {
            stack = (Stack) stacks.get(size);
        }

        synchronized (stack) {
            // Reuses a pooled bitmap when one is available. A cleared SoftReference yields null,
            // and the decode then allocates a new bitmap.
            if (!stack.empty()) {
                SoftReference r = (SoftReference) stack.pop();
                options.inBitmap = (Bitmap) r.get();
            }
        }

        InputStream is = null;
        if (uri.startsWith(NGMediaStore.fileUriPrefix)) {
            filePath = uri.substring(NGMediaStore.fileUriPrefix.length());
        } else if (uri.startsWith("file://")) {
            filePath = uri.substring("file://".length());
        } else if (uri.startsWith("http")) {
            // remote artwork is read from the URL stream below
        } else {
            throw new IllegalArgumentException("unsupported uri: " + uri);
        }

        if (filePath != null) {
            // Local files are read with a size suffix. For example, path /a/art.jpg with sizes[1]
            // = 1024 reads /a/art.jpg-1024. URLs are opened as given.
            filePath = String.format(Locale.US, "%s-%d", filePath, sizes[size]);
        }
        // At most two attempts. The second runs only when the first used a pooled bitmap and
        // failed, and it retries without that bitmap.
        for (int attempt = 0; bm == null && attempt < 2; attempt++) {
            if (attempt > 0) {
                if (options.inBitmap == null) {
                    break;
                }
                // The pooled bitmap could not hold this image; decode into a new bitmap.
                options.inBitmap = null;
            }
            try {
                if (filePath != null) {
                    bm = BitmapFactory.decodeFile(filePath, options);
                } else {
                    URL u = new URL(uri);
                    is = u.openStream();
                    if (is != null) {
                        bm = BitmapFactory.decodeStream(is, null, options);
                    }
                }
            } catch (Exception | Error ex) {
                Log.e("ArtworkCache", "error decoding artwork", ex);
            } finally {
                // Closes the URL stream after each attempt.
                IoUtils.closeQuietly(is);
            }
        }
        if (bm == null) {
            Log.d("ArtworkCache", "error decoding artwork: " + filePath);
            return null;
        }

        // A new entry starts with one pin for its LRU slot and one retain for the caller.
        a = new CachedArtwork(context.getResources(), bm, uri, size);
        a.setPinned(true);
        a.setActive(true);

        ArtworkLruCache cache;
        synchronized (caches) {
            cache = (ArtworkLruCache) caches.get(size);
        }

        synchronized (cache) {
            // If the key is already present, the replaced entry is reported through entryRemoved
            // and unpinned.
            cache.put(toFileUri(uri), a);
        }
        return a;
    }

    public Drawable getCheckDrawable() {
        return context.getResources().getDrawable(R.drawable.avd_check, null);
    }

    public Drawable getDefaultAlbumArtwork() {
        if (defaultAlbumArtwork == null) {
            defaultAlbumArtwork = ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_album_artwork, null);
        }
        return defaultAlbumArtwork;
    }

    public Drawable getDefaultAlbumArtwork2x() {
        if (defaultAlbumArtwork2x == null) {
            defaultAlbumArtwork2x =
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_album_artwork_2x, null);
        }
        return defaultAlbumArtwork2x;
    }

    public Drawable getDefaultArtistArtwork() {
        if (defaultArtistArtwork == null) {
            defaultArtistArtwork =
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_artist_artwork, null);
        }
        return defaultArtistArtwork;
    }

    public Drawable getDefaultArtistArtwork2x() {
        if (defaultArtistArtwork2x == null) {
            defaultArtistArtwork2x =
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_artist_artwork_2x, null);
        }
        return defaultArtistArtwork2x;
    }

    public Drawable getDefaultPodcastArtwork() {
        if (defaultPodcastArtwork == null) {
            defaultPodcastArtwork =
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.default_podcast_artwork, null);
        }
        return defaultPodcastArtwork;
    }

    public void evict(String uri) {
        // Removal runs on the main handler and clears the URI from both slots.
        mainHandler.sendMessage(mainHandler.obtainMessage(MSG_EVICT_ARTWORK, uri));
    }
}
