/*
 * Sends StreamInfoTask results for the AudioItem captured at construction to the Audio526605's
 * showTrackInfo. It also records the url of a bad-HTML or connection failure in lastBadHtml.
 */
package com.Beldaria.AllSongs;

/**
 * Passes a stream info result for the captured item back to the activity.
 */
final class Audio526605ResultListener implements StreamInfoTask.ResultListener
{
    final Audio526605 outer;
    final AudioItem item;

    Audio526605ResultListener(Audio526605 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result)
    {
        // The captured item goes along with the result, so the screen pairs the result with the
        // item it was asked for.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes keep the url as lastBadHtml; other error codes are ignored.
        if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_CONNECTION))
            outer.lastBadHtml = url;
    }
}
