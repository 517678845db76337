package com.Beldaria.AllSongs;

/**
 * Shows the track info dialog filled in from a track info lookup
 */
final class Audio526604$17 implements TrackInfoCallback
{
    final Audio526604 outer;
    final AudioItem item;
    
	Audio526604$17 (Audio526604 audio526604, AudioItem audioitem)
	{
		outer = audio526604;
		item = audioitem;
	} // End of Constructor

	@Override
	public final void onTrackInfo (TrackInfo trackinfo)
	{
		outer.removeDialog (3);
		outer.resetTrackInfoState ();
		outer.trackInfoTitle = item.title;
		// A null trackinfo still shows the dialog, just with artist, album and year blank.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews ();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDisplay ();
		// All fields are set before showDialog(2), so the dialog reads the new values.
		outer.showDialog (2);
	} // End of onTrackInfo()
} // End of class
