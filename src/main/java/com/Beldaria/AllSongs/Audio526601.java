/*
 * Shows a playlist of audio tracks with player controls, plays tracks through a bound AudioService
 * and keeps per-track cache entries in line through a bound AudioCacheService. onCreate either
 * builds the playlist at once from resource arrays or asks a playlist manager service to load or
 * expand it. Manager results and playback events come back as local broadcasts, and the inner
 * receivers update the shared playlist field, the adapter and the controls. onStart binds both
 * services and registers the receivers; onStop saves, cancels the cache pass, unbinds and
 * unregisters.
 */
package com.Beldaria.AllSongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row click and context
 * menu listener. Row taps, control taps and context menu choices therefore all end in methods of
 * this class.
 */
public class Audio526601 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener {
	private static boolean enabled = true;
	private int toolbarColor;
	/**
	 * Shared by every instance; here it is used only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Text for the track info dialog, filled by showTrackInfo and restored from the saved state so
	 * a recreated screen can rebuild the dialog; onPrepareDialog hides each section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is saved in the instance state and read back in
	 * onCreate, where a non-null value marks track info as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata lookup, kept so that cancelling the progress dialog or destroying the
	 * screen can cancel it.
	 */
	MetadataTask pendingTrackTask;
	/**
	 * Last text passed to setTrackTitle, also saved with the state; several handlers compare it
	 * with the no_track string to decide whether to keep, replace or blank the title.
	 */
	private String statusText;
	/**
	 * Uri whose stream info lookup last failed; isNewHtml makes onPrepareDialog skip a new stream
	 * lookup for it. Volatile, so a write on one thread is seen by the others.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager localBroadcastManager;
	private boolean shareMenuVisible = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a bind call
	 * whose connection may not have arrived yet; onStart checks both to avoid binding twice, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private RefreshTask currentSession;
	private Playlist playlist;
	/**
	 * Cache reconciliation pass, started each time the cache service connects and cancelled in
	 * onStop.
	 */
	private Audio526601.PlaylistCacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	/**
	 * Tints for controls shown as on and for the shuffle and repeat indicators shown as off; both
	 * start with the same value and are replaced in applyToolbarColors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int lastRotation = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread and
	 * may touch views.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// audioService can end up null here; the later steps and most other methods check it
			// before use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Draws the seek bar, times and title from the service before the playlist handover
			// below.
			refreshPlayerUi();

			// A service already paused on this playlist restarts the blinking current-time
			// display, the same reaction as to a Paused broadcast.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Playlist handover: a service with no list or an empty one receives this screen's
			// list, and a service holding the same list makes this screen adopt the service's
			// instance, so both share one object and its current index. A different non-empty
			// service list is left as it is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.restartCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSame(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.restartCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An AutoPlayTrack index from the launching intent wins over the pending flag;
				// both are consumed here so a later connection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the stored preferences through getShuffleMode and
			// getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			AudioCacheService svc = (AudioCacheService) binder.serviceRef.get();
			audioCacheService = svc;
			cacheServiceBound = true;

			// These cache file calls run before the sync task starts, so the task reads entries
			// after the switch to this screen's own cache file.
			svc.mergeAndDelete("audio_cache.dat");
			svc.switchFile("Audio526601_cache.dat");

			cacheTask = new PlaylistCacheSyncTask();
			// owner must be set before execute because doInBackground reads it on the worker
			// thread.
			cacheTask.owner = Audio526601.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			currentSession = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible; stopBlink stops the
	 * timer and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * True when the track resources call for expansion through the playlist manager; the list is
	 * then loaded or expanded asynchronously, saved in onStop and refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * All four start true and gate both the context menu entries and the handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean blinkVisible = false;
	/**
	 * Auto-play requests: autoPlayTrack is an index from the launching intent, -1 for none.
	 * Whichever of onServiceConnected and refreshAdapter acts first consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean retainedOnConfigChange;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_SET_ON_ACTIVITY_RESULT = 50;
	/**
	 * Permission flow state: which sound request and which row wait for an answer, -1 when none.
	 * Every denial, cancel and completion resets both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Polls the service once per second while it plays and stops rescheduling once isPlaying is
	 * false; refreshPlayerUi starts it again. A position of -1 is passed to the bar as is while
	 * the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Stores the request first, so the rationale dialog, the permission callback and
	 * onActivityResult can continue it. Without storage permission it shows a rationale dialog or
	 * asks directly, then returns, and onRequestPermissionsResult calls setAsSound. With
	 * permission, codes 1, 2 and 3 map to ringtone, notification and alarm, and 0 or any other
	 * code sets nothing.
	 */
	private void checkPermissionAndSetTone(final int requestCode,
			final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = itemIndex;

		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRequest = getString(
						R.string.file_save_permission_request);
				showConfirmDialog(permissionRequest,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								// showConfirmDialog passes this one listener for both buttons, so
								// only the button id tells OK from Cancel.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio526601.this, new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}

			return;
		}

		switch (requestCode) {
		case 0:
		default:
			break;

		case 1:
			setAsSound(itemIndex, SOUND_TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(itemIndex, SOUND_TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(itemIndex, SOUND_TYPE_ALARM);
			break;
		}

		// Reached only with permission granted; the pending state is cleared whether or not a
		// sound was set.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the manager's LOAD action for the saved JSON playlist, passing the maximum age; the
	 * outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast. onCreate
	 * passes one day or 0, and onRestart passes one day.
	 */
	private void loadPlaylistFile(final long ageInMilliseconds) {
		Intent loadIntent = new Intent(
				"com.Beldaria.AllSongs.Audio526601.PlaylistManager.action.LOAD",
				null, this, Audio526601_PlaylistManager.class);
		loadIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME",
				"Audio526601_playlist.json");
		loadIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageInMilliseconds);

		startService(loadIntent);
	}

	/**
	 * Walks the playlist off the main thread and corrects each item's cache entry: the downloaded
	 * flag must match caching being on and a local file existing, queued items start downloading
	 * when auto download is on, and play marks follow the service's current item. The returned
	 * flag tells onPostExecute whether any entry changed, so the list is redrawn once at most.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void, String, Boolean> {
		Audio526601 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean dirty = false;

			// Nothing is checked until both the playlist and the cache service exist; the result
			// is then false.
			if (owner.playlist != null && owner.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With the playback service bound the pass also fixes play states; the else branch
				// below checks only the downloaded flags.
				if (owner.audioService != null) {
					boolean playlistIsPlaying = owner.playlist
							.isSame(owner.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is used as the
					// playing item for the matches test below.
					AudioItem playingItem = playlistIsPlaying
							? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = owner.playlist.size();

					for (int n = 0; n < itemCount; ++n) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.getItem(n);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean itemIsPlaying = audioItem.matches(playingItem);
							if (owner.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = owner.audioCacheService
										.getItem(fileName);
								// A downloaded entry loses its flag when caching is off or its
								// file is missing; for example, caching off with a downloaded item
								// leads to setItemDownloaded(uri, false) and marks the pass dirty.
								if (cacheItem.downloaded) {
									if (!cacheEnabled || !owner
											.isCachedFileLocal(cacheItem.fileName)) {
										owner.audioCacheService
												.setItemDownloaded(fileName,
														false);
										dirty = true;
									}
								} else {
									// An entry in DOWNLOADED state without the flag gets the flag
									// when caching is on and the file exists, and otherwise falls
									// back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean itemLoaded = cacheEnabled
												&& owner.isCachedFileLocal(
														cacheItem.fileName);
										if (itemLoaded) {
											owner.audioCacheService
													.setItemDownloaded(
															fileName, true);
										} else {
											owner.audioCacheService.setItemState(
													fileName,
													CacheItem.CacheState.NONE);
										}

										dirty = true;
									}
								}

								// A QUEUED entry starts downloading only with auto download on and
								// a cacheable, non-live item; a PLAYING or STREAMING entry is set
								// to STOPPED unless it is the item the service plays on this list.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownloadEnabled &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.type.isLiveStream()) {
										owner.audioCacheService.downloadItem(audioItem.uri);
									}
								}

								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistIsPlaying
											|| !itemIsPlaying) {
										owner.audioCacheService.setItemState(
												fileName,
												CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other service state the item is
							// skipped by continue without a state change.
							if (playlistIsPlaying && itemIsPlaying) {
								CacheItem.CacheState playingState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										playingState = CacheItem.CacheState.STREAMING;
									} else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}

									playingState = CacheItem.CacheState.PAUSED;
								}

								owner.audioCacheService.setItemState(fileName,
										playingState);
								dirty = true;
							}
						}
					}
				} else {
					// Same downloaded-flag checks as above, with no play-state changes since no
					// service is bound.
					final int itemCount = owner.playlist.size();

					for (int n = 0; n < itemCount; ++n) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.getItem(n);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							if (owner.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = owner.audioCacheService
										.getItem(fileName);
								if (cacheItem.downloaded) {
									if (!cacheEnabled || !owner
											.isCachedFileLocal(cacheItem.fileName)) {
										owner.audioCacheService
												.setItemDownloaded(fileName,
														false);
										dirty = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean itemLoaded = cacheEnabled
												&& owner.isCachedFileLocal(
														cacheItem.fileName);
										if (itemLoaded) {
											owner.audioCacheService
													.setItemDownloaded(
															fileName, true);
										} else {
											owner.audioCacheService.setItemState(
													fileName,
													CacheItem.CacheState.NONE);
										}

										dirty = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task, as after onStop, leaves the list alone; a pass that changed
			// entries redraws every row.
			if (!isCancelled()) {
				if (result) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Handles playback broadcasts from the audio service. Every broadcast returns early while the
	 * service plays another playlist, so these controls follow only this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.Beldaria.AllSongs.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateExtra = intent
						.getStringExtra("com.Beldaria.AllSongs.extra.STATE");
				intent.getIntExtra(
						"com.Beldaria.AllSongs.extra.PLAYER_TYPE",
						PlayerType_STREAM);
				// Enum valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateExtra);

				switch (playbackState) {
				case Playing:
					refreshPlayerUi();

					updatePlayPauseButtons(true);

					stopBlink();
					break;

				// Paused starts the current time blinking, while Playing, Stopped and Preparing
				// stop it.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;

				// Stopped resets the bar and time; the title is blanked unless it already shows
				// no_track, which is kept.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					stopBlink();

					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}

				// Any state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}

			else if ("com.Beldaria.AllSongs.broadcast.POSITION_CHANGED"
					.equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.Beldaria.AllSongs.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			} else if ("com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
				String text = intent.getStringExtra(
						"com.Beldaria.AllSongs.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While stopped, any other text becomes
				// an empty title unless the title already reads no_track, in which case the new
				// text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.Beldaria.AllSongs.broadcast.TRACK_CHANGED"
					.equals(intentAction)) {

			} else if ("com.Beldaria.AllSongs.broadcast.ERROR".equals(intentAction)) {
				// An error message replaces the title; without a message the title stays.
				String message = intent.getStringExtra(
						"com.Beldaria.AllSongs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();

			if (!"com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.Beldaria.AllSongs.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Handles playlist manager results. Loaded and expanded lists replace the playlist field but
	 * keep the repeat and shuffle modes chosen on this screen, and a not-loaded result falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String intentAction = intent.getAction();

			if ("com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Decided before the field is replaced: the service takes the new list only when
				// it has no list or holds the same list this screen had.
				boolean playlistIsCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio526601_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Carries the service's current item and playback state over to the new list,
					// as described at syncPlaylistWithService.
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded list is saved back here; the expanded branch below relies on
					// the manager's save-after-expanding extra.
					savePlaylist();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}

			else if ("com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// No saved list could be used, so the playlist is rebuilt from the resource
				// arrays, which also shows the refresh progress.
				expandPlaylist();
			} else if ("com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				boolean playlistIsCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio526601_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
					}
				}

				// Expansion ended, so the refresh progress stops even if the manager had no
				// playlist to return.
				hideRefreshProgress();
			} else if ("com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {

			} else if ("com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				// valueOf throws for an unknown status name; only ERROR_EXPANDING has a visible
				// effect, stopping the refresh progress.
				String statusExtra = intent.getStringExtra(
						"com.Beldaria.AllSongs.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusExtra);
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int itemIndex) {
		// Negative indices are ignored.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds share text for an item inside the listening_to string. Title T with artist A and year
	 * Y gives T (A, Y). With only album B it gives T (B), and with none of the three just T. For a
	 * titled item with a web uri, the uri follows after a space. An untitled item shows its uri
	 * alone, and an item with neither gives an empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			} else {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";

					if (hasArtist) {
						String s1 = s + artist;
						if (hasAlbum) {
							s1 = s1 + ", " + album;
						}

						if (hasYear) {
							s1 = s1 + ", " + year;
						}

						s = s1;
					} else if (hasAlbum) {
						String s1 = s + album;
						if (hasYear) {
							s1 = s1 + ", " + year;
						}

						s = s1;
					} else if (hasYear) {
						s = s + year;
					}

					s = s + ")";
				} else {
					s = title;
				}

				if (item.isLink()) {
					if (s.length() > 0) {
						s = s + " ";
					}

					s = s + item.uri;
				}
			}
		}

		// The listening_to wrapping is applied only to non-empty text, so callers can test for
		// length 0 and use their own fallback.
		return s.length() > 0 ? getString(R.string.listening_to, s) : s;
	}

	/**
	 * Needs the bound cache service to turn a cache file name into a path; an unbound service or a
	 * null or empty name gives false, which the sync task treats as not downloaded.
	 */
	private boolean isCachedFileLocal(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// True unless the uri is the one whose metadata request last failed.
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		// Before API level M there is no runtime grant for writing system settings, so the method
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks ringtone setting.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's state
	 * name and current index, in the activity's private preferences. refreshAdapter scrolls back
	 * to listIndex, and commit writes before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());

						int currentTrack = playlist.getCurrentIndex();

						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;

		// False while either the service or the playlist is missing.
		if (audioService != null && playlist != null) {
			result = playlist.isSame(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Play and pause buttons are looked up lazily and cached. The pause button shows only when
	 * canPlay is true and the service holds this playlist, otherwise the play button shows, so
	 * when both exist exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean canPlay) {
		boolean isPlaying = canPlay && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Looks the seek bar up on every call because onStop clears the field. With the service on
	 * this playlist it sets range, position, times and title from the service and installs the
	 * seek listener; otherwise it disables the bar, resets both times and shows no_track.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title is used only when nothing meaningful is shown yet, so an
					// error message or a blanked title is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(
									getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String text = TimeFormatter.format(pos);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();
					if (pos != -1) {
						String text = TimeFormatter.format(pos);
						setTotalTimeText(text);
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-per-second progress polling.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(
							final SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(
							final SeekBar seekBar, final int progress,
							final boolean user) {
						// Only user drags seek, and only while this playlist is the playing one;
						// the time label follows the drag either way.
						if (user && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							String text = TimeFormatter.format(progress);
							setCurrentTimeText(text);
						}
					}

					@Override
					public final void onStopTrackingTouch(
							final SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(
						getString(R.string.no_track));

				stopBlink();

				// Redraws all rows.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(
					R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(
					R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// Stored even when the view is missing, so the saved state and later comparisons still see
		// the text.
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Selects the index in the list; then, if the adapter has an item there and the service is
	 * bound, hands the list to the service and sends a play intent with the index. Without a bound
	 * service nothing plays.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem selectedItem = adapter != null ?
				adapter.getItem(itemIndex) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.restartCount = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX",
						itemIndex);

				startService(intent);

				// Forces setTrackTitle to look the title view up again.
				titleView = null;

				// Binds again through the play intent when the connection flag is down; otherwise
				// the controls are redrawn now and later kept current by the broadcasts.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps the list into the existing one, then
	 * scrolls to the row stored by savePlaybackState.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio526601);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play starts only when the service is stopped, or paused on a different list, so a
		// service that is playing is not interrupted. The request is consumed either way.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist
					.isSame(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean sameList = playlist
					.isSame(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !sameList)) {
				playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Prepares a newly loaded list before the service receives it. When the service holds a list
	 * it returns early unless that list equals the playlist field or isSame as the new list, in
	 * which case the new list takes the service's current item and state. Without a service list
	 * the new list is handed over directly.
	 */
	private void syncPlaylistWithService(Playlist serviceList) {
		if (audioService == null || serviceList == null) {
			return;
		}

		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.ensureInitialized();

			// A service list that differs from the field must at least be the same list by isSame;
			// otherwise the service keeps its list and this method returns.
			if (!currentPlaylist.equals(playlist)) {
				if (!currentPlaylist.isSame(serviceList)) {
					return;
				}

				// The service list's own index is trusted only while it still points at the item
				// the service plays; otherwise that item is looked up in the new list by object,
				// then by uri, with -1 when the service has no item.
				int serviceSelectedIndex = currentPlaylist.getCurrentIndex();
				if (serviceSelectedIndex == -1 || !AudioItem.areSame(
						currentPlaylist.getItem(serviceSelectedIndex),
						audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						serviceSelectedIndex = serviceList
								.indexOf(serviceItem);
						if (serviceSelectedIndex == -1) {
							serviceSelectedIndex = serviceList
									.indexOfUri(serviceItem.uri);
						}
					} else {
						serviceSelectedIndex = -1;
					}
				}

				// An index not valid in the new list, such as -1, leaves its current index as it
				// was.
				if (serviceList.isValidIndex(serviceSelectedIndex)) {
					serviceList.setCurrentIndex(serviceSelectedIndex);
				}
			}

			// Copies the service's playback state into the list, which savePlaybackState later
			// stores by name.
			serviceList.state = audioService.getState();
		}

		audioService.setPlaylist(serviceList);
		audioService.restartCount = 0;
	}

	/**
	 * The list reaches the manager through setCurrentPlaylist; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.Beldaria.AllSongs.Audio526601.PlaylistManager.action.SAVE",
				null, this, Audio526601_PlaylistManager.class);
		saveIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME",
				"Audio526601_playlist.json");
		Audio526601_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Looked up by a fixed name rather than through getPreferences, so any code opening the same
	 * name sees the shuffle and repeat modes stored here.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.Beldaria.AllSongs.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, defaulting to SEQUENTIAL when unset, and valueOf throws for an
	 * unknown stored name. The fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * SHUFFLE changes only the tint; the other modes also restore the shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(
				R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				button.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));

				button.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));

				button.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles this screen's list and, unless the service's list already
	 * has the same order, the service's list too; SEQUENTIAL only sets the mode. The choice is
	 * stored under PLAYLIST_MODE and shown as a toast when a message is given, while the options
	 * menu passes null to stay silent.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						shuffleMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same order as getShuffleMode: the REPEAT_MODE preference with OFF as default, then the list,
	 * the service and OFF when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(
				R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK and ALL_TRACKS are tinted active, and OFF or any other mode inactive.
			switch (repeatMode) {
			case ONE_TRACK:
				view.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));

				view.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));

				view.setColorFilter(ThemeUtils.getAttrColor(
						this, R.attr.colorPrimary));

				view.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				view.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));

				view.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));

				view.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat goes to the service through setRepeatMode rather than through its
	 * playlist.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						repeatMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone; each failure
	 * shows a long toast. On success SetRingtoneService receives the item, the playlist folder and
	 * the sound type.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex)
						? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String label = getSoundTypeLabel(soundType);
						String message = getString(
								R.string.unable_to_set_live_stream,
								label);
						Toast.makeText(this, message, Toast.LENGTH_LONG)
								.show();
					} else {
						if (!hasPhone() &&
								soundType == SOUND_TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.Beldaria.AllSongs.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.Beldaria.AllSongs.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_TYPE",
									soundType);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String label = getSoundTypeLabel(soundType);
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					label);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Valid sound types are 1, 2 and 4; any other value throws IllegalArgumentException, so
	 * callers pass only the SOUND_TYPE constants.
	 */
	private String getSoundTypeLabel(int soundType) {
		int labelID;

		switch (soundType) {
		case SOUND_TYPE_RINGTONE:
			labelID = R.string.ringtone;
			break;

		case SOUND_TYPE_NOTIFICATION:
			labelID = R.string.notification_sound;
			break;

		case SOUND_TYPE_ALARM:
			labelID = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException(
					"Invalid type: " + soundType);
		}

		return getString(labelID);
	}

	/**
	 * One listener serves both buttons; dismissing with back or an outside tap goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener actionListener,
			final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(
				android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Opens the system write-settings page for this package; onActivityResult resumes the stored
	 * request once the grant is present.
	 */
	private void requestWriteSettings(final int requestCode,
			final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = itemIndex;

		String permissionRequest = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(permissionRequest,
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Go to the write settings page...
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse(
							"package:com.Beldaria.AllSongs"));
					startActivityForResult(intent,
							REQUEST_CODE_SET_ON_ACTIVITY_RESULT);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Builds a playlist from the folder path and the current modes and registers it with the
	 * manager, then starts the EXPAND action with the four track resource arrays, the JSON file
	 * name and the save-after-expanding flag. The outcome returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.Beldaria.AllSongs.Audio526601.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio526601_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio526601/playlist_967506_739462_526601";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist expandedPlaylist = expander.build();

		Audio526601_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio526601_track_files);
		expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio526601_track_titles);
		expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio526601_track_descriptions);
		expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio526601_track_types);
		expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME",
				"Audio526601_playlist.json");
		expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		showRefreshProgress();
	}

