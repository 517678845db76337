/*
 * Bridges StreamInfoTask's callbacks to one Audio526604 and the AudioItem captured at
 * construction. A result goes to showTrackInfo together with that item, and a connection or
 * bad-HTML error records the failing url in lastBadHtml.
 */
package com.Beldaria.AllSongs;

/**
 * Receives the stream info results for an AudioItem
 */
final class Audio526604ResultListener implements StreamInfoTask.ResultListener
{
    final Audio526604 outer;
    final AudioItem item;
    
	Audio526604ResultListener (Audio526604 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	} // End of Constructor

	@Override
	public final void onResult (ItemResult result)
	{
		// Passes the captured item, not whichever item the screen holds when the result arrives.
		outer.showTrackInfo (item, result);
	} // End of onResult()

	@Override
	public final void onError (String url, int errorCode)
	{
		// Only these two codes keep the url in lastBadHtml; any other code is ignored and the
		// previous value stays.
		switch (errorCode)
		{
		case StreamInfoTask.ERROR_CONNECTION:
		case StreamInfoTask.ERROR_BAD_HTML:
			outer.lastBadHtml = url;
			break;

		default:
			break;
		}
	} // End of onError()
} // End of class
