/*
 * Receives track info for one item and feeds it to Audio526593's track info dialog. The progress
 * dialog and pending task are cleared first. The title and description come from the item, while
 * artist, album and year come from the result, or are empty strings when the result is null.
 */
package com.Beldaria.AllSongs;

final class Audio526593TrackInfoCallback implements TrackInfoCallback {
    final Audio526593 outer;
    final AudioItem item;

    Audio526593TrackInfoCallback(Audio526593 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(Audio526593.DIALOG_GETTING_TRACK_INFO);
        this.outer.clearPendingTask();
        this.outer.trackInfoTitle = this.item.title;
        if (result != null) {
            this.outer.trackInfoArtist = result.artist;
            this.outer.trackInfoAlbum = result.album;
            this.outer.trackInfoYear = result.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // The pending item is cleared only after its title and description have been copied.
        this.outer.clearPendingItem();
        this.outer.showDialog(Audio526593.DIALOG_TRACK_INFO);
    }
}
