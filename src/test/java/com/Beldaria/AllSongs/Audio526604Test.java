package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen Audio526604 as its launcher icon starts it: a list with one remote .pls entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio526604Test {
    private static final String FOLDER = "Audio526604/playlist_967506_739462_526604";
    private static final String TUNE = TestServer.BASE + "/Audio526604/tune.wav";
    private static final String RADIO = TestServer.BASE + "/Audio526604/radio";

    private final Context app = RuntimeEnvironment.getApplication();
    private TestHost host;
    private ActivityController<Audio526604> controller;
    private Audio526604 screen;

    @Before
    public void setUp() throws Exception {
        this.host = TestHost.start();
        launch();
    }

    /** Serves the playlist entry with these tunes instead of those of remote/Audio526604/mix.pls. */
    private static void servePlaylist(String... titles) {
        String pls = "[playlist]\nNumberOfEntries=" + titles.length + "\n";
        for (int i = 1; i <= titles.length; i++) {
            pls += "File" + i + "=" + TestServer.BASE + "/Audio526604/mix" + i + ".wav\nTitle" + i + "=" + titles[i - 1]
                + "\nLength" + i + "=30\n";
        }
        TestServer.serve("/Audio526604/mix.pls", "audio/x-scpls", pls);
    }

    private void launch() {
        this.controller = this.host.launch(Audio526604.class);
        this.screen = this.controller.get();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private RecyclerView list() {
        return (RecyclerView) this.screen.findViewById(R.id.recycler);
    }

    /** A row as the list shows it once the next frames are drawn. */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        this.screen.findViewById(id).performClick();
        this.host.run();
    }

    /** Picks an entry of a row's context menu: the group says what, the item id is the row. */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(this.screen.onContextItemSelected(item));
    }

    private void contextItem(int group, int position) {
        select(group, position);
        this.host.run();
    }

    private Menu menu() {
        return ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu();
    }

    private AudioService audio() {
        return this.host.service(AudioService.class);
    }

    /** The open track-info dialog's text of a section, or null when that section is hidden. */
    private static String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsItsTracksWithThePlaylistEntryExpanded() {
        assertEquals(Arrays.asList("Morning Tone", "Night Tone", "Web Tune", "Tone Radio", "First Mix Tune",
            "Second Mix Tune"), rows());
        assertEquals("Tone Mix", this.screen.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // The expanded list was saved: the next start loads it instead of expanding again.
        this.controller.pause().stop().destroy();
        servePlaylist();
        launch();
        assertEquals(6, rows().size());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        row(1).performClick();
        this.host.run();

        assertEquals("night_tone.wav", audio().getCurrentItem().uri);
        assertTrue(audio().isPlaying());
        assertEquals("Night Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        row(0).performClick();
        this.host.run();
        click(R.id.next);
        click(R.id.next);
        assertEquals("Web Tune", text(R.id.track_title));
        assertEquals(TUNE, audio().getCurrentItem().uri);
        assertTrue(row(2).isSelected());
        click(R.id.prev);
        assertEquals("Night Tone", text(R.id.track_title));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        this.controller.pause().stop().destroy();
        launch();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        this.screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_off));
        this.screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        this.screen.invalidateOptionsMenu();
        this.host.run();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    }

    @Test
    public void trackInfoOfAStreamAndOfAFailedLookup() {
        // The stream's server gives no status line: the dialog shows what the list knows, and the
        // next request does not ask that server again.
        TestServer.serve("/7.html", "text/html", "<html><body>Not found</body></html>");
        contextItem(6, 3);
        assertEquals("Tone Radio", info(R.id.title_text));
        assertEquals("A live stream", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();

        TestServer.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Live Song</body></html>");
        contextItem(6, 3);
        assertNull(info(R.id.shoutcast_text));

        this.controller.pause().stop().destroy();
        launch();
        contextItem(6, 3);
        assertEquals("Tone Radio" + System.lineSeparator() + System.lineSeparator() + "Live Song",
            info(R.id.title_text));
        assertEquals(String.join(System.lineSeparator(), "Stream is online", "Listeners: 12 (9 unique)",
            app.getString(R.string.metadata_peak_listeners, 40), app.getString(R.string.metadata_max_listeners, 100),
            app.getString(R.string.metadata_bitrate, 128)), info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        TestHost.tags(this.app, FOLDER + "/morning_tone.wav", "Morning", "The Tones", "Sine Waves", "2024");
        contextItem(6, 0);

        assertEquals("Morning Tone", info(R.id.title_text));
        assertEquals("The Tones", info(R.id.artist_text));
        assertEquals("Sine Waves", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertEquals("A bright plain tone", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), this.app.getPackageName(),
            AppOpsManager.MODE_ERRORED);
        ShadowActivity activity = shadowOf(this.screen);

        // Ringtone: first the system page that lets the app change settings, then the storage
        // permission.
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.run();
        ShadowActivity.IntentForResult page = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), this.app.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
        activity.receiveResult(page.intent, 0, null);
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        this.host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));

        contextItem(2, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(3, 2);
        assertEquals("Web Tune is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));

        // A live stream cannot be a sound.
        contextItem(3, 3);
        assertEquals(this.app.getString(R.string.unable_to_set_live_stream, this.app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowOrTheTrackThatPlays() {
        contextItem(4, 2);
        assertEquals("Listening to Web Tune " + TUNE,
            shadowOf(this.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextItem(14, 0);
        this.screen.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent share = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        servePlaylist("First Mix Tune", "Second Mix Tune", "Third Mix Tune");
        this.screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        assertNotNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));

        this.host.run();
        assertEquals("Third Mix Tune", rows().get(6));
        assertNull(MenuItemCompat.getActionView(menu().findItem(R.id.refresh)));
    }

    @Test
    public void contextGroupsDownloadPlayAndDeleteThroughTheCache() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        contextItem(12, 2);
        assertTrue(this.host.runUntil(() -> cache.isCached(TUNE)));
        contextItem(19, 2);
        assertFalse(cache.isCached(TUNE));

        // Download and play: the track plays from the cache once it is there.
        contextItem(11, 2);
        assertTrue(this.host.runUntil(() -> audio().isPlaying()));
        assertTrue(cache.isCached(TUNE));
        assertEquals(TUNE, audio().getCurrentItem().uri);
        assertFalse(audio().isStreaming());
        assertEquals("Web Tune", text(R.id.track_title));

        // A stream is not downloaded; a queued download can be cancelled.
        this.host.run(); // the cache's own saves
        select(12, 3);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        select(12, 4);
        select(13, 4);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TestServer.BASE + "/Audio526604/mix1.wav").state);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.Beldaria.AllSongs.FileDownloader.action.CANCEL",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void contextGroupsPlayPauseRestartAndStop() {
        contextItem(14, 0);
        assertEquals("Morning Tone", text(R.id.track_title));
        contextItem(15, 3);
        assertEquals(RADIO, audio().getCurrentItem().uri);
        assertTrue(audio().isStreaming());

        // Pause, restart and stop act on the row that plays only.
        contextItem(16, 0);
        assertTrue(audio().isPlaying());
        contextItem(16, 3);
        assertTrue(audio().isPaused());
        audio().seekTo(5000);
        contextItem(18, 3);
        assertEquals(0, audio().getCurrentPosition());
        contextItem(17, 3);
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void cacheRecordsFollowThePlayerOnceTheCacheConnects() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        contextItem(14, 3);
        this.controller.pause().stop();
        cache.setItemState("morning_tone.wav", CacheItem.CacheState.PLAYING);

        this.controller.restart().resume();
        this.host.run();
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(RADIO).state);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("morning_tone.wav").state);
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        contextItem(14, 1);
        TestHost.tags(this.app, FOLDER + "/night_tone.wav", "Night", "The Tones", "Sine Waves", "2024");
        contextItem(6, 1);

        this.controller.recreate();
        this.screen = this.controller.get();
        this.host.run();
        assertEquals(6, rows().size());
        assertEquals("Night Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("The Tones", info(R.id.artist_text));
    }
}
