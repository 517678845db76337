/*
 * Gives TrackInfoTask its asset-backed data source. The caller opens the AssetFileDescriptor, and
 * this class hands the descriptor's file slice to MediaMetadataRetriever.
 */
package com.Beldaria.AllSongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets, from the descriptor the caller opened.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            // The asset is a slice of the package file: without the offset and length the
            // retriever would read the whole package. It needs the descriptor only in this call.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed here even when setDataSource throws, so the caller must
            // neither use nor close fd after passing it in.
            fd.close();
        }
    }
}
