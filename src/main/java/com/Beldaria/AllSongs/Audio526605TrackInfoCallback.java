/*
 * Completes a track info lookup for an Audio526605. It copies the captured item's title and
 * description and the lookup's artist, album and year into the screen's fields, then swaps dialog
 * 3 for dialog 2.
 */
package com.Beldaria.AllSongs;

/**
 * Fills the activity's track info fields for the captured item, then closes dialog 3 and shows
 * dialog 2.
 */
final class Audio526605TrackInfoCallback implements TrackInfoCallback
{
    final Audio526605 outer;
    final AudioItem item;

    Audio526605TrackInfoCallback(Audio526605 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the pending task cleared before any field changes.
        outer.removeDialog(3);
        outer.clearPendingTask();
        outer.trackInfoTitle = item.title;
        // Without track info, artist, album and year are emptied so values from a previously shown
        // item are not kept.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is always blank on this path, whatever the lookup found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before showDialog(2)
        // opens the dialog.
        outer.clearPendingItem();
        outer.showDialog(2);
    }
}
