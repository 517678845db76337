/*
 * A Runnable that opens dialog 2 for the captured item without a lookup. It clears the screen's
 * pending task and item before setting the fields.
 */
package com.Beldaria.AllSongs;

/**
 * Shows the track info dialog with only the item's title and description. It clears the artist,
 * album, year and shoutcast fields after closing dialog 3.
 */
final class Audio526605TrackInfoFallback implements Runnable
{
    final Audio526605 outer;
    final AudioItem item;

    Audio526605TrackInfoFallback(Audio526605 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearPendingTask();
        outer.clearPendingItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Set before showDialog(2), in the same order as the lookup path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
