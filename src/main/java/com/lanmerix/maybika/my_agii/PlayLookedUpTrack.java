/*
 * Passes one TrackLookup outcome to Audio519660 together with the item it was started for.
 * TrackLookup calls onLookupError before onLookupResult, so a stored trackLookupError is already
 * in place when playLookedUpTrack runs.
 */
package com.lanmerix.maybika.my_agii;

/**
 * Lookup callback bound to one item; the result goes to the activity together with that item.
 */
final class PlayLookedUpTrack implements TrackLookup.PlaylistCallback {
    @Override
    public final void onLookupError(String msg, int what) {
        // Only the error codes -1 and -3 keep their message
        if (what == -1 || what == -3) {
            // Other codes leave trackLookupError as it was, so an earlier message can remain.
            this.audio.trackLookupError = msg;
        }
    }

    @Override
    public final void onLookupResult(TrackResult result) {
        // result.url is null when the lookup failed; it is still passed on.
        Audio519660.playLookedUpTrack(this.audio,this.item,result);
    }

     final Audio519660 audio;
     final AudioItem item;

    PlayLookedUpTrack(Audio519660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
