package com.Beldaria.AllSongs;

final class Audio526593TrackInfoFallback implements Runnable {
    final Audio526593 outer;
    final AudioItem item;

    Audio526593TrackInfoFallback(Audio526593 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * This ends in the same state as the callback given no result. Here, though,
     * clearPendingItem runs before the fields are filled and before showingTrackInfo is
     * set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(Audio526593.DIALOG_GETTING_TRACK_INFO);
        this.outer.clearPendingTask();
        this.outer.clearPendingItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio526593.DIALOG_TRACK_INFO);
    }
}
