/*
 * Runs one suite against each of four Activity classes, loaded by name as parameterized runs.
 * Every test launches its screen through TestHost and drives it with clicks, context menu picks
 * and options items. host.run() then lets the resulting service and callback work finish before
 * the asserts look at views, AudioService, AudioCacheService and the test server. The rows of
 * screens() hold each screen's expected titles and entry files, and helpers turn an entry index
 * into its uri. Dialogs go through Activity's own managed-dialog code via the ManagedDialogs
 * shadow.
 */
package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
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
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The four audio screens as the launcher starts them, each through its own code. Each lists the
 * entries of its arrays: two asset tones (rows 0, 1), a remote file (2), a stream (3) and a remote
 * .pls (4) that the playlist manager expands and saves.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AudioScreenTest.ManagedDialogs.class)
public class AudioScreenTest {

    /**
     * Robolectric's Activity shadow shows and removes dialogs itself, prepares a dialog shown again
     * only the first time and keeps none across recreate: here Activity manages them itself.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface DialogMethods {
            @Direct
            void showDialog(int id);

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        /**
         * Binds those methods to the activity behind this shadow.
         */
        private DialogMethods real() {
            return reflector(DialogMethods.class, this.realActivity);
        }

        /**
         * Each override only forwards. Activity then creates, prepares and tracks the dialog
         * itself, so onCreateDialog and onPrepareDialog run as on a device and recreate restores
         * the dialog.
         */
        @Implementation
        @Override
        protected void showDialog(int id) {
            real().showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return real().showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            real().dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            real().removeDialog(id);
        }
    }

    /** Each screen: its name, title, rows' titles, entries' descriptions and entries' files. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // There are more titles than entries because the .pls entry expands into rows. The first
        // screen shows four single entries and three playlist rows; the others show four and two.
        return Arrays.asList(new Object[][] {
            {"Audio526593", "All Songs",
                new String[] {"Low Tone", "High Tone", "Song", "Live Radio", "First Song", "Second Song", "Live Radio Too"},
                new String[] {"A low plain tone", "A high plain tone", "A song to download", "A live stream",
                    "A playlist of songs"},
                new String[] {"low_tone.wav", "high_tone.wav", "song.mp3", "stream", "more.pls"}},
            {"Audio526601", "Tones and Radio",
                new String[] {"Low Tone", "High Tone", "Evening Tone", "Tone Radio", "Dawn Tone", "Dusk Tone"},
                new String[] {"A short low tone, bundled with the app.", "A short high tone, bundled with the app.",
                    "A tone from the web; it can be downloaded.", "A live stream of tones.",
                    "A playlist of tones from the web."},
                new String[] {"low_tone.wav", "high_tone.wav", "evening_tone.wav", "live", "tones.pls"}},
            {"Audio526604", "Tone Mix",
                new String[] {"Morning Tone", "Night Tone", "Web Tune", "Tone Radio", "First Mix Tune", "Second Mix Tune"},
                new String[] {"A bright plain tone", "A deep plain tone", "A tune to download", "A live stream",
                    "A playlist of tunes"},
                new String[] {"morning_tone.wav", "night_tone.wav", "tune.wav", "radio", "mix.pls"}},
            {"Audio526605", "Morning and Evening",
                new String[] {"Morning Tone", "Evening Tone", "Night Song", "Day Radio", "Day Song", "Late Song"},
                new String[] {"A low plain tone", "A high plain tone", "A song to download", "A live stream",
                    "A playlist of songs"},
                new String[] {"morning_tone.wav", "evening_tone.wav", "night_song.mp3", "radio", "songs.pls"}},
        });
    }

    private final String name;
    /**
     * The screen's Activity class, found from the name parameter.
     */
    private final Class<? extends Activity> type;
    private final String title;
    private final String[] titles;
    private final String[] descriptions;
    private final String[] files;
    /**
     * One host per test. relaunch reuses it and replaces only the controller.
     */
    private TestHost host;
    private ActivityController<? extends Activity> controller;

    public AudioScreenTest(String name, String title, String[] titles, String[] descriptions, String[] files)
            throws ClassNotFoundException {
        this.name = name;
        // Prefixing the package and checking asSubclass make a wrong name fail construction with
        // ClassNotFoundException or ClassCastException.
        this.type = Class.forName("com.Beldaria.AllSongs." + name).asSubclass(Activity.class);
        this.title = title;
        this.titles = titles;
        this.descriptions = descriptions;
        this.files = files;
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh host and an already launched screen.
        this.host = TestHost.start();
        this.controller = this.host.launch(this.type);
    }

    /** An entry's uri: an asset's file name, or where the server has it. */
    private String uri(int entry) {
        // For Audio526601, entry 0 is low_tone.wav and entry 3 is BASE + "/Audio526601/live".
        return entry < 2 ? this.files[entry] : TestServer.BASE + "/" + this.name + "/" + this.files[entry];
    }

    private String folder() {
        // Audio526593 gives Audio526593/playlist_967506_739462_526593; the name without its Audio
        // prefix ends the folder.
        return this.name + "/playlist_967506_739462_" + this.name.substring("Audio".length());
    }

    private void relaunch() {
        // The old Activity goes through pause, stop and destroy before the host launches a new
        // one.
        this.controller.pause().stop().destroy();
        this.controller = this.host.launch(this.type);
    }

    private Activity screen() {
        return this.controller.get();
    }

    private AudioService audio() {
        return this.host.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /** A row as the list shows it once scrolled to and drawn. */
    private View row(int position) {
        list().scrollToPosition(position);
        // Advancing the main looper 100 ms lets the RecyclerView lay the row out. Without it,
        // findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Scrolling to each position in turn also reads rows that were off screen.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(text(row(i), R.id.title));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text a view of the screen shows. */
    private String shown(int id) {
        // Searches the whole window, so views outside the content view are found too.
        return text(screen().getWindow().getDecorView(), id);
    }

    private static boolean visible(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        // host.run() lets the service commands and callbacks caused by the click finish before the
        // asserts.
        this.host.run();
    }

    private void tap(int position) {
        row(position).performClick();
        // The row is played through the screen's own click handling.
        this.host.run();
    }

    /** Picks an entry of a row's context menu: the group says what, the item id is the row. */
    private void select(int group, int position) {
        // The item id carries the row position and the group id names the action, as the screen's
        // handler reads them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The host is not run, so the work stays pending; tests use this to act again before it
        // runs.
        assertTrue(screen().onContextItemSelected(item));
    }

    private void contextItem(int group, int position) {
        select(group, position);
        this.host.run();
    }

    private View trackInfo(int position) {
        // Group 6 opens the track info dialog for that row.
        contextItem(6, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's decor view holds its text fields.
        return dialog.getWindow().getDecorView();
    }

    private Menu menu() {
        // row(0) idles the main looper first, so pending layout has run before the toolbar menu is
        // read.
        row(0);
        return ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Presses a button of the newest AlertDialog, such as BUTTON_POSITIVE or BUTTON_NEGATIVE, then
     * runs the host.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        this.host.run();
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals(this.title, screen().getTitle().toString());
        assertEquals(Arrays.asList(this.titles), rows());
        for (int i = 0; i < this.titles.length; i++) {
            // The rows of an expanded playlist entry carry its description.
            assertEquals(this.descriptions[Math.min(i, this.descriptions.length - 1)], text(row(i), R.id.description));
        }
        // Nothing plays on a new screen, so the player shows its placeholder title and only the
        // play button.
        assertEquals("No track", shown(R.id.track_title));
        assertTrue(visible(screen().getWindow().getDecorView(), R.id.play));
        assertFalse(visible(screen().getWindow().getDecorView(), R.id.pause));
        // The expanded list was saved: started again within a day, the screen shows it, not the
        // server's new one.
        assertTrue(new File(screen().getFilesDir(), this.name + "_playlist.json").exists());
        // From now on the server offers a one-entry playlist titled Other.
        TestServer.serve("/" + this.name + "/" + this.files[4], "audio/x-scpls",
            "[playlist]\nFile1=" + uri(2) + "\nTitle1=Other\n");
        relaunch();
        // The saved titles again, with no row titled Other.
        assertEquals(Arrays.asList(this.titles), rows());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // Row 1 is the second asset tone.
        tap(1);
        assertTrue(audio().isPlaying());
        // The playlist the player received carries this screen's folder.
        assertEquals(folder(), audio().getPlaylist().folder);
        assertEquals(this.files[1], audio().getCurrentItem().uri);
        assertEquals(this.titles[1], audio().getCurrentItem().title);
        assertEquals(this.titles[1], shown(R.id.track_title));
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        // The tapped row is also the selected one.
        assertTrue(row(1).isSelected());

        // Three seconds on the main looper clock move the position label to 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", shown(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // A change with fromUser set, as from a drag, seeks the player to 30000 ms once the host
        // has run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.run();
        assertEquals(30000, audio().getCurrentPosition());
        assertEquals("0:30", shown(R.id.time_current));

        // Pause and play swap which of the two buttons is shown.
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(this.titles[1], audio().getCurrentItem().title);
        assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());

        // Stop lives in the options menu, and stopping resets the shown time to 0:00.
        screen().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        this.host.run();
        assertTrue(audio().isStopped());
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveTheSelectionOrThePlayer() {
        // While the player holds another list, only this list's selection moves.
        Playlist other = new Playlist("other", "", new ArrayList<>(Arrays.asList(
            new AudioItem(uri(2), "Other", "", AudioItem.Type.FILE))));
        audio().setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // From no selection, two nexts reach row 1, and prev goes back to row 0.
        assertTrue(row(1).isSelected());
        click(R.id.prev);
        assertTrue(row(0).isSelected());
        // The other list stays unplayed: its index is still -1 and nothing is current.
        assertEquals(-1, other.getCurrentIndex());
        assertNull(audio().getCurrentItem());

        // Once this list plays, next and prev move the player too, and the selection follows.
        tap(0);
        click(R.id.next);
        assertEquals(this.titles[1], audio().getCurrentItem().title);
        click(R.id.next);
        assertEquals(this.titles[2], shown(R.id.track_title));
        assertEquals(uri(2), audio().getCurrentItem().uri);
        assertTrue(row(2).isSelected());
        click(R.id.prev);
        assertEquals(this.titles[1], audio().getCurrentItem().title);
        assertEquals(this.titles[1], shown(R.id.track_title));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void shuffleAndRepeatPersist() {
        click(R.id.indicator_shuffle);
        // Each indicator tap reports the new mode in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        // After relaunch the menu shows the stored modes, and tapping a row hands them to the
        // player and to its playlist.
        relaunch();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        tap(3);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);

        // The indicator goes on from one track to all; the menu sets each mode directly.
        click(R.id.indicator_repeat);
        // From ONE_TRACK the indicator moves on to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        screen().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // invalidateOptionsMenu followed by a fresh menu() shows the check marks of the new state.
        screen().invalidateOptionsMenu();
        this.host.run();
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    }

    @Test
    public void trackInfoOfAStreamShowsTheServersStatus() {
        View dialog = trackInfo(3);

        // The stream title from the status page follows the row title after a blank line.
        assertEquals(this.titles[3] + "\n\nLive Song", text(dialog, R.id.title_text));
        // These are the fields StreamInfoTask parsed: listeners 12, unique 9, peak 40, max 100 and
        // bitrate 128.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
            text(dialog, R.id.shoutcast_text));
        // A stream has no artist tag to show.
        assertFalse(visible(dialog, R.id.artist_text));
        assertEquals(this.descriptions[3], text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetOrAFileShowsItsTags() throws Exception {
        // Tags are registered under the path the screen reads: an asset under folder(), a remote
        // file under its uri.
        TestHost.tags(screen(), folder() + "/" + this.files[0], "Tag Title", "Tone Maker", "Tones", "2001");
        // Only an artist is given for the remote file. Empty tags are hidden, so no album line
        // shows for it.
        TestHost.tags(screen(), uri(2), "", "Web Maker", "", "");

        View dialog = trackInfo(0);

        // The dialog titles a track by its row, not by its "Tag Title" tag.
        assertEquals(this.titles[0], text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals(this.descriptions[0], text(dialog, R.id.description_text));
        assertFalse(visible(dialog, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        dialog = trackInfo(2);
        assertEquals(this.titles[2], text(dialog, R.id.title_text));
        assertEquals("Web Maker", text(dialog, R.id.artist_text));
        assertFalse(visible(dialog, R.id.album_text));
        assertEquals(this.descriptions[2], text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedStreamLookupShowsTheTrackAndIsNotRepeated() throws Exception {
        // The good status page, kept so it can be served again inside the loop.
        String status = new String(Files.readAllBytes(TestHost.REMOTE.resolve("7.html")), StandardCharsets.UTF_8);
        // A page without the status line, then a server that does not serve the page.
        for (boolean served : new boolean[] {true, false}) {
            // When served, this page lacks the seven fields, which gives ERROR_BAD_HTML. When
            // removed, the page is not served, which StreamInfoTask counts as ERROR_CONNECTION.
            if (served) {
                TestServer.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");
            } else {
                TestServer.remove("/7.html");
            }

            View dialog = trackInfo(3);
            // Without a status, only the row's title and description show.
            assertEquals(this.titles[3], text(dialog, R.id.title_text));
            assertEquals(this.descriptions[3], text(dialog, R.id.description_text));
            assertFalse(visible(dialog, R.id.shoutcast_text));

            // The uri that failed last is not looked up again, even once the page is right.
            TestServer.serve("/7.html", "text/html", status);
            ShadowDialog.getLatestDialog().dismiss();
            dialog = trackInfo(3);
            assertEquals(this.titles[3], text(dialog, R.id.title_text));
            assertFalse(visible(dialog, R.id.shoutcast_text));

            // A screen started anew asks again.
            relaunch();
            assertEquals(this.titles[3] + "\n\nLive Song", text(trackInfo(3), R.id.title_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Registers the test MediaStoreProvider under the media authority.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        Activity screen = screen();
        ShadowActivity activity = shadowOf(screen);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // Writing system settings starts out denied, so the first pick has to go through the
        // settings page.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Turning down the settings page leaves nothing pending.
        contextItem(2, 0);
        // Group 2 on row 0 first asks about the settings page, and answering No ends it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.getNextStartedActivityForResult());

        // Ringtone: first the system settings page, then the storage permission.
        contextItem(1, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The setting is granted before the result returns, so the screen goes on to ask for
        // storage with request code 1.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted answer completes the pending ringtone, set by group 1.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        this.host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both granted, notification and alarm sounds are set at once.
        contextItem(2, 1);
        // Group 2 sets the notification sound and group 3 the alarm sound, with no dialog now.
        contextItem(3, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // The toast names the row's title.
        assertEquals(this.titles[2] + " is now your alarm sound", ShadowToast.getTextOfLatestToast());

        // A live stream is refused.
        contextItem(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        contextItem(1, 3);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackWhatPlaysOrTheApp() {
        // Group 4 shares a row: its title and its uri.
        contextItem(4, 2);
        Intent share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + this.titles[2] + " " + uri(2), share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing or chosen, the app itself is shared.
        assertTrue(screen().onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        // The app's name is shared when nothing plays and no row is chosen.
        assertEquals("Listening to All Songs", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // While a track plays, share sends just its title.
        tap(0);
        assertTrue(screen().onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        share = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + this.titles[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistEntryAgain() {
        Menu menu = menu();
        // The server's playlist now has a single entry, New Song.
        TestServer.serve("/" + this.name + "/" + this.files[4], "audio/x-scpls",
            "[playlist]\nFile1=" + uri(2) + "\nTitle1=New Song\n");

        screen().onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While loading, the refresh item shows a progress bar as its action view, removed when
        // done.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        this.host.run();

        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The four single entries stay, and the playlist entry now expands into one row.
        assertEquals(Arrays.asList(this.titles[0], this.titles[1], this.titles[2], this.titles[3], "New Song"), rows());
    }

    /** A row's long-press menu. */
    private ContextMenuBuilder longPress(int position) {
        // Builds the menu the row would show on a long press, through the row's own
        // createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The titles of a row's long-press menu after its track info and share entries. */
    private List<String> cacheActions(int position) {
        List<String> titles = new ArrayList<>();
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // Without a Share item, indexOf gives -1 and the whole menu is returned.
        return titles.subList(titles.indexOf("Share") + 1, titles.size());
    }

    private void choose(int position, String title) {
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            // Every item with the title is selected. When none has it, nothing happens and nothing
            // fails here.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                assertTrue(screen().onContextItemSelected(menu.getItem(i)));
            }
        }
        this.host.run();
    }

    @Test
    public void aLongPressOffersTheCacheActionsThatFitTheTrack() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        // Assets and the stream offer no cache actions; the remote file offers two download
        // choices.
        assertEquals(Arrays.asList(), cacheActions(0));
        assertEquals(Arrays.asList(), cacheActions(3));
        assertEquals(Arrays.asList("Download and play", "Download"), cacheActions(2));

        choose(2, "Download");
        // runUntil waits for the downloader, which works on its own thread.
        assertTrue(this.host.runUntil(() -> cache.isCached(uri(2))));
        String path = cache.getFilePath(uri(2));
        assertTrue(new File(path).exists());
        // Once the file is cached, the row offers play controls and deletion instead.
        assertEquals(Arrays.asList("Play", "Pause", "Stop", "Reset position", "Delete download"), cacheActions(2));
        // Asked again for a file it has, the cache leaves no download notification up.
        assertTrue(cache.downloadItem(uri(2)));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deleting removes the file and brings back the download choices.
        choose(2, "Delete download");
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("Download and play", "Download"), cacheActions(2));
    }

    @Test
    public void contextGroupsDownloadPlayCancelAndDelete() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        String file = uri(2);

        // 11: download, then play the downloaded file, while another list is in the player.
        audio().setPlaylist(new Playlist("other", "", new ArrayList<>()));
        contextItem(11, 2);
        // Playback starts only after the download finishes.
        assertTrue(this.host.runUntil(() -> audio().isPlaying()));
        assertTrue(cache.isCached(file));
        assertEquals(file, audio().getCurrentItem().uri);
        assertEquals(this.titles[2], shown(R.id.track_title));
        assertFalse(audio().isStreaming());

        // 19 deletes the file.
        String path = cache.getFilePath(file);
        contextItem(19, 2);
        assertFalse(cache.isCached(file));
        assertFalse(new File(path).exists());

        // 12 leaves a stream alone; for a file it queues the download, and 13 picked at once asks
        // the downloader to cancel it.
        select(12, 3);
        // A stream starts no service.
        assertNull(shadowOf(screen().getApplication()).peekNextStartedService());
        // select does not run the host, so the cancel is sent while the download is still queued.
        select(12, 2);
        select(13, 2);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(file).state);
        List<Intent> started = shadowOf(screen().getApplication()).getAllStartedServices();
        // The newest started service intent is the cancel for this uri.
        Intent cancel = started.get(started.size() - 1);
        assertEquals("com.Beldaria.AllSongs.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(file, cancel.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI"));
        // The downloader answers from its own thread.
        assertTrue(this.host.runUntil(() -> !cache.isPending(file) && cache.getItem(file).state != CacheItem.CacheState.QUEUED
            && cache.getItem(file).state != CacheItem.CacheState.DOWNLOADING));

        // Downloading after the cancel still works.
        contextItem(12, 2);
        assertTrue(this.host.runUntil(() -> cache.isCached(file)));
    }

    @Test
    public void contextGroupsPlayPauseRewindAndStop() {
        // 14 plays a track, 15 a stream.
        contextItem(14, 0);
        // Group 14 plays the asset on row 0.
        assertEquals(this.titles[0], audio().getCurrentItem().title);
        assertEquals(this.titles[0], shown(R.id.track_title));
        contextItem(15, 3);
        assertEquals(uri(3), audio().getCurrentItem().uri);
        assertEquals(this.titles[3], audio().getCurrentItem().title);
        assertTrue(audio().isStreaming());

        // 16 pause, 18 back to the start and 17 stop act on the track playing only.
        contextItem(14, 1);
        // Three seconds of play on row 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Row 0 is not the one playing, so pausing it changes nothing.
        contextItem(16, 0);
        assertTrue(audio().isPlaying());
        contextItem(16, 1);
        assertTrue(audio().isPaused());
        // At least the three seconds played are kept.
        assertTrue(audio().getCurrentPosition() >= 3000);
        contextItem(18, 1);
        // Group 18 puts the position back to 0.
        assertEquals(0, audio().getCurrentPosition());
        contextItem(17, 1);
        assertTrue(audio().isStopped());
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void comingBackToTheScreenSyncsTheCacheRecords() {
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        // Row 3, the stream, starts before the screen goes to the background.
        tap(3);
        this.controller.pause().stop();
        // Left over from an earlier run: a queued download and an asset marked as playing.
        cache.setItemState(uri(2), CacheItem.CacheState.QUEUED);
        cache.setItemState(this.files[0], CacheItem.CacheState.PLAYING);

        // Coming back syncs the records. The playing stream is STREAMING, the stale asset becomes
        // STOPPED and the queued download runs to the end.
        this.controller.restart().resume();
        this.host.run();

        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(uri(3)).state);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(this.files[0]).state);
        assertTrue(this.host.runUntil(() -> cache.isCached(uri(2))));
    }

    @Test
    public void rotationKeepsTheListThePlayerAndTheTrackInfo() throws Exception {
        // Row 2, the remote file, plays while row 1's track info is open.
        tap(2);
        TestHost.tags(screen(), folder() + "/" + this.files[1], "", "Tone Maker", "", "");
        trackInfo(1);

        // recreate rebuilds the Activity as a rotation does.
        this.controller.recreate();
        this.host.run();

        // The title, list size, current track, play state and selection all survive recreate.
        assertEquals(this.title, screen().getTitle().toString());
        assertEquals(this.titles.length, list().getAdapter().getItemCount());
        assertEquals(this.titles[2], shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
        assertTrue(row(2).isSelected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog belongs to the new Activity, restored through the managed-dialog code that
        // ManagedDialogs keeps.
        assertEquals(screen(), dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals(this.titles[1], text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));

        // turned while the tags are being read: the new screen reads them before its list is back
        dialog.dismiss();
        // The tag read stays pending because select does not run the host.
        select(6, 1);
        this.controller.recreate();
        this.host.run();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen(), dialog.getOwnerActivity());
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }
}
