/*
 * Declares the single callback through which a finished tag lookup reports.
 */
package com.Beldaria.AllSongs;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
