package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen Audio526593 as the launcher starts it: two asset tones, a remote song, a stream and a
 * remote .pls that the playlist manager expands and saves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio526593Test {
    private static final String FOLDER = "Audio526593/playlist_967506_739462_526593";
    private static final String SONG_URI = TestServer.BASE + "/Audio526593/song.mp3";
    private static final String STREAM_URI = TestServer.BASE + "/Audio526593/stream";
    private static final String[] TITLES = {"Low Tone", "High Tone", "Song", "Live Radio", "First Song",
        "Second Song", "Live Radio Too"};

    private TestHost host;
    private ActivityController<Audio526593> controller;

    @Before
    public void setUp() throws Exception {
        this.host = TestHost.start();
        this.controller = this.host.launch(Audio526593.class);
    }

    private Audio526593 screen() {
        return this.controller.get();
    }

    private AudioService audio() {
        return this.host.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /** A row as the list shows it once the next frames are drawn. */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen().getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        this.host.run();
    }

    private void tap(int position) {
        row(position).performClick();
        this.host.run();
    }

    /** An entry of a row's context menu: the group says what, the item id is the row. */
    private static RoboMenuItem entry(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void contextItem(int group, int position) {
        assertTrue(screen().onContextItemSelected(entry(group, position)));
        this.host.run();
    }

    private Dialog trackInfo(int position) {
        contextItem(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        row(0);
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void listShowsTheTracksTheExpandedPlaylistAndTheSavedFile() {
        assertEquals("All Songs", screen().getTitle().toString());
        assertEquals(TITLES.length, list().getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], text(row(i), R.id.title));
        }
        assertEquals("A playlist of songs", text(row(5), R.id.description));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(new File(screen().getFilesDir(), "Audio526593_playlist.json").exists());

        // Started again within a day, the screen shows the saved list, not the server's new one.
        TestServer.serve("/Audio526593/more.pls", "audio/x-scpls", "[playlist]\nFile1=" + SONG_URI + "\nTitle1=Other\n");
        this.controller.pause().stop().destroy();
        this.controller = this.host.launch(Audio526593.class);
        assertEquals(TITLES.length, list().getAdapter().getItemCount());
        assertEquals("Second Song", text(row(5), R.id.title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tap(1);
        assertTrue(audio().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isSelected());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.run();
        assertEquals(30000, audio().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());

        screen().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        this.host.run();
        assertTrue(audio().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        tap(4);
        click(R.id.next);
        assertEquals("Second Song", audio().getCurrentItem().title);
        assertEquals("Second Song", text(R.id.track_title));
        assertTrue(row(5).isSelected());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Live Radio", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        this.controller.pause().stop().destroy();
        this.controller = this.host.launch(Audio526593.class);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        tap(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() {
        Dialog dialog = trackInfo(3);
        View view = dialog.getWindow().getDecorView();

        assertEquals("Live Radio\n\nLive Song", text(view, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
            text(view, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.artist_text));
        assertEquals("A live stream", text(view, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        TestHost.tags(screen(), FOLDER + "/low_tone.wav", "Tag Title", "Tone Maker", "Tones", "2001");

        Dialog dialog = trackInfo(0);
        View view = dialog.getWindow().getDecorView();

        assertEquals("Low Tone", text(view, R.id.title_text));
        assertEquals("Tone Maker", text(view, R.id.artist_text));
        assertEquals("Tones", text(view, R.id.album_text));
        assertEquals("2001", text(view, R.id.year_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTrackAndIsNotRepeated() {
        TestServer.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");

        Dialog dialog = trackInfo(3);
        assertEquals("Live Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertEquals(STREAM_URI, screen().lastBadHtml);

        // The uri that failed last is not looked up again, even once the page is right.
        TestServer.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Live Song</body></html>");
        dialog.dismiss();
        dialog = trackInfo(3);
        assertEquals("Live Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
    }

    private void answer(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        this.host.run();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        Activity screen = screen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Ringtone: first the system settings page, then the storage permission.
        contextItem(1, 0);
        answer(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        this.host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both granted, notification and alarm sounds are set at once.
        contextItem(2, 1);
        contextItem(3, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertEquals("Song is now your alarm sound", ShadowToast.getTextOfLatestToast());

        // A live stream is refused.
        contextItem(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackOrTheApp() {
        contextItem(4, 2);
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song " + SONG_URI, share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing or chosen, the app itself is shared.
        screen().onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to All Songs", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        TestServer.serve("/Audio526593/more.pls", "audio/x-scpls", "[playlist]\nFile1=" + SONG_URI + "\nTitle1=New Song\n");
        Menu menu = menu();

        screen().onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        this.host.run();

        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("New Song", text(row(4), R.id.title));
    }

    @Test
    public void contextGroupsDownloadPlayAndDelete() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);

        // 11: download, then play the downloaded file.
        contextItem(11, 2);
        assertTrue(this.host.runUntil(() -> audio().isPlaying()));
        assertTrue(cache.isCached(SONG_URI));
        assertEquals("Song", audio().getCurrentItem().title);
        assertFalse(audio().isStreaming());

        // 16 pause, 18 back to the start, 17 stop: only for the track playing.
        contextItem(16, 1);
        assertTrue(audio().isPlaying());
        contextItem(16, 2);
        assertTrue(audio().isPaused());
        contextItem(18, 2);
        assertEquals(0, audio().getCurrentPosition());
        contextItem(17, 2);
        assertTrue(audio().isStopped());

        // 19 deletes the file, 12 downloads it again, 13 cancels a download under way.
        String path = cache.getFilePath(SONG_URI);
        contextItem(19, 2);
        assertFalse(cache.isCached(SONG_URI));
        assertFalse(new File(path).exists());
        contextItem(12, 2);
        assertTrue(this.host.runUntil(() -> cache.isCached(SONG_URI)));
        screen().onContextItemSelected(entry(12, 4));
        screen().onContextItemSelected(entry(13, 4));
        List<Intent> started = shadowOf(screen().getApplication()).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals("com.Beldaria.AllSongs.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TestServer.BASE + "/Audio526593/first.mp3", cancel.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI"));
        this.host.run();

        // 14 plays an asset, 15 the stream.
        contextItem(14, 0);
        assertEquals("Low Tone", audio().getCurrentItem().title);
        contextItem(15, 3);
        assertEquals("Live Radio", audio().getCurrentItem().title);
        assertTrue(audio().isStreaming());
    }

    @Test
    public void rotationKeepsTheTitleThePlayerAndTheTrackInfo() throws Exception {
        tap(2);
        TestHost.tags(screen(), FOLDER + "/high_tone.wav", "", "Tone Maker", "", "");
        trackInfo(1);

        this.controller.recreate();
        this.host.run();

        assertEquals("All Songs", screen().getTitle().toString());
        assertEquals("Song", text(R.id.track_title));
        assertTrue(row(2).isSelected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("High Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }
}
