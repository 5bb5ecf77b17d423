/*
 * Stand-in for the old support library's android.support.v4.util.LruCache, which
 * android-priority-jobqueue 2.0.1 (served) still uses at run time. The support-v4 jar that holds it
 * would also bring old android.support.v4.media classes that clash with androidx.media's, so this
 * one class hands on to the platform's LruCache.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
