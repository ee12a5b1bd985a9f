/*
 * Receives the result of a tag read and replaces the info dialog with one showing the item title,
 * any tags found and the item description. The comment field is always empty.
 */
package com.lanmerix.maybika.my_agii;

/**
 * Closes dialog 3, fills the info fields from the item and the lookup, then shows dialog 2.
 */
final class ShowTrackInfo implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio519660.removeInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and genre.
        if (trackInfo != null) {
            // Each tag may still be null on its own; only a null trackInfo as a whole becomes
            // three empty strings.
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio519660.buildInfoText(this.audio);
        // The flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        // The reader reference is dropped only after the fields are filled, just before the dialog
        // opens.
        Audio519660.forgetTrackInfoReader(this.audio);
        this.audio.showDialog(2);
    }

    ShowTrackInfo(Audio519660 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
     final Audio519660 audio;
     final AudioItem item;
}
