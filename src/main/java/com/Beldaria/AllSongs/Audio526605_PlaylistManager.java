/*
 * Loads a playlist file, expands it with per-track details taken from string-array resources, and
 * saves it back, running each request as a queued intent on the IntentService worker thread.
 * Progress is published two ways: setStatus writes a PlaylistStatus to private shared preferences,
 * which readStatus and the is* helpers poll, and local broadcasts tell receivers about success or
 * errors. The loaded or expanded playlist lives in the static currentPlaylist, which EXPAND and
 * SAVE read, so they need a prior LOAD or setCurrentPlaylist. CANCEL is intercepted in
 * onStartCommand on the calling thread, so it can stop the loader or expander while the worker is
 * busy.
 */
package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526605_PlaylistManager extends IntentService {
	static final String PACKAGE_PREFIX = "com.Beldaria.AllSongs.Audio526605.PlaylistManager.";
	static final String PREFS_NAME = "com.Beldaria.AllSongs.Audio526605.PlaylistManager";
	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String EXTRA_FILENAME = "com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.Beldaria.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.Beldaria.AllSongs.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Beldaria.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = "com.Beldaria.AllSongs.PlaylistManager.extra.STATUS";
	/**
	 * Key holding the PlaylistStatus constant name; readStatus parses it back with valueOf.
	 */
	static final String SP_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an {@code Audio526605_PlaylistManager}.
	*/
	public Audio526605_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio526605_PlaylistManager");
	}

	/**
	 * Creates and restrains an {@code Intent} for a load request.
	 * @param ctx that will start the actual intent service.
	 * @param filename the name of the file pointing to the source playlist.
	 * @return a restrained {@code Intent} to start loading via a service.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio526605_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike an intent missing
		// this extra, which onHandleIntent treats as one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever no playlist results: on cancel or loader error (status stays LOADING),
	 * stale file, missing file or I/O failure, each setting its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading so the age does not include the load time.
				long now = System.currentTimeMillis();
				loader.load(Audio526605_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.hasError()) return playlist;
				long age = now - loader.lastModified;
				// Example: with maxAge 86,400,000 (one day) and a file last modified two days
				// earlier, age is 172,800,000 and the playlist is rejected as STALE; a negative
				// age, from a timestamp after now, is rejected too.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.toPlaylist(Audio526605_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores currentPlaylist and
				// sends the loaded broadcast.
				AudioService.notifyPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the playlist manager status from preferences.
	 * @param ctx that can provide access to the playlist manager preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @return the prefix string used to prepend playlist manager action strings.
	 */
	public static String getPackagePrefix() {return PACKAGE_PREFIX;}

	/**
	 * Updates the currently active playlist that may still be partially expanded.
	 * @param p is the new playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING plus an
	 * error broadcast; only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(Audio526605_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the manager status to preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value once this returns.
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent with the current status and provided parameters.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Uses the status field as it is now, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currently active playlist that may still be partially expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines if expansion is in-progress.
	 * @param ctx for access to shared preferences
	 * @return true if expansion is in-progress.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// All these checks go through shared preferences rather than the instance field, so they
		// work without a reference to the running service.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if loading or expansion is in-progress.
	 * @param ctx for access to shared preferences
	 * @return true if loading or expansion is in-progress.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if saving or expanding is in-progress.
	 * @param ctx for access to shared preferences
	 * @return true if saving or expansion is in-progress.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as saving because an expand request may save its result afterwards.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs prior to processing the first command in this service.
	 * Sets up the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast methods use this field, so they depend on onCreate having run first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The service is being destroyed.
	 * Asks child objects to cancel on-going processing.
	 */
	@Override
	public void onDestroy() {
		// Cancels the loader only when it is not writing a save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Processes load, expand and save requests.
	 * @param intent is filled with request parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {											// LOAD
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always supplies
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because onStartCommand may set these flags from the main
				// thread while loadPlaylist runs.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast new playlist id
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PLAYLIST_LOADED);
						loaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, before the
						// broadcast, so receivers calling getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				}
				else {
					Intent notloaded = new Intent();
					notloaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notloaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader was cancelled or reported an
					// error.
					notloaded.putExtra(EXTRA_STATUS, status.name());
					notloaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notloaded);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {									// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				String oldId = null;
				if (oldPlaylist != null) {
					oldId = oldPlaylist.id;
					// Missing ids default to 0, so callers need to supply all four resource ids
					// for the getStringArray calls below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename still
					// passes here and ends in savePlaylist as ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						// Expand the basic playlist with details for each track.
						Resources res = getResources();
						if (res != null) {
							// The expander gets the current playlist's id and folder.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
							if (expander != null) {
								String[] files, titles, descriptions, trackTypes;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's arrays before
								// expand receives the resource arrays.
								expander.files = oldPlaylist.files;
								expander.descriptions = oldPlaylist.descriptions;
								expander.titles = oldPlaylist.titles;
								expander.trackTypes = oldPlaylist.trackTypes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, since a CANCEL may arrive through
					// onStartCommand while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(playlist);

						// Broadcast new playlist id
						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(ACTION_PLAYLIST_EXPANDED);
							expanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers read the expanded playlist
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expanded);
						}

						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save) savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {										// SAVE
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {									// CANCEL
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancellation takes effect
		// while the worker is still busy; the intent still reaches super and later arrives at
		// onHandleIntent, where CANCEL does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {				// CANCEL
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
