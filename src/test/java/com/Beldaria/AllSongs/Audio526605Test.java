package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen Audio526605 as the launcher starts it: two asset tones, a remote song and a stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio526605Test {
    private static final String FOLDER = "Audio526605/playlist_967506_739462_526605";
    private static final String FILE_URI = TestServer.BASE + "/Audio526605/night_song.mp3";
    private static final String STREAM_URI = TestServer.BASE + "/Audio526605/radio";

    private TestHost host;
    private ActivityController<Audio526605> controller;

    @Before
    public void setUp() throws Exception {
        this.host = TestHost.start();
        this.controller = this.host.launch(Audio526605.class);
    }

    private Audio526605 screen() {
        return this.controller.get();
    }

    private AudioService audio() {
        return this.host.service(AudioService.class);
    }

    /** A row as the list shows it once scrolled to and drawn. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(screen().getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        this.host.run();
    }

    private void tapRow(int position) {
        row(position).performClick();
        this.host.run();
    }

    /** Picks an entry of a row's context menu: the group says what, the item id is the row. */
    private static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void contextItem(int group, int position) {
        assertTrue(screen().onContextItemSelected(item(group, position)));
        this.host.run();
    }

    private View trackInfo(int position) {
        contextItem(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static boolean visible(View dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals("Morning and Evening", screen().getTitle().toString());
        String[] titles = {"Morning Tone", "Evening Tone", "Night Song", "Day Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.title));
        }
        assertEquals("A song to download", text(row(2), R.id.description));
        assertEquals(titles.length, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", shown(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);

        assertTrue(audio().isPlaying());
        assertEquals(FOLDER, audio().getPlaylist().folder);
        assertEquals("Evening Tone", audio().getCurrentItem().title);
        assertEquals("Evening Tone", shown(R.id.track_title));
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isSelected());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("Evening Tone", audio().getCurrentItem().title);
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveTheSelectionOrThePlayer() {
        // While the player holds another list, only this list's selection moves.
        audio().setPlaylist(new Playlist("other", "", new ArrayList<>(Arrays.asList(
            new AudioItem(FILE_URI, "Other", "", AudioItem.Type.FILE)))));
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(0).isSelected());
        assertNull(audio().getCurrentItem());

        tapRow(0);
        click(R.id.next);
        assertEquals("Evening Tone", audio().getCurrentItem().title);
        click(R.id.next);
        assertEquals("Night Song", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tone", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        this.controller.pause().stop().destroy();
        this.controller = this.host.launch(Audio526605.class);
        row(0);
        Menu menu = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull(menu.findItem(R.id.refresh));
        tapRow(3);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() {
        View dialog = trackInfo(3);

        assertEquals("Day Radio\n\nLive Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("128"));
        assertFalse(visible(dialog, R.id.artist_text));
        assertEquals("A live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        TestHost.tags(screen(), FOLDER + "/evening_tone.wav", "Tag Title", "Tone Maker", "Tones", "2005");

        View dialog = trackInfo(1);

        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2005", text(dialog, R.id.year_text));
        assertFalse(visible(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTrackAndIsNotRepeated() {
        TestServer.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");

        View dialog = trackInfo(3);
        assertEquals("Day Radio", text(dialog, R.id.title_text));
        assertFalse(visible(dialog, R.id.shoutcast_text));
        assertEquals(STREAM_URI, screen().lastBadHtml);

        // The uri that failed last is not looked up again, even once the page is right.
        TestServer.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Live Song</body></html>");
        ShadowDialog.getLatestDialog().dismiss();
        dialog = trackInfo(3);
        assertEquals("Day Radio", text(dialog, R.id.title_text));
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.host.run();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        Activity screen = screen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Turning down the settings page leaves nothing pending.
        contextItem(2, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Ringtone: first the system settings page, then the storage permission.
        contextItem(1, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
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
        assertEquals("Night Song is now your alarm sound", ShadowToast.getTextOfLatestToast());

        // A live stream is refused.
        contextItem(1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatPlays() {
        contextItem(4, 2);
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen().getString(R.string.listening_to, "Night Song " + FILE_URI),
            share.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(0);
        assertTrue(screen().onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(screen().getString(R.string.listening_to, "Morning Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextGroupsDownloadPlayAndDelete() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);

        // 11: download, then play the downloaded file.
        contextItem(11, 2);
        assertTrue(this.host.runUntil(() -> audio().isPlaying()));
        assertTrue(cache.isCached(FILE_URI));
        assertEquals("Night Song", audio().getCurrentItem().title);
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

        // 19 deletes the file; 12 queues the download again, 13 picked at once cancels it.
        String path = cache.getFilePath(FILE_URI);
        contextItem(19, 2);
        assertFalse(cache.isCached(FILE_URI));
        assertFalse(new File(path).exists());
        screen().onContextItemSelected(item(12, 2));
        screen().onContextItemSelected(item(13, 2));
        List<Intent> started = shadowOf(screen().getApplication()).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals("com.Beldaria.AllSongs.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FILE_URI, cancel.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI"));
        assertTrue(this.host.runUntil(() -> cache.getItem(FILE_URI).state != CacheItem.CacheState.QUEUED
            && cache.getItem(FILE_URI).state != CacheItem.CacheState.DOWNLOADING));
        contextItem(12, 2);
        assertTrue(this.host.runUntil(() -> cache.isCached(FILE_URI)));

        // 14 plays an asset, 15 the stream.
        contextItem(14, 0);
        assertEquals("Morning Tone", audio().getCurrentItem().title);
        contextItem(15, 3);
        assertEquals("Day Radio", audio().getCurrentItem().title);
        assertTrue(audio().isStreaming());
    }

    @Test
    public void comingBackToTheScreenSyncsTheCacheRecords() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        this.controller.pause().stop();
        // Left over from an earlier run: a queued download and an asset marked as playing.
        cache.setItemState(FILE_URI, CacheItem.CacheState.QUEUED);
        cache.setItemState("morning_tone.wav", CacheItem.CacheState.PLAYING);

        this.controller.restart().start().resume();
        this.host.run();

        assertTrue(this.host.runUntil(() -> cache.isCached(FILE_URI)));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("morning_tone.wav").state);
    }

    @Test
    public void rotationKeepsTheListThePlayerAndTheTrackInfo() throws Exception {
        tapRow(2);
        TestHost.tags(screen(), FOLDER + "/morning_tone.wav", "", "Tone Maker", "", "");
        trackInfo(0);

        this.controller.recreate();
        this.host.run();

        assertEquals("Night Song", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertTrue(row(2).isSelected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }
}
