package com.Beldaria.AllSongs;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained
 */
final class Audio526604$19 implements Runnable
{
    final Audio526604 outer;
    
	Audio526604$19 (Audio526604 audio526604)
	{
		outer = audio526604;
	} // End of Constructor

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		// Only dialog 3 is removed and a long toast shown; no track info fields change.
		Toast.makeText (outer, R.string.unable_to_get_track_info, 1).show ();
	} // End of run()
} // End of class
