/*
 * A Runnable for a failed track info lookup on an Audio526605: it removes dialog 3 and shows a
 * long toast.
 */
package com.Beldaria.AllSongs;

import android.widget.Toast;

final class Audio526605ErrorToast implements Runnable
{
    final Audio526605 outer;

    Audio526605ErrorToast(Audio526605 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and tells the user track info failed.
        outer.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this Runnable is meant to run on the
        // main thread.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
