/*
 * Runs each of four playlist manager services through the same scenarios, with one parameter row
 * per class and its screen name. The screen name fixes both the action and broadcast prefix and
 * the name of the save file. Tests put a playlist into the manager's static current-playlist slot
 * by reflection and send SAVE, LOAD, EXPAND or CANCEL intents through send. They then compare the
 * recorded broadcast names and statuses, and the playlist left in the slot. setUp empties that
 * slot first, so no test starts with a playlist left over from another.
 */
package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each playlist manager, driven by the intents its screen sends, as the host would start it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix across all four managers, unlike action and broadcast names,
     * which use prefix().
     */
    private static final String EXTRA = "com.Beldaria.AllSongs.PlaylistManager.extra.";

    /**
     * Each run is named after its screen, the first element of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio526593", Audio526593_PlaylistManager.class},
            {"Audio526601", Audio526601_PlaylistManager.class},
            {"Audio526604", Audio526604_PlaylistManager.class},
            {"Audio526605", Audio526605_PlaylistManager.class}});
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final String filename;
    /**
     * Each entry is a broadcast name without its prefix, followed by a space and the STATUS extra
     * when there is one, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private final List<String> received = new ArrayList<>();
    private Application app;
    private ServiceController<? extends IntentService> controller;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.filename = screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips prefix() plus "broadcast.", so an action ending in
                // "broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(prefix().length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Only created here; send calls onStartCommand and then runs the looper created for the
        // service's worker.
        controller = Robolectric.buildService(managerClass).create();
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() {
        Playlist playlist = playlist("a.wav", "asset", "http://localhost:8765/b.mp3", "file");
        // Shuffle mode, repeat mode, state, current index and artist are all set away from their
        // defaults, so describe shows whether the save carries each of them.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.state = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Artist";

        setCurrentPlaylist(playlist);
        send(intent("SAVE"));
        setCurrentPlaylist(null);
        // 86400000 ms is 24 hours, and the file written just before is far younger, so the load
        // succeeds.
        send(load(86400000L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
        assertEquals(describe(playlist), describe(getCurrentPlaylist()));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() {
        // No file has been saved yet, which is reported as NOT_FOUND.
        send(load(86400000L));
        setCurrentPlaylist(playlist("a.wav", "asset"));
        send(intent("SAVE"));
        // Dated 25 hours back, one hour past the 24-hour maximum age, so the next load reports
        // STALE.
        new File(app.getFilesDir(), filename).setLastModified(System.currentTimeMillis() - 25 * 3600000L);
        send(load(86400000L));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), received);
    }

    @Test
    public void expandFetchesRemotePlaylistsAndSaves() throws Exception {
        TestServer.start();
        TestServer.serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost:8765/one.mp3\nTitle1=One\nLength1=60\n"
                + "File2=http://localhost:8765/radio\nTitle2=Radio\nLength2=-1\nNumberOfEntries=2\nVersion=2\n");
        TestServer.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:90,Three\nhttp://localhost:8765/three.mp3\n");
        // Row i of the four arrays describes one source. The "playlist" entries are fetched from
        // the test server, and gone.pls is never served, so nothing from it should appear.
        giveArrays(new String[] {"a.wav", "http://localhost:8765/list.pls", "http://localhost:8765/gone.pls", "http://localhost:8765/list.m3u"},
                new String[] {"A", "List", "Gone", "M3u"},
                new String[] {"Asset", "Songs", "Missing", "More"},
                new String[] {"asset", "playlist", "playlist", "playlist"});
        // The screen hands over an empty list with its id and folder, then asks for the expansion.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.path = screen + "/folder";
        base.id = "com.Beldaria.AllSongs." + screen;
        setCurrentPlaylist(base.build());
        Intent expand = intent("EXPAND");
        // Resource ids 1 to 4 select the four arrays in the order giveArrays received them.
        expand.putExtra(EXTRA + "FILES_RES_ID", 1);
        expand.putExtra(EXTRA + "TITLES_RES_ID", 2);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        send(expand);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist expanded = getCurrentPlaylist();
        // Fetched entries take their titles from the remote list and their description from their
        // own row ("Songs", "More"). The pls entry with Length -1 is expected as STREAM and the
        // other as FILE. "Gone" is absent, and the rest keep their order.
        assertEquals(base.id + " " + screen + "/folder: a.wav A Asset ASSET, http://localhost:8765/one.mp3 One Songs FILE, "
                + "http://localhost:8765/radio Radio Songs STREAM, http://localhost:8765/three.mp3 Three More FILE",
                expanded.id + " " + expanded.folder + ": " + items(expanded));
        // SAVE_AFTER_EXPANDING also wrote the list to the screen's file, matching the
        // PLAYLIST_SAVED broadcast.
        assertTrue(new File(app.getFilesDir(), filename).exists());
    }

    @Test
    public void cancelledLoadReportsCancelled() {
        setCurrentPlaylist(playlist("a.wav", "asset"));
        send(intent("SAVE"));
        // CANCEL arrives after the save and before the load, and the load then ends with an ERROR
        // status instead of PLAYLIST_LOADED.
        send(intent("CANCEL"));
        send(load(86400000L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), received);
    }

    private String prefix() {
        // For example "com.Beldaria.AllSongs.Audio526593.PlaylistManager." for the first parameter
        // row.
        return "com.Beldaria.AllSongs." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        Intent intent = new Intent(prefix() + "action." + action, null, app, managerClass);
        // Every intent names the same file, so SAVE and LOAD in one test share it.
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the intent as the host does and waits for the worker thread and the broadcasts. */
    private void send(Intent intent) {
        controller.get().onStartCommand(intent, 0, 1);
        // The service's worker looper is read by reflection; idling it runs onHandleIntent for the
        // queued intent. The main looper comes second so that the broadcasts the worker posted are
        // there to deliver.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's four track arrays, under the resource ids 1 to 4. */
    private void giveArrays(final String[]... arrays) {
        Resources resources = app.getResources();
        ReflectionHelpers.setField(app.getBaseContext(), "mResources",
                new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Ids 1 to 4 map to arrays[0] to arrays[3]; any other id would index
                        // outside the array and throw.
                        return arrays[id - 1];
                    }
                });
    }

    /**
     * Arguments come in file and type pairs, so ("a.wav", "asset") gives one item; an odd trailing
     * argument is dropped by the integer division.
     */
    private Playlist playlist(String... filesAndTypes) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        String[] files = new String[filesAndTypes.length / 2];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
        }
        expander.id = "com.Beldaria.AllSongs." + screen;
        expander.path = screen + "/folder";
        expander.files = files;
        // Titles reuse the file names and descriptions reuse the type strings, so each item's
        // title is its file.
        expander.titles = files;
        expander.descriptions = types;
        expander.trackTypes = types;
        return expander.build();
    }

    private static String describe(Playlist p) {
        // Reads item 1, so it needs a list of at least two items, as in
        // savedPlaylistLoadsBackTheSame.
        return p.id + " " + p.folder + " " + p.shuffleMode + " " + p.repeatMode + " " + p.state
                + " " + p.getCurrentIndex() + ": " + items(p) + " / " + p.getItem(1).artist;
    }

    private static String items(Playlist p) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            items.add(item.uri + " " + item.title + " " + item.description + " " + item.type);
        }
        return String.join(", ", items);
    }

    private void setCurrentPlaylist(Playlist playlist) {
        // The slot is reached through a static method on the manager class, so it is shared by
        // every instance of that class.
        ReflectionHelpers.callStaticMethod(managerClass, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist getCurrentPlaylist() {
        return ReflectionHelpers.callStaticMethod(managerClass, "getCurrentPlaylist");
    }
}
