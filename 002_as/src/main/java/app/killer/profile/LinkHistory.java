/*
 * Records a bounded history of URL checks for one named profile. Each record holds the URL, the
 * time and a blocked flag, and the queue holds at most 10000 of them. When the queue is full,
 * addEntry drops the oldest record to make room. The history is serialized in two forms: as a list
 * of HistoryEntry network objects through readFrom/writeTo, and as a list of maps through
 * toMap/fromMap. Only addEntry and clearEntries are synchronized. getEntries hands out the live
 * queue.
 */
package app.killer.profile;

import as.you.app.home.profiles.model.NamedItem;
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

public class LinkHistory extends NamedItem {
    /**
     * The maximum number of records kept. Every queue this class builds uses this capacity.
     */
    private static final int MAX_ENTRIES = 10000;
    private static String DISPLAY_NAME_KEY = "displayName";
    private static String ENTRIES_KEY = "queue";
    private ArrayBlockingQueue<HistoryEntry> entries = new ArrayBlockingQueue<>(MAX_ENTRIES, false);

    public LinkHistory() {
    }

    public LinkHistory(String name) {
        super(name);
    }

    /**
     * Example: with 10000 records, offer returns false, poll removes the head (the oldest record,
     * since the queue is FIFO), and the second offer then succeeds, so the size stays 10000.
     * Synchronization keeps two addEntry calls from interleaving between poll and offer.
     */
    public synchronized void addEntry(String key, boolean blocked) {
        HistoryEntry entry = new HistoryEntry(key, new Date(), blocked);
        if (!entries.offer(entry)) {
            // queue full: drop the oldest entry
            entries.poll();
            entries.offer(entry);
        }
    }

    public synchronized void clearEntries() {
        entries.clear();
    }

    public void readFrom(ObjectReader in) throws IOException {
        setName(in.readString());
        // The queue is replaced rather than cleared, and null items are skipped. If more than
        // 10000 items arrive, add throws an IllegalStateException, because ArrayBlockingQueue.add
        // fails when the queue is full.
        entries = new ArrayBlockingQueue<>(MAX_ENTRIES, false);
        for (Object entry : in.readList()) {
            if (entry != null) {
                entries.add((HistoryEntry) entry);
            }
        }
    }

    public void writeTo(ObjectWriter out) throws IOException {
        out.writeString(getName());
        // When the queue is empty, toArray returns the supplied one-slot array with a null in it,
        // so the written list holds a single null. readFrom skips that null when reading back.
        out.writeList(Arrays.asList(entries.toArray(new HistoryEntry[1])));
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(DISPLAY_NAME_KEY, getName());
        List<Map<String, Object>> list = new ArrayList<>();
        // The queue is walked from head to tail, so the list runs from oldest to newest.
        for (HistoryEntry entry : entries) {
            list.add(entry.toMap());
        }
        map.put(ENTRIES_KEY, list);
        return map;
    }

    public static LinkHistory fromMap(Map<?, ?> map) {
        LinkHistory linkHistory = new LinkHistory((String) map.get(DISPLAY_NAME_KEY));
        // This path uses offer, so records past 10000 are dropped silently, while readFrom throws
        // instead. If the entries key is missing, the for-each throws a NullPointerException.
        for (Map<String, Object> entry : (List<Map<String, Object>>) map.get(ENTRIES_KEY)) {
            HistoryEntry historyEntry = new HistoryEntry();
            historyEntry.readMap(entry);
            linkHistory.entries.offer(historyEntry);
        }
        return linkHistory;
    }

    /**
     * Returns the live queue. Changes made through it bypass the synchronized methods.
     */
    public ArrayBlockingQueue<HistoryEntry> getEntries() {
        return this.entries;
    }

    public void setEntries(ArrayBlockingQueue<HistoryEntry> list) {
        // Takes the caller's queue as it is, with whatever capacity that queue was built with.
        this.entries = list;
    }

    public String toString() {
        return toMap().toString();
    }

    public LinkHistory copy() {
        LinkHistory filterBase = (LinkHistory) super.copy();
        // The copy gets a new queue of the same capacity, but the HistoryEntry objects themselves
        // are shared, because addAll adds the same references.
        filterBase.entries = new ArrayBlockingQueue<>(MAX_ENTRIES, false);
        filterBase.entries.addAll(this.entries);
        return filterBase;
    }

    /**
     * One history record. state is the blocked flag that was passed to addEntry.
     */
    public static class HistoryEntry implements NetworkObject {
        private Date date;
        private boolean state;
        private String url;

        public HistoryEntry() {
        }

        public HistoryEntry(String url, Date date, boolean state) {
            this.url = url;
            this.date = date;
            this.state = state;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("date", getDate());
            map.put("state", isState());
            map.put("url", getUrl());
            return map;
        }

        public void readMap(Map<String, Object> map) {
            setDate((Date) map.get("date"));
            // A missing "state" entry makes the unboxing in setState throw a NullPointerException.
            setState((Boolean) map.get("state"));
            setUrl((String) map.get("url"));
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String str) {
            this.url = str;
        }

        public boolean isState() {
            return this.state;
        }

        public void setState(boolean z) {
            this.state = z;
        }

        public Date getDate() {
            return this.date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void readFrom(ObjectReader in) throws IOException {
            // The read order must match writeTo: url, date, then state.
            setUrl(in.readString());
            setDate(in.readDate());
            setState(in.readBoolean());
        }

        public void writeTo(ObjectWriter out) throws IOException {
            out.writeString(getUrl());
            out.writeDate(getDate());
            out.writeBoolean(isState());
        }

        public String toString() {
            // Calls date.toString, so it needs a non-null date. An entry made with the no-arg
            // constructor and never filled in would throw here.
            return this.url + " " + this.date.toString() + " " + this.state;
        }
    }
}
