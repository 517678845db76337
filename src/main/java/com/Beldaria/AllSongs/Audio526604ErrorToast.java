/*
 * A Runnable that removes dialog 3 from the Audio526604 it was built with and shows a long toast
 * saying the track info is unavailable.
 */
package com.Beldaria.AllSongs;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained
 */
final class Audio526604ErrorToast implements Runnable
{
    final Audio526604 outer;
    
	Audio526604ErrorToast (Audio526604 activity)
	{
		outer = activity;
	} // End of Constructor

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		// Only dialog 3 is removed and a long toast shown; no track info fields change.
		Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	} // End of run()
} // End of class
