/*
 * Handles a failed tag read: it closes dialog 3 and shows the unable_to_get_track_info toast for
 * the long duration.
 */
package com.lanmerix.maybika.my_agii;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio519660 audio;
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ShowTrackInfoError(Audio519660 audio) {
        this.audio = audio;
    }
}
