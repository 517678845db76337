/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a field
 * and to shared preferences, so other components can poll it through readStatus and the is*
 * helpers without binding to the service. The static currentPlaylist is shared state: a successful
 * load or expansion replaces it, and expand and save read it. A cancel command arrives in
 * onStartCommand on the main thread and marks the running loader or expander, and the worker
 * checks those marks once its call returns.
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

public class Audio526604_PlaylistManager extends IntentService {
	private static final String ACTION_EXPAND = "com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.CANCEL";

	private static final String ACTION_PREFIX = "com.Beldaria.AllSongs.Audio526604.PlaylistManager.";
	
	private static final String ACTION_BROADCAST_PREFIX = "com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.Beldaria.AllSongs.PlaylistManager.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// app settings
	private static final String STATUS = "STATUS";
	private static final String PREFERENCES_KEY = "com.Beldaria.AllSongs.Audio526604.PlaylistManager";
	
	/**
	 * Static, so it outlives any one service instance and is visible to callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread reassigns it while onStartCommand and onDestroy read it
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	public Audio526604_PlaylistManager() {
		super("Audio526604_PlaylistManager");
	}

	// command intents
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio526604_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero means the file is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file
	 * 
	 * @return the loaded Playlist or null if not found, stale or error loading
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		PlaylistStatus failedStatus = PlaylistStatus.ERROR_LOADING;
		try {
			// Read before the load so the age is measured from when the request started, not from
			// when reading finished.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) {
				return playlist;
			}
			if (loader.hasError()) {
				return playlist;
			}
			long ageMilliSeconds = currentTimeMillis - loader.lastModified;
			if (maxAgeMilliSeconds > 0) {
				if (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears about the playlist before the caller broadcasts it or makes it
			// current.
			AudioService.notifyPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException ignore) {
			failedStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(failedStatus);
		return playlist;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast. Otherwise it
	 * wraps the playlist in a loader to write it, then broadcasts the filename on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the writer in the shared loader field lets onDestroy see it, and onDestroy
		// leaves it running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename); 
			broadcaster.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// write status to preferences
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor edits = prefs.edit();
		if (edits == null) {
			return;
		}
		edits.putString(STATUS, newStatus.name());
		edits.commit();
	}

	/**
	 * Sends whatever status was last set, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String alternatePlaylistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (alternatePlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, alternatePlaylistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs == null) {
			return readStatus;
		}
		if (!prefs.contains(STATUS)) {
			return readStatus;
		}
		String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
		
		readStatus = PlaylistStatus.valueOf(statusName);
		return readStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio526604_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Set by onStartCommand on a cancel command and checked by the worker after a load or before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished load (unless saving) and any unfinished expansion
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return; // can't do anything
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Callers of createLoadIntent pass zero, while other senders that omit the extra get a
			// one-day limit.
			long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
			// Checked after loadPlaylist returns, so a cancel during the load is reported as
			// CANCELLED_LOADING rather than as not loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader reported an error.
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			} else {
				broadcastPlaylistLoaded(filename, playlist);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// If we don't have a current playlist, there is nothing to expand
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); // simple error - null playlistId
				return;
			}
			// Kept so every later error broadcast for this expansion can name the source playlist.
			final String playlistId = playlist.id; // save for return error
			Playlist expandedPlaylist = null;
			// An absent extra gives resource id 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Check if user has requested that a playlist be saved after the
			// expansion completes.
			// An empty filename means there is nowhere to save it.
			final boolean saveAfterLoad;
			// A null filename is not equal to "", so the flag is still read. In that case
			// savePlaylist later reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterLoad = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
				saveAfterLoad = false;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						final String[] fileUrls = resources.getStringArray(filesResId);
						final String[] fileTitles = resources.getStringArray(titlesResId);
						final String[] fileDescriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist inherits the source playlist's files, descriptions,
						// titles and track types.
						expander.files = playlist.files;
						expander.descriptions = playlist.descriptions;
						expander.titles = playlist.titles;
						expander.trackTypes = playlist.trackTypes;

						// expand takes the four resource arrays, and build produces the playlist.
						// The arrays are passed in the same order as their ids.
						expandedPlaylist = expander.expand(fileUrls, fileTitles, fileDescriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is tested before the null check, so a cancelled expansion is reported
			// as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// The order is: status EXPANDED, notify AudioService, broadcast (which makes the
			// result current), then the optional save. That save moves the status on to SAVING and
			// then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			
			AudioService.notifyPlaylistExpanded(expandedPlaylist);
			
			broadcastPlaylistExpanded(expandedPlaylist);
			if (saveAfterLoad) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at the moment this command runs, which may be the
			// result of an earlier load or expansion.
			Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Delegates: Passing intent to onHandleIntent Recognizes commands: If
	 * command is ACTION_CANCEL, call stopSelf()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job the
		// worker is already running instead of waiting behind it. The intent is still passed to
		// super and queued, and onHandleIntent ignores it there.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf(); // calls onDestroy
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// This replaces the current playlist with the expanded one, so a later expand or save
			// works on the result.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}
