package as.you.wish.util;

import as.you.wish.words.Flags;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Caching class
 *
 */
public class Cache {

	/** Map containing cached objects */
	protected ConcurrentHashMap<String, Flags> map = null;

	/** Queue taking care of old elements */
	protected ArrayBlockingQueue<Object> keys = null;

	/** Capacity */
	private static int capacity = 0;

	/** Static instance */
	private static Cache instance = null;

	/**
	 *
	 * Get instance
	 *
	 * @return cache if initialized otherwise null
	 *
	 */
	public static Cache getInstance() {
		return Cache.instance;
	}

	/**
	 *
	 * Set instance
	 *
	 * @param cache
	 *
	 */
	public static void setInstance(Cache cache) {
		Cache.instance = cache;
	}

	/**
	 *
	 * Constructor
	 *
	 * @param capacity
	 * 
	 */
	public Cache(int capacity) {

		if (capacity > 0) {

			// Estimates 1024 bytes per entry. The static capacity is the last accepted value
			// across all instances and is counted as memory that will be freed.
			if (MemoryMonitor.hasEnoughMemory(capacity, Cache.capacity, 1024)) {

				Cache.capacity = capacity;
				this.map = new ConcurrentHashMap<String, Flags>(capacity);
				this.keys = new ArrayBlockingQueue<Object>(capacity, false);

				if (Logger.isVerboseEnabled()) {
					Logger.verbose("Create/Update cache with capacity of : " + capacity);
				}
			} else {

				// On this path map and keys stay null for this instance.
				if (Logger.isVerboseEnabled()) {
					Logger.verbose("Try to create cache with excessive capacity (" + capacity + "). Do nothing.");
				}
			}
		} else {
			throw new IllegalArgumentException("Capacity MUST be more than 0.");
		}
	}

	/**
	 *
	 * Put element in cache
	 *
	 * @param key
	 * @param value
	 *
	 */
	public synchronized void put(String key, Flags value) {

		if (key != null && this.keys != null) {
			// Eviction is first in, first out by insertion. get does not refresh a key's position.
			if (this.map.replace(key, value) != null) {
				return;
			}
			if (this.keys.remainingCapacity() == 0) {
				final Object lock = this.keys.poll();

				if (lock != null) {
					this.map.remove(lock);
				}
			}

			// Putting an existing key again only replaces its value, so each key takes one slot.
			if (this.keys.offer(key)) {
				this.map.put(key, value);
			}
		}
	}

	/**
	 *
	 * Get element from cache
	 *
	 * @param key
	 * @return element
	 *
	 */
	public Flags get(String key) {
		// Not synchronized. It relies on ConcurrentHashMap for reads running alongside put.
		return (key != null && this.map != null ? this.map.get(key) : null);
	}

	/**
	 *
	 * Resize cache
	 *
	 * @param newCapacity
	 *
	 */
	public synchronized void resize(int newCapacity) {

		if (this.keys == null) {
			return;
		}

		final int oldCapacity = this.keys.size() + this.keys.remainingCapacity();
		final ArrayBlockingQueue<Object> oldKeys = this.keys;

		this.keys = new ArrayBlockingQueue<Object>(newCapacity, false);
		// The oldest keys that do not fit are removed first. With 5 keys resized to 3, the 3
		// newest stay.
		while (oldKeys.size() > newCapacity) {
			this.map.remove(oldKeys.poll());
		}
		oldKeys.drainTo(this.keys, newCapacity);

		if (newCapacity < oldCapacity) {
			// Keys left in oldKeys no longer fit and are removed from the map. When growing,
			// drainTo moves every key and oldKeys is empty.
			for (Object key : oldKeys) {
				this.map.remove(key);
			}
		}
	}

	/**
	 *
	 * Clear cache
	 *
	 */
	public synchronized void clear() {
		if (this.keys == null) {
			return;
		}
		this.keys.clear();
		this.map.clear();
	}
}
