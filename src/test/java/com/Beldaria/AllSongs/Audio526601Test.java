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
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

/** The screen Audio526601 as the launcher starts it: two asset tones, a remote file and a stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio526601Test {
    private static final String FOLDER = "Audio526601/playlist_967506_739462_526601";
    private static final String FILE_URI = TestServer.BASE + "/Audio526601/evening_tone.wav";
    private static final String STREAM_URI = TestServer.BASE + "/Audio526601/live";

    private TestHost host;
    private ActivityController<Audio526601> controller;

    @Before
    public void setUp() throws Exception {
        this.host = TestHost.start();
        this.controller = this.host.launch(Audio526601.class);
    }

    private Audio526601 screen() {
        return this.controller.get();
    }

    private AudioService audio() {
        return this.host.service(AudioService.class);
    }

    /** A row as the list shows it once the next frames are drawn. */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The text a view of the screen shows. */
    private String shows(int id) {
        return text(screen().getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        this.host.run();
    }

    /** An entry of a row's context menu: the group says what, the item id is the row. */
    private static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void contextItem(int group, int position) {
        assertTrue(screen().onContextItemSelected(item(group, position)));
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

    @Test
    public void listShowsItsTracks() {
        assertEquals("Tones and Radio", screen().getTitle().toString());
        String[] titles = {"Low Tone", "High Tone", "Evening Tone", "Tone Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.title));
        }
        assertEquals(titles.length, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", shows(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        row(1).performClick();
        this.host.run();

        assertTrue(audio().isPlaying());
        assertEquals("High Tone", audio().getCurrentItem().title);
        assertEquals("High Tone", shows(R.id.track_title));
        assertEquals("1:00", shows(R.id.time_total));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isSelected());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveTheSelectionOrThePlayer() {
        // While the player holds another list, only this list's selection moves.
        Playlist other = new Playlist("other", "", new ArrayList<>(Arrays.asList(
            new AudioItem(FILE_URI, "Other", "", AudioItem.Type.FILE))));
        audio().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isSelected());
        assertEquals(-1, other.getCurrentIndex());

        row(0).performClick();
        this.host.run();
        click(R.id.next);
        assertEquals("High Tone", audio().getCurrentItem().title);
        click(R.id.next);
        assertEquals("Evening Tone", shows(R.id.track_title));
        click(R.id.prev);
        assertEquals("High Tone", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        this.controller.pause().stop().destroy();
        this.controller = this.host.launch(Audio526601.class);
        row(0);
        Menu menu = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        this.host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() {
        Dialog dialog = trackInfo(3);

        assertEquals("Tone Radio\n\nLive Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("128"));
        assertFalse(shown(dialog, R.id.artist_text));
        assertEquals("A live stream of tones.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        TestHost.tags(screen(), FOLDER + "/low_tone.wav", "Tag Title", "Tone Maker", "Tones", "2001");

        Dialog dialog = trackInfo(0);

        assertEquals("Low Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTrackAndIsNotRepeated() {
        TestServer.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");

        Dialog dialog = trackInfo(3);
        assertEquals("Tone Radio", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertEquals(STREAM_URI, screen().lastBadHtml);

        // The uri that failed last is not looked up again, even once the page is right.
        TestServer.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Live Song</body></html>");
        dialog.dismiss();
        dialog = trackInfo(3);
        assertEquals("Tone Radio", text(dialog, R.id.title_text));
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
        assertEquals("Evening Tone is now your alarm sound", ShadowToast.getTextOfLatestToast());

        // A live stream is refused.
        contextItem(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrack() {
        contextItem(4, 2);

        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen().getString(R.string.listening_to, "Evening Tone " + FILE_URI),
            share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextGroupsDownloadPlayCancelAndDelete() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);

        // 11: download, then play the downloaded file.
        contextItem(11, 2);
        assertTrue(this.host.runUntil(() -> audio().isPlaying()));
        assertTrue(cache.isCached(FILE_URI));
        assertEquals("Evening Tone", audio().getCurrentItem().title);
        assertFalse(audio().isStreaming());

        // 19 deletes the file.
        String path = cache.getFilePath(FILE_URI);
        contextItem(19, 2);
        assertFalse(cache.isCached(FILE_URI));
        assertFalse(new File(path).exists());

        // 12 queues the download, 13 picked at once asks the downloader to cancel it.
        screen().onContextItemSelected(item(12, 2));
        screen().onContextItemSelected(item(13, 2));
        Intent cancel = shadowOf(screen().getApplication()).getAllStartedServices().get(
            shadowOf(screen().getApplication()).getAllStartedServices().size() - 1);
        assertEquals("com.Beldaria.AllSongs.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FILE_URI, cancel.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI"));
        // The downloader answers from its own thread.
        assertTrue(this.host.runUntil(() -> !cache.isPending(FILE_URI)));

        contextItem(12, 2);
        assertTrue(this.host.runUntil(() -> cache.isCached(FILE_URI)));
    }

    @Test
    public void contextGroupsPlayPauseRewindAndStop() {
        // 14 plays a track, 15 a stream.
        contextItem(14, 0);
        assertEquals("Low Tone", audio().getCurrentItem().title);
        contextItem(15, 3);
        assertEquals("Tone Radio", audio().getCurrentItem().title);
        assertTrue(audio().isStreaming());

        // 16 pause, 18 back to the start and 17 stop act on the track playing only.
        contextItem(14, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        contextItem(16, 0);
        assertTrue(audio().isPlaying());
        contextItem(16, 1);
        assertTrue(audio().isPaused());
        assertTrue(audio().getCurrentPosition() >= 3000);
        contextItem(18, 1);
        assertEquals(0, audio().getCurrentPosition());
        contextItem(17, 1);
        assertTrue(audio().isStopped());
    }

    @Test
    public void cacheRecordsFollowThePlayerOnceTheCacheConnects() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        row(3).performClick();
        this.host.run();
        this.controller.pause().stop();
        String lowTone = "low_tone.wav";
        cache.setItemState(lowTone, CacheItem.CacheState.PLAYING);

        this.controller.restart().resume();
        this.host.run();

        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(STREAM_URI).state);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(lowTone).state);
    }

    @Test
    public void rotationKeepsTheListThePlayerAndTheTrackInfo() throws Exception {
        row(2).performClick();
        this.host.run();
        TestHost.tags(screen(), FOLDER + "/high_tone.wav", "", "Tone Maker", "", "");
        trackInfo(1);

        this.controller.recreate();
        this.host.run();

        assertEquals("Evening Tone", shows(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertTrue(row(2).isSelected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
    }
}
