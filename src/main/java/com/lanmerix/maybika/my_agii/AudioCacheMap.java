/*
 * Holds cache entries keyed by uri, in insertion order, and serializes them to the format that
 * loader and saver files use. Every item access holds this map's lock; listeners are read once
 * from volatile fields and called after the lock is released, so they may call back into the map.
 * Setters create a READY entry for an unknown uri, while the getters answer an empty item or an
 * empty path without storing anything.
 */
package com.lanmerix.maybika.my_agii;

import android.net.Uri;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by uri. Savers and loaders use it from worker threads, so every access to the items
 * holds the map's lock; listeners are called outside it.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String uri, String filePath, boolean deleted);
    }

    /**
     * A shared map with no entries and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Folder of the cached files; the app's start sets it.
     */
    static volatile String directory = "";

    /**
     * Called by setState after its lock is released.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * LinkedHashMap keeps insertion order, so write saves entries in the order they were added and
     * read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean isTracked(final String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown uri gets a fresh empty item that is not stored.
        return item == null ? CacheItem.empty() : item;
    }

    synchronized String getFilePath(final String uri) {
        final CacheItem item = items.get(uri);
        return item == null ? "" : item.filePath;
    }

    /**
     * Callers must hold the lock; this is how setters add an entry for an untracked uri.
     */
    private CacheItem obtain(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    synchronized void setFlag(final String uri, final boolean cached) {
        obtain(uri).cached = cached;
    }

    synchronized void setProgress(final String uri, final int progress) {
        obtain(uri).progress = progress;
    }

    void setState(final String uri, final CacheItem.ItemState state) {
        synchronized (this) {
            final CacheItem item = obtain(uri);
            // An unchanged state neither updates the entry nor notifies the listener.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        final AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * A new path replaces the old one; the old file, if any, is deleted and the result reported.
     */
    void setFilePath(final String uri, final String filePath) {
        final String oldPath;
        synchronized (this) {
            final CacheItem item = obtain(uri);
            oldPath = item.filePath;
            item.filePath = filePath;
        }
        // The old file is deleted only when there was a path and it differs; "/c/a1.mp3" replaced
        // by "/c/a2.mp3" deletes a1.mp3, while the same path deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(filePath)) {
            final File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                final boolean deleted = oldFile.delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    // deleted is false when File.delete failed.
                    listener.onDeleted(uri, oldPath, deleted);
                }
            }
        }
    }

    /**
     * Takes the other map's entries that this map lacks or has not cached.
     */
    void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, then merged under this one's, so the
        // two locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem mine = items.get(entry.getKey());
                // An entry is replaced when this map lacks it or has not cached it; a cached entry
                // here is always kept.
                if (mine == null || !mine.cached) {
                    final CacheItem theirs = entry.getValue();
                    // A copy is stored so the two maps never share a mutable CacheItem.
                    items.put(entry.getKey(), new CacheItem(theirs.filePath, theirs.cached, theirs.state, theirs.progress));
                }
            }
        }
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder that neither a file nor an item of this map has yet, keeping the
     * extension of the uri's last segment.
     */
    synchronized String generateFilename(final String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        final int dot = segment == null ? -1 : segment.lastIndexOf('.');
        final String extension = dot < 0 ? "" : segment.substring(dot);
        for (int n = 1; ; n++) {
            // Tries a1.mp3, a2.mp3 and so on, returning the first path free both on disk and in
            // this map.
            final String path = new File(directory, "a" + n + extension).getAbsolutePath();
            if (!new File(path).exists() && !isPathUsed(path)) {
                return path;
            }
        }
    }

    /**
     * Called only from generateFilename, which holds the lock.
     */
    private boolean isPathUsed(final String path) {
        for (final CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    synchronized void write(final DataOutput out) throws IOException {
        // Format: an entry count, then for each entry its uri, path, cached flag, state name and
        // progress; read must use the same order.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void read(final DataInput in) throws IOException {
        // Entries are added to whatever the map holds, and a repeated uri overwrites the earlier
        // one.
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String uri = in.readUTF();
            final String filePath = in.readUTF();
            final boolean cached = in.readBoolean();
            final CacheItem.ItemState state;
            try {
                state = CacheItem.ItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, which the loader reports as ERROR.
                throw new IOException("Unknown item state", e);
            }
            items.put(uri, new CacheItem(filePath, cached, state, in.readInt()));
        }
    }
}
