/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file, an
 * expand intent extends the shared current playlist with string-array resources, and a save intent
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * status helpers. Results and failures go out as local broadcasts. A cancel intent is acted on in
 * onStartCommand on the main thread, by setting volatile state that the worker checks around its
 * steps.
 */
package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526593_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix
     * returns. The extra keys use a different prefix and do not match it.
     */
    private static final String INTENT_PREFIX = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.";
    /**
     * Preferences file and key under which setStatus stores the status name and getStatus reads it
     * back.
     */
    private static final String PREFS = "com.Beldaria.AllSongs.Audio526593.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFS_KEY = "STATUS";

    /**
     * Work requests handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts. ERROR carries the status name and, when known, the filename or playlist
     * id.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys, used both in request intents and in the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.Beldaria.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.Beldaria.AllSongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Beldaria.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by setStatus on the worker thread. onDestroy reads it to decide whether a running
     * loader may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current job. They are volatile so that onStartCommand and
     * onDestroy, on the main thread, can cancel the instances the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a cancel intent arrives. The load branch checks it after loading, and the expand
     * branch checks it before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Playlist shared through the static getter and setter. Load and expand replace it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio526593_PlaylistManager() {
        super("Audio526593_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
     * this extra gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio526593_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // no max

        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, loader error, staleness or I/O failure. On
     * cancel or loader error the status is left as the caller set it; the other failures set a
     * status of their own.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // load the file
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // if cancelled or was there an error?
                if (this.loader.isCancelled() || this.loader.hasError()) {
                    return playlist;
                }

                // check if the loaded file is too old
                long age = now - this.loader.lastModified;
                // Only a positive maxAge enables the check, and a modification time in the future
                // gives a negative age that also counts as stale. Example: now 10,000 ms,
                // lastModified 4,000 ms and maxAge 5,000 ms give an age of 6,000, so the result is
                // STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent stores it as
                // current and broadcasts it.
                AudioService.notifyPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught ahead of IOException, which it extends, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so any component with a context can call it. With no
     * stored value it returns UNKNOWN, and Enum.valueOf throws on a stored string that is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREFS_KEY)) {
            retval = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREFS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader. It reports SAVED with a broadcast, or ERROR_SAVING
     * with an error broadcast for a null playlist, a null or empty filename, or an I/O failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

            return;
        }

        // SAVING is set before the loader is replaced, so that onDestroy does not mark this loader
        // cancelled while it saves.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                // save the loaded playlist
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                // trigger the global playlist saved broadcast
                Intent intent = new Intent();

                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and commits the name to preferences synchronously, so a getStatus call
     * elsewhere right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so the failure status must be set before this
     * call, as every call in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        // trigger the global error broadcast
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from outside the
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcaster must exist before any intent is handled, since every outcome path sends
     * through it.
     */
    public void onCreate() {
        super.onCreate();

        // get a local broadcaster instance so we can broadcast playlist loaded and load error events
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader unless a save is in progress, and cancels a running or pending expander,
     * before the service is torn down.
     */
    public void onDestroy() {
        // is the loader running?
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
            (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored. Each branch sets an in-progress status, then a final status,
        // and every ending sends at least one broadcast.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day limit applies; createLoadIntent passes 0 to turn
                // the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // load the playlist
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // if cancelled or was there an error?
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation wins even if a playlist came back.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // trigger the global playlist loaded broadcast
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // trigger the global playlist not loaded broadcast
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING still when the loader reported an error.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails at once, without touching any file.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static current playlist. With none set, this
                // branch ends in ERROR_EXPANDING with no playlist id.
                Playlist basePlaylist = currentPlaylist;
                String currentPlaylistId = null;

                // expand the playlist
                if (basePlaylist != null) {
                    currentPlaylistId = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set. A null
                    // filename does not, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = ("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;

                    // A cancel that arrived before expansion ends the job here, before any
                    // expander is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        // The do-while(false) lets a missing Resources or expander break out with
                        // playlist still null, which then leads to ERROR_EXPANDING below.
                        do {
                            Resources resources = this.getResources();

                            if (resources == null) {
                                break;
                            }

                            // create the playlist expander
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.folder);
                            if (this.expander == null) {
                                break;
                            }

                            String[] files = resources.getStringArray(filesRes),
                                titles = resources.getStringArray(titlesRes),
                                descriptions = resources.getStringArray(descriptionsRes),
                                trackTypes = resources.getStringArray(trackTypesRes);

                            // expand the playlist into new arrays
                            this.expander.files = basePlaylist.files;
                            this.expander.descriptions = basePlaylist.descriptions;
                            this.expander.titles = basePlaylist.titles;
                            this.expander.trackTypes = basePlaylist.trackTypes;
                            // The expander starts from the base playlist's four arrays and is
                            // given the four resource arrays, and the built result becomes the new
                            // playlist.
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } while (false);
                    }

                    // cancelled after playlist expanded?
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.notifyPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // trigger the global playlist expanded broadcast
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }

                        // save the playlist to file?
                        if (saveAfter) {
                            // Saving moves the status on to SAVED or ERROR_SAVING and sends its
                            // own broadcast, after the expanded broadcast has gone out.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; with none set, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService calls this on the main thread for each start, before the intent is queued for
     * the worker. A cancel therefore reaches a running job through the flag, the loader state and
     * the expander. The cancel intent is still passed to super and queued, and onHandleIntent does
     * nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
