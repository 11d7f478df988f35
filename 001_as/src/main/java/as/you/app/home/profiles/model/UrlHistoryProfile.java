/*
 * Keeps a per-profile history of visited URLs, each with its time and whether it was allowed, in a
 * queue capped at 10000 entries. addEntry appends and, when full, drops the oldest entry first, so
 * the queue behaves as a sliding window. The history moves over the object stream as a list of
 * entries and into plist form as a list of per-entry maps; both readers rebuild a fresh queue.
 */
package as.you.app.home.profiles.model;

import as.you.wish.net.serial.NetworkObject;
import as.you.wish.net.serial.ObjectReader;
import as.you.wish.net.serial.ObjectWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class UrlHistoryProfile extends NamedItem {

	private static final int MAX_ENTRIES = 10000;
	private static String DISPLAY_NAME_KEY = "displayName";
	private static String QUEUE_KEY = "queue";

	public static class UrlHistoryEntry implements NetworkObject {

		private String url;
		/**
		 * Only the stream order (url, date, state) and the map keys must match between reads and
		 * writes.
		 */
		private boolean state; // allowed (true) / blocked (false)
		private Date date;

		public UrlHistoryEntry() {
		}

		public UrlHistoryEntry(String url, Date date, boolean state) {
			this.url = url;
			this.date = date;
			this.state = state;
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("date", getDate());
			map.put("state", getState());
			map.put("url", getUrl());
			return map;
		}

		public void fromMap(Map<String, Object> map) {
			setDate((Date) map.get("date"));
			// Casting null to Boolean and unboxing it throws NullPointerException when the map has
			// no "state" entry.
			setState((Boolean) map.get("state"));
			setUrl((String) map.get("url"));
		}

		public String getUrl() {
			return this.url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public boolean getState() {
			return this.state;
		}

		public void setState(boolean state) {
			this.state = state;
		}

		public Date getDate() {
			return this.date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		@Override
		public void readFrom(ObjectReader oin) throws IOException {
			setUrl(oin.readString());
			setDate(oin.readDate());
			setState(oin.readBoolean());
		}

		@Override
		public void writeTo(ObjectWriter out) throws IOException {
			out.writeString(getUrl());
			out.writeDate(getDate());
			out.writeBoolean(getState());
		}

		@Override
		public String toString() {
			// Fails with NullPointerException when no date has been set.
			return url + " " + date.toString() + " " + state;
		}

	}

	/**
	 * Non-fair queue with a fixed capacity of MAX_ENTRIES; offer returns false once it is full.
	 */
	private ArrayBlockingQueue<UrlHistoryEntry> entries = new ArrayBlockingQueue<UrlHistoryEntry>(
			MAX_ENTRIES, false);

	public UrlHistoryProfile() {
		super();
	}

	public UrlHistoryProfile(String name) {
		super(name);
	}

	// Drops the oldest entry when the queue is full.
	public synchronized void addEntry(String url, boolean state) {
		UrlHistoryEntry entry = new UrlHistoryEntry(url, new Date(), state);
		// With 10000 entries stored, offer fails, poll removes the head, which is the oldest, and
		// the second offer then fits.
		if (!this.entries.offer(entry)) {
			this.entries.poll();
			this.entries.offer(entry);
		}
	}

	public synchronized void clear() {
		this.entries.clear();
	}

	public void readFrom(ObjectReader oin) throws IOException {
		setName(oin.readString());
		this.entries = new ArrayBlockingQueue<UrlHistoryEntry>(MAX_ENTRIES,
				false);
		// Null elements are skipped because writeTo of an empty queue produces a one-element list
		// holding null. add throws IllegalStateException if the list holds more than MAX_ENTRIES
		// entries.
		for (Object object : oin.readList())
			if (object != null)
				this.entries.add((UrlHistoryEntry) object);
	}

	public void writeTo(ObjectWriter out) throws IOException {
		out.writeString(getName());
		// toArray with a one-slot array returns that array when the queue is empty, with slot 0
		// set to null; for one or more entries it returns a new array of exactly the queue's size.
		out.writeList(Arrays.asList((UrlHistoryEntry[]) this.entries
				.toArray(new UrlHistoryEntry[1])));
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(DISPLAY_NAME_KEY, getName());
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (UrlHistoryEntry entry : this.entries) {
			list.add(entry.toMap());
		}
		map.put(QUEUE_KEY, list);
		return map;
	}

	@SuppressWarnings("unchecked")
	public static UrlHistoryProfile fromMap(Map<?, ?> map) {
		UrlHistoryProfile profile = new UrlHistoryProfile((String) map
				.get(DISPLAY_NAME_KEY));
		List<Map<String, Object>> list = (List<Map<String, Object>>) map
				.get(QUEUE_KEY);
		for (Map<String, Object> entryMap : list) {
			UrlHistoryEntry entry = new UrlHistoryEntry();
			entry.fromMap(entryMap);
			// offer silently drops entries beyond the capacity, unlike add in readFrom.
			profile.entries.offer(entry);
		}
		return profile;
	}

	/**
	 * Returns the live queue, not a copy, so callers share it with addEntry.
	 */
	public ArrayBlockingQueue<UrlHistoryEntry> getEntries() {
		return this.entries;
	}

	public void setEntries(ArrayBlockingQueue<UrlHistoryEntry> entries) {
		this.entries = entries;
	}

	@Override
	public String toString() {
		return toMap().toString();
	}

	@Override
	public UrlHistoryProfile copy() {
		UrlHistoryProfile copy = (UrlHistoryProfile) super.copy();
		copy.entries = new ArrayBlockingQueue<UrlHistoryEntry>(MAX_ENTRIES,
				false);
		// The copy has its own queue but holds the same entry objects, so changing an entry
		// through one profile shows up in the other.
		copy.entries.addAll(this.entries);
		return copy;
	}

}
