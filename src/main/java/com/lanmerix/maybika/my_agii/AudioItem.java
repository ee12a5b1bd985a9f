/*
 * Immutable playlist entry; its uri, title, description and type are each passed through
 * Playlist.text when it is built.
 */
package com.lanmerix.maybika.my_agii;

/**
 * One entry of a playlist. The type is the track type: "audio" plays the uri itself, "playlist"
 * names an M3U or PLS file whose first track is played.
 */
final class AudioItem {
    final String uri;
    final String title;
    final String description;
    final String type;

    AudioItem(final String uri, final String title, final String description, final String type) {
        this.uri = Playlist.text(uri);
        this.title = Playlist.text(title);
        this.description = Playlist.text(description);
        this.type = Playlist.text(type);
    }
}
