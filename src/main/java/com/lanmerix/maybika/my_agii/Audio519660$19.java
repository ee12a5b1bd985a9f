package com.lanmerix.maybika.my_agii;

import android.widget.Toast;

final class Audio519660$19 implements Runnable {
    final Audio519660 audio;
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio519660$19(Audio519660 audio) {
        this.audio = audio;
    }
}
