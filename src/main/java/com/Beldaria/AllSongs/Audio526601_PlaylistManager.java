package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526601_PlaylistManager extends IntentService {
	// prefix of the actions and broadcasts
	private static final String PREFIX = "com.Beldaria.AllSongs.Audio526601.PlaylistManager.";
	// prefix of the 'extra' keys
	private static final String EXTRA_PREFIX = "com.Beldaria.AllSongs.PlaylistManager.extra.";

	// the actions this receives
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// the maximum age, in milliseconds, of a cached file that will be returned
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60L  /*secs*/ * 60L  /*mins*/ * 24L  /*hours*/ * 1000L  /*ms*/;

	// 'extra' keys
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// the broadcasts this sends
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

	// 'extra' keys for the above broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// status keys for SharedPreferences
	private static final String PREFS_NAME = "com.Beldaria.AllSongs.Audio526601.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread. The value is also mirrored into SharedPreferences so the static queries can
	 * read it without a service instance.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;   // -- the current status of the PlaylistManager
	private volatile Playlist.PlaylistLoader loader;      // -- handles loading/saving the current playlist
	private volatile Playlist.PlaylistExpander expander;       // -- handles expanding the current playlist
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;  // -- the LocalBroadcastManager instance
	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expand, and before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file is used
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio526601_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * See if the PlaylistManager is loading or expanding a playlist.
	 *
	 * @param contextWrapper {@link Context} for getting the status
	 * @return true if a playlist is either loading or expanding, else false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * See if the PlaylistManager is expanding a playlist.
	 *
	 * @param contextWrapper {@link android.content.ContextWrapper} used for getting the status.
	 * @return true or false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * See if the PlaylistManager is saving or expanding a playlist.
	 *
	 * @param contextWrapper {@link android.content.ContextWrapper} used for getting the status.
	 * @return true or false
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Get the current status of the PlaylistManager.
	 *
	 * @param contextWrapper {@link android.content.ContextWrapper} so getSharedPreferences() can be called.
	 * @return status the {@link PlaylistStatus}.UNKNOWN is returned if there
	 * is no saved status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// The stored string must be a PlaylistStatus constant name, because valueOf throws
		// otherwise. setStatus only ever writes name().
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, DEFAULT_STATUS.name()));
			}
		}

		return status;
	}

	/**
	 * Returns the prefix with package name used when PlaylistManager broadcasts its actions.
	 *
	 * @return the prefix as a {@link String}
	 */
	public static String getActionPrefix() { return PREFIX; }

	public Audio526601_PlaylistManager () { super("Audio526601_PlaylistManager"); }

	@Override
	public void onCreate() {
		super.onCreate();

		// get a reference to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here because onStartCommand runs at once on the main thread, while
	 * onHandleIntent would only see the cancel after the current job finishes. Once set, cancelled
	 * is not cleared for the rest of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel has been requested. cancel the current loading/expanding operation
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service now
				this.stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 60*60*24*1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// check the filename
				if ((filename == null) || ("".equals(filename))) {
					// filename is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after the load returns. A cancel overrides the status loadPlaylist
					// set and drops the playlist, although AudioService may already have been
					// notified of it.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// broadcast the playlist that was just loaded
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio526601_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// The status sent here is whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported a
							// cancel or an error.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// only a playlist that is already loaded can be expanded
				Playlist fileplaylist = Audio526601_PlaylistManager.getCurrentPlaylist();
				if (fileplaylist != null) {
					// Kept so error broadcasts name the playlist that is still current, not the
					// unfinished expanded one.
					final String oldPlaylistID = fileplaylist.id;
					Playlist playlist = null;
					// All four IDs are needed. 0 is not a valid resource ID, and getStringArray
					// throws for it.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelled) {
						if (fileplaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(fileplaylist.id, fileplaylist.folder);
								if (expander != null) {
									// get the location files for the additional tracks
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);

									// set other Playlist class variables
									expander.files = fileplaylist.files;
									// The expanded playlist carries over the loaded playlist's
									// files, descriptions, titles and track types.
									expander.descriptions = fileplaylist.descriptions;
									expander.titles = fileplaylist.titles;

									expander.trackTypes = fileplaylist.trackTypes;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fileplaylist.id);
						return;
					}

					// A cancel during expand or build leaves the current playlist unchanged, so
					// the old ID is reported.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// prepare a broadcast with the old playlist ID
						broadcastError(null, oldPlaylistID);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.notifyPlaylistExpanded(playlist);

							// broadcast to the Activities that the playlist has finished expanding
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio526601_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// prepare a broadcast with the old playlist ID
							broadcastError(null, oldPlaylistID);
						}
					}
				}
				else {
					// no playlist is available
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// get the filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// now, finally, save the playlist
				savePlaylist(Audio526601_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null on cancel, loader error, stale file, missing file or I/O failure. A
	 * maxAgeMilliSecs of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// Held in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasError()) {
					// nothing to return
				}
				else {
					// see if the cached file is too old
					long age = now - loader.lastModified;
				// A future timestamp (age < 0) also counts as stale. For example, a limit of
				// 86,400,000 with a file written 25 hours ago gives an age of 90,000,000, which is
				// STALE.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						// the file is beyond the maximum age. report an error
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Every failure path (null playlist, null or empty filename, IOException) ends in ERROR_SAVING
	 * plus an error broadcast; success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// save the playlist
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					// broadcast to the Activities that the playlist has finished saving
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);

					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					// fall through
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * EXTRA_STATUS carries the current status, so setStatus must run before this. Filename and ID
	 * are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store the current playlist status in SharedPreferences.
	 *
	 * @param status the {@link PlaylistStatus} of the PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so getStoredStatus sees the new value as soon as this
		// returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name()).commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// cancel any operations
		if (status != PlaylistStatus.SAVING) {
			// While saving, the file handler is left to finish; only a pending or running load is
			// cancelled here.
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}

		super.onDestroy();
	}
} // End of Class
