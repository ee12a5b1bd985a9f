/*
 * Reads the artist, album and genre tags of one track with MediaMetadataRetriever and keeps them
 * as three final fields. read is the only way to create an instance.
 */
package com.lanmerix.maybika.my_agii;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track. Any of the three may be null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads a file path or an http(s) URL; returns null when it carries none of the three tags and
     * throws when it cannot be read. Blocks, so it runs off the main thread.
     */
    static TrackInfo read(final String location) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network addresses go through the overload that takes a header map, here an empty
            // one; other strings go to the path overload.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // ShowTrackInfo turns this null into three empty strings.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        } finally {
            // Runs also when setDataSource throws, so the retriever is released on every path.
            retriever.release();
        }
    }
}
