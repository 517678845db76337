/*
 * Shows one playlist of audio tracks with a player bar and per-track context actions. Playback
 * commands go as intents to a bound AudioService, and the bar is redrawn from that service's state
 * and broadcasts. Audio526593_PlaylistManager loads, expands and saves the list. It hands each
 * result back through its static current playlist and announces it by local broadcast;
 * PlaylistManagerReceiver then stores the list, syncs it into the service and refreshes the
 * adapter. A bound AudioCacheService keeps per-track download records, and CacheSyncTask
 * reconciles them on every cache connection. Bindings and receivers live from onStart to onStop,
 * and lookup, permission and dialog progress survive recreation through fields written to the
 * saved-instance bundle.
 */
package com.Beldaria.AllSongs;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as its own click listener for the player buttons. refreshPlaylistAdapter also passes it
 * to PlaylistAdapter as both the row-click and the context-menu listener.
 */
public class Audio526593 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Local broadcast hub for the three receivers registered in onStart and unregistered in
     * onStop. It is created in onCreate, which runs before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Track whose details are being looked up while the progress dialog shows. It is saved under
     * GettingTrackInfo, so a recreated screen knows a lookup was under way. showTrackInfo and the
     * dialog's cancel listener clear it.
     */
    AudioItem pendingItem;

    /**
     * Running metadata lookup for pendingItem. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops the reference once results arrive.
     */
    MetadataTask pendingTask;

    /**
     * True while the track info dialog is up. onPrepareDialog fills the dialog only while this is
     * set, and onSaveInstanceState captures its scroll only while this is set. The dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo text fields hold the contents of the track info dialog. Each null or empty one
     * hides its heading, divider and text in onPrepareDialog. All of them are written to the
     * bundle on save and read back in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoDescription;

    String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after the description is set, and it is reset to 0 whenever a
     * fresh result is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers only when
     * the field is null, and onStop unregisters it and nulls it, so repeated starts never register
     * a second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * List shown in the recycler view. It is replaced wholesale when the manager reports a loaded
     * or expanded list, and by the service's own copy when the service holds the same list.
     */
    private Playlist playlist;

    /**
     * When set, track 0 is started once both the list and the service are available. Whichever of
     * refreshPlaylistAdapter or the service connection acts on it clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * and reset to -1 by whichever of refreshPlaylistAdapter or the service connection first finds
     * both the list and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the bundle and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Whether the track resources describe a list that must be expanded through the manager rather
     * than built in place. It decides how onCreate gets the list, whether onStop saves it and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;

    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays the request once it has found refreshMenuItem.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Cache reconciliation started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    private static boolean enabled = true;

    /**
     * Shared helper used only to test whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Stream uri compared by isNewLastBadHtml. A live stream whose uri equals this value skips the
     * stream query and shows only the item's own details. The value is saved and restored across
     * recreation.
     */
    volatile String lastBadHtml;
    private RefreshTask trackInfoLoader;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. 3 is the
     * indeterminate progress dialog shown while a lookup runs, and 2 shows the result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Models
    private AudioService audioService;

    /**
     * Values 1 to 3 serve three roles at once: context-menu group ids, runtime-permission request
     * codes, and the sound type held in pendingPermissionType. onRequestPermissionsResult and
     * requestRingtonePermission map each back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * sound request when that screen returns with the permission granted.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound type and track waiting on a permission step; -1 in either means nothing is pending.
     * The flow resets both when it completes, when the user declines or cancels, and after a
     * permission result.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * One toast reused by showToast, so each new mode message replaces the text of the last one
     * shown.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * Player-bar colors; applyThemeColors replaces these starting values. Primary tints the main
     * controls and the time and title text. Secondary tints the shuffle and repeat indicators, and
     * updateShuffleIcon and updateRepeatIcon swap in primary when a mode is active.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Stays -1 until onCreate resolves the app label resource. The label fills the fallback share
     * text.
     */
    int appLabelResId = -1;

    /**
     * Feature switches for the menus. Each one is checked when the menu is built and checked again
     * when the item is picked.
     */
    private boolean shareMenuVisible = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * serviceBound is set by the connection callback; serviceBindRequested marks a bind that is in
     * flight. Together they stop onStart from binding twice and tell onStop to unbind even when
     * the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Phase of the blinking current-time text, flipped on each timeBlinker tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Main-thread handler for work posted out of dialog callbacks and metadata results.
     */
    private final Handler handler = new Handler();

    // Views
    private TextView currentTimeView;
    /**
     * These views are looked up lazily whenever the field is null. onStop nulls titleView and
     * seekBar so the next start finds them again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private View trackInfoView;

    /**
     * Bound cache service, or null before the connection. Download and delete actions fall back to
     * starting the service with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Display rotation read in onCreate; it stays -1 if no display was available.
     */
    private int displayRotation = -1;

    /**
     * Negative positions are ignored; any other row becomes the current track and starts playing
     * through playTrackAt.
     */
    @Override
    public void onItemClick(int contextId) {

        if(contextId >= 0) {
            playTrackAt(contextId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Implementation of PlaylistAdapter.ItemContextListener interface

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextId) {

        // Item ids carry the track index and group ids carry the action, which
        // onContextItemSelected decodes in that way. An index outside the list produces an empty
        // menu. The track-info entry appears only when an item exists at that index.
        if(playlist != null && playlist.isValidIndex(contextId)) {

            AudioItem item = playlist.getItem(contextId);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and a device with telephony; notification
            // and alarm sounds need only their switches.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(PERMISSION_REQUEST_RINGTONE, contextId, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, contextId, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(PERMISSION_REQUEST_ALARM_SOUND, contextId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // Group 4 is share and group 6 above is track info; both are matched by number in
                // onContextItemSelected.
                menu.add(4, contextId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public AudioCacheService getCacheService() {
        return cacheService;
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio526593_activity_title);
    }

    // Abstract method implementations

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false;}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Check if parent activity exists
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen's result is acted on, and the result code is ignored in
     * favour of asking canWriteSettings directly. If writing is now allowed and a sound request is
     * pending, the flow resumes at the storage-permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case PERMISSION_REQUEST_WRITE_SETTINGS:

                if(canWriteSettings()) {

                    if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                    }

                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on view id. Play, pause and stop go to the service as intents. Previous and next
     * go to the service only while it holds this list. Otherwise they just move the list's current
     * index and redraw the rows, and with no list they show a toast.
     */
    @Override
    public void onClick(View v) {

        if(v != null) {

            int id = v.getId();

            if(id == R.id.play) {

                if (audioService != null) {

                    // The service is given this list before the play intent is sent, so the
                    // TRACK_INDEX extra refers to it; restartCount is set back to 0. With no list,
                    // index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                } // Start play service

            } else if(id == R.id.pause) {

                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }

            } else if(id == R.id.stop) {

                if(audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                } // Start stop service

            } else if(id == R.id.prev) {

                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if(id == R.id.next) {

                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if(id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode applies the change to
                // both lists, stores it and toasts the message.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {

                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, toasting the new mode each time.
                Playlist.RepeatMode repeat = getRepeatMode();

                switch(repeat) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and the group id picks the
     * action; an id of -1 goes straight to the superclass. Cases that return true skip the
     * analytics calls at the bottom. Only download-and-play, once its request is built, and start
     * play break out of the switch and reach them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        if(trackIndex != -1) {

            switch(item.getGroupId()) {

                case PERMISSION_REQUEST_RINGTONE:

                    if(ringtoneEnabled) {

                        // Writing a system sound first needs write-settings access. Without it,
                        // the user is asked to grant it, and onActivityResult resumes the request
                        // with the stored type and track.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }  else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }

                    return true;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:

                    if(notificationEnabled) {

                        if(canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        }
                    }

                    return true;

                case PERMISSION_REQUEST_ALARM_SOUND:

                    if(alarmEnabled) {

                        if(canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        }
                    }

                    return true;

                case 4: // Share

                    if (shareEnabled) {

                        // The share text comes from getNowPlayingText. When that text is empty,
                        // the listening_to line with the app label is used instead. A missing list
                        // or item gives a toast and no share.
                        Intent shareIntent = null;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {

                                String nowPlaying = getNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }

                    }

                    return true;

                // Only cacheable, non-live items qualify. A play intent for the chosen track,
                // carrying the list id, the manager's action prefix, the title and a PendingIntent
                // that reloads the saved list file, is wrapped in a PendingIntent and handed over
                // with the download. Each PendingIntent gets its own request code from
                // RequestCodes.next.
                case 11: // Download and play

                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.Beldaria.AllSongs.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);

                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio526593_PlaylistManager.getActionPrefix());

                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.Beldaria.AllSongs.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio526593_PlaylistManager.createLoadIntent(this, "Audio526593_playlist.json");

                            playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playRequest = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // When the PendingIntent exists, the case breaks to the analytics
                            // tail. Otherwise a toast reports that the audio service could not be
                            // started.
                            if(playRequest != null) {

                                // A bound cache service is called directly. Otherwise the same
                                // request travels as a DOWNLOAD intent that starts the service,
                                // with AUTOPLAY set and the play request attached.
                                if(cacheService != null) {

                                    cacheService.download(audioItem.uri, false, true, playRequest);

                                } else {

                                    Intent recordIntent = new Intent("com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    recordIntent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", audioItem.uri);
                                    recordIntent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", true);
                                    recordIntent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT", playRequest);

                                    startService(recordIntent);
                                }

                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    return true;

                // Plain download of a cacheable, non-live item, sent to the bound service or by
                // intent with AUTOPLAY false.
                case 12: // Download

                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            if(cacheService != null) {

                                cacheService.downloadItem(audioItem.uri);

                            } else {

                                Intent startDownload = new Intent("com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                startDownload.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", audioItem.uri);
                                startDownload.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", false);

                                startService(startDownload);
                            }
                        }
                    }

                    return true;

                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: // Cancel download

                    if(playlist != null && cacheService != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;

                // Both ids start the chosen track and then break to the analytics tail.
                case 14: // Start play
                case 15:

                    playTrackAt(trackIndex);
                    break;

                // The pause is sent only when the service holds this list and the chosen row is
                // its current track. Any other row is ignored. restartCount is zeroed and
                // auto-resume turned off first.
                case 16: // Pause playback of this track

                    if(audioService != null && playlist != null) {

                        boolean isCurrentTrack = false;

                        if(playlist.isSame(audioService.getPlaylist())) {

                            if(playlist.isCurrentIndex(trackIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if(isCurrentTrack) {

                            audioService.restartCount = 0;
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    return true;

                case 17: // Stop playback of this track

                    if(audioService != null && playlist != null) {

                        // Same current-track test as pause; only the current track of the playing
                        // list is stopped.
                        boolean isCurrentTrack = false;

                        if(playlist.isSame(audioService.getPlaylist())) {

                            if(playlist.isCurrentIndex(trackIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if(isCurrentTrack) {

                            audioService.restartCount = 0;
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    return true;

                // For the current track of the playing list, the player seeks to 0 and the cached
                // position is zeroed. For any other row only the cached position is reset, which
                // needs the cache service. Rows are redrawn only if one of these happened.
                case 18: // Reset playback position

                    if(audioService != null && playlist != null) {

                        boolean needNotify = false;

                        if(playlist.isSame(audioService.getPlaylist())) {

                            if(playlist.isCurrentIndex(trackIndex)) {

                                audioService.restartCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                                }

                                needNotify = true;

                            } else {
                                
                                if(cacheService != null) {
                                    cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                                    needNotify = true;
                                }
                            }

                        } else if(cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                            needNotify = true;
                        }

                        if(needNotify) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                case 19: // Delete file

                    // Deletes the item's cached file through the bound service, or by a DELETE
                    // intent when the service is not bound.
                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null) {

                            if(cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {

                                Intent deleteFile = new Intent("com.Beldaria.AllSongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteFile.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", audioItem.uri);

                                startService(deleteFile);
                            }
                        }
                    }

                    return true;

                case 6: // Show track info

                    // Live and stored items take the same path here. The progress dialog's
                    // onPrepareDialog chooses the lookup by item type, reading the item from
                    // pendingItem.
                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if(audioItem != null) {

                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);

                            } else {
                                pendingItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }

                    return true;

                default:

                    return super.onContextItemSelected(item);
            }

            // Analytics calls reached only by the cases that break.
            getEventName();
            getActivityTitleForAnalytics();

            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Views and the recycler are set up before any list is assigned, so refreshPlaylistAdapter has
     * a recycler to fill. Saved state is read before the list source is chosen, because a restored
     * dialog or lookup changes the load age. The list is then either requested from the manager or
     * built on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526593_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id rather than giving it the stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance and kept in the field for share fallbacks.
        if(appLabelResId == -1) {
            appLabelResId = AppLabel.getLabelRes(this);
        }

        boolean isLookingUpItem = false;

        // Restore persisted objects

        if(savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, character for character.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null) {
                isLookingUpItem = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title text, which also sets statusText again.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if(intent != null) {

            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, its running job delivers the list by
        // broadcast, so no new request is made here. For a fresh start the expandable flag is
        // recomputed. If an expansion is running, progress is shown; the flag keeps it pending
        // until the menu exists.
        if(!Audio526593_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526593_track_types, R.array.Audio526593_track_files);

            if(playlistExpandable) {

                // An expandable list gets the refresh menu item.
                needRefresh = true;

                long age = 0;

                if(!showingTrackInfo && !isLookingUpItem) {
                    // While a track-info dialog or lookup is being restored, the age stays 0.
                    age = DateUtils.DAY_IN_MILLIS;
                }

                // The list arrives later through PlaylistManagerReceiver: PLAYLIST_LOADED stores
                // it, and PLAYLIST_NOT_LOADED starts an expansion. The age passed is 0 or one day.
                loadPlaylist(age);
            } else {

                // A fixed list is built from the resource arrays at once. Its modes are read from
                // preferences, and its id is the class name, the same id expandPlaylist gives its
                // list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio526593/playlist_967506_739462_526593";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio526593_track_files, R.array.Audio526593_track_titles, R.array.Audio526593_track_descriptions, R.array.Audio526593_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistAdapter();
            }

        } else {

            if(savedInstanceState == null) {

                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio526593_track_types, R.array.Audio526593_track_files);
            }

            if(Audio526593_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }


        // -1 asks applyThemeColors to take its colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Their contents are filled later in onPrepareDialog, which
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch(id) {

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog gettingTrackInfo = new ProgressDialog(this);

                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));

                gettingTrackInfo.setIndeterminate(true);

                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog stops the lookup and forgets the item. It
                        // acts only while a task is pending.
                        if(pendingTask != null) {

                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;

                            // removeDialog discards this instance, so the next showDialog creates
                            // the progress dialog afresh.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return gettingTrackInfo;

            case DIALOG_TRACK_INFO:

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }

                }).create();

            default:

                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon; when sharing is off, the item
        // is removed.
        if(shareMenuVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable lists. If progress was
        // requested before the menu existed, it is shown now.
        if(needRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup before the screen goes away and drops the service reference.
     * Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled false passes the item on to the superclass. Shuffle items set it on purpose after
     * applying the mode, and repeat items set it when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        String nowPlaying = "";
        Intent shareIntent = null;

        switch(item.getItemId()) {

            case R.id.refresh:

                // The scroll position and current track are stored before the expansion replaces
                // the list.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:

                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:

                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.stop:

                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.share:

                // The service's now-playing text is preferred when the service is prepared,
                // skipping the no_track placeholder, and link items get their uri appended.
                // Otherwise the list's current item is described. The app label line is the last
                // fallback, so a share is always sent.
                if (audioService != null && audioService.isPrepared()) {

                    String name = audioService.getNowPlayingText();

                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {

                        nowPlaying = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isLink()) {

                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                break;

            default:
                handled = false;
                break;
        }

        if(handled) {
            return true;
        } else {

            if(super.onOptionsItemSelected(item)) {
                    return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores the scroll position, player state and current track in the activity's preferences
     * each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {

            case DIALOG_GETTING_TRACK_INFO:

                // A local copy is taken so the IOException path can clear the field and still hand
                // the item to the fallback.
                final AudioItem pendingItem = this.pendingItem;

                if(pendingItem != null) {

                    if(pendingItem.type.isLiveStream()) {

                        // A live stream whose uri differs from lastBadHtml is queried for stream
                        // details. StreamInfoTask reports through the result listener, which is
                        // given this screen and the item.
                        if(isNewLastBadHtml(pendingItem.uri)) {

                            this.pendingItem = pendingItem;

                            StreamInfoTask.ResultListener callback = new Audio526593ResultListener(this, pendingItem);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;

                            task.execute(pendingItem.uri);

                        } else {
                            // The uri matches lastBadHtml, so no query is sent and the dialog
                            // shows only the item's own title and description.
                            showTrackInfo(pendingItem, ItemResult.empty());
                        }

                    } else {

                        this.pendingItem = pendingItem;

                        TrackInfoCallback callback = new Audio526593TrackInfoCallback(this, pendingItem);

                        // Asset tracks are read from a file descriptor opened in the app's assets.
                        // Other stored items are looked up by uri with ItemMetadataTask.
                        if(pendingItem.isAsset()) {

                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;

                            try {

                                String assetPath = pendingItem.uri;
                                // Asset tracks are opened relative to the playlist folder. Folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                                // folder uses the uri alone.
                                // A screen recreated during the lookup has no list yet, and its list always
                                // has this folder.
                                String folder = playlist != null ? playlist.folder : "Audio526593/playlist_967506_739462_526593";

                                if(folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);

                                task.execute(fd);

                            } catch (IOException e) {

                                e.printStackTrace();

                                pendingTask = null;
                                this.pendingItem = null;

                                // Opening the asset failed, so the lookup is abandoned, and the
                                // fallback is posted to run after this prepare call.
                                if(handler != null) {

                                    handler.post(new Audio526593TrackInfoFallback(this, pendingItem));
                                }
                            }
                        } else {

                            ItemMetadataTask task = new ItemMetadataTask(callback);
                            pendingTask = task;

                            task.execute(pendingItem.uri);
                        }
                    }
                } else if(handler != null) {

                    // With no pending item there is nothing to look up. Removal and error toast are
                    // posted so they run after this prepare call has returned, not inside it.
                    handler.post(new Audio526593ErrorToast(this));
                }

                break;

            case DIALOG_TRACK_INFO:

                // Fills the dialog only while showingTrackInfo is set. Each section (artist,
                // album, year, stream status, description) shows its heading, divider and text
                // together, or hides all three when its text is null or empty.
                if(showingTrackInfo && trackInfoView != null) {

                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if(titleText != null) {

                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {

                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    } else {

                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {

                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }

                    } else {

                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear == null || trackInfoYear.length() <= 0) {

                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }

                    } else {

                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {

                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    } else {

                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {

                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }

                    } else {

                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {

                                // The scroll is posted to the view's queue, so it is applied after
                                // this prepare pass has set the description text.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. Repeat defaults
     * to the off entry for OFF or any unmatched value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null) {

            SubMenu submenu = item.getSubMenu();

            if(submenu != null) {

                MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if(submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null) {

            SubMenu submenu = item.getSubMenu();

            if(submenu != null) {

                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode) {

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                item = submenu.findItem(itemId);

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the sound types passed by requestRingtonePermission. A grant sets the
     * pending track as that sound, while a denial or an empty result does nothing. The pending
     * state is cleared afterwards in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_RINGTONE:

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_ALARM_SOUND:

                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable lists are refreshed on return. An expanded but unsaved list is expanded
        // again, and a saved one is reloaded with one day passed as its maximum age.
        if(playlistExpandable) {

            AdLoader.refresh();

            PlaylistStatus status = Audio526593_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration-change restart in progress; onPause clears the flag.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // Writes the state read back in onCreate. The pending item is stored only while a lookup
        // is running, so its absence tells onCreate no lookup was under way.
        if(pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll is captured only while it is showing; otherwise the last stored
        // value is saved.
        if(showingTrackInfo && trackInfoView != null) {

            View layout = trackInfoView.findViewById(R.id.scrollview);

            if(layout != null) {
                trackInfoScrollY = layout.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once until onStop, using a START intent; serviceBindRequested
        // stops a second bind before the connection arrives.
        if(!serviceBound) {

            if(!serviceBindRequested) {

                serviceBindRequested = true;

                Intent intent = new Intent("com.Beldaria.AllSongs.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on every start, and each connection launches a fresh
        // CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.Beldaria.AllSongs.broadcast.STATE_CHANGED");

            filter.addAction("com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {

            IntentFilter ftr = new IntentFilter("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET");

            ftr.addAction("com.Beldaria.AllSongs.SetRingtoneService.ERROR");

            ftr.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ftr);
            }
        }

        if(playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference is held now. The audio connection
        // callback draws them again once the binding is live.
        refreshControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved on stop, except while the manager is saving or expanding.
        if(playlistExpandable && !Audio526593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if(serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next lookup find the current ones. The refresh spinner is
        // cleared because the menu may be rebuilt.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTintColor, int swatchPrimaryColor) {

        // A tint of -1 means the swatch has no tint, so the bar background keeps its current
        // color. The primary swatch color is applied either way.
        if(swatchTintColor != -1) {

            toolbarColor = swatchTintColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Below Android M there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Reports telephony unless the phone type is NONE; a missing TelephonyManager counts as
     * telephony.
     */
    private boolean hasTelephony() {

        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    private void applyThemeColors(int themeColor) {

        // -1 means no swatch color. The toolbar theme's text color is then used if the theme
        // attribute resolves, and otherwise primaryColor keeps its current value.
        if (themeColor == -1) {

            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
                primaryColor = themeColor;
            }

        } else {
            primaryColor = themeColor;
        }

        // Secondary starts equal to primary and is replaced by the theme's secondary text color,
        // derived from primary, when the attribute resolves.
        secondaryColor = primaryColor;

        int textResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (textResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, textResId), primaryColor);
        }

        ImageView playIcon = findViewById(R.id.play);

        if(playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);

        if(pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);

        if(titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView positionText = findViewById(R.id.time_current);

        if(positionText != null) {
            positionText.setTextColor(primaryColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);

        if(prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);

        if(nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);

        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if(repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = findViewById(R.id.time_total);

        if(durationText != null) {
            durationText.setTextColor(primaryColor);
        }
    }

    private void expandPlaylist() {

        // The built playlist is handed to the manager by setCurrentPlaylist, and the resource array
        // ids tell it what to expand. The result is saved to "Audio526593_playlist.json" after
        // expansion.
        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526593_PlaylistManager.class);

        // This list is built without fromResources and is handed to the manager. The track arrays
        // travel as resource ids in the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio526593/playlist_967506_739462_526593";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio526593_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526593_track_files);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526593_track_titles);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526593_track_descriptions);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526593_track_types);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526593_playlist.json");
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is cleared when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, and
        // in onStop.
        showRefreshProgress();
    }

    /**
     * Lowercases the fixed type name and joins it to "event" with an underscore, so the result is
     * "audio_event".
     */
    private static String getEventName() {

        String name = "";

        String activityTitle = "Audio";

        if(activityTitle != null && activityTitle.length() > 0) {
            name += activityTitle.toLowerCase();
        }

        if(name.length() > 0) {
            name += "_";
        }

        name += "event";

        return name;
    }

    /**
     * Builds share text from the item. A titled item gets its artist, album and year in
     * parentheses, skipping empty ones. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". Link items then get a space and their uri. An untitled item
     * falls back to its uri alone.
     */
    private String getNowPlayingText(AudioItem item) {

        String nowPlaying = "";

        if(item != null) {

            String name = item.title;

            if(name != null && name.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                if(hasArtist || hasAlbum || hasYear) {

                    name += " (";

                    if(hasArtist) {
                        name += artist;

                        if(hasAlbum) {
                            name += ", " + album;
                        }

                        if(hasYear) {
                            name += ", " + year;
                        }

                    } else if(hasAlbum) {

                        name += album;

                        if(hasYear) {
                            name += ", " + year;
                        }

                    } else { // Year only

                        // Reached only when the year is the single non-empty field, so the
                        // parentheses hold just the year.
                        if(hasYear) {
                            name += year;
                        }
                    }

                    name += ")";
                }

                if(item.isLink()) {

                    if(name.length() > 0) {
                        name += " ";
                    }

                    name += item.uri;
                }

                nowPlaying = name;

            } else {

                String filename = item.uri;

                if(filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // A text is wrapped in listening_to. An empty one stays empty, so callers share the theme
        // label instead.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than
     * notification, alarm or ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {

        int resId = -1;

        switch(ringtoneType) {

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Asks the manager to load the saved list file, passing the age limit in milliseconds. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.LOAD", null, this, Audio526593_PlaylistManager.class);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526593_playlist.json");
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * A null uri counts as not new, so it never starts a stream query.
     */
    private boolean isNewLastBadHtml(String uri) {

        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True when the service exists and isSame matches its list to this one. It says nothing about
     * whether playback is running.
     */
    private boolean isPlayingThisPlaylist() {

        boolean result = false;

        if(audioService != null && playlist != null) {

            if(playlist.isSame(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same playlist
    private void adoptServicePlaylist(Playlist newList) {

        // Nothing happens without a service or a new list. When the service holds no list yet, the
        // new list is simply set.
        if(audioService != null && newList != null) {

            Playlist oldList = audioService.getPlaylist();

            if(oldList != null) {

                Playlist.ensureInitialized();

                // Callers store the new list in playlist before calling, so this compares the
                // service's list with the new one. When the two are equal, the index matching
                // below is skipped.
                if(!oldList.equals(playlist)) {

                    // A different list in the service is left alone. The method returns without
                    // calling setPlaylist, so the service keeps playing what it had.
                    if(!oldList.isSame(newList)) {
                        return;
                    }

                    int curTrack = oldList.getCurrentIndex();

                    // The old index is kept if it still points at the service's current item.
                    // Otherwise that item is found in the new list with indexOf, then by uri. For
                    // example, if the service plays uri u, and u sits at index 2 of the new list
                    // while the old index no longer matches, index 2 becomes current.
                    if(curTrack == -1 || !AudioItem.areSame(oldList.getItem(curTrack), audioService.getCurrentItem())) {

                        AudioItem curItem = audioService.getCurrentItem();

                        if(curItem != null) {

                            curTrack = newList.indexOf(curItem);

                            if(curTrack == -1) {
                                curTrack = newList.indexOfUri(curItem.uri);
                            }

                        } else {
                            curTrack = -1;
                        }
                    }

                    if(newList.isValidIndex(curTrack)) {
                        newList.setCurrentIndex(curTrack);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newList.state = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.restartCount = 0;
        }
    }

    /**
     * Redraws the player bar from the service when it holds this list. In any other case the bar
     * is reset to an idle state with no_track. Nothing happens when the layout has no seek bar.
     */
    private void refreshControls() {

        seekBar = findViewById(R.id.seekbar);

        if(seekBar != null) {

            if(audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text is used only when the title view has not been found yet
                    // or no title has been set, or when the title still shows no_track. Any other
                    // text already shown is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if(pos != -1) {
                        seekBar.setProgress(pos);

                        String position = TimeFormatter.format(pos);

                        setCurrentTimeText(position);
                    } else {

                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();

                    String time = "0:00";

                    if(pos != -1) {
                        time = TimeFormatter.format(pos);
                    }

                    setTotalTimeText(time);

                    if(audioService.isPlaying()) {
                        // Starts the once-a-second position tick only while playing.
                        // progressRunnable reposts itself for as long as playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // Only user drags seek, and only for this list. The time text follows the
                        // thumb whenever a service exists.
                        if(fromUser) {

                            if(audioService != null) {

                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String pos = TimeFormatter.format(progress);

                                setCurrentTimeText(pos);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // Idle state: the bar is disabled and zeroed, the play button is shown, the blink
                // is stopped and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {

        if(recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this screen as context and as both
        // listeners; later calls only swap in the new list.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526593));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by savePlaylistState, defaulting to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {

            // Auto-play needs both the list and the service. It starts only when the service is
            // stopped, or paused on another list, so a paused track of this list is not restarted.
            // For example, autoPlayTrack 3 with a stopped service plays track 3, and the value
            // then resets to -1 either way.
            if(autoPlayTrack >= 0) {

                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;

            } else if(pendingAutoPlay){

                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrackAt(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Records the pending request first, because the storage-permission prompt reports back
     * asynchronously with only a request code. Once storage writing is allowed, the sound is set
     * immediately and the pending state cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, a confirm dialog explains it first. Only its
            // positive button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {

                                      @Override
                                      public void onClick(DialogInterface dialog, int button) {

                                          switch (button) {

                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;

                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The pending sound type doubles as the request
                                                  // code, which onRequestPermissionsResult maps to a
                                                  // RingtoneManager type.
                                                  ActivityCompat.requestPermissions(Audio526593.this,
                                                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingPermissionType);
                                                  break;

                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {

                                      @Override
                                      public void onCancel(DialogInterface dialog) {

                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;

            } else {

                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
                return;
            }
        }

        // Storage permission is already held, so the request is carried out now.
        switch (type) {

            case PERMISSION_REQUEST_RINGTONE:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then asks the user whether to open the system write-settings
     * screen. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {

                              @Override
                              public void onClick(DialogInterface dialog, int button) {

                                  switch (button) {

                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingPermissionType = -1;
                                          pendingTrackIndex = -1;
                                          break;

                                      case DialogInterface.BUTTON_POSITIVE:

                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          intent.setData(Uri.parse("package:com.Beldaria.AllSongs"));

                                          // The screen's return lands in onActivityResult under
                                          // PERMISSION_REQUEST_WRITE_SETTINGS, which resumes the
                                          // stored request.
                                          startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);

                                          break;

                                        default:

                                            pendingPermissionType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                  }
                          },
                          new DialogInterface.OnCancelListener() {

                              @Override
                              public void onCancel(DialogInterface dialog) {

                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Writes the list to the same file name that loadPlaylist reads and expandPlaylist saves to.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526593.PlaylistManager.action.SAVE", null, this, Audio526593_PlaylistManager.class);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526593_playlist.json");

        // The list to save is handed over by setCurrentPlaylist before the SAVE intent is sent.
        Audio526593_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePlaylistState() {

        if(layoutManager != null) {

            // -1 means no row is fully visible, which is stored as 0. The player state and current
            // index are stored only when a list exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are in place before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a list exists, the index is valid, and the
     * item is not a live stream. A ringtone also needs telephony. Each failed check shows its own
     * toast, and only a passing request starts SetRingtoneService with the item, the list folder
     * and the type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if(playlist != null) {

                AudioItem item = null;

                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if(item != null) {

                    if(item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {

                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this,SetRingtoneService.class);

                            intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,  getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {

        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the list, updates the icon and stores the mode so
     * getRepeatMode returns it later. A non-empty message is toasted; menu paths pass null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Modes are kept in the "com.Beldaria.AllSongs.AudioActivity" preferences file and read back
        // by getRepeatMode.
        SharedPreferences prefs = getPrefs();

        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // The screen's list is reshuffled whenever SHUFFLE is chosen.
        if(playlist != null) {

            playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service's list takes the mode too. It is shuffled only when hasSameOrder says its
        // order differs from this list, or when there is no list to compare with.
        if(audioServicePlaylist != null) {

            audioServicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {

                boolean shuffle = false;

                if(playlist != null) {
                    shuffle = !audioServicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }

                if(shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTimeText(String time) {

        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when no title view exists, so the text survives into the
        // bundle.
        statusText = title;

        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes the row current, then plays it only when the adapter has an item there and a service
     * reference exists. Without a binding, the same play intent is used to bind. Otherwise the
     * controls are redrawn straight away.
     */
    private void playTrackAt(int trackIndex) {

        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.restartCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle find it again.
                titleView = null;

                if(!serviceBound) {

                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); // Returns true if successful

                } else {
                    refreshControls();
                }

            } // Start play service

        } // Got item at position trackIndex
    }

    /**
     * Both buttons share okListener, which tells them apart by its button argument. A back press
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows a spinner in the refresh item when it exists. Otherwise it sets progressWhenReady, so
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshProgress() {

        boolean pending = true;

        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            pending = false;
        }

        progressWhenReady = pending;
    }

    private void hideRefreshProgress() {

        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which holds scroll and player state.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.Beldaria.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF. valueOf throws for a stored name that is not a
     * RepeatMode constant. The list, service and OFF fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {

            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if(mode == null) {

            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null) {

            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if(mode == null) {

            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void showToast(String message) {

        if(message != null && message.length() > 0) {

            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Posts the result to the main thread. There the progress dialog is removed, and the dialog
     * fields are filled before showDialog, because onPrepareDialog reads them. Artist, album and
     * year are cleared, so those sections are hidden for every result shown here.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {

        pendingTask = null;
        pendingItem = null;

        if(handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSep = System.getProperty("line.separator");

                    // A null result, or the empty result compared by reference, shows only the
                    // item's own title with no stream section.
                    if(result == null || result == ItemResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {

                        // A song title from the stream goes below the item title after a blank
                        // line. For example, "Radio" and "News" give "Radio", two line separators,
                        // then "News".
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five stream lines: online when streamStatus is non-zero and offline
                        // otherwise, then current and unique listeners, then peak listeners, then
                        // maximum listeners, then bitrate.
                        trackInfoShoutcast = getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    void clearPendingTask() {
        pendingTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Starts the blinking current-time text used while paused.
     */
    private void startTimeBlink() {

        if(timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {

        // Does nothing until the current-time view has been found. After stopping, it leaves the
        // text visible whichever phase the blink ended on.
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // A playing flag counts only when the service plays this list. Exactly one of play and
        // pause is visible afterwards.
        if(isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null) {

            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {

            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);

        if(repeatIcon != null) {

            int color = secondaryColor;

            // ONE_TRACK gets the repeat-one drawable, and the other modes the plain repeat
            // drawable. The active modes end tinted with primaryColor and OFF with secondaryColor,
            // all through the SRC_IN filter at the end.
            switch(mode) {

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

        if(shuffleIcon != null) {

            int color = secondaryColor;

            // SHUFFLE only changes the tint to primaryColor. SEQUENTIAL falls into the default
            // branch, which also resets the shuffle drawable, and keeps secondaryColor.
            switch(mode) {

                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    color = secondaryColor;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs off the main thread against the activity's fields and returns whether any cache record
     * changed. onPostExecute redraws the rows only for a true result that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio526593 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            // Needs both a list and the cache service; otherwise it reports no change.
            if(activity.playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;

                if(activity.audioService != null) {

                    boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());

                    // Only while the service plays this list is its current item used for
                    // matching.
                    if(isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service holds another list, isPlayingPlaylist is false, so no track's
                        // playback state is set below.
                        currentItem = AudioItem.empty();
                    }

                    int i = 0;

                    // The loop checks isCancelled on each track, so cancelling in onStop ends the
                    // pass early.
                    for(int trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {

                            String from = item.uri;
                            boolean match = item.matches(currentItem);

                            if(activity.cacheService.hasItem(from)) {

                                CacheItem cacheItem = activity.cacheService.getItem(from);

                                if(cacheItem.downloaded) {

                                    // A record flagged downloaded keeps the flag only if caching
                                    // is enabled, it names a file, and that file exists. For
                                    // example, with caching disabled in CacheSettings, every
                                    // downloaded flag is cleared.
                                    if(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // File still present
                                    } else {
                                        activity.cacheService.setItemDownloaded(from, false);
                                        changed = true;
                                    }

                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED state without the flag is settled from disk.
                                    // The flag is set when the file exists, and the state becomes
                                    // NONE otherwise.
                                    if(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemDownloaded(from, true);
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState oldState = cacheItem.state;

                                // Queued cacheable, non-live items start downloading when
                                // auto-download is on. A PLAYING or STREAMING record that is not
                                // the current track of the list the service plays becomes STOPPED.
                                if(autoDownloadEnabled && oldState == CacheItem.CacheState.QUEUED) {

                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }

                                } else if(oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {

                                    if(isPlayingPlaylist && match) {
                                        // Track is playing
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service. It becomes STREAMING
                            // or PLAYING while playing, and PAUSED while paused.
                            if(isPlayingPlaylist && match) {

                                if(activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(from, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // With no audio service, only the downloaded-file checks run; playback states
                    // are left as they are.
                    int i = 0;

                    for(int trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {

                            String from = item.uri;

                            if(activity.cacheService.hasItem(from)) {

                                CacheItem cacheItem = activity.cacheService.getItem(from);

                                if(cacheItem.downloaded) {

                                    if(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        // File still present
                                    } else {
                                        activity.cacheService.setItemDownloaded(from, false);
                                        changed = true;
                                    }

                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if(cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemDownloaded(from, true);
                                    } else {
                                        activity.cacheService.setItemState(from, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if(activity.playlist != null) {

                AudioCacheService cache = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the rows as they are.
            if(!isCancelled() && changed) {

                if(activity.recyclerView != null) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both result actions from the ringtone service are received, and neither changes the
            // screen.
            String action = intent.getAction();

            if("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if("com.Beldaria.AllSongs.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // match is computed against the old list before it is replaced. It is true when
                // the service has no list or holds the same one, and stays false when there is no
                // service.
                boolean match = false;

                if(audioService != null) {

                    if(audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                        match = false;
                    } else {
                        match = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager hands the loaded list over through its static current playlist; the
                // broadcast only announces it.
                Playlist newList = Audio526593_PlaylistManager.getCurrentPlaylist();

                if(newList != null) {

                    // The stored modes override whatever the loaded file held, so the preferences
                    // stay the source of truth.
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    adoptServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back to its file.
                    savePlaylist();

                    if(match) {
                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }

                    refreshControls();

                    // A paused service on this list restarts the blinking time after the redraw.
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the tracks are expanded from resources, which
                // ends in PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean match = false;

                if(audioService != null) {

                    if(audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                        match = false;
                    } else {
                        match = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newList = Audio526593_PlaylistManager.getCurrentPlaylist();

                if(newList != null) {

                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    adoptServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(match) {
                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }
                }

                // Clears the refresh spinner even when the manager had no list to hand over.
                hideRefreshProgress();
            } else if("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if("com.Beldaria.AllSongs.Audio526593.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusExtra = intent.getStringExtra("com.Beldaria.AllSongs.PlaylistManager.extra.STATUS");

                if(statusExtra != null) {

                    // valueOf throws for a status that is not a PlaylistStatus constant. Only an
                    // expansion error needs the spinner cleared.
                    PlaylistStatus state = PlaylistStatus.valueOf(statusExtra);

                    switch(state) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's list, so another
            // list's playback never changes this bar.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.Beldaria.AllSongs.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.Beldaria.AllSongs.extra.STATE");
                intent.getIntExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch(state) {

                    // While a track prepares, the pause button shows and the position resets to
                    // 0:00.
                    case Preparing:

                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        if(seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stopped player blanks the title unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused keeps the play button visible and blinks the time.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, whether or not the state matched a case.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.Beldaria.AllSongs.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are ignored when no seek bar has been found.
                if(seekBar != null) {

                    int position = intent.getIntExtra("com.Beldaria.AllSongs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if("com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.Beldaria.AllSongs.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. For a stopped player, the text is blanked instead
                // unless the title already shows no_track, matching the Stopped case above.
                if(text == null || text.length() == 0) {

                    text = getString(R.string.no_track);

                } else if(audioService != null) {

                    if(audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if("com.Beldaria.AllSongs.broadcast.TRACK_CHANGED".equals(action)) {

                // Playing

            } else if("com.Beldaria.AllSongs.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE");

                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The service instance is taken from the binder's serviceRef, and the controls are
            // drawn before the lists are reconciled.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if(playlist != null && audioService != null) {

                Playlist newPlaylist = audioService.getPlaylist();

                // When the service already holds the same non-empty list, its copy replaces this
                // one, so both share one object. A service with no list, or an empty one, is given
                // this screen's list instead.
                if(newPlaylist != null && newPlaylist.size() != 0) {

                    // Use the service's copy when it holds the same playlist
                    if(playlist.isSame(newPlaylist)) {

                        playlist = newPlaylist;
                        audioService.restartCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;
                    audioService.setAutoResume(false);
                }

                // A start requested before the binding existed is carried out now.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are drawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // These two calls run in this order before the sync task starts, so the task reads the
            // service after both.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchFile("Audio526593_cache.dat");

            // A new task is made on each connection, because an AsyncTask can run only once.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio526593.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. stopTimeBlink leaves
     * it visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // Each tick flips the phase, starting from invisible when timeBlinkOn is false. For
            // example, the ticks go invisible, visible, invisible. Ticks do nothing until the time
            // view has been found.
            if(currentTimeView != null) {

                if(timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every second while the service is playing and the seek bar exists. The chain
     * ends once playback stops, or once onStop clears the bar.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if(audioService != null) {

                String pos = "0:00";

                if(seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    // A position of -1 is passed straight to the seek bar, and the time text shows
                    // 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);

                        pos = TimeFormatter.format(position);

                        setCurrentTimeText(pos);
                    } else {

                        seekBar.setProgress(position);
                        setCurrentTimeText(pos);
                    }

                    if(audioService.isPlaying()) {

                            seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
