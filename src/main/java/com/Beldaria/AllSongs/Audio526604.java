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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio526604 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Below API level 23 there is no runtime grant for writing system settings, so the answer is
     * true; from 23 on, Settings.System.canWrite decides. The ringtone, notification and alarm
     * actions check this before saving a track, and onActivityResult checks it again when the user
     * returns from the system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to the shared static helper, asked with
        // this activity and the string "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen's class names come from a string array resource, so they can change
        // without touching this class.
        return getResources().getStringArray(com.Beldaria.AllSongs.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.Beldaria.AllSongs.R.string.Audio526604_activity_title);
    }

    private static String getEventName() {
        // Lowercasing "Audio" and adding the suffix gives "audio_event"; the result is the same on
        // every call.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getActivityPreferences() {
        // A private preferences file under a fixed name, separate from the per-activity file that
        // getPreferences returns in savePlaylistState and refreshPlaylistView. It holds the
        // PLAYLIST_MODE and REPEAT_MODE keys, written by setPlaylistMode and setRepeatMode and
        // read back by getShuffleMode and getRepeatMode, so the choices outlive the activity.
        return this.getSharedPreferences("com.Beldaria.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand.
     * It decides whether onCreate loads the list asynchronously, whether onRestart reloads it and
     * whether onStop saves it, and it is carried across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTitleText, recorded even when the title view is missing. Several
     * branches compare it with the no_track string to tell a real title from the idle text, and it
     * is saved so a recreated screen shows the same title before the service reconnects.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only while its field is null, so a second start cannot register it twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of refreshPlaylistView and the audio service connection first runs with both list
     * and service present consumes it and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the list and the service are ready; onCreate clears
     * it, and each consumer clears it after acting.
     */
    private boolean autoPlayFirst;
    private RefreshTask serviceHandle;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on this screen. It may be a different object from the one the service plays,
     * so code compares the two with isSame rather than by reference.
     */
    private Playlist playlist;

    /**
     * Looked up lazily from the inflated controls; updatePlayPauseButtons keeps exactly one of the
     * two visible whenever both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Background color of the control bar, taken from the toolbar swatch when onToolbarSwatchReady
     * receives one.
     */
    private int toolbarColor;

    /**
     * Set when the audio binding connects and cleared in onDestroy; every use checks for null
     * because broadcasts, clicks and the progress updater can run before the connection exists.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView titleView;
    int appLabelResId = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting on a permission
     * answer, with -1 in either meaning nothing is pending. They carry the request across the gap
     * between asking for a permission and receiving the answer in onActivityResult or
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One toast is reused, so a quick run of shuffle or repeat taps replaces the shown text
     * instead of queueing several toasts one after another.
     */
    private Toast statusToast = null;
    private static boolean featureEnabled = true;
    /**
     * Tint for the active controls and for an enabled shuffle or repeat icon; applyTheme replaces
     * this starting value.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive shuffle and repeat icons, derived from the accent color by applyTheme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart binds only when both are false, so a bind still on its way
     * is not repeated, and onStop unbinds when either is true, so a bind that has not yet
     * connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set in the cache connection callback; code that sends cache commands falls back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Reconciliation task started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionCreated;
    /**
     * Whether the refresh item stays in the options menu; it is set true only for expandable
     * lists, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the context menu entries and the share action; all start true and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Refresh item found by onCreateOptionsMenu; it stays null when the menu has not been built or
     * the item was removed, and the refresh animation can only be shown while it is set.
     */
    private MenuItem refreshActionMenuItem;
    /**
     * Visibility applied on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Track info dialog content, inflated by onCreateDialog for dialog 2 and filled in by each
     * onPrepareDialog for that dialog.
     */
    private View trackInfoView;
    /**
     * Track info dialog state: the scroll offset and the text of each section. fillTrackInfo sets
     * the texts, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
     * carry them across recreation so the dialog can be filled again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; it is parcelled into the saved state, and onCreate
     * treats a restored value as track info being restored, which changes the age passed to
     * loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * Background lookup feeding dialog 3; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * isNewHtml compares stream URIs against this value; a live stream whose URI equals it is
     * shown with an empty result instead of a new lookup. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True while the track info dialog is meant to be up; its OK button and cancelling both clear
     * it, and onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which is how onContextItemSelected recovers
     * both. An invalid position yields an empty menu; a null item still gets the sound and share
     * entries but no info entry, and the ringtone entry also needs a phone radio. Example: a long
     * press on row 5 on a phone yields entries with group and id pairs (6,5), (1,5), (2,5), (3,5)
     * and (4,5).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.Beldaria.AllSongs.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.Beldaria.AllSongs.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, com.Beldaria.AllSongs.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.Beldaria.AllSongs.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, com.Beldaria.AllSongs.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, com.Beldaria.AllSongs.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the cache service once its connection has arrived, and null before that.
     */
    @Override
    public final AudioCacheService getCacheService() {
        return cacheService;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that row's track through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // looks up, the latter being used without a null check.
        setContentView(com.Beldaria.AllSongs.R.layout.audio_main);
    }

    /**
     * A vibrant color of -1 means no swatch color was found, so the control bar keeps its color;
     * the neutral color goes to applyTheme, which treats -1 as a fall back to the toolbar theme's
     * text color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleVibrantColor, int neutralColor) {
        if (titleVibrantColor != -1) {
            toolbarColor = titleVibrantColor;
            LinearLayout layout = findViewById(com.Beldaria.AllSongs.R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(neutralColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the set-ringtone service's result broadcasts while registered between onStart and
     * onStop; it only compares the action string and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Beldaria.AllSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the playlist manager to load the list saved in "Audio526604_playlist.json", passing
     * maxAgeMilliSecs as the allowed age of the saved copy. The answer comes back as a broadcast:
     * PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.LOAD",
                null, this, Audio526604_PlaylistManager.class);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526604_playlist.json");
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A list built with
     * only the asset folder, the saved shuffle and repeat modes and this class's name as id goes
     * to the manager's static holder before startService, because the intent carries only the
     * array resource ids and the file name. The manager is asked to save after expanding, and the
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio526604_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio526604/playlist_967506_739462_526604";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio526604_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILES_RES_ID", com.Beldaria.AllSongs.R.array.Audio526604_track_files);
        expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.TITLES_RES_ID", com.Beldaria.AllSongs.R.array.Audio526604_track_titles);
        expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.Beldaria.AllSongs.R.array.Audio526604_track_descriptions);
        expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.Beldaria.AllSongs.R.array.Audio526604_track_types);
        expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526604_playlist.json");
        expandIntent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Hands the newly loaded playlist to the audio service, carrying over the
     * current track when the service is already playing the same list.
     */
    private void syncServicePlaylist(Playlist workingPlaylist) {
        // Nothing changes unless both the service and the new list exist.
        if ((audioService != null) && (workingPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list of its own skips the matching and simply receives the new
            // list below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The equals check compares against the field, which the receiver has already set
                // to workingPlaylist, so a service already holding that object skips the index
                // search. A service playing some other list returns early and keeps its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(workingPlaylist))
                        return;
                    // The service's current index is trusted only if the item there is the one it
                    // is playing; otherwise the new list is searched for the playing item, first
                    // with indexOf and then by its URI. Example: the service plays track X at
                    // index 4 but the reloaded list has X at 6, so index 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = workingPlaylist.indexOf(currentTrack);
                            if (index == -1)
                                index = workingPlaylist.indexOfUri(currentTrack.uri);
                        } else
                            index = -1;
                    }
                    // isValidIndex rejects -1, so a track that cannot be found leaves the new
                    // list's current index as it was.
                    if (workingPlaylist.isValidIndex(index))
                        workingPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so both describe the same play
                // or pause state.
                workingPlaylist.state = audioService.getState();
            }
            // restartCount goes back to 0 here, as at every other point where the service receives
            // a list or starts a track.
            audioService.setPlaylist(workingPlaylist);
            audioService.restartCount = 0;
        }
    }

    /**
     * Handles the playlist manager's replies; the LOADED and EXPANDED branches both adopt the
     * manager's current list and differ in what follows.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or is
                // still on the list this screen had, meaning it should follow the screen to the
                // new list.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist)));
                // The saved preference modes win over whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist workingPlaylist = Audio526604_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager; savePlaylist
                    // also puts this list into the manager's static holder before the save starts.
                    savePlaylist();
                    // The service moves to the new list even when syncServicePlaylist did not hand
                    // it over, as long as it was following this screen.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on this list resumes the blinking time label.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the list is built by expanding
                // the resource arrays instead.
                expandPlaylist();
            } else if ("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, but without saving here, since
                // expandPlaylist already asked the manager to save after expanding, and without
                // refreshing the player.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist workingPlaylist = Audio526604_PlaylistManager.getCurrentPlaylist();
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.restartCount = 0;
                    }
                }
                // The animation stops even when the manager has no list to give.
                stopRefreshAnimation();
            } else if (!"com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; only ERROR broadcasts reach the status handling.
                String stateString = intent.getStringExtra("com.Beldaria.AllSongs.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // valueOf throws on a name outside PlaylistStatus. Only ERROR_EXPANDING
                    // changes anything, stopping the animation that expandPlaylist started.
                    PlaylistStatus statusState = PlaylistStatus.valueOf(stateString);
                    switch (statusState) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts from the audio service are ignored unless it holds this screen's list, so
     * playback started from another screen does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.Beldaria.AllSongs.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.Beldaria.AllSongs.extra.STATE");
                intent.getIntExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);

                // A STATE_CHANGED broadcast must carry a valid state name in its STATE extra,
                // because Enum.valueOf throws on a missing or unknown name.
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(playerStateString);
                switch (playerState) {
                    // Preparing: the title comes from the service, the pause button shows, and the
                    // bar and current time go back to the start.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the seek bar may have been cleared in onStop, so it is looked up
                    // again before reset. A real track title is blanked, while the no_track text
                    // is left in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(com.Beldaria.AllSongs.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(com.Beldaria.AllSongs.R.string.no_track))))
                            setTitleText("");
                        break;
                    // refreshPlayerUi reads position and duration again and schedules the progress
                    // updater while playing.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // The current time blinks only while paused; every other state stops the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are bound again so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Beldaria.AllSongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the duration that refreshPlayerUi sets as
                // the seek bar maximum, so it maps straight onto the bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Beldaria.AllSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A real text is blanked when the
                // service is stopped and a real title is already shown, matching the Stopped
                // branch.
                String trackText = intent.getStringExtra("com.Beldaria.AllSongs.extra.NOW_PLAYING_TEXT");

                if ((trackText == null) || (trackText.length() == 0))
                    trackText = getString(com.Beldaria.AllSongs.R.string.no_track);
                else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(com.Beldaria.AllSongs.R.string.no_track))))
                        trackText = "";
                }
                setTitleText(trackText);
            } else if (!"com.Beldaria.AllSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Beldaria.AllSongs.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action; an ERROR broadcast puts its message in the title
                // when one is present.
                String errorMessage = intent.getStringExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Showing pause needs both a playing flag and the service being on this list. Example: the
     * service plays another screen's list, isPlaying is true, yet the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(com.Beldaria.AllSongs.R.id.play);
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(com.Beldaria.AllSongs.R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds this list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSame(audioService.getPlaylist())));
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(com.Beldaria.AllSongs.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            com.Beldaria.AllSongs.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            com.Beldaria.AllSongs.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both the screen's list and the service's list take the mode. With SHUFFLE the screen's list
     * is reshuffled first; a service list whose order already matches it is left alone so the two
     * stay in step, and otherwise it gets its own shuffle. The mode's name is committed so
     * getShuffleMode returns it later, and a non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!currentPlaylist.hasSameOrder(playlist)))
                    currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes before returning, so the next getShuffleMode sees the new name.
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Each mode picks a drawable and tint: repeat-one with the accent for ONE_TRACK, repeat with
     * the accent for ALL_TRACKS, and repeat with the inactive tint for OFF or anything else.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(com.Beldaria.AllSongs.R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.Beldaria.AllSongs.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.Beldaria.AllSongs.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, com.Beldaria.AllSongs.R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.Beldaria.AllSongs.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.Beldaria.AllSongs.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, then to the screen's list, then to the icon, and commits
     * its name under REPEAT_MODE so it survives the activity; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Preferences are the source of truth: a missing key reads as OFF, and valueOf throws if the
     * stored name is not a RepeatMode. The fallbacks to the list, then the service, then OFF apply
     * only when no preferences object is returned. Example: before any choice is made the key is
     * absent, so the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Null or empty messages show nothing; the toast is created once with empty text and then
     * reused with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied, so the accent becomes the toolbar theme's text color
     * when that theme attribute resolves, and otherwise keeps its previous value. The inactive
     * color starts as the accent and is replaced by the theme's secondary text color when the
     * theme resolves. Play, pause, previous, next, the title and both time labels take the accent;
     * shuffle and repeat take the inactive color until their update methods retint them.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, com.Beldaria.AllSongs.R.attr.toolbar_theme);
            if (themeResId != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
        } else
            accentColor = color;
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, com.Beldaria.AllSongs.R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, themeResId), accentColor);

        ImageView play = findViewById(com.Beldaria.AllSongs.R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(com.Beldaria.AllSongs.R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView title = findViewById(com.Beldaria.AllSongs.R.id.track_title);
        if (title != null)
            title.setTextColor(accentColor);
        TextView currentTime = findViewById(com.Beldaria.AllSongs.R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);
        ImageView prev = findViewById(com.Beldaria.AllSongs.R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(com.Beldaria.AllSongs.R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(com.Beldaria.AllSongs.R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(com.Beldaria.AllSongs.R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(com.Beldaria.AllSongs.R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears the field.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(com.Beldaria.AllSongs.R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the service exists and holds this list.
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                // Until the service is prepared, duration and position are not read and the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if none is shown yet or it reads no_track, so an
                    // error or status text already in the title is kept.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(com.Beldaria.AllSongs.R.string.no_track))))
                        setTitleText(audioService.getNowPlayingText());

                    String formattedTime;

                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00"; the duration follows the same
                    // rule for the total label.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    int duration = audioService.getDuration();
                    formattedTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(formattedTime);

                    // The progress updater first runs one second later and keeps rescheduling
                    // itself only while playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);

                // The listener reacts only to user drags; it seeks only if the service is still on
                // this list, while the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist())
                                            audioService.seekTo(progress);
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle branch: the bar is disabled, both times read "0:00", the title reads
                // no_track, the blink stops and rows are bound again.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(com.Beldaria.AllSongs.R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system settings
     * screen. The grant is read from canWriteSettings rather than from resultCode; when granted
     * and a request is pending, saving continues, which may next ask for storage permission, and
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check for the results of the WRITE_SETTINGS permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemPosition != -1))
                    saveAudioWithPermission(pendingRequestCode, pendingItemPosition);
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.Beldaria.AllSongs.R.string.Audio526604_activity_title);

        // The controls are inflated from the stub before any of their buttons are looked up and
        // given this activity as click listener.
        ViewStub stub = findViewById(com.Beldaria.AllSongs.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.Beldaria.AllSongs.R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each control button is optional; a missing one simply gets no listener.
        if (playButton == null)
            playButton = findViewById(com.Beldaria.AllSongs.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(com.Beldaria.AllSongs.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(com.Beldaria.AllSongs.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(com.Beldaria.AllSongs.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(com.Beldaria.AllSongs.R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(com.Beldaria.AllSongs.R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is used without a null check, so the layout must provide it.
        recyclerView = findViewById(com.Beldaria.AllSongs.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label resource is resolved once and reused as the share text fallback.
        if (appLabelResId == -1)
            appLabelResId = AppLabel.getLabelRes(this);

        boolean restoringTrackInfo;
        // Restored state: a restored pendingItem also counts as track info being restored, and a
        // saved title is shown at once.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenActionCreated = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a track to start as soon as the list and service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is not loading or expanding, the list is set up here. An expandable list
        // is loaded, and a fixed list is built straight from the resource arrays.
        if (!Audio526604_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.Beldaria.AllSongs.R.array.Audio526604_track_types,
                    com.Beldaria.AllSongs.R.array.Audio526604_track_files);
            if (playlistExpandable) {
                // An expandable list shows the refresh item in the options menu.
                needRefreshAction = true;
                // 0 is passed instead while track info is being restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio526604/playlist_967506_739462_526604";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        com.Beldaria.AllSongs.R.array.Audio526604_track_files,
                        com.Beldaria.AllSongs.R.array.Audio526604_track_titles,
                        com.Beldaria.AllSongs.R.array.Audio526604_track_descriptions,
                        com.Beldaria.AllSongs.R.array.Audio526604_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy and will answer with a broadcast. Only a first create works out
            // expandability here; a recreated screen keeps its restored values.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.Beldaria.AllSongs.R.array.Audio526604_track_types,
                        com.Beldaria.AllSongs.R.array.Audio526604_track_files);
            }
            // An expansion already in progress shows the refresh animation.
            if (Audio526604_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(com.Beldaria.AllSongs.R.id.contentAdLayout));

        // The rotation is read once, here.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // Controls start with the theme's colors until a toolbar swatch arrives.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(com.Beldaria.AllSongs.R.id.contentAdLayout));
    }

    /**
     * Runs when the screen returns after being stopped, and only for expandable lists. A manager
     * status of EXPANDED re-expands from the resources, SAVED reloads the saved file with a
     * one-day age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio526604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * On each start the player type is read, the audio service is bound unless a bind is active or
     * pending, the cache service is bound again, and each missing receiver is registered for its
     * actions. refreshPlayerUi runs before any connection arrives, so on a first start it shows
     * the idle state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding intent carries the START action and a player type of 0.
            Intent intent = new Intent("com.Beldaria.AllSongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback starts a new
        // reconciliation task each time.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Beldaria.AllSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.Beldaria.AllSongs.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Beldaria.AllSongs.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Beldaria.AllSongs.Audio526604.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. Then the
     * cache task is cancelled, both services are unbound, all three receivers are unregistered and
     * nulled, and the cached title view and seek bar are dropped so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio526604_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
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
        stopRefreshAnimation();
    }

    /**
     * A running lookup is cancelled, and a cancelled AsyncTask does not run onPostExecute.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * True for any non-null URI other than lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels the
     * task, clears the pending item and removes the dialog so the next showDialog(3) builds a
     * fresh one and prepares it again. Dialog 2 is the info dialog, and OK and cancel both clear
     * showingTrackInfo. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(com.Beldaria.AllSongs.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = inflater.inflate(com.Beldaria.AllSongs.R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 3 it starts the lookup for pendingItem,
     * choosing the task by item type; for dialog 2 it copies the stored track info texts into the
     * views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // Live streams with a new URI get a stream info lookup; a URI equal to
                    // lastBadHtml goes straight to the dialog with an empty result.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            StreamInfoTask.ResultListener streamListener = new Audio526604ResultListener(this, trackItem);
                            StreamInfoTask infoTask = new StreamInfoTask(streamListener);
                            pendingTask = infoTask;
                            infoTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, ItemResult.empty());
                        return;
                    }
                    pendingItem = trackItem;
                    TrackInfoCallback fileListener = new Audio526604TrackInfoCallback(this, trackItem);
                    // Assets are opened as a file descriptor under the list's folder. Example:
                    // folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty folder leaves the
                    // URI alone as the path.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                        pendingTask = assetTask;
                        try {
                            String url = trackItem.uri;
                            // A screen recreated during the lookup has no list yet, and its list always
                            // has this folder.
                            String folder = playlist != null ? playlist.folder : "Audio526604/playlist_967506_739462_526604";
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened the lookup state is cleared and a
                            // fallback runnable is posted instead of a task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                // The fallback is posted, so the dialog change runs after
                                // onPrepareDialog returns.
                                uiHandler.post(new Audio526604TrackInfoFallback(this, trackItem));
                            }
                        }
                        return;
                    }
                    // Any item that is neither a live stream nor an asset is looked up by its URI.
                    ItemMetadataTask remoteTask = new ItemMetadataTask(fileListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(trackItem.uri);
                    return;
                }
                // With no item to fetch, the progress dialog is removed and an error toast shown on
                // a later pass, not from inside its own prepare.
                if (uiHandler != null) {
                    uiHandler.post(new Audio526604ErrorToast(this));
                }
                break;

            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // The title falls back to track_has_no_title when empty.
                    TextView titleTextView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(com.Beldaria.AllSongs.R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.artist_text);
                    // Each section, artist here and then album, year, stream details and
                    // description, is shown with its heading and divider only when its text is
                    // non-empty; otherwise all three views are hidden.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // description text has been laid out.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * The share item is forced into the action bar when the share action is on and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.Beldaria.AllSongs.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(com.Beldaria.AllSongs.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(com.Beldaria.AllSongs.R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(com.Beldaria.AllSongs.R.id.share);

        if (needRefreshAction) {
            refreshActionMenuItem = menu.findItem(com.Beldaria.AllSongs.R.id.refresh);
            if (startProgressWhenActionCreated)
                startRefreshAnimation();
        } else {
            refreshActionMenuItem = null;
            menu.removeItem(com.Beldaria.AllSongs.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked sub-menu items mirror the saved modes; any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(com.Beldaria.AllSongs.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        com.Beldaria.AllSongs.R.id.shuffle_mode_off : com.Beldaria.AllSongs.R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(com.Beldaria.AllSongs.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                int id = com.Beldaria.AllSongs.R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = com.Beldaria.AllSongs.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.Beldaria.AllSongs.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items set handled when consumed here; unhandled ones go to the base class, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry shows the no_current_track toast and nothing else.
            case com.Beldaria.AllSongs.R.id.goto_current_track:
                Toast.makeText(this, com.Beldaria.AllSongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll state is saved before the list is rebuilt from the resources.
            case com.Beldaria.AllSongs.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.Beldaria.AllSongs.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle choices are applied but left unhandled, so the base class also receives
            // them.
            case com.Beldaria.AllSongs.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.Beldaria.AllSongs.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a list exists.
            case com.Beldaria.AllSongs.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.Beldaria.AllSongs.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.Beldaria.AllSongs.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.Beldaria.AllSongs.R.id.share: {
                String text = "";
                // A prepared service supplies the text: listening_to filled with its now-playing
                // text unless that reads no_track, followed by the current item's URI when that
                // item is a link. Without a prepared service the screen's current item goes
                // through buildShareText, and an empty text falls back to listening_to filled with
                // the app label.
                if ((audioService != null) && audioService.isPrepared()) {
                    // The player is open, so use the current info.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(com.Beldaria.AllSongs.R.string.no_track)))) {
                        text = getString(com.Beldaria.AllSongs.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isLink())) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(com.Beldaria.AllSongs.R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                // A plain-text ACTION_SEND intent lets the user pick where to share.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Context entries carry the row position as item id and the action as group id, as set up in
     * onCreateItemContextMenu; an item id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();

        switch (type) {
            // Track info opens progress dialog 3, whose onPrepareDialog starts the lookup for
            // pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // The three sound types save at once when system settings may be written, and
            // otherwise ask for that permission first, each only while its feature switch is on.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        saveAudioWithPermission(1, pos);
                    else
                        requestWriteSettingsPermission(1, pos);
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveAudioWithPermission(2, pos);
                    else
                        requestWriteSettingsPermission(2, pos);
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveAudioWithPermission(3, pos);
                    else
                        requestWriteSettingsPermission(3, pos);
                }
                return true;

            // Share builds the text for this row, with the app label as fallback, and shows a
            // toast when the list or the item is missing.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(pos);
                        if (trackItem != null) {
                            String text = buildShareText(trackItem);
                            if (text.length() == 0)
                                text = getString(com.Beldaria.AllSongs.R.string.listening_to, AppLabel.getLabel(this, appLabelResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.Beldaria.AllSongs.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.Beldaria.AllSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }

            // Download then play: a PLAY PendingIntent for the audio service carries the row
            // index, list id, manager prefix, title and a nested PendingIntent that loads the
            // saved list, and is handed to the download as its autoplay action. Each PendingIntent
            // takes its own request code from RequestCodes.next(). Live streams and items that are
            // not cacheable are skipped.
            case 11: {
                // download the track and play it once the download is complete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.Beldaria.AllSongs.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526604_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.Beldaria.AllSongs.extra.TITLE", title);
                        Intent loadIntent = Audio526604_PlaylistManager.createLoadIntent(this,
                                "Audio526604_playlist.json");
                        playIntent.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends in an error toast before any download is
                        // requested.
                        if (service == null) {
                            Toast.makeText(this, com.Beldaria.AllSongs.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service connected the download is requested directly;
                        // otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent
                        // starts the service.
                        if (cacheService != null)
                            cacheService.download(trackItem.uri, false, true, service);
                        else {
                            Intent intent = new Intent("com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY_INTENT", service);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Download only, with autoplay off, under the same rules for which items qualify.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.type.isLiveStream())) {
                        if (cacheService != null)
                            cacheService.downloadItem(trackItem.uri);
                        else {
                            Intent intent = new Intent("com.Beldaria.AllSongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.Beldaria.AllSongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the connected cache service; without it nothing happens.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                }
                return true;
            }

            // Both play groups start the row's track as a tap on the row would.
            case 14:
            case 15:
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row the service is currently playing from this list,
            // and turn off auto-resume first.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                    audioService.restartCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))) {
                    audioService.restartCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // For the row the service is playing, playback seeks to 0 and the cached position
            // resets; for other rows only the cached position resets. Rows are bound again when
            // something changed.
            case 18: {
                // rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.restartCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemPosition(playlist.getUri(pos), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // The cached copy is deleted through the service directly, or through a DELETE intent
            // when it is not connected.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        if (cacheService != null)
                            cacheService.deleteItem(trackItem.uri);
                        else {
                            Intent intent = new Intent("com.Beldaria.AllSongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Beldaria.AllSongs.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The screen's list moves to the index first, but the item is read from the adapter, so
     * without an adapter nothing plays. The service receives the list and a PLAY intent with the
     * index; an unbound service is also bound with that intent, and otherwise the player is
     * refreshed at once. The title view is dropped so it is looked up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.restartCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and for a
     * link item a space and its URI follow. An item without a title uses its URI alone, and one
     * with neither gives an empty text.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                text = item.isLink() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        // A text is wrapped in the listening_to string. An empty one stays empty, so the caller
        // names the app instead.
        if (text.length() > 0)
            text = getString(com.Beldaria.AllSongs.R.string.listening_to, text);
        return text;
    }

    /**
     * The position is checked against the list before the item is read. A live stream, a missing
     * item, a missing list, or a ringtone request on a device without a phone radio ends in a
     * toast; otherwise SetRingtoneService receives the item, the list folder and the type.
     */
    private void setTrackAs(int position, int typeValue) {
        // Without external storage nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))  {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed without one.
                        if ((hasCellularPhone()) || (typeValue != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_TYPE", typeValue);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio526604.this,
                                    com.Beldaria.AllSongs.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio526604.this,
                                getString(com.Beldaria.AllSongs.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(typeValue)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio526604.this, com.Beldaria.AllSongs.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio526604.this, com.Beldaria.AllSongs.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio526604.this,
                    getString(com.Beldaria.AllSongs.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(typeValue)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system screen for writing
     * settings for this package with request code 50, whose result arrives in onActivityResult;
     * the negative button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int typeValue, int pos) {
        pendingRequestCode = typeValue;
        pendingItemPosition = pos;
        showConfirmDialog(getString(com.Beldaria.AllSongs.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Beldaria.AllSongs"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    /**
     * The type value doubles as the request code for the storage permission, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm. With
     * permission already granted the track is set at once and the pending request cleared;
     * otherwise a rationale dialog or a direct request comes first and the pending values stay
     * until the answer.
     */
    private void saveAudioWithPermission(int typeValue, int position) {
        pendingRequestCode = typeValue;
        pendingItemPosition = position;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.Beldaria.AllSongs.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio526604.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeValue);
            }
            return;
        }

        switch (typeValue) {
            case 1:
                setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAs(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * An empty result array counts as a refusal. The pending request is cleared whatever the
     * answer, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeNumber) {
        int resId = 0;
        switch (typeNumber) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.Beldaria.AllSongs.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.Beldaria.AllSongs.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = com.Beldaria.AllSongs.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeNumber);
        }
        return getString(resId);
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise the
     * wish is stored so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshActionMenuItem != null) {
            MenuItemCompat.setActionView(refreshActionMenuItem, com.Beldaria.AllSongs.R.layout.refresh_progress);
            startProgressWhenActionCreated = false;
        } else
            startProgressWhenActionCreated = true;
    }

    /**
     * The stored wish is cleared too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshActionMenuItem != null)
            MenuItemCompat.setActionView(refreshActionMenuItem, null);
        startProgressWhenActionCreated = false;
    }

    /**
     * The text is recorded even when the title view is missing, so later comparisons and the saved
     * state see it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(com.Beldaria.AllSongs.R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Each time label is looked up once and then kept.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(com.Beldaria.AllSongs.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(com.Beldaria.AllSongs.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Takes the service from the binder's serviceRef, refreshes the player, and resumes the blink
     * when the service is paused on this list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // A non-empty service list that matches this one is adopted as the screen's list and
            // given to the adapter, so both sides share one object; an empty or missing service
            // list is replaced by the screen's list.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSame(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.restartCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;
                    audioService.setAutoResume(false);
                }
                // A requested track takes priority over autoPlayFirst, and either is consumed
                // here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service first switches to this screen's own file, then merges and deletes
     * "audio_cache.dat", and only then are the list's records reconciled in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("Audio526604_cache.dat");
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio526604.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stopping the blink forces the label visible, so it cannot stay hidden in the middle of a
     * blink.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the screen's list to the service and starts its current index, or 0
            // without a list.
            if (viewId == com.Beldaria.AllSongs.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.restartCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.Beldaria.AllSongs.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.Beldaria.AllSongs.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.Beldaria.AllSongs.R.id.prev) {
                // Previous and next go to the service when it holds this list; otherwise only the
                // screen's current index moves and nothing plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.Beldaria.AllSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.Beldaria.AllSongs.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.Beldaria.AllSongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.Beldaria.AllSongs.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.Beldaria.AllSongs.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.Beldaria.AllSongs.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.Beldaria.AllSongs.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.Beldaria.AllSongs.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.Beldaria.AllSongs.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.Beldaria.AllSongs.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the first completely visible row, with -1 stored as 0, plus the list's state name and
     * current index, in the per-activity preferences; refreshPlaylistView scrolls back to that
     * row. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The list goes to the manager's static holder before the SAVE intent starts, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Beldaria.AllSongs.Audio526604.PlaylistManager.action.SAVE",
                null, this, Audio526604_PlaylistManager.class);
        intent.putExtra("com.Beldaria.AllSongs.PlaylistManager.extra.FILENAME", "Audio526604_playlist.json");
        Audio526604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An adapter is created on first use, with this activity as context and as click and context
     * listener, and afterwards only receives the new list. The saved row is scrolled to. A
     * requested track, or the first track, plays only when the service is stopped or paused on
     * another list, so ongoing playback of this list is not interrupted; autoPlayTrack is cleared
     * either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, com.Beldaria.AllSongs.R.layout.audio_list_row_audio526604);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst)
                    return;
                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                    playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The dialog's scroll offset is read live from its view while it is shown; the rest saves the
     * lookup, track info, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.Beldaria.AllSongs.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionCreated);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A null or empty name, or no cache service, gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache record of every list item with the files on disk and, when the audio
     * service exists, with playback. It reads the activity's fields from a background thread,
     * stops early when cancelled, and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio526604 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean updatedUi = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service is on another
                    // list; its match result is only ever used together with isPlayingPlaylist.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded item that is not backed by an existing file, or is
                                // cached while caching is off, is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean keepItem = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepItem) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        updatedUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the downloaded flag
                                    // gets the flag if its file exists and caching is on, and is
                                    // otherwise reset to NONE.
                                    boolean keepItem = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (keepItem)
                                        activity.cacheService.setItemDownloaded(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    updatedUi = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when auto-download is on.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadItem(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item from this list becomes STOPPED.
                                    if (!isPlayingPlaylist || !isPlayingCurrent) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        updatedUi = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingPlaylist && isPlayingCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    updatedUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updatedUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags and DOWNLOADED states
                    // are reconciled. Unchanged items continue without marking the UI as updated.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepItem = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keepItem)
                                        activity.cacheService.setItemDownloaded(url, false);
                                    else
                                        continue;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepItem = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                        if (keepItem)
                                            activity.cacheService.setItemDownloaded(url, true);
                                        else
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    } else
                                        continue;
                                }
                                updatedUi = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedUi);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean updatedUi) {
            // onPostExecute runs on the main thread; rows are bound again only when something
            // changed and the task was not cancelled.
            if (!isCancelled() && updatedUi && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With a non-empty result the title gets two line separators and the stream's song title, and
     * the stream block lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Example: item "Radio" and song "Tune" give "Radio", two separators,
     * then "Tune"; an empty song title leaves the item title alone. Artist, album and year are
     * always emptied, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String shoutcastText;
        if ((result != null) && (result != ItemResult.empty())) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle =
                    (result.getSongTitle().length() > 0) ?
                            item.title + lineSep + lineSep + result.getSongTitle() :
                            item.title;
            StringBuilder builder = new StringBuilder();
            // Any non-zero streamStatus reads as online.
            builder.append(getString(result.streamStatus != 0 ? com.Beldaria.AllSongs.R.string.metadata_status_online :
                    com.Beldaria.AllSongs.R.string.metadata_status_offline));
            builder.append(lineSep);
            builder.append(getString(com.Beldaria.AllSongs.R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners));
            builder.append(lineSep);
            builder.append(getString(com.Beldaria.AllSongs.R.string.metadata_peak_listeners, result.peakListeners));
            builder.append(lineSep);
            builder.append(getString(com.Beldaria.AllSongs.R.string.metadata_max_listeners, result.maxListeners));
            builder.append(lineSep);
            builder.append(getString(com.Beldaria.AllSongs.R.string.metadata_bitrate, result.bitrate));
            shoutcastText = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the swap from progress dialog to info dialog
     * onto the main thread's queue: remove dialog 3, fill the texts, reset the scroll, set
     * showingTrackInfo and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * These setters each clear or reset a single field of the lookup state.
     */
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
     * Runs one second after being posted and reposts itself only while the service is playing, so
     * it stops on pause or stop, and also once onStop clears the seek bar. A position of -1 is
     * passed to the bar as it is, with "0:00" as the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String formattedTime;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

}
