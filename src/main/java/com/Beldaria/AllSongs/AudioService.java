/*
 * Foreground playback service built around one MediaPlayer at a time. Screens start it with action
 * intents handled in onStartCommand and bind to it for the getters and setters. Changes of state,
 * position, text, track and error go out as local broadcasts, and setState copies the state onto
 * the held Playlist. Each track goes through prepare, setDataSource (asset, cached file or
 * network), prepareAsync and onPrepared, which seeks to the position kept by the bound
 * AudioCacheService and starts playback in the foreground. A PLAY for a playlist the service does
 * not hold waits for the manager to load it, via the static instance and notifyPlaylistLoaded.
 */
package com.Beldaria.AllSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist the screens hand over, with MediaPlayer. The screens send
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions through startService, bind for the getters, and
 * follow the service through its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public static enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PLAY = "com.Beldaria.AllSongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Beldaria.AllSongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Beldaria.AllSongs.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.Beldaria.AllSongs.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.Beldaria.AllSongs.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.Beldaria.AllSongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.Beldaria.AllSongs.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.Beldaria.AllSongs.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.Beldaria.AllSongs.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.Beldaria.AllSongs.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Beldaria.AllSongs.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.Beldaria.AllSongs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.Beldaria.AllSongs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Beldaria.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.Beldaria.AllSongs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.Beldaria.AllSongs.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.Beldaria.AllSongs.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.Beldaria.AllSongs.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Beldaria.AllSongs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.Beldaria.AllSongs.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** Times a live stream that fails is started again before the error is reported. */
    private static final int MAX_RESTARTS = 3;

    /** The running service, for the playlist managers' hooks; only touched on the main thread. */
    private static AudioService instance;
    /**
     * Static, so notifyPlaylistLoaded, which is called from worker threads, can reach the main
     * thread without a service instance.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Automatic restarts of the current track after errors; the screens reset it when the user acts. */
    public int restartCount;

    /**
     * setState and setPlaylist mirror this value onto playlist.state.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set by setDataSource and only meaningful while not Stopped, which is what isStreaming
     * checks.
     */
    private boolean streaming;
    private String nowPlayingText;
    /** Set when audio focus was lost for a while: playback resumes when it comes back. */
    private boolean autoResume;

    /** A PLAY for a playlist the service does not hold waits here for the list to load. */
    private String pendingPlaylistId;
    /**
     * The index the waiting PLAY asked for; -1 means the list's current track.
     */
    private int pendingTrackIndex;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /** The audio cache keeps where each track was paused or stopped, and its downloaded copies. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder carries the service reference. Any other binder leaves
            // cacheService null, and every use of it checks for null.
            if(binder instanceof ServiceBinder) {
                AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheService = null;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager could not load the playlist that a PLAY waits for.
            clearPendingPlaylist();
            broadcastError(getString(R.string.error_no_playlist));
        }
    };

    /**
     * A playlist manager has loaded a playlist (called on its worker thread). A PLAY waiting for
     * this list plays it.
     */
    static void notifyPlaylistLoaded(final Playlist playlist) {
        // instance is read only on the main thread here, so this check cannot interleave with
        // onDestroy clearing it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(instance != null && playlist != null) {
                    instance.playlistLoaded(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist (called on its worker thread, with the expanded
     * list). The screen hands the expanded list over itself, so nothing waits for it here.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onDestroy clears this only if it still points to this service.
        instance = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Binding is asynchronous. Until onServiceConnected runs, tracks play from assets or the
        // network, and positions are neither read nor stored.
        bindService(new Intent("com.Beldaria.AllSongs.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, BIND_AUTO_CREATE);

        // Notification channels exist only from Android 8.0; on older versions the builder's
        // channel id has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the playlist receiver if a PLAY is still waiting.
        clearPendingPlaylist();
        releasePlayer();
        this.audioManager.abandonAudioFocus(this);
        unbindService(this.cacheConnection);

        if(instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; clients take the service out of it, as cacheConnection does
        // with AudioCacheService.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(ACTION_PLAY.equals(action)) {

            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A PLAY that names another list, or any list when none is held, waits for that list
            // to load. Without an id, or with the held list's id, the index applies to the held
            // list. Example: with list "A" held, a PLAY for "B" goes to requestPlaylist, and a
            // PLAY for "A" with index 2 calls play(2).
            if(playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                requestPlaylist(intent, playlistId);
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }

        } else if(ACTION_PAUSE.equals(action)) {
            pause();
        } else if(ACTION_STOP.equals(action)) {
            // The position is read before stopPlayback releases the player; once it is Stopped,
            // getCurrentPosition returns -1.
            storePosition(getCurrentPosition());
            stopPlayback();
        } else if(ACTION_PREVIOUS.equals(action)) {
            if(this.playlist != null && this.playlist.previous()) {
                // prepare replaces the player even when the current track was only paused.
                prepare(this.playlist.getCurrentItem());
            }
        } else if(ACTION_NEXT.equals(action)) {
            // onCompletion advances with AUTOMATIC instead of MANUAL.
            if(this.playlist != null && this.playlist.next(Playlist.AdvanceType.MANUAL)) {
                prepare(this.playlist.getCurrentItem());
            }
        }

        // START_NOT_STICKY means the system does not restart a killed service, so onStartCommand
        // is not called again with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Holds the given object itself, so that the screen's changes of index and modes reach the
     * service. The current track plays on: a reloaded copy of the playing list only replaces the
     * object.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if(playlist != null) {
            // The new list takes over the current playback state, so screens reading it see
            // Playing or Paused at once.
            playlist.state = this.state;
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** A track is open in the player (playing or paused), so position and duration are known. */
    public boolean isPrepared() {
        return this.state == PlaybackState.Playing || this.state == PlaybackState.Paused;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        return this.state != PlaybackState.Stopped && this.streaming;
    }

    public int getCurrentPosition() {
        // Returns -1 while Stopped or Preparing, because the player has no valid position before
        // it is prepared.
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        // Null or empty text falls back to the no_track string.
        if(this.nowPlayingText == null || this.nowPlayingText.length() == 0) {
            return getString(R.string.no_track);
        }
        return this.nowPlayingText;
    }

    public void seekTo(int position) {
        if(isPrepared()) {
            // The broadcast goes out only when a seek was issued, and it carries the requested
            // position.
            this.player.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Plays the track at index (-1: the list's current track, or the first). A paused current
     * track resumes where it was.
     */
    private void play(int index) {
        if(this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        if(index == -1) {
            // max(…, 0) makes a list with a negative current index start at its first track. For
            // example, current -1 gives 0 and current 3 gives 3.
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }

        AudioItem item = this.playlist.getItem(index);

        // When getItem yields no item for this index, nothing changes.
        if(item == null) {
            return;
        }
        this.playlist.setCurrentIndex(index);

        // Paused on this same track resumes without reloading, and Stopped or a different track
        // reopens the source. Playing or Preparing this same track does nothing.
        if(this.state == PlaybackState.Paused && item.matches(this.currentItem)) {
            startPlayer();
        } else if(this.state == PlaybackState.Stopped || !item.matches(this.currentItem)) {
            prepare(item);
        }
    }

    /** Opens item in a new player; it starts once prepared. */
    private void prepare(AudioItem item) {
        // The previous player is always released first, so at most one MediaPlayer exists.
        releasePlayer();

        if(item == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        this.currentItem = item;
        this.nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcastManager.sendBroadcast(textIntent);
        // The text and track-changed broadcasts go out before the source opens, so screens update
        // even if it then fails.
        this.broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));

        this.player = new MediaPlayer();
        this.player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);

        try {
            setDataSource(this.player, item);
        } catch(IOException e) {
            stopPlayback();
            broadcastError(getString(R.string.error_playing_track));
            return;
        }

        setState(PlaybackState.Preparing);
        // The player is started later, in onPrepared.
        this.player.prepareAsync();
    }

    /** The one place that chooses where the current item's audio comes from. */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if(item.isAsset()) {
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset uris are relative to the playlist folder: folder "songs" and uri "a.mp3" give
            // "songs/a.mp3". Without a folder the uri is used as it is.
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);

            // The offset and length pick the asset's slice of the package file.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor is needed only during setDataSource.
            descriptor.close();
            this.streaming = false;
        } else if(this.cacheService != null && this.cacheService.isCached(item.uri)
                && new File(this.cacheService.getFilePath(item.uri)).exists()) {
            player.setDataSource(this.cacheService.getFilePath(item.uri));
            this.streaming = false;
        } else {
            player.setDataSource(item.uri);
            this.streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // the track starts where it was last paused or stopped
        long position = this.cacheService != null ? this.cacheService.getItem(this.currentItem.uri).position : 0;
        if(position > 0) {
            // MediaPlayer positions are milliseconds in an int; the stored long is narrowed for
            // seekTo.
            mp.seekTo((int) position);
        }
        startPlayer();
    }

    private void startPlayer() {
        // Focus is requested on every start, including a resume after a focus loss.
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.player.start();
        setState(PlaybackState.Playing);

        Intent intent = new Intent();
        if(this.playlist != null && this.playlist.id != null) {
            // The notification reopens the screen class named by the playlist id, with
            // fromNotification set.
            intent.setClassName(this, this.playlist.id);
        }
        intent.putExtra("fromNotification", true);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(this.nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // The service is foreground only while playing.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void pause() {
        if(this.state == PlaybackState.Playing) {
            // The position is saved before pausing, so the next prepare of this uri resumes here.
            storePosition(this.player.getCurrentPosition());
            this.player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification showing while paused.
            stopForeground(false);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        // Clearing currentItem makes the next play() prepare afresh, even for the same track.
        this.currentItem = null;
        this.nowPlayingText = null;
        this.audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The service ends itself; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /** Keeps where the current track is, for its next start; a live stream has no position. */
    private void storePosition(int position) {
        // Negative positions, such as the -1 of an unprepared player, are never stored.
        if(this.cacheService != null && this.currentItem != null && position >= 0 && !this.currentItem.type.isLiveStream()) {
            this.cacheService.setItemPosition(this.currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if(this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /** The track has ended: the playlist moves on by its repeat mode, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that finished starts from the beginning next time.
        storePosition(0);
        if(this.playlist != null && this.playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            prepare(this.playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    /** A live stream that fails is started again a few times; any other failure is reported. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // restartCount is not reset here, only by playlistLoaded and the screens. With counts 0, 1
        // and 2 the stream is retried, and the fourth error in a row stops playback.
        if(this.currentItem != null && this.currentItem.type.isLiveStream() && this.restartCount < MAX_RESTARTS) {
            this.restartCount++;
            prepare(this.currentItem);
        } else {
            stopPlayback();
            broadcastError(getString(R.string.error_playing_track));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only when a transient loss paused playback; after a permanent loss it stays
            // paused.
            if(this.autoResume && this.state == PlaybackState.Paused) {
                startPlayer();
            }
            this.autoResume = false;
        } else if(this.state == PlaybackState.Playing) {
            // A passing loss (a call, a notification) resumes by itself afterwards.
            pause();
            // Only AUDIOFOCUS_LOSS is permanent. Transient and can-duck losses both pause here and
            // set autoResume.
            this.autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    /**
     * A PLAY (from a finished download) for a playlist the service does not hold: fires the
     * playlist manager's load intent and waits for the list through notifyPlaylistLoaded.
     */
    private void requestPlaylist(Intent intent, String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);

        // Drops any earlier waiting PLAY and its receiver, so only the latest request is followed.
        clearPendingPlaylist();

        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        this.pendingTitle = intent.getStringExtra(EXTRA_TITLE);

        IntentFilter filter = new IntentFilter();
        // The manager's broadcasts are named with the prefix the PLAY carried, and either failure
        // ends the wait.
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);

        try {
            // loadIntent comes from the PLAY intent; a cancelled one reports no playlist at once.
            loadIntent.send();
        } catch(PendingIntent.CanceledException e) {
            clearPendingPlaylist();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** On the main thread: a loaded playlist that a PLAY waits for is played at the track asked for. */
    private void playlistLoaded(Playlist playlist) {
        // A list other than the awaited one, or any list arriving when nothing is pending, is
        // ignored.
        if(this.pendingPlaylistId == null || !this.pendingPlaylistId.equals(playlist.id)) {
            return;
        }

        int index = this.pendingTrackIndex;
        String title = this.pendingTitle;
        clearPendingPlaylist();

        // If the list changed since the download began, the track is found again by its title.
        AudioItem item = playlist.getItem(index);
        // Example: pending index 2 with title "Song B". If item 2 is now "Song C" and item 4 is
        // "Song B", the index becomes 4; with no match the original index stays.
        if(title != null && (item == null || !title.equals(item.title))) {
            for(int i = 0; i < playlist.size(); i++) {
                if(title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }

        // A start from a loaded list gets the full number of automatic restarts.
        this.restartCount = 0;
        setPlaylist(playlist);
        play(index);
    }

    private void clearPendingPlaylist() {
        // Unregistering only when a wait is pending pairs with the single registration in
        // requestPlaylist.
        if(this.pendingPlaylistId != null) {
            this.pendingPlaylistId = null;
            this.pendingTitle = null;
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;

        if(this.playlist != null) {
            this.playlist.state = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type sent is always STREAM.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcastManager.sendBroadcast(intent);
    }
}
