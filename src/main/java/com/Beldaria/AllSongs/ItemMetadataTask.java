/*
 * Supplies TrackInfoTask with the data source for a uri string; only the choice of data source is
 * made here.
 */
package com.Beldaria.AllSongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a remote file by its http(s) uri, or a local
 * file by its path.
 */
final class ItemMetadataTask extends TrackInfoTask<String> {

    ItemMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Network uris go through the overload that takes request headers, here an empty map;
        // anything else is passed on as a local path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
