/*
 * Runs a tag lookup off the main thread. doInBackground creates a MediaMetadataRetriever, lets the
 * subclass's setDataSource point it at params[0], reads a TrackInfo and releases the retriever in
 * every case. onPostExecute hands the result to the callback. After any RuntimeException or
 * IOException that result is null.
 */
package com.Beldaria.AllSongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track with a MediaMetadataRetriever and hands them to the callback; the
 * subclass points the retriever at the track.
 */
abstract class TrackInfoTask<Params> extends MetadataTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Implementations may throw IOException or any RuntimeException; either makes the task deliver
     * null instead of tags.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            setDataSource(retriever, params[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Done in finally, so the retriever is released after a successful read and after
                // a failed one.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
