package com.Beldaria.AllSongs;

/**
 * Fills the activity's track info fields for the captured item, then closes dialog 3 and shows
 * dialog 2.
 */
final class Audio526605$17 implements TrackInfoCallback
{
    final Audio526605 this$0;
    final AudioItem val$a;

    Audio526605$17(Audio526605 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$a.title;
        // Without track info, artist, album and year are emptied so values from a previously shown
        // item are not kept.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
