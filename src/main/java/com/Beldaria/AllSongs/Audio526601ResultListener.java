package com.Beldaria.AllSongs;

/**
 * Forwards results to the outer class. onError keeps the stream url only for ERROR_BAD_HTML and
 * ERROR_CONNECTION and ignores every other code.
 */
final class Audio526601ResultListener implements StreamInfoTask.ResultListener {
    final Audio526601 outer;
    final AudioItem item;

    Audio526601ResultListener(Audio526601 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case StreamInfoTask.ERROR_BAD_HTML:
            case StreamInfoTask.ERROR_CONNECTION:
                this.outer.lastBadHtml = url;
        }
    }
}
