/*
 * Receives the result of a tag read, which is null when the track had none of the three tags.
 */
package com.lanmerix.maybika.my_agii;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
