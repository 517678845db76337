/*
 * Tests AudioCacheService under Robolectric, with the main looper and service starts driven by
 * hand. Each test gets a fresh service from newService, acts on it, then calls host or hostUntil.
 * These replay Android's part: every started intent goes to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater, and idling delivers what those post. The cases are a
 * refused web page, saving and loading the item map, merging a shared file, and playback from a
 * downloaded copy.
 */
package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix shared by the action and extra names the service reads.
     */
    private static final String A = "com.Beldaria.AllSongs.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds at most the current service, so tearDown can destroy whichever one is live.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    /**
     * One downloader serves the whole test. host calls onStartCommand on this same instance for
     * every downloader intent, so its state carries across downloads.
     */
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestHost.newProcess();
        downloader = Robolectric.buildService(FileDownloader.class).create();
    }

    /** Android runs one instance of a service: the ones a test is done with go before the next. */
    @After
    public void tearDown() {
        caches.forEach(ServiceController::destroy);
        downloader.destroy();
    }

    /** Plays Android's part: hands each started intent to its service, delivers the broadcasts. */
    private void host() {
        Intent intent;
        // Idling first runs any posted work that may itself start services before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Routes by component class name. Intents for any other class are taken off the queue
            // and dropped.
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                downloader.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                // Each saver, loader or updater intent gets a new service instance and is handled
                // synchronously on this thread.
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each intent delivers the results it posted, and those may start further
            // services that this same loop picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void hostUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 rounds, 20 ms apart, for about ten seconds, because downloads finish on
        // another thread in real time. The final assert fails the test when the condition never
        // held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Intent command(String action, String extra, String value) {
        // command("SAVE_CACHE", "FILENAME", "saved.dat") gives action
        // com.Beldaria.AllSongs.AudioCache.action.SAVE_CACHE with extra
        // com.Beldaria.AllSongs.extra.FILENAME set to saved.dat.
        return new Intent(A + "AudioCache.action." + action).putExtra(A + "extra." + extra, value);
    }

    private AudioCacheService newService() {
        // Destroys the previous instance first, so two services never live at once.
        caches.forEach(ServiceController::destroy);
        caches.clear();
        caches.add(Robolectric.buildService(AudioCacheService.class).create());
        return caches.get(0).get();
    }

    @Test
    public void refusesAWebPage() throws Exception {
        // An HTML page served under a .mp3 name.
        TestServer.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        String page = TestServer.BASE + "/page.mp3";
        AudioCacheService cache = newService();

        cache.downloadItem(page);
        // The download has to end in ERROR, leaving neither a cache record nor a file at its path.
        hostUntil(() -> cache.getItem(page).state == CacheItem.CacheState.ERROR);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void savedItemsLoadIntoANewService() throws Exception {
        AudioCacheService first = newService();
        first.setItemState("u1", CacheItem.CacheState.STOPPED);
        first.setItemPosition("u1", 5000);
        // SAVE_CACHE makes the service start AudioCacheSaver. Running the saver by hand on the
        // next lines writes the file before u2 changes.
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2);
        // a change after the file was written, before SAVED arrives, is saved by the next save
        first.setItemState("u2", CacheItem.CacheState.PAUSED);
        host();
        // Even with ONLY_IF_CHANGED the save happens, because u2 changed after the last write. The
        // second service finding u2 shows it.
        first.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved.dat").putExtra(A + "extra.ONLY_IF_CHANGED", true), 0, 2);
        host();
        AudioCacheService.putCache("saved.dat", null); // as in a new process

        AudioCacheService second = newService();
        // host runs the loader. Only after switchFile to the loaded name does getItem see its
        // items.
        second.onStartCommand(command("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
        host();
        second.switchFile("saved.dat");
        assertEquals(CacheItem.CacheState.STOPPED, second.getItem("u1").state);
        assertEquals(5000, second.getItem("u1").position);
        assertEquals(CacheItem.CacheState.PAUSED, second.getItem("u2").state);
    }

    @Test
    public void mergesTheSharedFileAndSwitchesFiles() throws Exception {
        AudioCacheService old = newService();
        old.setItemPosition("shared", 700);
        // Writes audio_cache.dat holding "shared" at position 700.
        old.onStartCommand(command("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 1);
        host();
        AudioCacheService.putCache("audio_cache.dat", null);
        File shared = app.getFileStreamPath("audio_cache.dat");
        assertTrue(shared.exists());

        // what a screen does once its cache connection is up
        AudioCacheService cache = newService();
        // Merging and switching only start work. The shared file goes once the started services
        // have run, so the test polls for that.
        cache.mergeAndDelete("audio_cache.dat");
        cache.switchFile("own.dat");
        hostUntil(() -> !shared.exists());
        assertEquals(700, cache.getItem("shared").position);

        // switching away saves own.dat; with its map forgotten, switching back reads it from disk
        cache.switchFile("other.dat");
        host();
        assertFalse(cache.hasItem("shared"));
        AudioCacheService.putCache("own.dat", null);
        cache.switchFile("own.dat");
        host();
        assertEquals(700, cache.getItem("shared").position);

        // the shared file is gone for good, so it is not looked for again
        cache.mergeAndDelete("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void audioServicePlaysTheDownloadedCopyFromWhereItStopped() throws Exception {
        TestServer.serve("/resume.mp3", "audio/mpeg", new byte[] {5, 6});
        String uri = TestServer.BASE + "/resume.mp3";
        AudioCacheService cache = newService();
        // AudioService must bind to this same cache instance, so its binder is registered for the
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
            cache.onBind(null));
        cache.downloadItem(uri);
        hostUntil(() -> cache.isCached(uri));
        // asked again, the cached copy is kept and no download notification stays up
        assertTrue(cache.downloadItem(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.setItemPosition(uri, 1500);
        // only the downloaded copy can be played
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // The media info added just above gives the local file a 5000 ms duration and no
        // preparation delay.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService audio = controller.get();
        audio.setPlaylist(new Playlist("list", "", new ArrayList<>(List.of(new AudioItem(uri, "Song", "", AudioItem.Type.FILE)))));
        // Play is sent as an intent; idling lets preparation and start finish.
        audio.onStartCommand(new Intent(audio.getPlayAction()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // Playback resumes at the 1500 ms stored in the cache.
        assertEquals(1500, audio.getCurrentPosition());

        // Half a second of playback. Stopping then writes 1500 + 500 = 2000 back to the cache
        // item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        audio.onStartCommand(new Intent(audio.getStopAction()), 0, 2);
        assertEquals(2000, cache.getItem(uri).position);
        controller.destroy();
        // tearDown removes no files, so the downloaded copy is deleted here.
        new File(cache.getFilePath(uri)).delete();
    }
}
