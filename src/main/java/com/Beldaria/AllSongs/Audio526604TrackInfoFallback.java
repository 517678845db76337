/*
 * A Runnable that opens dialog 2 for one captured AudioItem with only its title and description,
 * without looked-up details. It closes dialog 3 and clears the pending task and item before
 * filling the fields.
 */
package com.Beldaria.AllSongs;

/**
 * Shows the track info dialog without looked-up details
 */
final class Audio526604TrackInfoFallback implements Runnable
{
    final Audio526604 outer;
    final AudioItem item;
    
	Audio526604TrackInfoFallback (Audio526604 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	} // End of Constructor

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		// Same dialog as the lookup path, but artist, album, year and shoutcast are always blank,
		// and clearPendingItem runs before the fields are set.
		outer.clearPendingTask ();
		outer.clearPendingItem ();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll ();
		outer.showingTrackInfo = true;
		// Every field and showingTrackInfo are set before this call, as on the lookup path.
		outer.showDialog (2);
	} // End of run()
} // End of class
