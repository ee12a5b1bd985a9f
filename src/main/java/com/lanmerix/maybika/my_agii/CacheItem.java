/*
 * Mutable record of one uri's cache entry; AudioCacheMap reads and changes its fields only while
 * holding the map's lock.
 */
package com.lanmerix.maybika.my_agii;

/**
 * One uri's entry in an AudioCacheMap: where its file is, whether that file is complete, and the
 * state and progress of its download.
 */
final class CacheItem {
    enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filePath;
    boolean cached;
    ItemState state;
    int progress;

    CacheItem(final String filePath, final boolean cached, final ItemState state, final int progress) {
        this.filePath = filePath;
        this.cached = cached;
        this.state = state;
        this.progress = progress;
    }

    static CacheItem empty() {
        // The entry an untracked uri reports: no path, not cached, READY, progress 0.
        return new CacheItem("", false, ItemState.READY, 0);
    }
}
