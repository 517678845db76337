package com.Beldaria.AllSongs;

/**
 * Shows the track info dialog without looked-up details
 */
final class Audio526604$18 implements Runnable
{
    final Audio526604 outer;
    final AudioItem item;
    
	Audio526604$18 (Audio526604 audio526604, AudioItem audioitem)
	{
		outer = audio526604;
		item = audioitem;
	} // End of Constructor

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		// Same dialog as the lookup path, but artist, album, year and shoutcast are always blank,
		// and refreshTrackInfoDisplay runs before the fields are set.
		outer.resetTrackInfoState ();
		outer.refreshTrackInfoDisplay ();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews ();
		outer.showingTrackInfo = true;
		outer.showDialog (2);
	} // End of run()
} // End of class
