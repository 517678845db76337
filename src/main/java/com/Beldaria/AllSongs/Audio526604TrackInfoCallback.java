/*
 * Completes a track info lookup for one captured AudioItem. It closes dialog 3 and clears the
 * pending task, then copies the item's title and description and the lookup's artist, album and
 * year into the screen's fields. Finally it resets the scroll, marks the info as showing, clears
 * the pending item and opens dialog 2.
 */
package com.Beldaria.AllSongs;

/**
 * Shows the track info dialog filled in from a track info lookup
 */
final class Audio526604TrackInfoCallback implements TrackInfoCallback
{
    final Audio526604 outer;
    final AudioItem item;
    
	Audio526604TrackInfoCallback (Audio526604 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	} // End of Constructor

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		outer.removeDialog (3);
		outer.clearPendingTask ();
		outer.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, just with artist, album and year blank.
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
		// The shoutcast text is always blanked on this path, so no value from an earlier item
		// remains.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll ();
		outer.showingTrackInfo = true;
		outer.clearPendingItem ();
		// All fields are set before showDialog(2), so the dialog reads the new values.
		outer.showDialog (2);
	} // End of onTrackInfo()
} // End of class
