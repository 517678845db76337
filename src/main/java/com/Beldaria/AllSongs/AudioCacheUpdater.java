/*
 * IntentService that records a finished download. It goes foreground, then takes the map
 * AudioCacheService holds for AUDIO_CACHE_FILENAME, or else reads the file with
 * AudioCacheLoader.load, starting an empty map when the file is missing. It marks KEY as
 * downloaded at PATH with state DOWNLOADED and writes the map back with AudioCacheSaver.save. The
 * broadcast ends in SAVED or ERROR and returns KEY, PATH and both autoplay extras.
 */
package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME: in its
 * registered map if AudioCacheService holds one, else in the file read from disk, and saves the
 * file. SAVED carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Beldaria.AllSongs.extra.KEY");
        String path = intent.getStringExtra("com.Beldaria.AllSongs.extra.PATH");
        String result = "ERROR";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Updating the registered map, when there is one, means anyone holding that map sees
            // the change and its status listener is told.
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the key goes into a new map, and save then
                    // creates the file.
                    cache = new AudioCacheMap(null);
                }
            }
            // Each setter notifies the listener separately, so a listener sees downloaded first,
            // then the path, then the DOWNLOADED state.
            cache.setDownloaded(key, true);
            cache.setFilePath(key, path);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // reported as ERROR
        }

        Intent status = new Intent("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast." + result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.Beldaria.AllSongs.extra.KEY", key);
        status.putExtra("com.Beldaria.AllSongs.extra.PATH", path);
        status.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", intent.getBooleanExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; the value is null when the request
        // carried none.
        status.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }
}
