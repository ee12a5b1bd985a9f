/*
 * Carries the track URL that TrackLookup found to its callback.
 */
package com.lanmerix.maybika.my_agii;

/**
 * The track a playlist lookup found; url is null when the lookup failed.
 */
final class TrackResult {
    final String url;

    TrackResult(final String url) {
        this.url = url;
    }
}
