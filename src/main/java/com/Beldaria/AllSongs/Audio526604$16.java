package com.Beldaria.AllSongs;

/**
 * Receives the stream info results for an AudioItem
 */
final class Audio526604$16 implements StreamInfoTask.ResultListener
{
    final Audio526604 outer;
    final AudioItem item;
    
	Audio526604$16 (Audio526604 audio526604, AudioItem audioitem)
	{
		outer = audio526604;
		item = audioitem;
	} // End of Constructor

	@Override
	public final void onResult (ItemResult itemresult)
	{
		outer.showTrackInfo (item, itemresult);
	} // End of onResult()

	@Override
	public final void onError (String s, int i)
	{
		// Only codes -1 and -3 keep the text in lastBadHtml; any other code is ignored and the
		// previous value stays.
		switch (i)
		{
		case -1:
		case -3:
			outer.lastBadHtml = s;
			break;

		default:
			break;
		}
	} // End of onError()
} // End of class
