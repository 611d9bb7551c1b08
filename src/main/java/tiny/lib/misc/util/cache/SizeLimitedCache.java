package tiny.lib.misc.util.cache;

import android.util.LruCache;

/**
 * A cache bounded by the total size of its entries: once the sum of sizeOf over all entries passes
 * maxSize, the least recently used entries are dropped. sizeOf counts each entry as 1 unless
 * overridden.
 */
public class SizeLimitedCache<K, V> extends LruCache<K, V> {

    public SizeLimitedCache(int maxSize) {
        // maxSize is in the units sizeOf returns. With the default of 1 per entry, it is an entry
        // count.
        super(maxSize);
    }
}
