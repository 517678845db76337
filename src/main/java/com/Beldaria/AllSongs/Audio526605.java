/*
 * Runs one audio playlist screen: it lists the tracks, drives playback through a bound
 * AudioService and keeps download state in step through a bound AudioCacheService. The playlist is
 * either built from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio526605_PlaylistManager, which replies through local broadcasts. onStart binds the services
 * and registers three receivers, and onStop undoes all of it. The connection callbacks hand the
 * playlist to the player, start any pending auto-play and launch CacheSyncTask. Controls send
 * intents to the service, and its broadcasts move the controls only while it plays this screen's
 * playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * onItemClick plays the tapped track, and onCreateItemContextMenu builds the per-track menu whose
 * choices onContextItemSelected later carries out.
 */
public class Audio526605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * -1 means not looked up yet; onCreate fills it from AppLabel.getLabelRes, and share texts
     * fall back to the label it names when a track gives no description.
     */
    int appLabelId = -1;

    /**
     * Sound-setting request kept across a permission prompt: type 1 is ringtone, 2 notification
     * and 3 alarm, and pendingTrackIndex is the list position. Both are -1 when nothing is
     * pending, and they are reset once the request is carried out or refused.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the active controls; it keeps this default until applyThemeColors runs at the end
     * of onCreate.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Tint for controls in their off state, such as sequential shuffle or repeat off;
     * applyThemeColors derives it from the toolbar theme.
     */
    private int accentColor = themeColor;
    /**
     * serviceBound is set by the audio connection callback, while serviceStarting marks a bind
     * that was requested but not yet answered, so onStart does not bind twice and onStop still
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context menu: each one gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread;
     * showTrackInfo and the track info fallbacks post their UI work onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private BlinkTimer blinkTimer;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by
     * updateList or by the audio connection, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track starts once the service and the playlist are both ready; onCreate
     * clears it.
     */
    private boolean autoStartPending;
    /**
     * True when Audio526605_PlaylistManager manages the playlist rather than it being built
     * straight from resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it.
     */
    private static ActivityHelper helper = new ActivityHelper();
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner then, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    private RefreshTask pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views are looked up lazily by the setters; onStop nulls seekBar and trackTitleView so they
     * are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to the title view, kept even when the view is missing. It is compared with
     * the no_track string to tell the placeholder from real track text, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * Palette colour from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * True while the track info dialog is up; onCreate uses it to reload the playlist with max age
     * 0 after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running metadata lookup, kept so the progress dialog and onDestroy can cancel it.
     */
    MetadataTask currentTask;
    /**
     * Track whose info is being looked up; saved as a parcelable so the lookup can restart after
     * recreation, and read by onPrepareDialog(3).
     */
    AudioItem pendingItem;
    /**
     * Texts for the track info dialog's sections; a null or empty one hides its heading, separator
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A URI saved and restored under the LastBad7Html key; a live stream whose URI equals it is
     * shown with an empty result instead of a new lookup.
     */
    volatile String lastBadHtml;
    /**
     * The refresh menu item, or null before the menu exists or after it was removed; the spinner
     * is drawn as its action view.
     */
    private MenuItem refreshItem;
    private AudioService audioService;
    /**
     * Adopts the bound player and reconciles playlists. When the service already holds an
     * equivalent non-empty playlist, that instance replaces this screen's one so both share state;
     * when it holds none, this screen's playlist is handed over. A service holding a different
     * playlist is left alone. Pending auto-play runs here because the service may not have been
     * bound when the playlist became ready.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks that follow allow audioService to be null after this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service playing this playlist starts the blinking current time, as the
            // Paused broadcast would have.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSame(servicePlaylist)) {
                            playlist = servicePlaylist;

                            // Whenever this screen takes or gives the playlist, the service's
                            // restart counter is reset and auto-resume turned off.
                            audioService.restartCount = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);

                        audioService.restartCount = 0;
                        audioService.setAutoResume(false);
                    }

                    // autoPlayTrack wins over autoStartPending; both are consumed so a later
                    // reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }

            // The indicators come from the stored preferences, not from the playlist just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * When the cache service binds, its records are prepared and a CacheSyncTask reconciles them
     * with the current playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Merges the shared cache file into the records, then makes this screen's own file
            // the current one.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchFile("Audio526605_cache.dat");

            // A new task is made on each connect because an AsyncTask can be executed only once;
            // its activity field must be set before execute, since doInBackground reads everything
            // through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio526605.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and pendingRefresh are reset here; cacheService keeps its last value.
            cacheBound = false;
            pendingRefresh = null;
        }
    };
    /**
     * Polls the service once a second while playback runs, moving the seek bar and the current
     * time. It stops rescheduling itself as soon as isPlaying is false, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if ((seekBar != null)) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means unknown: the bar is given -1 as well, while the text
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The blink timer is built here so it exists before any connection callback or broadcast tries
     * to start it.
     */
    public Audio526605() {
        // Toggles the current time display while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds "title (album, artist, year)" and leaves out the empty parts. For example, title "T",
     * no album, artist "B" and year "Y" give "T (B, Y)". Remote items get " " plus their URI
     * appended. With no title, the URI alone is used. A text is wrapped in the listening_to string,
     * and an empty one stays empty.
     */
    private String formatTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album comes first, then artist, then year, separated by commas: title "T", album
                // "A" and year "Y" give "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else {
                        // Without an album only artist and year remain; year alone gives "T (Y)".
                        if (!hasArtist) {
                            if (hasYear) {
                                description = description + year;
                            }
                        } else {
                            description = description + artist;

                            if (hasYear) {
                                description = description + ", " + year;
                            }
                        }
                    }

                    description = description + ")";
                }
                // A link keeps its URI visible: title "T" with no details and URI "u" becomes "T
                // u".
                if (item.isLink()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString( R.string.listening_to, description ) : description;
    }

    /**
     * Second step of setting a track as a sound, after WRITE_SETTINGS is allowed. With storage
     * permission already granted it acts at once; otherwise it asks for WRITE_EXTERNAL_STORAGE
     * with the type (1 to 3) as request code, so onRequestPermissionsResult can tell which sound
     * to set. The pending fields carry the position through the prompt.
     */
    private void handleStorageSave(int type, int trackIndex) {
        int permission;

        pendingType = type;
        pendingTrackIndex = trackIndex;

        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first,
            // and only its OK button triggers the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field because the dialog is answered later; at
                                // this point it equals type.
                                ActivityCompat.requestPermissions(Audio526605.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);

                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request.
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;

                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types map to RingtoneManager constants; any other type sets nothing but still clears
            // the pending fields.
            switch (type) {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as the
     * age allowed, for example DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526605.PlaylistManager.action.LOAD", null,
                this, Audio526605_PlaylistManager.class);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526605_playlist.json");
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Last step of the track info flow started by context group 6: it clears the pending lookup
     * and, on the handler's thread, swaps the progress dialog (id 3) for the info dialog (id 2). A
     * null result, or the ItemResult.empty() instance itself, shows only the title and the item's
     * description.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        pendingItem = null;
        currentTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String trackHtml;
                    // Compared by identity with the shared empty result.
                    if (result != null && result != ItemResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // With a song title from the stream, the dialog title becomes the
                            // track title, a blank line and the song: "Radio", two line
                            // separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // streamStatus 0 reads as offline and any other value as online; listener
                        // counts and bitrate follow, one per line.
                        trackHtml = getString(((result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)))
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackHtml = "";
                    }
                    trackInfoShoutcast = trackHtml;
                    // Artist, album and year are cleared, so those sections stay hidden for these
                    // results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Drops the reference to the running lookup without cancelling it.
     */
    void clearPendingTask() {
        currentTask = null;
    }

    /**
     * Forgets the item being looked up, so it is not saved for a restart.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Makes the info dialog open at the top next time.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, then updates the
     * indicator, stores the mode name under PLAYLIST_MODE and toasts a non-empty message. SHUFFLE
     * reshuffles this screen's playlist every time it is chosen. The service's playlist is
     * shuffled only when there is no local playlist or hasSameOrder reports the two orders differ,
     * so an order just produced and already matching is kept.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null)
                    || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the file before returning; getShuffleMode reads this key back, so
                // later decisions use the stored value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it themeColor; SEQUENTIAL and any other value
     * reset the icon and tint it accentColor, the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in
     * themeColor; OFF and anything else show the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int theme_color_primary;
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    theme_color_primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(theme_color_primary);
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode, while the local playlist has its
     * field set directly. The name is stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or a touch outside goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playback runs and the service plays
     * this screen's playlist. The buttons are looked up lazily and cached, since this can run
     * before or after onCreate wired them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pausable = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (pausable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (pausable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean differsFromLastBad(String uri) {
        if ((uri != null) && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * First step for setting a sound when WRITE_SETTINGS is not yet allowed: after confirmation it
     * opens the system screen for this package with request code 50. onActivityResult then
     * rechecks canWriteSettings and continues with handleStorageSave using the saved type and
     * position.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Beldaria.AllSongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one already shown; a null or
     * empty message shows nothing.
     */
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
     * A color of -1 means take the toolbar theme's text colour; any other value is used as given.
     * -1 is 0xFFFFFFFF, so opaque white can only arrive through the theme path, and when
     * toolbar_theme resolves to 0 themeColor keeps its previous value. accentColor is the theme's
     * secondary text colour, computed with themeColor passed in, or themeColor itself without a
     * theme. Playback buttons, title and times take themeColor, while both indicators take
     * accentColor until the indicator updaters set their mode tint again.
     */
    private void applyThemeColors(int color) {
        int theme;

        if (color == -1) {
            theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if( theme != 0 ) {
                themeColor = ThemeUtils.getTextColor( ThemeUtils.getStyle( this, theme ) );
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;

        theme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if( theme != 0 ) {
            accentColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getStyle( this, theme ), themeColor );
        }

        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone only, that the device has telephony; each
     * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type, and reports back through broadcasts caught by
     * SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {
        if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if( playlist != null ) {
                AudioItem audioItem = null;
                if( playlist.isValidIndex( trackIndex ) ) {
                    audioItem = playlist.getItem( trackIndex );
                }
                if( audioItem != null ) {
                    if( !audioItem.type.isLiveStream() ) {
                        if( (hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE) ) {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.Beldaria.AllSongs.SetRingtoneService.AUDIO_ITEM", audioItem );
                            intent.putExtra( "com.Beldaria.AllSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder );

                            intent.putExtra( "com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        } else {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise tests the
     * file at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Walks the playlist off the main thread and repairs each cached entry: the downloaded flag is
     * made to match whether the file exists, queued downloads are resubmitted, and playing marks
     * are corrected from the service. It returns whether anything changed, and only then does
     * onPostExecute redraw the list. Each loop also tests isCancelled, so the cancel in onStop
     * ends the walk early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the activity's fields through it.
         */
        Audio526605 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean shouldNotify = false;

            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                // With the cache setting off, fileExists below is always false, so every entry
                // marked downloaded gets unmarked.
                boolean playlistCacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                boolean sameQueue;
                AudioItem item;
                boolean sameAsCurrentTrack;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                String itemUri;

                if (this.activity.audioService != null) {
                    // Current-track handling applies only when the service plays an equivalent
                    // playlist; otherwise items are matched against AudioItem.empty().
                    sameQueue = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    currentItem = sameQueue ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistTrackCount = this.activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < playlistTrackCount) && !isCancelled(); ++trackIndex) {
                        item = this.activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            itemUri = item.uri;
                            sameAsCurrentTrack = item.matches(currentItem);

                            if (this.activity.cacheService.hasItem(itemUri)) {
                                cacheItem = this.activity.cacheService.getItem(itemUri);

                                // A record that claims a download with no file behind it is
                                // unmarked.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = playlistCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        this.activity.cacheService.setItemDownloaded(itemUri, false);
                                        shouldNotify = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is settled either way:
                                    // the flag is set when the file is there, and the state reset
                                    // to NONE when it is not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = playlistCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName);

                                        if( fileExists ) {
                                            this.activity.cacheService.setItemDownloaded(itemUri, true);
                                        } else {
                                            this.activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        shouldNotify = true;
                                    }
                                }

                                state = cacheItem.state;
                                // Queued entries are handed to downloadItem again when queued
                                // downloads are enabled. Live streams and non-cacheable items are
                                // skipped.
                                if( autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED) ) {
                                    if( item.isCacheable() && !item.type.isLiveStream() ) {
                                        this.activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!sameQueue || !sameAsCurrentTrack) ) {
                                    this.activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    shouldNotify = true;
                                }
                            }

                            // The current track's state is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused, untouched otherwise.
                            // This runs even for items without a cache record.
                            if( sameQueue && sameAsCurrentTrack ) {
                                if( this.activity.audioService.isPlaying() ) {
                                    if( this.activity.audioService.isStreaming() ) {
                                        this.activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    shouldNotify = true;
                                } else if( this.activity.audioService.isPaused() ) {
                                    this.activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    shouldNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled; the continue
                    // statements skip entries that were already consistent, so they do not set the
                    // change flag.
                    int playlistTrackCount = this.activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < playlistTrackCount) && !isCancelled(); ++trackIndex) {
                        item = this.activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            itemUri = item.uri;

                            if (this.activity.cacheService.hasItem(itemUri)) {
                                cacheItem = this.activity.cacheService.getItem(itemUri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = playlistCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        this.activity.cacheService.setItemDownloaded(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = playlistCacheEnabled && this.activity.cacheFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        this.activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                shouldNotify = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses raw Object types for its result.
            return new Boolean(shouldNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone even if it changed records.
            if (!isCancelled() && (((Boolean) result).booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into control updates. Everything is dropped unless the service plays
     * this screen's playlist, so playback started elsewhere never moves these controls.
     * STATE_CHANGED sets buttons, progress and blinking per state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if( "com.Beldaria.AllSongs.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra("com.Beldaria.AllSongs.extra.STATE");

                intent.getIntExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name, which valueOf maps back to the enum.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                    if( audioService != null ) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Preparing already counts as playing for the buttons, so pause shows while
                    // the track loads, and the time restarts at 0:00.
                    updatePlayPauseButtons(true);
                    stopBlink();

                    if( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;
                    case Playing:
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);
                    stopBlink();

                    break;
                    case Stopped:
                    // The seek bar is looked up again in case onStop cleared it.
                    if (seekBar == null)
                        seekBar = findViewById(R.id.seekbar);

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    stopBlink();

                    // After a stop the title is blanked, unless it already shows the no_track
                    // text, which stays.
                    if ((statusText != null) && !statusText.equals( getString( R.string.no_track))) {
                        setTrackTitleText("");
                    }

                    break;
                    // Paused keeps the controls but makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            if( "com.Beldaria.AllSongs.broadcast.POSITION_CHANGED".equals( action ) ) {
                if( seekBar != null ) {
                    int currentPos = intent.getIntExtra( "com.Beldaria.AllSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( currentPos );

                    setCurrentTimeText( TimeFormatter.format( currentPos ) );
                }
                return;
            }
            if( "com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String metaData = intent.getStringExtra("com.Beldaria.AllSongs.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track; a non-empty one arriving while stopped
                // is blanked when the title holds anything but no_track.
                if ((metaData == null) || (metaData.length() == 0)) {
                    metaData = getString( R.string.no_track);
                } else  {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals( getString( R.string.no_track))) {
                            metaData = "";
                        }
                    }
                }

                setTrackTitleText(metaData);

                return;
            }

            if( "com.Beldaria.AllSongs.broadcast.TRACK_CHANGED".equals( action ) ){
            } else if( "com.Beldaria.AllSongs.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE");
                if( errorMessage != null ) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( "com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if( "com.Beldaria.AllSongs.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * Gives "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the stored shuffle and repeat modes, merge it into the service and refresh
     * list and indicators; LOADED also saves it back, while EXPANDED stops the spinner. NOT_LOADED
     * falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or one equivalent to the old list, meaning it should follow the new
                // one.
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Taken from the manager's static current playlist, not from the intent; when that
                // is null nothing changes.
                Playlist playlist = Audio526605_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio526605.this.playlist = playlist;
                    Audio526605.this.playlist.repeatMode = repeatMode;
                    Audio526605.this.playlist.shuffleMode = shuffleMode;

                    // Merging comes before updateList, so the current index restored from the
                    // service shows in the list.
                    mergeLoaded(Audio526605.this.playlist);

                    updateList();

                    updateShuffleIndicator(Audio526605.this.getShuffleMode());
                    updateRepeatIndicator(Audio526605.this.getRepeatMode());

                    // Saving right after a load hands the playlist to the manager again and writes
                    // it back to Audio526605_playlist.json.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(Audio526605.this.playlist);
                        audioService.restartCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the playlist is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio526605_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio526605.this.playlist = playlist;
                    Audio526605.this.playlist.repeatMode = repeatMode;
                    Audio526605.this.playlist.shuffleMode = shuffleMode;

                    mergeLoaded(Audio526605.this.playlist);

                    updateList();

                    updateShuffleIndicator( getShuffleMode());
                    updateRepeatIndicator( getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(Audio526605.this.playlist);
                        audioService.restartCount = 0;
                    }

                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Beldaria.AllSongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // STATUS holds a PlaylistStatus name; only an expansion error needs the
                    // spinner stopped.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                    }
                }
            }
        }

        // Keeps the service's current track position when the loaded playlist replaces its own
        private void mergeLoaded(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.ensureInitialized();

                    // By now the activity already holds newPlaylist, so this compares the
                    // service's list with it. If they differ and isSame says they are not
                    // equivalent, the method returns without touching the service.
                    if (!currentPlaylist.equals(Audio526605.this.playlist)) {
                        if (!currentPlaylist.isSame(newPlaylist)) {
                            return;
                        }
                        // The service list's current index is trusted only when its item matches
                        // the service's current item; otherwise that item is searched in the new
                        // list, first as an item, then by URI. For example, index 2 with a
                        // matching item makes the new list current at 2.
                        int index = currentPlaylist.getCurrentIndex();
                        AudioItem currentAudioItem;
                        if ((index == -1) || (!AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))) {
                            currentAudioItem = audioService.getCurrentItem();
                            if (currentAudioItem != null) {
                                index = newPlaylist.indexOf(currentAudioItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentAudioItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    // The new list takes over the service's playback state before replacing the
                    // service's list.
                    newPlaylist.state = audioService.getState();
                }

                // Also reached when the service had no playlist, which then receives the new one.
                audioService.setPlaylist(newPlaylist);
                audioService.restartCount = 0;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526605_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestSettingsPermission. If writing is now allowed and a sound request is still pending,
     * it continues to the storage step; otherwise the pending request is dropped. Every code is
     * also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    handleStorageSave(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One handler for all control buttons, chosen by view id; each action needs the service known
     * except previous and next.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, so it switches
                // the player over from any other list. The track index is the playlist's current
                // one, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.restartCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);

                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous goes to the service; otherwise only the
            // local current index moves and the list is redrawn, so the next play starts from
            // there.
            if( isPlayingPlaylist() ) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else {
                if( playlist != null ) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances while it plays this list, otherwise the
            // local index moves as a manual advance.
            if( isPlayingPlaylist() ) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else {
                if( playlist != null ) {
                    playlist.next( Playlist.AdvanceType.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id is the track position and the group id selects the action, as built in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int select = item.getItemId();
        // An id of -1 has no track position and is left to the superclass.
        if( select != -1 ) {
            int group = item.getGroupId();
            switch( group ) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound, first
                // making sure WRITE_SETTINGS is allowed.
                case 1:
                    if( ringtoneEnabled ) {
                        if( canWriteSettings() ) {
                            handleStorageSave( 1, select );
                        } else {
                            requestSettingsPermission( 1, select );
                        }
                    }
                    break;
                case 2:
                    if( notificationEnabled ) {
                        if( canWriteSettings() ) {
                            handleStorageSave( 2, select );
                        } else {
                            requestSettingsPermission( 2, select );
                        }
                    }
                    break;
                case 3:
                    if( alarmEnabled ) {
                        if( canWriteSettings() ) {
                            handleStorageSave( 3, select );
                        } else {
                            requestSettingsPermission( 3, select );
                        }
                    }
                    break;
                // Group 4 shares the formatted description as plain text, falling back to the
                // listening_to text with the app label when the description is empty.
                case 4:
                    if( shareEnabled ) {
                        String shareContent = "";
                        Intent shareIntent = null;
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( select );
                            if( audioItem != null ) {
                                shareContent = formatTrackDescription( audioItem );
                                if( shareContent.length() == 0 ) {
                                    shareContent = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if( shareIntent != null ) {
                            startActivity( shareIntent );
                        }
                    }
                    break;
                // Group 6 starts the track info lookup: showDialog(3) shows the progress dialog,
                // and onPrepareDialog(3), which runs on each show, reads pendingItem and starts
                // the task.
                case 6:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( select );

                        if( audioItem != null ) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it when done: the play
                // intent travels to the cache service as a PendingIntent, together with a
                // PendingIntent that reloads this playlist.
                case 11:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( select );
                        if( (audioItem != null) &&
                                (audioItem.isCacheable()) &&
                                (!audioItem.type.isLiveStream()) )
                        {
                            // A fresh request code per PendingIntent keeps it distinct, since
                            // intents differing only in extras would otherwise match an existing
                            // PendingIntent, which flag 0 returns with its old extras.
                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;

                            Intent playNowIntent = new Intent( "com.Beldaria.AllSongs.audio.action.PLAY", null, this, AudioService.class );
                            playNowIntent.putExtra( "com.Beldaria.AllSongs.extra.TRACK_INDEX", select );
                            playNowIntent.putExtra( "com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0 );

                            if( playlist != null ) {
                                playNowIntent.putExtra( "com.Beldaria.AllSongs.extra.PLAYLIST_ID", playlist.id );
                            }
                            String packagePrefix = Audio526605_PlaylistManager.getPackagePrefix();

                            playNowIntent.putExtra( "com.Beldaria.AllSongs.extra.PLAYLIST_MANAGER_PREFIX", packagePrefix );

                            if( (title != null) &&
                                    !title.isEmpty() )
                            {
                                playNowIntent.putExtra( "com.Beldaria.AllSongs.extra.TITLE", title );
                            }

                            Intent loadIntent = Audio526605_PlaylistManager.createLoadIntent( this, "Audio526605_playlist.json" );
                            playNowIntent.putExtra( "com.Beldaria.AllSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                            PendingIntent playNowPIntent = PendingIntent.getService( this, requestCode, playNowIntent, 0 );

                            if( playNowPIntent != null ) {
                                if( cacheService != null ) {
                                    cacheService.download(audioItem.uri, false, true, playNowPIntent);
                                } else {
                                    Intent requestIntent = new Intent( "com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                    requestIntent.putExtra( "com.Beldaria.AllSongs.extra.FROM_URI", audioItem.uri );
                                    requestIntent.putExtra( "com.Beldaria.AllSongs.extra.AUTOPLAY", true );
                                    requestIntent.putExtra( "com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT", playNowPIntent );
                                    startService( requestIntent );
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    break;
                // Group 12 starts the download without playing afterwards.
                case 12:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(select);
                        if ((audioItem != null) &&
                                (audioItem.isCacheable()) &&
                                (!audioItem.type.isLiveStream()) )
                        {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent requestIntent = new Intent( "com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                requestIntent.putExtra( "com.Beldaria.AllSongs.extra.FROM_URI", audioItem.uri );
                                requestIntent.putExtra( "com.Beldaria.AllSongs.extra.AUTOPLAY", false );
                                startService( requestIntent );
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, and only while the cache service is bound.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(select);
                            if ((audioItem != null)) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at that position.
                case 14:
                case 15:
                    playTrack(select);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the position is the current track of
                // the playlist the service plays; other positions are ignored.
                case 16:
                    if( (audioService != null) && (playlist != null) &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(select) )
                    {
                        audioService.restartCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if( (audioService != null) && (playlist != null) &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(select) )
                    {
                        audioService.restartCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Group 18 restarts a track: the current track is seeked to 0 and its stored cache
                // position reset, while any other track only has its stored position reset, which
                // needs the cache service.
                case 18:
                    if( (audioService != null) && (playlist != null) ) {
                        boolean updateUi = false;
                        if( playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(select) ) {
                            audioService.restartCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(select), 0);
                            }
                            updateUi = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(select), 0);
                                updateUi = true;
                            }
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or through a DELETE intent to the
                // cache service.
                case 19:
                    AudioItem audioItem;
                    if( playlist != null ) {
                        audioItem = playlist.getItem(select);

                        if( audioItem != null ) {
                            if( cacheService != null ) {
                                cacheService.deleteItem( audioItem.uri );
                            } else {
                                Intent requestIntent = new Intent( "com.Beldaria.AllSongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                requestIntent.putExtra( "com.Beldaria.AllSongs.extra.FROM_URI", audioItem.uri );
                                startService( requestIntent );
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; handled ones return true.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and list, restores saved dialog and status state, then picks how the
     * playlist arrives: built at once from resource arrays, requested from the playlist manager,
     * or, when the manager is already loading, left to its broadcast. Services are not bound here;
     * onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526605_activity_title);

        // The controls live in a ViewStub filled with music_controls; if inflation gives nothing,
        // the stub is hidden.
        ViewStub view = findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady
            // finds music_controls by that id.
            view.setInflatedId(View.NO_ID);
            View controlsContent = view.inflate();
            if (controlsContent == null) {
                view.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles them often.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton controlView = findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }
        controlView = findViewById(R.id.next);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }

        controlView = findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }
        controlView = findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the rows do not change the list's own
        // size.
        recyclerView = findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager );

        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelRes(this);
        }

        boolean showingTrackInfoRestored = false;

        // Restores what onSaveInstanceState wrote; a pending lookup counts as showing track info,
        // so the playlist is reloaded below with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoRestored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title shows at once, before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack is -1 when absent; the track starts once both playlist and service are
            // ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        if (!Audio526605_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio526605_track_types,
                    R.array.Audio526605_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMs;
                // With track info showing or restored, max age 0 is passed; otherwise one day,
                // 86,400,000 ms.
                if( showingTrackInfo || showingTrackInfoRestored ) {
                    maxAgeMs = 0;
                } else {
                    maxAgeMs = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist( maxAgeMs );
            } else {
                // Not expandable, so the list is built synchronously from the four resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio526605/playlist_967506_739462_526605";

                Playlist.PlaylistExpander loaded = expander
                        .fromResources(this, R.array.Audio526605_track_files,
                                R.array.Audio526605_track_titles,
                                R.array.Audio526605_track_descriptions,
                                R.array.Audio526605_track_types);
                // The built list takes the stored modes and the class name as id, the same id
                // expandPlaylist gives.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                playlist = loaded.build();

                // updateList attaches the adapter and may start auto-play.
                updateList();
            }
        } else {
            // A load is already under way, so this only refreshes the expandable flag on a fresh
            // start and shows the spinner while the manager expands; the result arrives as a
            // broadcast.
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio526605_track_types,
                        R.array.Audio526605_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio526605_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colours; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown during a track info lookup and 2 the
     * track info view. Each is created once and refilled on every show in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup with interruption and
                // forgets the item, so it is not saved for a restart.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);

                            currentTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                android.support.v7.app.AlertDialog.Builder dialogBuilder;

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, which onSaveInstanceState stores so a
                // recreated screen knows whether the dialog was up.
                return dialogBuilder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the menu from audio_list_options_menu and trims it: share is pinned to the bar or
     * removed, and refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh asked for before the menu existed gets its spinner now.
            if( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Reloads the content ad when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running track info lookup and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true; anything else is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves scroll position and player state first, then asks the manager to rebuild
                // the list; the spinner runs until PLAYLIST_EXPANDED or an expansion error.
                savePlaybackState();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text when the service is prepared, adding
            // the URI for a link; otherwise it describes this list's current track. With nothing
            // to say it shares the listening_to text with the app label.
            case R.id.share:
                String shareContent = "";
                if( (audioService != null) && audioService.isPrepared() ) {
                    String metaData = audioService.getNowPlayingText();
                    if( (metaData != null) && (metaData.length() > 0) &&
                            !metaData.equals( getString( R.string.no_track ) ) )
                    {
                        shareContent = getString(R.string.listening_to, metaData);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( (audioItem != null) && audioItem.isLink() ) {
                        if( shareContent.length() > 0 ) {
                            shareContent = shareContent + " ";
                        }
                        shareContent = shareContent + audioItem.uri;
                    }
                } else {
                    if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                        shareContent = formatTrackDescription( playlist.getCurrentItem() );
                    }
                }
                if( shareContent.length() == 0 ) {
                    shareContent = getString(R.string.listening_to,
                            AppLabel.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareContent );
                startActivity( shareIntent );

                handled = true;
                break;
            // The two shuffle items leave handled false, so they are also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Stores the first fully visible row and the playback state each time the screen leaves the
     * front; updateList scrolls back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For 2, every section of the track info view
     * shows only when its text is non-empty; for 3, the lookup for pendingItem starts, with the
     * task chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View sectionView;

        if (id == 2) {
            if( showingTrackInfo && (trackInfoView != null) ) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                sectionView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if( sectionView != null ) {
                        textView = (TextView) sectionView;
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                        separator.setVisibility(View.GONE);
                    }
                    if( sectionView != null ) {
                        sectionView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                sectionView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if( sectionView != null ) {
                        textView = (TextView) sectionView;
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null ){
                        headingView.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                        separator.setVisibility(View.GONE);
                    }
                    if( sectionView != null ) {
                        sectionView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                sectionView = trackInfoView.findViewById(R.id.year_text);
                if( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if( separator != null ) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if( sectionView != null ) {
                        textView = (TextView) sectionView;
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( separator != null ){
                        separator.setVisibility(View.GONE);
                    }
                    if( sectionView != null ) {
                        sectionView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionView = trackInfoView.findViewById(R.id.shoutcast_text);
                if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (sectionView != null) {
                        textView = (TextView) sectionView;
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if( separator != null ) {
                        separator.setVisibility(View.GONE);
                    }
                    if( sectionView != null ) {
                        sectionView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById( R.id.description_heading );
                separator = trackInfoView.findViewById( R.id.description_line );
                sectionView = trackInfoView.findViewById( R.id.description_text );
                if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if( headingView != null ) {
                        headingView.setVisibility( View.VISIBLE );
                    }
                    if( separator != null ){
                        separator.setVisibility( View.VISIBLE );
                    }
                    if( sectionView != null ) {
                        textView = (TextView) sectionView;
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out, since ScrollView limits scrolling to the current content
                        // height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( headingView != null ) {
                        headingView.setVisibility( View.GONE );
                    }
                    if( separator != null ) {
                        separator.setVisibility( View.GONE );
                    }
                    if( sectionView != null ) {
                        sectionView.setVisibility( View.GONE );
                    }
                }
            }
        } else if( id == 3 ) {
            AudioItem item = pendingItem;
            if( item != null ) {
                // Live streams are queried with StreamInfoTask unless their URI equals
                // lastBadHtml, in which case the empty result shows straight away.
                if( item.type.isLiveStream() ) {
                    if( differsFromLastBad( item.uri ) ) {
                        pendingItem = item;

                        StreamInfoTask.ResultListener metadataHandler = new Audio526605ResultListener(this, item);

                        StreamInfoTask task = new StreamInfoTask( metadataHandler );
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo( item, ItemResult.empty() );
                    }
                } else {
                    // Other tracks read their own metadata: assets through a file descriptor,
                    // anything else by URI.
                    pendingItem = item;

                    TrackInfoCallback metadataHandler = new Audio526605TrackInfoCallback(this, item);

                    if( item.isAsset() ) {
                        AssetMetadataTask task = new AssetMetadataTask( metadataHandler );
                        currentTask = task;

                        try {
                            String assetName = item.uri;
                            // A screen recreated during the lookup has no list yet, and its list always
                            // has this folder.
                            String folder = playlist != null ? playlist.folder : "Audio526605/playlist_967506_739462_526605";

                            if( (folder != null) && !"".equals( folder ) ) {
                                // Asset names are folder-relative: folder "f" and URI "a.mp3" open
                                // "f/a.mp3"; a null or empty folder leaves the URI as is.
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            task.execute(assetFd);
                        } catch( IOException ex ) {
                            ex.printStackTrace();

                            currentTask = null;
                            pendingItem = null;

                            if( handler != null ) {
                                handler.post(new Audio526605TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        ItemMetadataTask task = new ItemMetadataTask( metadataHandler );
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // There is no item to fetch, so the progress dialog is removed and an error toast
                // shown, posted so that this runs after the dialog being prepared has been shown.
                if( handler != null ) {
                    handler.post(new Audio526605ErrorToast(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if( submenu != null ) {
                int checkedId;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = submenu.findItem( checkedId );
                if( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }
        item = menu.findItem( R.id.repeat_mode );
        if( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if( submenu != null ) {
                int checkedId = R.id.repeat_mode_off;

                switch( getRepeatMode() ) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = submenu.findItem( checkedId );
                if( checkedItem != null ) {
                    checkedItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types handleStorageSave asked with; a grant sets that
     * sound for pendingTrackIndex, a denial does nothing. The pending fields are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable list is brought up to date from the manager's
     * stored status: EXPANDED leads to a fresh expansion and SAVED to a reload allowing one day of
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio526605_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is recreated for a configuration change; marks this instance as
     * going through one.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, status and menu flags under the keys onCreate reads back. The scroll offset is
     * read from the live info view only while the dialog shows; otherwise the key is left out and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if( this.showingTrackInfo && (this.trackInfoView != null) ) {
            View sectionView = this.trackInfoView.findViewById(R.id.scrollview);

            if( sectionView != null ) {
                this.trackInfoScrollY = sectionView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum );
        outState.putString("TrackInfoArtist", this.trackInfoArtist );
        outState.putString("TrackInfoYear", this.trackInfoYear );
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player only when no bind is active or pending, marking serviceStarting until the
     * connection answers; the cache service is bound on every start, matching the unconditional
     * unbind in onStop. Receivers are created only when absent, so each is registered once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed,
            // and the intent reaches the service's onBind.
            Intent serviceIntent = new Intent("com.Beldaria.AllSongs.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.Beldaria.AllSongs.broadcast.STATE_CHANGED" );
            filter.addAction( "com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.Beldaria.AllSongs.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.Beldaria.AllSongs.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.Beldaria.AllSongs.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new Audio526605.AudioServiceReceiver();
            if( this.audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if( this.ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.Beldaria.AllSongs.SetRingtoneService.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if( this.ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if( this.playlistReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter( "com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction("com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction( "com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.Beldaria.AllSongs.Audio526605.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if( this.playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows the current playback state at once, without waiting for a broadcast.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is mid-save, cancels the cache
     * sync, unbinds both services, unregisters the receivers and forgets cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio526605_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if( this.cacheTask != null ){
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Also unbinds when the bind is still pending, because bindService was already called.
        if (serviceBound || serviceStarting) {
            unbindService( this.audioConnection );
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        unbindService(this.cacheConnection);
        this.cacheBound = false;

        if( this.audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if( this.ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A palette colour other than -1 becomes the controls' background; toolbarColor is then passed
     * to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int toolbarColor) {
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = android.provider.Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * telephony.
     */
    private boolean hasTelephony() {
        boolean telephonyEnabled = true;

        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyEnabled = false;
            }
        }
        return telephonyEnabled;
    }

    /**
     * Shows the spinner as the refresh item's action view; with no item yet, it only records
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean showProgress = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            showProgress = true;
        }
        startProgressWhenReady = showProgress;
    }

    /**
     * Removes the spinner and clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. When the service plays this list and is prepared,
     * the bar gets duration and position and the times are formatted, with 0:00 for an unknown
     * (-1) value; polling starts while playing. Otherwise the bar is disabled and reset and the
     * title shows no_track. The seek bar is looked up each time because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if( this.seekBar != null ) {
            if( (audioService != null) && isPlayingPlaylist() ) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when it is missing or still the no_track
                    // placeholder, so status or error text already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString( R.string.no_track ) ) ) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentSeekPosition = audioService.getCurrentPosition();
                    String currentTimeString = "0:00";
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        currentTimeString = TimeFormatter.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText( currentTimeString );

                    int seekMax = audioService.getDuration();
                    String seekMaxString = "0:00";
                    if (seekMax != -1) {
                        seekMaxString = TimeFormatter.format(seekMax);
                    }
                    setTotalTimeText( seekMaxString );
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks only while this list plays, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if( isPlayingPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString( R.string.no_track ) );

                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the playlist through the manager's static current playlist and asks the manager to
     * write it to Audio526605_playlist.json; the outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526605.PlaylistManager.action.SAVE", null,
                this, Audio526605_PlaylistManager.class);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526605_playlist.json");

        Audio526605_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Writes to the activity's own preferences, not the file getPrefs opens: listIndex is the
     * first fully visible row, or 0 when none is (-1), plus the playlist's state name and current
     * index.
     */
    private void savePlaybackState() {
        if( layoutManager != null ) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( visibleIndex == -1 ) {
                visibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);

                    if( this.playlist != null ) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack",  this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.Beldaria.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The fallback to the playlist, then the service, then
     * OFF applies only when no preferences object is available, since valueOf never returns null;
     * it throws for a name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if( mode == null ) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * True when the service's playlist is equivalent to this screen's by isSame; broadcast
     * handling, previous and next, and the play/pause buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) &&
                (playlist != null) &&
                playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Marks the track current and, when the adapter has an item there and the service is known,
     * gives the service this playlist and sends a play intent with the index. If the service is
     * not bound it binds with the same intent so the connection callback updates the controls;
     * otherwise they are refreshed now.
     */
    private void playTrack(int index) {
        if( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if( playlistAdapter != null ) {
            item = playlistAdapter.getItem( index );
        } else {
            item = null;
        }
        if( (item != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.restartCount = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio526605.this, audioService.getClass());
            serviceIntent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Forces setTrackTitleText to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                this.serviceStarting = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Attaches or refreshes the adapter, scrolls to the row saved by savePlaybackState and runs
     * pending auto-play when a service is known. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so playback of this list already under way is
     * not restarted. With no service yet the pending values stay for the audio connection.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                    R.layout.audio_list_row_audio526605 ) );
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter;
            if( adapter != null ) {
                playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE);
        if( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if( autoPlayTrack >= 0 ) {
                    boolean playMatches = this.playlist.isSame(audioService.getPlaylist());

                    if( audioService.isStopped() || (audioService.isPaused() && !playMatches) ) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if( !this.autoStartPending ) {
                        // Nothing pending, so it returns without clearing anything.
                        return;
                    }

                    boolean playMatches = this.playlist.isSame(audioService.getPlaylist());

                    if( audioService.isStopped() || (audioService.isPaused() && !playMatches) ) {
                        playTrack(0);
                    }
                }
                this.autoStartPending = false;
            }
        }
    }

    /**
     * Each text setter looks its view up lazily and ignores a missing view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Keeps the text in statusText as well, so it survives without a view and across recreation.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops blinking and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void stopBlink() {
        if( (blinkTimer != null) && (currentTimeView != null) ) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from resources: a template list with this screen's
     * path, stored modes and class-name id becomes the manager's current playlist, and the intent
     * names the four resource arrays and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.Beldaria.AllSongs.Audio526605.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio526605_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio526605/playlist_967506_739462_526605";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist playlist = expander.build();

        Audio526605_PlaylistManager.setCurrentPlaylist( playlist );

        intent.putExtra( "com.Beldaria.AllSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526605_track_files);
        intent.putExtra( "com.Beldaria.AllSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526605_track_titles);
        intent.putExtra( "com.Beldaria.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526605_track_descriptions);
        intent.putExtra( "com.Beldaria.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526605_track_types);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526605_playlist.json");
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService( intent );
        startRefreshAnimation();
    }

    /**
     * Negative positions are ignored; any other plays at once.
     */
    @Override
    public final void onItemClick(int position) {
        if( position < 0 ) {
            return;
        }

        playTrack( position );

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the position as its item id and the action as its group id, matching
     * onContextItemSelected. Track info is offered only when the item exists, and the ringtone
     * entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(
            ContextMenu menu,
            int position)
    {
        if( (playlist != null) && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );

            if( item != null ) {
                menu.setHeaderTitle( item.title );

                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( ringtoneEnabled && hasTelephony() ) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if( notificationEnabled ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if( alarmEnabled ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if( shareEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Null until the cache service connection answers.
     */
    @Override
    public final AudioCacheService getCacheService()
    {
        return cacheService;
    }
}
