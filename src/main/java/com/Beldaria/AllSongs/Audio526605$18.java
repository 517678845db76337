package com.Beldaria.AllSongs;

/**
 * Shows the track info dialog with only the item's title and description. It clears the artist,
 * album, year and shoutcast fields after closing dialog 3.
 */
final class Audio526605$18 implements Runnable
{
    final Audio526605 this$0;
    final AudioItem val$a;

    Audio526605$18(Audio526605 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.refreshTrackInfoDisplay();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
