package com.Beldaria.AllSongs;

import android.widget.Toast;

final class Audio526605$19 implements Runnable
{
    final Audio526605 this$0;

    Audio526605$19(Audio526605 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and tells the user track info failed; duration 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast localToast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        localToast.show();
    }
}
