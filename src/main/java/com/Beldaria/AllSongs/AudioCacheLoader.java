/*
 * IntentService that, on its worker thread, opens the named file in the app's files folder, fills
 * a fresh AudioCacheMap from it with read, and registers the map with AudioCacheService.putCache.
 * It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The
 * broadcast carries FILENAME and echoes the request's MERGE_AND_DELETE flag, which is false when
 * the request had none.
 */
package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService.putCache before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise. Each
 * broadcast carries the request's MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");
        String result;

        try {
            // putCache runs only after load returns, so a read that throws never registers a
            // partly filled map.
            AudioCacheService.putCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent status = new Intent("com.Beldaria.AllSongs.AudioCacheLoader.broadcast." + result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.Beldaria.AllSongs.extra.FILENAME", filename);
        status.putExtra("com.Beldaria.AllSongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Beldaria.AllSongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map has no delete callback; AudioCacheUpdater uses this same load.
        AudioCacheMap cache = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cache.read(in);
        } finally {
            in.close();
        }
        return cache;
    }
}
