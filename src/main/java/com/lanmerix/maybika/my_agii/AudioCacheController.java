/*
 * Cache operations a bound client may call, each keyed by a uri, and the listener told whenever an
 * item's state changes.
 */
package com.lanmerix.maybika.my_agii;

/**
 * What clients of the audio cache call, through AudioCacheService's LocalBinder.
 */
interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.ItemState state);
    }

    boolean isTracked(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    boolean downloadFile(String uri);

    boolean deleteCachedFile(String uri);

    String getFilePath(String uri);
}
