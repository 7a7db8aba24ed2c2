/*
 * Holds one CacheItem per track address and saves or loads them as a versioned binary file.
 * Setters create entries on demand, while getters return copies and leave unknown addresses
 * untracked. A status change reaches statusListener outside the lock. merge copies another map's
 * entries in and deletes files the new entries supersede. save takes a snapshot under the map's
 * lock and writes it under a class-wide lock through a temporary file, in the field order that
 * load reads back.
 */
package com.telsaria.yemikdhdvjjhdfhjdv;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by a track's address. Pages change it from worker threads
 * while the service changes it on the main thread, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String id, String path, boolean deleted);
    }

    /**
     * Written as the file's first int; load rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * A shared map with no delete listener, for callers that need a map but have none.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every status change; the service broadcasts it and marks the cache changed. */
    public volatile AudioCache.StatusListener statusListener;
    /** Told when a merge deletes a file that another entry replaced. */
    public volatile DeleteListener deleteListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first added and load
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The caller must already hold this map's lock; a missing address gets a fresh default entry
     * that stays in the map.
     */
    private CacheItem entry(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String id) {
        return items.containsKey(id);
    }

    /**
     * A copy of the entry, or an empty entry for an address that is not tracked.
     */
    public synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // A copy, so callers can read it without the lock and cannot change the stored entry; an
        // untracked address is not added.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String id) {
        return getItem(id).status;
    }

    /**
     * Creates the entry if needed. The listener hears of a change only, so setting the status an
     * entry has already is quiet.
     */
    public void setStatus(String id, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            // The entry is created even when the status is unchanged, so this call alone makes an
            // address tracked.
            CacheItem item = entry(id);
            changed = item.status != status;
            item.status = status;
        }
        // The volatile field is read once, so the null check and the call see the same listener.
        // The call is made after the lock is released, so a slow listener does not block other
        // threads.
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(id, status);
    }

    public synchronized void setPersisted(String id, boolean persisted) {
        entry(id).persisted = persisted;
    }

    public synchronized void setProgress(String id, int progress) {
        entry(id).progress = progress;
    }

    public synchronized void setResumePosition(String id, int position) {
        entry(id).resumePosition = position;
    }

    public synchronized void setPath(String id, String path) {
        // A null path is stored as "", so isCached's length check and save's writeUTF never meet
        // null.
        entry(id).fileName = path != null ? path : "";
    }

    public synchronized String getPath(String id) {
        return getItem(id).fileName;
    }

    public synchronized boolean isCached(String id) {
        CacheItem item = items.get(id);
        // Both are needed: an entry that is only tracked, or persisted without a file name, does
        // not count as cached.
        return item != null && item.persisted && item.fileName.length() > 0;
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * A path in the cache folder, named after the address's last segment, that no file has yet.
     */
    public String createPath(String id) {
        String name = id.substring(id.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0)
            name = "audio";
        // The hash keeps same-named files from different addresses apart: a hash of 255 gives
        // "ff_", and a negative hash gives eight hex digits.
        String prefix = Integer.toHexString(id.hashCode()) + "_";
        File file = new File(getDirectory(), prefix + name);
        // With "ff_a_b.mp3" taken it tries "ff_1_a_b.mp3", then "ff_2_a_b.mp3", and so on. No file
        // is created here.
        for (int n = 1; file.exists(); n++)
            file = new File(getDirectory(), prefix + n + "_" + name);
        return file.getPath();
    }

    /**
     * Takes in the other map's entries, which win over this map's. A downloaded file of this map
     * that an entry of the other replaces with another file is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        // The other map's entries are copied under its own lock, which is released before this
        // map's lock is taken, so the two locks are never held together.
        synchronized (other) {
            incoming = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
            CacheItem replaced;
            synchronized (this) {
                // Stored as a copy, so the two maps never share a CacheItem.
                replaced = items.put(e.getKey(), e.getValue().copy());
            }
            CacheItem item = e.getValue();
            // The old file is deleted only when both entries are persisted and the file names
            // differ. For example, old "x.mp3" replaced by new "y.mp3" deletes x.mp3. When the new
            // entry is not persisted, the old entry is still overwritten but its file is left on
            // disk.
            if (replaced != null && replaced.persisted && replaced.fileName.length() > 0
                    && !replaced.fileName.equals(item.fileName) && item.persisted) {
                // delete returns false when the file is already gone or cannot be removed; the
                // listener hears either outcome.
                boolean deleted = new File(replaced.fileName).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(e.getKey(), replaced.fileName, deleted);
            }
        }
    }

    /**
     * Reads a cache file from the app's files. A download cut off by the end of the process is
     * queued again.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as FILE_NOT_FOUND and AudioCacheUpdater treats as an empty map.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown cache file version in " + fileName);
            // The entry count comes first; zero or a negative count reads no entries.
            for (int n = in.readInt(); n > 0; n--) {
                String id = in.readUTF();
                CacheItem item = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                if (item.status == CacheItem.CacheStatus.DOWNLOADING)
                    item.status = CacheItem.CacheStatus.QUEUED;
                item.persisted = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.resumePosition = in.readInt();
                map.items.put(id, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        } finally {
            // The stream is closed on every path, including a version mismatch.
            in.close();
        }
        return map;
    }

    /**
     * Writes the entries to a temporary file first, so a torn write never replaces a good file.
     */
    public void save(Context context, String fileName) throws IOException {
        Map<String, CacheItem> snapshot;
        // Copies are taken under the lock, so the slow file write runs without blocking the map's
        // other users.
        synchronized (this) {
            snapshot = new LinkedHashMap<String, CacheItem>();
            for (Map.Entry<String, CacheItem> e : items.entrySet())
                snapshot.put(e.getKey(), e.getValue().copy());
        }
        // The saver and the updater may write the same file from two threads.
        synchronized (AudioCacheMap.class) {
            // The class-wide lock serializes writes from every map instance, for every file name.
            writeFile(context.getFileStreamPath(fileName), snapshot);
        }
    }

    private static void writeFile(File file, Map<String, CacheItem> snapshot) throws IOException {
        // For "cache.dat" the entries first go to "cache.dat.tmp".
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            // The field order below must match load exactly: id, status name, persisted, file
            // name, progress, resume position.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.persisted);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
                out.writeInt(item.resumePosition);
            }
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is left behind and the existing file is
        // untouched.
        if (!temp.renameTo(file))
            throw new IOException("Cannot replace " + file);
    }
}
