/*
 * IntentService that saves a cache map to disk. As soon as it is started it goes foreground, then
 * looks up the map AudioCacheService registered under the requested FILENAME. It writes that map
 * with AudioCacheMap.write to the same name in the app's files folder and reports through a local
 * broadcast ending in SAVED or ERROR, carrying FILENAME. save and enterForeground are shared with
 * AudioCacheUpdater.
 */
package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so the service enters the foreground even while
        // earlier intents are still being handled.
        enterForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");
        String result = "ERROR";
        // A filename with no registered map is reported as ERROR without touching the disk.
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent status = new Intent("com.Beldaria.AllSongs.AudioCacheSaver.broadcast." + result);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.Beldaria.AllSongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // FileOutputStream replaces the file's contents, and the stream is closed even when write
        // throws.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(context.getFileStreamPath(filename)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    /** A service started with startForegroundService has to enter the foreground at once. */
    static void enterForeground(Service service, int notificationId) {
        // The saver and the updater call this with the same channel and content and differ only in
        // the notification id.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }
}
