package com.obvotra.components.images.cache;

import com.obvotra.components.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A cache that holds strong references to values. Each time a value is
 * accessed, it is moved to the head of a queue. {@link #trimToSize} does
 * nothing here, so values are not evicted.
 * <p/>
 * <p>If a cache miss should be computed on demand for the corresponding keys,
 * override {@link #create}.
 * <p/>
 * <p>By default, the cache size is measured in the number of entries. Override
 * {@link #sizeOf} to size the cache in different units.
 * <p/>
 * <p>This class is thread-safe.
 * <p/>
 * <p>This class does not allow null to be used as a key or value. A return
 * value of null from {@link #get} or {@link #put} is unambiguous: the key was
 * not in the cache.
 */
class LruCache<K, V> {
	private final LinkedHashMap<K, V> map;

	/** Size of this cache in units. Not necessarily the number of elements. */
	private int size;
	private int maxSize;

	/**
	 * These counters change only inside synchronized blocks, and toString reads them under the
	 * same lock.
	 */
	private int putCount;
	private int createCount;
	private int hitCount;
	private int missCount;

	/**
	 * @param maxSize for caches that do not override {@link #sizeOf}, this is
	 *     the maximum number of entries in the cache. For all other caches,
	 *     this is the maximum sum of the sizes of the entries in this cache.
	 */
	public LruCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		this.maxSize = maxSize;
		// Access order is true, so every get and put moves the entry to the end. Iteration then
		// runs from least to most recently used.
		this.map = new LinkedHashMap<K, V>(20, 0.75f, true);
	}

	/**
	 * Returns the value for {@code key} if it exists in the cache or can be
	 * created by {@code #create}. If a value was returned, it is moved to the
	 * head of the queue. This returns null if a value is not cached and cannot
	 * be created.
	 */
	public final V get(K key) {
		// Null keys are refused so that a null result can only mean absent.
		if (key == null) {
			throw new NullPointerException("key == null");
		}

		V mapValue;
		synchronized (this) {
			mapValue = map.get(key);
			if (mapValue != null) {
				hitCount++;
				return mapValue;
			}
			missCount++;
		}
		// create runs outside the lock, so another thread may store a value for this key
		// meanwhile.
		V createdValue = create(key);
		if (createdValue == null) {
			return null;
		}
		V previous;
		synchronized (this) {
			createCount++;
			previous = map.put(key, createdValue);

			if (previous != null) {
				// There was a conflict so undo that last put
				map.put(key, previous);
			} else {
				// Size grows only when the created value actually stayed in the map.
				size += safeSizeOf(key, createdValue);
			}
		}

		// On a conflict the stored value wins, and the created value goes to entryRemoved for
		// release.
		if (previous != null) {
			entryRemoved(false, key, createdValue, previous);
			return previous;
		} else {
			// trimToSize removes nothing, so size can grow past maxSize.
			trimToSize(maxSize);
			return createdValue;
		}
	}

	/**
	 * Caches {@code value} for {@code key}. The value is moved to the head of
	 * the queue.
	 *
	 * @return the previous value mapped by {@code key}.
	 */
	public final V put(K key, V value) {
		if (key == null || value == null) {
			throw new NullPointerException("key == null || value == null");
		}

		V previous;
		synchronized (this) {
			putCount++;
			// The new value's size is added before the map put, and the replaced value's size is
			// subtracted after it. With default sizes, putting the same key twice gives +1 then
			// -1, so size stays 1.
			size += safeSizeOf(key, value);
			previous = map.put(key, value);
            boolean isChange = previous!=null;
            boolean equals = isChange&&previous.equals(value);
			// An equal replacement is measured with sizeOfExisting, so subclasses can count a
			// reinserted value differently from a changed one.
			if (isChange) {
				if (equals)
                    size -= safeSizeOfPrevious(key, previous);
                else
                    size -= safeSizeOf(key, previous);
			}
		}

		if (previous != null) {
			entryRemoved(false, key, previous, value);
		}

        Utils.logDebug("LRUCache", "Cache size "+size);
		trimToSize(maxSize);
		return previous;
	}

	/**
	 * Does nothing; entries are not evicted.
	 */
	void trimToSize(int maxSize) {

	}

	/**
	 * Called when a value is replaced by a call to {@link #put} or when a
	 * created value is discarded in {@link #get}. The default implementation
	 * does nothing.
	 *
	 * <p>The method is called without synchronization: other threads may
	 * access the cache while this method is executing.
	 */
	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {}

	/**
	 * Called after a cache miss to compute a value for the corresponding key.
	 * Returns the computed value or null if no value can be computed. The
	 * default implementation returns null.
	 *
	 * <p>The method is called without synchronization: other threads may
	 * access the cache while this method is executing.
	 *
	 * <p>If a value for {@code key} exists in the cache when this method
	 * returns, the created value will be released with {@link #entryRemoved}
	 * and discarded.
	 */
	protected V create(K key) {
		return null;
	}

	private int safeSizeOf(K key, V value) {
		int result = sizeOf(key, value);
		// A negative size would make the running total shrink wrongly, so it fails immediately.
		if (result < 0) {
			throw new IllegalStateException("Negative size: " + key + "=" + value);
		}
		return result;
	}

    private int safeSizeOfPrevious(K key, V value) {
        int result = sizeOfExisting(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative previous size: " + key + "=" + value);
        }
        return result;
    }

	/**
	 * Returns the size of the entry for {@code key} and {@code value} in
	 * user-defined units.  The default implementation returns 1 so that size
	 * is the number of entries and max size is the maximum number of entries.
	 *
	 * <p>An entry's size must not change while it is in the cache.
	 */
	protected int sizeOf(K key, V value) {
		return 1;
	}

    /**
     * Returns the size to subtract when {@link #put} replaces a value with an
     * equal one. The default implementation returns 1.
     */
    protected int sizeOfExisting(K key, V value) {

        return 1;
    }

	/** Returns the current size of the cache in units. */
	public final synchronized int size() {
		return size;
	}

	/** Returns the current maximum size of the cache. */
	public final synchronized int maxSize() {
		return maxSize;
	}

	@Override public final synchronized String toString() {
		int accesses = hitCount + missCount;
		// The percentage is truncated to an integer: 2 hits in 3 accesses gives 66. With no
		// accesses it is 0, which avoids division by zero.
		int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
		return String.format(Locale.US, "LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
				maxSize, hitCount, missCount, hitPercent);
	}
}