	private void showRefreshProgress() {
		boolean progressStarted = true;

		// Without the menu item yet, the progress is started once the menu is created.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStarted = false;
		}

		// True only when the progress is deferred; onCreateOptionsMenu checks it and calls this
		// method again once the menu item exists.
		refreshInProgress = progressStarted;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshInProgress = false;
	}

	/**
	 * Ends a track info lookup: the pending task and item are cleared at once and the dialog work
	 * is posted to the main thread. A non-empty result puts the stream's song title under the item
	 * title and builds the status, listener and bitrate lines; artist, album and year are always
	 * blanked.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final ItemResult result) {
		pendingTrackTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String s;

					// A null result and the empty result both skip the stream details, leaving
					// only title and description.
					if (result != null && result != ItemResult.empty()) {
						String rn = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + rn + rn + result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero streamStatus reads as online and zero as offline.
						s = getString(
								result.streamStatus != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
								rn + getString(
										R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) +
								rn + getString(
										R.string.metadata_peak_listeners,
										result.peakListeners) +
								rn + getString(
										R.string.metadata_max_listeners,
										result.maxListeners) +
								rn + getString(
										R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						s = "";
					}

					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Newly filled content starts at the top; only a saved state brings back a
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	void clearPendingTask() {
		pendingTrackTask = null;
	}

	void clearPendingItem() {
		pendingTrackItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	private static String getAnalyticsEvent() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Any candidate other than 0xffffffff becomes the active tint; that value instead takes the
	 * contrast color of the toolbar theme, or keeps the current tint without a theme. The inactive
	 * tint is the theme color mixed with the active tint, or equals the active tint without a
	 * theme. Play, pause, prev, next and the texts take the active tint, and the shuffle and
	 * repeat indicators the inactive one.
	 */
	private void applyToolbarColors(int candidateColor) {
		if (candidateColor != 0xffffffff) {
			activeColor = candidateColor;
		} else {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
				activeColor = ThemeUtils.getContrastColor(themeColor);
			}
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int themeColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			inactiveColor = ThemeUtils.mixColors(themeColor, activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(
				R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(
				R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(
				R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio526601_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio526601_activity_title);

		// The controls are inflated into the stub before any button lookups below; NO_ID lets the
		// inflated layout keep its own id.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since later methods call recyclerView without
		// null checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppLabel.getLabelRes(this);
		}

		// A saved pending item counts as track info still being fetched; together with
		// showingTrackInfo it decides the maximum age passed to loadPlaylistFile below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// The pending flag starts false, so only an explicit index from the intent can auto-play.
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file and anything
		// else is built right away from the four resource arrays. While the manager is busy its
		// broadcasts will deliver the list, and only the refresh state is set here.
		if (!Audio526601_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio526601_track_types,
					R.array.Audio526601_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is one day normally, and 0 while track info is
				// showing or pending.
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio526601/playlist_967506_739462_526601";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio526601_track_files,
						R.array.Audio526601_track_titles,
						R.array.Audio526601_track_descriptions,
						R.array.Audio526601_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// After recreation these flags come from the saved state instead.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio526601_track_types,
						R.array.Audio526601_track_files);
			}

			if (Audio526601_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 is 0xffffffff as an int, so the tints come from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState; closing by OK or cancel clears showingTrackInfo, which is saved
			// with the state.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling cancels the running lookup and removes the dialog, so the next request
			// builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTrackTask != null) {
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs every time a managed dialog is shown. For track info it fills the sections from the
	 * trackInfo fields; for the progress dialog it starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule line and text are shown or hidden together
				// depending on whether its text is empty; the album, year, stream and description
				// sections below follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted so the scroll runs after this prepare call, once the text has
						// been set.
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams get a stream info lookup unless their uri is the one that failed
				// last, in which case the dialog opens at once without stream details.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask.ResultListener streamListener =
								new Audio526601ResultListener(this, trackItem);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						pendingTrackTask = streamTask;
						streamTask.execute(trackItem.uri);
						return;
					}

					showTrackInfo(trackItem, ItemResult.empty());
					return;
				}

				// Other items read their tags either from the packaged asset or from their uri.
				pendingTrackItem = trackItem;
				TrackInfoCallback fileListener = new Audio526601TrackInfoCallback(this, trackItem);

				if (trackItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
					pendingTrackTask = assetTask;

					// The asset path is folder/uri when folder is set; for example, folder
					// audio and uri a.mp3 give audio/a.mp3. An asset that cannot be opened shows
					// the dialog without tag data.
					try {
						String fileName = trackItem.uri;
						// A screen recreated during the lookup has no list yet, and its list always
						// has this folder.
						String folder = playlist != null ? playlist.folder : "Audio526601/playlist_967506_739462_526601";
						String path = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTrackTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Audio526601TrackInfoFallback(this, trackItem));
						}

						return;
					}
				}

				// Items that are not assets pass their uri to ItemMetadataTask.
				ItemMetadataTask fileTask = new ItemMetadataTask(fileListener);
				pendingTrackTask = fileTask;
				fileTask.execute(trackItem.uri);
				return;
			}

			// With no pending item, the progress dialog is removed and an error toast shown, posted
			// so that it runs after this prepare call.
			if (handler != null) {
				handler.post(new Audio526601ErrorToast(this));
			}
		}
	}

	/**
	 * Binds the playback service with a START action and the cache service, registers the three
	 * local receivers, then draws the controls before any connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent(
					"com.Beldaria.AllSongs.audio.action.START",
					null, this,
					AudioService.class);
			startIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE",
					PlayerType_STREAM);

			bindService(startIntent, serviceConnection,
					BIND_AUTO_CREATE);
		}

		bindService(new Intent(this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only after onStop cleared it, so registrations
		// stay paired with onStop's unregister calls.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.Beldaria.AllSongs.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Beldaria.AllSongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Beldaria.AllSongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Beldaria.AllSongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
					"com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.Beldaria.AllSongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
					"com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.Beldaria.AllSongs.Audio526601.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll row and playback state on every pause, so a later refreshAdapter can return
	 * to the row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedOnConfigChange = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services and unregisters the receivers. The cached title view and
	 * seek bar are dropped and looked up again by setTrackTitle and refreshPlayerUi.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio526601_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Also unbinds when the connection never arrived, since bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Returning to a stopped screen refreshes an expandable list: a stored EXPANDED status expands
	 * again, SAVED reloads the file with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Audio526601_PlaylistManager
					.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedOnConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves each value onCreate reads back: the pending lookup item, the failed uri, dialog
	 * contents and scroll, refresh flags, expandability and the title text. The scroll offset is
	 * taken from the live view only while the dialog shows; otherwise the key is left out and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy() {
		// Cancels any lookup still running and drops the references to the pending item and the
		// service.
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		// Play always hands this screen's list to the service and plays its current index, or
		// index 0 without a list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.restartCount = 0;

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE",
						PlayerType_STREAM);

				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only while it plays this list; otherwise
			// they just move the list's selection and redraw.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null, this,
						audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null, this,
						audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case ONE_TRACK:
				applyRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Each entry's item id is the row position and its group id names the action;
	 * onContextItemSelected reads both back. Entries are added only where the allow flags permit,
	 * ringtone also needs a phone, and the track info entry needs a real item.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem selectedItem = playlist.getItem(position);

		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(MENU_GROUP_AUDITEM_TRACKINFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasPhone()) {
			menu.add(MENU_GROUP_AUDITEM_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(MENU_GROUP_AUDITEM_NOTIFICATIONSOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(MENU_GROUP_AUDITEM_ALARMSOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(MENU_GROUP_AUDITEM_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public final AudioCacheService getCacheService() {
		return audioCacheService;
	}

	/**
	 * Dispatches on the group id and uses the item id as the playlist index; an item id of -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id != -1) {
			int groupId = item.getGroupId();

			if (groupId != MENU_GROUP_AUDITEM_TRACKINFO) {
				switch (groupId) {
				case MENU_GROUP_AUDITEM_RINGTONE:
					// Without the write-settings grant the system page comes first and
					// onActivityResult continues; with it the storage permission check follows at
					// once. The notification and alarm cases below work the same way.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							checkPermissionAndSetTone(Permissions_SET_RINGTONE, id);
						} else {
							requestWriteSettings(Permissions_SET_RINGTONE, id);
						}
					}
					break;

				case MENU_GROUP_AUDITEM_NOTIFICATIONSOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							checkPermissionAndSetTone(Permissions_SET_NOTIFICATION, id);
						} else {
							requestWriteSettings(Permissions_SET_NOTIFICATION, id);
						}
					}
					break;

				case MENU_GROUP_AUDITEM_ALARMSOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							checkPermissionAndSetTone(Permissions_SET_ALARM, id);
						} else {
							requestWriteSettings(Permissions_SET_ALARM, id);
						}
					}
					break;

				case MENU_GROUP_AUDITEM_SHARE:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String shareText = getNowPlayingText(audioItem);
								// An item with no title and no uri yields empty text, so the app
								// label is shared instead.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppLabel.getLabel(this,
													appLabelResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Builds a pending play intent carrying the index, playlist id, manager prefix,
				// title and a pending load intent for the manager, and hands it to the download as
				// its autoplay action. Without a bound cache service the same intent travels in a
				// DOWNLOAD request.
				case MENU_GROUP_AUDITEM_PLAY_CACHED:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null && selectedItem.isCacheable()
								&& !selectedItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = selectedItem.title;

							Intent serviceLoadIntent = new Intent(
									"com.Beldaria.AllSongs.audio.action.PLAY",
									null, this,
									AudioService.class);
							serviceLoadIntent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX",
									id);
							serviceLoadIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE",
									PlayerType_STREAM);

							if (currentPlaylist != null) {
								String playlistID = currentPlaylist.id;
								serviceLoadIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_ID",
										playlistID);
							}

							String playlistPrefix = Audio526601_PlaylistManager.getActionPrefix();
							serviceLoadIntent.putExtra(
									"com.Beldaria.AllSongs.extra.PLAYLIST_MANAGER_PREFIX",
									playlistPrefix);

							if (itemTitle != null && !itemTitle.isEmpty()) {
								serviceLoadIntent.putExtra(
										"com.Beldaria.AllSongs.extra.TITLE",
										itemTitle);
							}

							Intent managerLoadIntent =
									Audio526601_PlaylistManager.createLoadIntent(
											this, "Audio526601_playlist.json");
							PendingIntent pendingLoadIntent =
									PendingIntent.getService(this, RequestCodes.next(),
											managerLoadIntent, 0);

							serviceLoadIntent.putExtra(
									"com.Beldaria.AllSongs.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);

							PendingIntent action = PendingIntent.getService(
									this, requestCode,
									serviceLoadIntent, 0);
							if (action != null) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true,
											action);
								} else {
									Intent downloadIntent = new Intent(
											"com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI",
											selectedItem.uri);
									downloadIntent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT",
											action);

									startService(downloadIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				case MENU_GROUP_AUDITEM_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null && selectedItem.isCacheable()
								&& !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(selectedItem.uri);
							} else {
								Intent downloadIntent = new Intent(
										"com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY",
										false);

								startService(downloadIntent);
							}
						}
					}

					break;

				case MENU_GROUP_AUDITEM_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				case MENU_GROUP_AUDITEM_PLAY:
				case MENU_GROUP_AUDITEM_PLAYSTREAM:
					playTrack(id);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service plays this list and the row is its
				// current one.
				case MENU_GROUP_AUDITEM_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.restartCount = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case MENU_GROUP_AUDITEM_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.restartCount = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;

				// Restart on the playing row seeks to 0 and clears the stored position; on another
				// row only the cache service's stored position is reset, and without a cache
				// service nothing changes.
				case MENU_GROUP_AUDITEM_RESTART:
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.isSame(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.restartCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemPosition(
										playlist.getUri(id), 0);
							}

							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPosition(
									playlist.getUri(id), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy through the bound service or, when unbound, through a
				// DELETE intent.
				case MENU_GROUP_AUDITEM_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.Beldaria.AllSongs.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI",
										audioItem.uri);

								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// The selected item becomes pendingTrackItem, and onPrepareDialog for the progress
				// dialog starts its lookup.
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; the text color always goes to
	 * applyToolbarColors, where -1, equal to 0xffffffff, selects the theme tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings page: with the grant, the stored request continues to the
		// storage check; without it the request is dropped.
		switch (requestCode) {
		case REQUEST_CODE_SET_ON_ACTIVITY_RESULT:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingTrackIndex != -1) {
					checkPermissionAndSetTone(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}

			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item index comes from pendingTrackIndex. An empty grantResults, as from a cancelled
	 * request, counts as denied. The pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case Permissions_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
			}
			break;

		case Permissions_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
			}
			break;

		case Permissions_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The refresh entry stays only when refreshNeeded is set; its reference is kept so
	 * showRefreshProgress can put the spinner in, and a progress deferred before the menu existed
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
				shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareOption != null) {
					shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes, with OFF checked for any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle entries leave handled false, so they are also passed on to the superclass; the
		// repeat entries count as handled only when a playlist exists.
		boolean handled = false;
		int id = item.getItemId();

		switch (id) {
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);

				handled = true;
			}

			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);

				handled = true;
			}

			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF,
						null);

				handled = true;
			}

			break;

		// Prefers the service's now-playing text plus a link uri, then the list's current item,
		// then the app label as the shared text.
		case R.id.share: {
			String shareText = "";

			if (audioService != null && audioService.isPrepared()) {

				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying
						.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to,
							nowPlaying);
				}

				AudioItem mediaItem = audioService.getCurrentItem();
				if (mediaItem != null && mediaItem.isLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += mediaItem.uri;
				}
			} else if (playlist != null) {
				int selectedIndex = playlist.getCurrentIndex();
				if (selectedIndex != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();

					shareText = getNowPlayingText(selectedItem);
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppLabel.getLabel(this, appLabelResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);

			handled = true;
			break;
		}

		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;
			break;

		// Saves the scroll row first, so refreshAdapter can return to it after the list is
		// rebuilt.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
			break;

		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Managed dialog ids for showDialog, removeDialog and the dialog callbacks.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Storage permission request codes, the same values 1 to 3 that the switch in
	 * checkPermissionAndSetTone maps to sound types.
	 */
	private static final int Permissions_SET_RINGTONE = 1;
	private static final int Permissions_SET_NOTIFICATION = 2;
	private static final int Permissions_SET_ALARM = 3;

	/**
	 * Sound types sent to SetRingtoneService; the alarm type is 4, not 3, so the request codes
	 * above cannot be passed in their place.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Set when refresh progress was requested before the menu item existed.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
	 * with the state.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;

	/**
	 * Resource id of the app label, resolved once in onCreate; -1 means not yet resolved.
	 */
	int appLabelResId = -1;

	/**
	 * Player type sent with the start and play intents.
	 */
	private static final int PlayerType_STREAM = 0;
	/**
	 * Context menu group ids; every entry's item id is the playlist index it acts on.
	 */
	private static final int MENU_GROUP_AUDITEM_RINGTONE = 1;
	private static final int MENU_GROUP_AUDITEM_NOTIFICATIONSOUND = 2;
	private static final int MENU_GROUP_AUDITEM_ALARMSOUND = 3;
	private static final int MENU_GROUP_AUDITEM_SHARE = 4;
	private static final int MENU_GROUP_AUDITEM_TRACKINFO = 6;
	private static final int MENU_GROUP_AUDITEM_PLAY_CACHED = 11;
	private static final int MENU_GROUP_AUDITEM_CACHE = 12;
	private static final int MENU_GROUP_AUDITEM_CANCEL = 13;
	private static final int MENU_GROUP_AUDITEM_PLAY = 14;
	private static final int MENU_GROUP_AUDITEM_PLAYSTREAM = 15;
	private static final int MENU_GROUP_AUDITEM_PAUSE = 16;
	private static final int MENU_GROUP_AUDITEM_STOP = 17;
	private static final int MENU_GROUP_AUDITEM_RESTART = 18;
	private static final int MENU_GROUP_AUDITEM_DELETE = 19;
}
