/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time and coordinates
 * the background services that download items and that save, load and update cache files. Requests
 * arrive as start intents through onStartCommand or as calls through the binder, and the work is
 * handed to other services by intent. Their outcomes come back as local broadcasts to four inner
 * receivers, which update the map and rebroadcast status under this service's own actions. The
 * fields currentFile, loadingFile, savingFile and pendingFile name the files in flight, changedAt,
 * savedAt and saveStartedAt decide whether a save is due, and pendingDownloads with
 * activeDownloads decide when the foreground notification goes away. A static registry keyed by
 * file name holds maps so they can be found with getCache.
 */
package com.Beldaria.AllSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements RefreshTask
{
    /**
     * Static, so it is shared by every instance and outlives a destroyed service. It stays null
     * until the first putCache, and getCache returns null until then. ConcurrentHashMap rejects
     * null keys and values, so putCache filters empty names and turns a null map into a removal.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate. Every receiver registration and every status broadcast in this class goes
     * through it, so these broadcasts stay within the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * currentFile names the cache file the in-memory map belongs to, and "" means none has been
     * chosen yet. switchFile treats that as a cue to merge the present items into the first file
     * selected. When pendingFile is non-empty, it is loaded as soon as the running save reports
     * SAVED, CANCELLED or ERROR.
     */
    private String currentFile = "", pendingFile = "";
    /**
     * Each receiver field is null while unregistered. onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose save or load is in flight, or "" when idle. They stop a second save
     * or load of the same file from starting, and the receivers ignore outcome broadcasts whose
     * file name does not match.
     */
    private String savingFile, loadingFile;
    /** saveStartedAt is when the save in progress began. */
    private long changedAt, savedAt, saveStartedAt;
    /**
     * Built once and reused, so every progress update rewrites the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads this service is tracking. The set is created on first use and dropped back
     * to null when it empties, and isPending allows for both states.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads started through download(). finishDownload decrements it, and the
     * foreground notification is removed when it reaches zero.
     */
    private int activeDownloads;
    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener externalListener;

    /**
     * Attached to every map this service creates or adopts, and detached in onDestroy. It turns a
     * deletion result reported by the map into a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String fileName, String fullPath, boolean success) {
            // On success, fileName travels as the FROM_URI extra of DELETED. On failure the ERROR
            // broadcast carries a localized message that includes the full path.
            if (success) notifyDeleted(fileName, fullPath);
            else notifyErrorFor(fileName, getString(R.string.unable_to_delete_file, fullPath));
        }
    };

    /**
     * Created with the delete callback but without a status listener. onCreate attaches the
     * listener, and onDestroy sets this field to null, which is why every accessor below checks it
     * for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Attached to whichever map is current. Each item state change marks the cache as changed and
     * is rebroadcast to the app.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // Moving changedAt past savedAt makes hasChanges true, so the next saveIfChanged or
            // ONLY_IF_CHANGED save writes the file.
            changedAt = System.currentTimeMillis();

            // broadcast this status change
            Intent status = new Intent();
            status.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.STATUS_CHANGE");
            status.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name, a plain string, alongside the item key in FILE.
            status.putExtra("com.Beldaria.AllSongs.extra.STATUS", state.name());
            status.putExtra("com.Beldaria.AllSongs.extra.FILE", key);
            broadcastManager.sendBroadcast(status);

            // if someone else sets a listener for us, notify them
            if (externalListener != null) externalListener.onStatusChanged(key, state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel for this service
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so the
            // frequent progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null or EMPTY map with a fresh one, so later calls always have a real map to
        // write to. The status listener is attached here rather than in the field initializer.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(deleteCallback);
        cache.statusListener = statusListener;

        // The filters add CATEGORY_DEFAULT so intents that carry that category still match. Each
        // receiver is registered only when its field is null, so a repeated onCreate would not
        // register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.Beldaria.AllSongs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Beldaria.AllSongs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Beldaria.AllSongs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Beldaria.AllSongs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Beldaria.AllSongs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Beldaria.AllSongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Beldaria.AllSongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Beldaria.AllSongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing savingFile means startSave's "already saving" guard begins empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so outcome broadcasts from saves, loads or downloads
        // still running never reach a destroyed service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged below, so a save still marked as in
            // flight cannot block this final save.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs while the map is still set. startSave registers it under
        // currentFile, so it stays reachable through the static registry after this field is
        // cleared.
        saveIfChanged();
        if (cache != null) {
            // The map can stay in the registry, so its callbacks are detached to keep it from
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string. Anything unmatched falls through and returns
        // START_NOT_STICKY without doing anything.
        String action = intent.getAction();

        if (action.equals("com.Beldaria.AllSongs.AudioCache.action.START")) {

        } else if (action.equals("com.Beldaria.AllSongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFile. If both are empty, the name
            // stays empty and startSave returns without saving.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no changes, nothing is saved. Otherwise the save still
            // passes through startSave's guard against a save already in flight.
            if (! onlyIfChanged || hasChanges()) saveCache(filename);
        } else if (action.equals("com.Beldaria.AllSongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) filename = currentFile;
            }

            loadCache(filename);
        } else if (action.equals("com.Beldaria.AllSongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", false);
            // The pending intent is passed on to the downloader, and a receiver fires it once the
            // file is downloaded.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Beldaria.AllSongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");
            deleteItem(uri);
        }

        // If the process is killed, the system will not recreate the service until something
        // starts it explicitly again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * An empty name is ignored. When a file is already current, its map is registered and saved
     * under the old name before the new file is selected, so the old items persist under that
     * name. Without a map, it goes straight to selectFile with no merge.
     */
    public final void switchFile(String newFile) {
        if (newFile.length() <= 0) return;

        if (cache != null) {
            // no need to switch if it is already the current file
            if (newFile.equals(currentFile)) return;

            // without a current file, merge the current items into the new one
            if (currentFile == null || currentFile.length() <= 0) {
                // Passing true carries items gathered before any file was chosen into the new
                // file's map.
                selectFile(newFile, true);
                return;
            }

            // save the existing file
            AudioCacheService.putCache(currentFile, cache);
            saveCache(currentFile); // starting save in order for this file
        }

        // switch to new file
        selectFile(newFile, false);
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set. The loader's LOADED broadcast then leads
     * to mergeAndRemove, which folds that file into the current map and deletes it. Files marked
     * under "notfound_" in preferences are skipped, and so is the current file. Unlike loadCache,
     * this does not set loadingFile.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) notFound = sharedPref.getBoolean("notfound_" + fileName, false);
        }

        if (! notFound && ! fileName.equals(currentFile)) {
            // Start a thread to load the file into memory
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Beldaria.AllSongs.extra.FILENAME", fileName);
            intent.putExtra("com.Beldaria.AllSongs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * loadingFile is set before the loader starts, so repeated requests for the same name are
     * dropped until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears it.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFile)) return; // already loading

        // Start a thread to load the file into memory
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Beldaria.AllSongs.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);

        // no longer waiting to be loaded
        if (fileName.equals(pendingFile)) pendingFile = "";
    }

    /**
     * Always saves the current in-memory map, under whichever name is given.
     */
    private void saveCache(String filename) {
        startSave(filename, this.cache);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. It returns false for a missing map or URI, or when caching is disabled. isPending
     * runs first and handles a null URI itself.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true; // already downloading

        if (cache == null || uri == null || uri.length() <= 0) return false; // bad call params

        // An item marked as cached is skipped only if its file still exists. When the file has
        // gone missing, the code falls through and downloads it again.
        if (! overwrite && cache.isCached(uri)) {
            // this item is already in cache and there's no need to overwrite it
            String targetPath = cache.getFilePath(uri);
            if (new File(targetPath).exists()) {
                cache.setState(uri, CacheItem.CacheState.READY); // it's completely ready here

                Intent status = new Intent();
                status.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                status.addCategory(Intent.CATEGORY_DEFAULT);
                status.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", uri);
                status.putExtra("com.Beldaria.AllSongs.extra.TO_PATH", targetPath);
                broadcastManager.sendBroadcast(status);

                return true; // skip the rest, no need to overwrite
            }
        }

        // When caching is disabled, nothing is queued and the call returns false.
        if (CacheSettings.isEnabled()) {
            cache.setState(uri, CacheItem.CacheState.QUEUED);

            // make sure the cache directory exists
            File cacheDir = new File(cache.getDirectory());
            // The result of mkdirs is ignored, and it is also false when the directory already
            // exists.
            cacheDir.mkdirs();
            // The temporary path is stored in the map before the downloader starts, so TO_PATH
            // below is read back from the map and matches what the map records.
            String targetPath = cache.createTempPath(uri);
            cache.setFilePath(uri, targetPath);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", uri);
            intent.putExtra("com.Beldaria.AllSongs.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.Beldaria.AllSongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", autoplay);
            // Records which cache file was current when the download began. The receiver compares
            // it with currentFile on completion to choose between updating the in-memory map and
            // updating the file through AudioCacheUpdater.
            intent.putExtra("com.Beldaria.AllSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.Beldaria.AllSongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) intent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.Beldaria.AllSongs.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html"); // try not to download normal webpages
            intent.putStringArrayListExtra("com.Beldaria.AllSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // make sure we use a service to avoid Android killing the downloads
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Every download raises the count and uses the same notification id, so concurrent
            // downloads share one foreground notification until finishDownload brings the count
            // back to zero.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            startService(intent);
            trackDownload(uri);

            return true;
        }

        return false;
    }

    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns false when the params are bad, caching is disabled or the item is not cached, and
     * true otherwise. The file deletion itself is asynchronous, and its outcome arrives as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri) {

        if (cache == null || uri == null || uri.length() <= 0 || ! CacheSettings.isEnabled()) return false; // bad call params

        // We only delete files if they are cached
        if (! cache.isCached(uri)) return false;

        final String fullPath = cache.getFilePath(uri);
        // Without a stored path, nothing is deleted and the item's state is left unchanged.
        if (fullPath == null || fullPath.length() <= 0) return true; // no need to try to delete it if we don't have a path

        File existingfile = new File(fullPath);
        // A cached item whose file is already gone is marked as not downloaded right away. No
        // DELETED broadcast is sent, only the status change from the listener.
        if (! existingfile.exists()) {
            // this item is cached, but there's no file
            cache.setDownloaded(uri, false);
            cache.setState(uri, CacheItem.CacheState.READY);
        } else {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onResult(boolean success) {
                    // cache is null after onDestroy, so a result that arrives late is dropped.
                    if (cache == null) return; // the service was destroyed meanwhile
                    if (success) {
                        cache.setDownloaded(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                        notifyDeleted(uri, fullPath);
                    } else notifyErrorFor(uri, getString(R.string.unable_to_delete_file, fullPath));
                }
            }).execute(fullPath);
        }

        return true;
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The outcome comes back as a downloader
     * CANCELLED broadcast, and its handler is what calls finishDownload.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cache.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.Beldaria.AllSongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", uri);
                intent.putExtra("com.Beldaria.AllSongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Beldaria.AllSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * These accessors return neutral values instead of touching a null map once the service has
     * been destroyed.
     */
    public final CacheItem getItem(String uri) {
        if (cache == null) return CacheItem.empty();
        return cache.getItem(uri);
    }

    public final boolean hasItem(String uri) {
        if (cache == null) return false;
        return cache.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        if (cache == null) return false;
        return cache.isCached(uri);
    }

    public final String getFilePath(String uri) {
        if (cache == null) return "";
        return cache.getFilePath(uri);
    }

    public final void setPriority(String uri, int priority) {
        if (cache != null) cache.setPriority(uri, priority);
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cache != null) cache.setState(uri, state);
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    public final void setItemPosition(String uri, long position) {
        if (cache != null) cache.setPosition(uri, position);
    }

    /**
     * Each action is tested with its own if, so exactly one branch runs per broadcast. An event
     * updates the in-memory map only when its cache file is the current one or the map already
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without AUDIO_CACHE_FILENAME counts as belonging to another file.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.Beldaria.AllSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String targetPath = intent.getStringExtra("com.Beldaria.AllSongs.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Tracks downloads that were started somewhere else, too. The set ignores
                        // duplicates, so a download started through download() stays a single
                        // entry.
                        trackDownload(uri);

                        Intent status = new Intent();
                        status.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.DOWNLOADING");
                        status.addCategory(Intent.CATEGORY_DEFAULT);
                        status.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", uri);
                        status.putExtra("com.Beldaria.AllSongs.extra.TO_PATH", targetPath);
                        broadcastManager.sendBroadcast(status);
                    }
                }
            }

            if ("com.Beldaria.AllSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    // Mark this item as downloaded in our current cache, if it exists
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String targetPath = intent.getStringExtra("com.Beldaria.AllSongs.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        // DOWNLOADED is kept apart from READY. READY is set when download() finds
                        // an existing cached file.
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED); // it's fully downloaded but not ready to play yet

                        // Automatically attempt to play this downloaded URI, if chosen by the caller
                        boolean autoplay = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // If the pending intent has been cancelled, send throws and
                                    // autoplay silently does not happen.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Intent canceled
                                }
                            }
                        }

                        // finish tracking the download if it was pending
                        boolean finished = (isCurrentFile || isPending(uri));
                        removePending(uri);
                        notifyDownloaded(uri, targetPath);
                        if (finished) finishDownload();
                    }

                    // Mark this item as downloaded in the cache file the download was started from
                    if (! isCurrentFile) {
                        String targetPath = intent.getStringExtra("com.Beldaria.AllSongs.extra.TO_PATH");
                        startSetDownloaded(filename, uri, targetPath, intent);
                    }
                }
            }

            if ("com.Beldaria.AllSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        long curSize = intent.getLongExtra("com.Beldaria.AllSongs.extra.PROGRESS_BYTES", 0);
                        long fullSize = intent.getLongExtra("com.Beldaria.AllSongs.extra.TOTAL_BYTES", 0);
                        String fullPath = intent.getStringExtra("com.Beldaria.AllSongs.extra.TO_PATH");
                        // The notification shows only the base name, so "/music/cache/song.mp3" is
                        // shown as "song.mp3".
                        String file = (fullPath != null) ? baseName(fullPath) : "";

                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int)fullSize, (int)curSize, false)
                                .build();
                        // Posted under the same id as startForeground, so it updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.Beldaria.AllSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);

                        // Only downloads that belong to the current file or are tracked decrement
                        // the active count.
                        if (isCurrentFile || isPending(uri)) {
                            removePending(uri);
                            finishDownload();
                        }
                    }
                }
            }

            if ("com.Beldaria.AllSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);

                        String extra = intent.getStringExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI in FILE. Without
                        // one, notifyError sends a bare ERROR whose FILE is "".
                        if (extra != null && extra.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE", extra);
                            error.putExtra("com.Beldaria.AllSongs.extra.FILE", uri);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            notifyError();
                        }

                        if (isCurrentFile || isPending(uri)) {
                            removePending(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on outcomes for savingFile and ignores saves started by anyone else. After every
     * outcome it clears savingFile and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Beldaria.AllSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // SAVED is the only outcome that moves savedAt. CANCELLED and ERROR leave
                    // hasChanges true, so a later saveIfChanged tries again. Changes made while
                    // the save ran still count as unsaved.
                    savedAt = saveStartedAt;

                    Intent saved = new Intent();
                    saved.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.Beldaria.AllSongs.extra.FILENAME", filename);
                    // Tells app components that the named file is now on disk.
                    broadcastManager.sendBroadcast(saved);

                    savingFile = "";

                    // now that we are done saving the previous cache, if any, load the next one
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // The deferred load starts only after the save outcome has arrived, never
                        // while the save is still running.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";

                    // now that we are done saving the previous cache, if any, load the next one
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";

                    // now that we are done saving the previous cache, if any, load the next one
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Plain loads are matched against loadingFile and currentFile. Loads
     * with MERGE_AND_DELETE set come from mergeAndDelete, which never sets loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // if the loaded file is now cached in memory, delete the actual file
                        if (mergeAndRemove(filename)) {
                            changedAt = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if the file is still current. A load that
                        // finishes after the service switched to another file is dropped, and its
                        // name can be loaded again.
                        if (filename.equals(currentFile)) {

                            // merge the items of the current cache into the loaded cache and make it current
                            // Passing true merges the in-memory items into the loaded map, so
                            // anything recorded while the load was running is kept.
                            selectFile(filename, true);

                            // it no longer waits to be loaded
                            if (filename.equals(pendingFile)) pendingFile = "";

                            // Mark "changedAt" so that we will save this file soon, in order to persist the merge
                            changedAt = System.currentTimeMillis();

                            notifyLoaded(filename);
                            loadingFile = ""; // done loading!
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = ""; // done
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // remember that this file doesn't exist, so it isn't looked up again
                    markNotFound(AudioCacheService.this,  filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = ""; // done
                    }
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Beldaria.AllSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are dropped, because no loadingFile was set
                // for them.
                if (! mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of startSetDownloaded. That request copied the downloader's extras,
     * which is where AUTOPLAY and AUTOPLAY_INTENT come from.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key = "";

            if ("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.Beldaria.AllSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Beldaria.AllSongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent canceled
                            }
                        }
                    }

                    // finish tracking the download if it was pending
                    boolean finished = isPending(key);
                    if (finished) {
                        removePending(key);
                        notifyDownloaded(key, path);
                        finishDownload();
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.Beldaria.AllSongs.extra.KEY");
                // Cancelled or failed updates finish only downloads that are tracked. Untracked
                // keys are ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }

            if ("com.Beldaria.AllSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.Beldaria.AllSongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * A null map removes the entry, and an empty name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {

        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
        if (cacheRegistry == null) return;
        if (cache == null) {
            cacheRegistry.remove(filename);
            return;
        }

        cacheRegistry.put(filename, cache);
    }

    public static AudioCacheMap getCache(String filename) {

        if (filename == null || filename.length() <= 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Cuts at the last '/', or at the last '\\' only when there is no '/'. "dir\\song.mp3" gives
     * "song.mp3", and a name without separators is returned unchanged.
     */
    private static String baseName(String filePath) {
        if (filePath == null) return "";

        int separator = filePath.lastIndexOf('/');
        if (separator < 0) separator = filePath.lastIndexOf('\\');
        if (separator >= 0) filePath = filePath.substring(separator + 1);

        return filePath;
    }

    /**
     * With an empty currentFile, startSave returns without saving.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * When no map is registered under the name, a fresh empty map is made current, registered and
     * loaded, and the flag is not used. The LOADED handler later calls this again with true,
     * merging the fresh map into any different map then registered for the name. Otherwise the
     * registered map is adopted, and the present items are merged into it when the flag is set.
     */
    private void selectFile(String filename, final boolean addNewItemsToSelectedCache) {

        // non-destructively merge the current cache into the selected cache
        AudioCacheMap selected = getCache(filename);

        if (selected == null) {
            // we will end up loading this cache now
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            // attach this service's callbacks to the existing cache
            selected.deleteCallback = deleteCallback;
            selected.statusListener = statusListener;
            if (addNewItemsToSelectedCache) {
                // The merge is skipped when the registered map is already the current one, so a
                // map is never merged into itself.
                if (cache != null && selected != cache) selected.mergeFrom(cache);
            }
            cache = selected;
        }
        // Set in both branches, after the map has been swapped.
        currentFile = filename;
    }

    /**
     * Both are 0 at start, which gives false. With changedAt 5000 and savedAt 4000 it is true, and
     * a save started at 6000 that succeeds makes it false until the next change.
     */
    private boolean hasChanges() {
        return changedAt > savedAt;
    }

    /**
     * Adopts the map loaded for filename as the current map and merges the current items into it
     * first. It registers that map under currentFile but leaves currentFile unchanged. Then it
     * deletes the old file, marks it not found and drops its registry entry.
     */
    private boolean mergeAndRemove(String filename) {
        if (filename == null || filename.length() <= 0) return false;
        else if (filename.equals(currentFile)) return false;

        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null) {
            return false;
        } else {
            // merge the current cache into the loaded one and make it current, then delete the cache file
            existingCache.deleteCallback = deleteCallback;
            existingCache.statusListener = statusListener;
            if (existingCache != cache && cache != null) existingCache.mergeFrom(cache);
            cache = existingCache;
            putCache(currentFile, cache); // the newly selected cache is now the current one
        }

        // We don't want to delete an existing file until we have copied its data into the new cache
        File existingFile = AudioCacheService.this.getFileStreamPath(filename);
        String existing = existingFile.getAbsolutePath();
        if (existingFile.exists()) new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onResult(boolean success) {
                // the result of the deletion is ignored
            }
        }).execute(existing);

        // Mark this filename as no longer having a file on disk so that we don't keep trying to delete it
        markNotFound(AudioCacheService.this, filename);

        // Remove this entry from the static cache registry since we have destroyed the file
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(filename);
        }

        return true;
    }

    /**
     * apply writes asynchronously. The "notfound_" prefix must match the key that mergeAndDelete
     * reads.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Does nothing unless all three values are non-empty. All of the downloader's extras are
     * copied over first, and then the three keys below overwrite whatever the copy brought in.
     */
    private void startSetDownloaded(String filename, final String uri, final String targetPath, Intent originalIntent) {
        if (filename == null || filename.isEmpty()) return;
        if (uri == null || uri.isEmpty()) return;
        if (targetPath == null || targetPath.isEmpty()) return;

        final Intent intent = new Intent("com.Beldaria.AllSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.Beldaria.AllSongs.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.Beldaria.AllSongs.extra.KEY", uri);
        intent.putExtra("com.Beldaria.AllSongs.extra.PATH", targetPath);

        // On API 26 and later this uses startForegroundService, so the started service has to call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * savingFile blocks a second save of the same name until an outcome clears it. The map is
     * registered under the name before the saver starts, and saveStartedAt is stamped at that
     * moment for the later SAVED handler.
     */
    private void startSave(String filename, AudioCacheMap cache) {

        // if an instance of this filename is already saving, never start another save until it is done
        if (filename == null || filename.length() == 0) return;
        if (cache == null) return;
        if (filename.equals(savingFile)) return; // already saving this file

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.Beldaria.AllSongs.extra.FILENAME", filename);
        savingFile = filename;
        saveStartedAt = System.currentTimeMillis();

        // run the save as a foreground service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The channel id must match the one created in onCreate. The ongoing, alert-once setup keeps
     * repeated progress updates from making noise.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            // We're going to use a notification message from this service
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    final void notifyCancelled(String filename) {

        Intent cancelled = new Intent();
        cancelled.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.Beldaria.AllSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelled);
    }

    final void notifyLoaded(String filename) {

        Intent loaded = new Intent();
        loaded.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.Beldaria.AllSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loaded);
    }

    /**
     * Unlike notifyErrorFor, it sends no message and an empty FILE.
     */
    final void notifyError() {

        Intent error = new Intent();
        error.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.Beldaria.AllSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    final void notifyErrorFor(String uri, String message) {

        Intent error = new Intent();
        error.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE", message);
        error.putExtra("com.Beldaria.AllSongs.extra.FILE", uri);
        broadcastManager.sendBroadcast(error);
    }

    final void notifyDeleted(String uri, String fullPath) {

        Intent deleted = new Intent();
        deleted.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", uri);
        deleted.putExtra("com.Beldaria.AllSongs.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(deleted);
    }

    final void notifyDownloaded(String uri, String targetPath) {

        Intent status = new Intent();
        status.setAction("com.Beldaria.AllSongs.AudioCache.broadcast.DOWNLOADED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", uri);
        status.putExtra("com.Beldaria.AllSongs.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(status);
    }

    /**
     * The ArraySet ignores duplicates, so tracking the same URI twice leaves one entry.
     */
    private void trackDownload(String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * With two active downloads the count drops to 1 and the service stays in the foreground. The
     * next call reaches 0, saves pending changes and removes the notification. Clamping at 0 keeps
     * extra calls from driving the count negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns false for a null URI or while no set exists.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null) ? pendingDownloads.contains(uri) : false;
    }
}
