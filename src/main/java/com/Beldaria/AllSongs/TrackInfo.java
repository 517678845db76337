/*
 * A fixed snapshot of four text tags, taken once by the constructor. The year stays as the text
 * the file holds and is not parsed.
 */
package com.Beldaria.AllSongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track. A tag the file does not have is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever must not be released yet. TrackInfoTask releases it only after this
        // constructor returns.
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
