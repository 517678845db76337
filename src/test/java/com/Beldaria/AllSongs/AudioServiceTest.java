/*
 * Drives AudioService under Robolectric with a shadow media player, whose registered durations and
 * scheduled errors decide when tracks end or fail. The tests check what the service does at a
 * track's end, on errors, and when a start intent names a playlist other than the one it holds.
 * setUp registers the media, a local receiver that records every service broadcast, and a newly
 * created service. send then feeds that service start intents directly, and idle moves the main
 * looper clock forward so that completions, errors and broadcasts happen. Playlist navigation
 * under shuffle is also checked on its own, without the service.
 */
package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Audio526593/playlist_967506_739462_526593";
    private static final String FIRST_URI = TestServer.BASE + "/audio/first.mp3";
    private static final String FILE_URI = TestServer.BASE + "/audio/track.mp3";
    private static final String STREAM_URI = TestServer.BASE + "/stream";
    /**
     * Passed to the service as the PLAYLIST_MANAGER_PREFIX extra, and used to build the
     * PLAYLIST_NOT_LOADED action that ends the service's wait for a load.
     */
    private static final String PREFIX = Audio526593_PlaylistManager.getActionPrefix();

    private Application app;
    private AudioService service;
    /**
     * Filled on the main looper by the receiver registered in setUp; tests read its last or first
     * entry, and clear it first to drop earlier broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
        // Durations are in milliseconds: the first track ends 1000 ms after it starts and the
        // second after 2000 ms, which the idle times in endOfTrackFollowsRepeatMode match.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST_URI), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE_URI), new MediaInfo(2000, 0));
        MediaInfo stream = new MediaInfo(60000, 0);
        // The stream raises a player error 100 ms into playback, long before its 60000 ms end, so
        // every restart fails again at the same point.
        stream.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URI), stream);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.Beldaria.AllSongs.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // create runs only onCreate, so no command has been handled yet and each test drives the
        // service through send or onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).clearStartedServices(); // Robolectric records the service's binding of the cache as a start
    }

    private static Playlist twoTracks(String id) {
        return new Playlist(id, FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem(FIRST_URI, "First file", "", AudioItem.Type.FILE),
                new AudioItem(FILE_URI, "Remote file", "", AudioItem.Type.FILE))));
    }

    /**
     * A trackIndex of -2 leaves the TRACK_INDEX extra out. The intent goes straight to
     * onStartCommand rather than through a service start, and idle(0) runs tasks already due, so
     * immediate state changes and broadcasts are visible on return.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -2) {
            intent.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Moves the main looper clock forward by millis and runs every task due by then, which is when
     * the shadow player completes tracks and raises scheduled errors.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = twoTracks("com.Beldaria.AllSongs.Audio526593");
        service.setPlaylist(playlist);

        // OFF: the first track is followed by the second, and the list ends after it.
        send(service.getPlayAction(), 0);
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Another 2000 ms covers the whole second track; with no track after it, the service
        // stops.
        idle(2000);
        assertTrue(service.isStopped());

        // ONE_TRACK: after 1000 ms the first track ends and starts over, so the index stays 0 and
        // playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: starting on the last track, its end after 2000 ms wraps to index 0 instead
        // of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        idle(2000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shuffledListPlaysEachTrackOnceAndRetracesBack() {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            items.add(new AudioItem(TestServer.BASE + "/" + i + ".mp3", "Track " + i, "", AudioItem.Type.FILE));
        }
        Playlist playlist = new Playlist("id", FOLDER, items);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is built with track 2 current, so track 2 is the first entry of
        // visited.
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        List<Integer> visited = new ArrayList<>(Arrays.asList(2));
        // With the repeat mode left as constructed, next returns false once the shuffled order
        // runs out, so the loop ends after the last track.
        while (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            visited.add(playlist.getCurrentIndex());
        }
        // Six distinct indexes in six visits means every track, the start included, came exactly
        // once.
        assertEquals(6, new java.util.HashSet<>(visited).size());
        assertEquals(6, visited.size());
        // previous walks the shuffled order backward, from visited[4] down to visited[0] (track
        // 2), and then has nothing before it.
        for (int i = 4; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals((int) visited.get(i), playlist.getCurrentIndex());
        }
        assertFalse(playlist.previous());
    }

    @Test
    public void errorsRestartAStreamThenReport() {
        Playlist playlist = new Playlist("com.Beldaria.AllSongs.Audio526593", FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem(STREAM_URI, "Stream", "", AudioItem.Type.STREAM),
                new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET))));
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        idle(1000);
        // The stream fails 100 ms in each time. The test expects three restarts within 1000 ms,
        // after which the service stops and reports the failure as its last broadcast.
        assertEquals(3, service.restartCount);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getString(R.string.error_playing_track), error.getStringExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE"));

        // Cleared so that the last entry can only come from the next send.
        broadcasts.clear();
        // Track 1 is an asset with no such file; the ERROR broadcast arrives within send's
        // idle(0), with no clock advance.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("com.Beldaria.AllSongs.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void playAfterDownloadLoadsTheListAndPlaysTheTrack() throws Exception {
        Intent load = Audio526593_PlaylistManager.createLoadIntent(app, "Audio526593_playlist.json");
        Intent play = new Intent("com.Beldaria.AllSongs.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.Beldaria.AllSongs.extra.TRACK_INDEX", 1);
        play.putExtra("com.Beldaria.AllSongs.extra.PLAYER_TYPE", 0);
        play.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_ID", "com.Beldaria.AllSongs.Audio526593");
        play.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_MANAGER_PREFIX", PREFIX);
        play.putExtra("com.Beldaria.AllSongs.extra.TITLE", "Remote file");
        play.putExtra("com.Beldaria.AllSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        // The service holds another list: it fires the load and plays what the manager loads.
        service.setPlaylist(twoTracks("com.Beldaria.AllSongs.Audio526601"));
        service.onStartCommand(play, 0, 1);
        // Only the load intent from the PendingIntent is found here, because setUp cleared the
        // start recorded earlier.
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());

        // The manager loads the saved list on its worker thread and hands it over.
        new Playlist.PlaylistLoader(twoTracks("com.Beldaria.AllSongs.Audio526593")).save(app, "Audio526593_playlist.json");
        Audio526593_PlaylistManager manager = Robolectric.buildIntentService(Audio526593_PlaylistManager.class).create().get();
        // onHandleIntent runs off the main thread, as it would on the manager's worker; join waits
        // for it, and idle(0) then delivers what it posted to the main looper.
        Thread worker = new Thread(() -> manager.onHandleIntent(fired));
        worker.start();
        worker.join();
        idle(0);
        assertEquals("com.Beldaria.AllSongs.Audio526593", service.getPlaylist().id);
        // Index 1 of the loaded list is FILE_URI, the track the TRACK_INDEX and TITLE extras name.
        assertEquals(FILE_URI, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // A list the manager cannot load ends the wait with an error.
        service.setPlaylist(twoTracks("com.Beldaria.AllSongs.Audio526601"));
        // The held list's id again differs from PLAYLIST_ID, so the service waits for a load
        // instead of playing.
        service.onStartCommand(play, 0, 2);
        // The clear comes before any idle, so the assertion below reads the first broadcast
        // delivered after it.
        broadcasts.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(0);
        assertEquals(app.getString(R.string.error_no_playlist),
                broadcasts.get(0).getStringExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE"));
    }
}
