/*
 * Runnable for Audio526601 that removes the getting-track-info dialog and shows a long toast
 * saying the track info could not be fetched.
 */
package com.Beldaria.AllSongs;

import android.widget.Toast;

final class Audio526601ErrorToast implements Runnable {
    final Audio526601 outer;

    Audio526601ErrorToast(Audio526601 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio526601.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
