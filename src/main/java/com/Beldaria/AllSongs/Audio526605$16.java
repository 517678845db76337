package com.Beldaria.AllSongs;

/**
 * Passes a stream info result for the captured item back to the activity.
 */
final class Audio526605$16 implements StreamInfoTask.ResultListener
{
    final Audio526605 this$0;
    final AudioItem val$a;

    Audio526605$16(Audio526605 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response as lastBadHtml; other error codes are ignored.
        if ((code == -3) || (code == -1))
            this$0.lastBadHtml = response;
    }
}
