package com.Beldaria.AllSongs;

/**
 * Forwards results to the outer class. onError keeps the raw html only for codes -3 and -1 and
 * ignores every other code.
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
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
        }
    }
}
