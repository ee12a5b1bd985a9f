/*
 * Runs as a task that swaps the activity's info dialog for a fresh one, built only from the item's
 * own text.
 */
package com.lanmerix.maybika.my_agii;

/**
 * Shows the info dialog with only the item's title and description; the other fields are blanked
 * so no earlier track's values carry over.
 */
final class ShowItemInfo implements Runnable {
    final Audio519660 audio;
    final AudioItem item;
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio519660.removeInfoDialog(this.audio);
        // Drops the activity's track info reader reference, as ShowTrackInfo also does once its
        // fields are set.
        Audio519660.forgetTrackInfoReader(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio519660.buildInfoText(this.audio);
        // The flag goes up before showDialog(2); the tests wait on it to know that the dialog is
        // open.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    ShowItemInfo(Audio519660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
