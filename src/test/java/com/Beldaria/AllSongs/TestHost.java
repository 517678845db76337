/*
 * Keeps a single-process model of the app's services and drives it from the test thread. start()
 * serves the remote files, resets process state, installs the AsyncTask executor and media
 * shadows, and creates the bound services; launch() then sets up a screen and calls run().
 * runUntil loops over draining the main looper, handing one started intent at a time to deliver(),
 * destroying services that stopped or stopped themselves, and waiting for background work.
 * services, lastStartIds, bound and bindOnly are the state these steps share: a service is created
 * either by bind or by its first delivered intent, and only unbound ones are ever destroyed.
 */
package com.Beldaria.AllSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part around the app in tests and runs, and fakes none of the app's classes:
 * bindService reaches real AudioService and AudioCacheService instances, every started intent is
 * handed to its service's onStartCommand (an IntentService then runs onHandleIntent on its own
 * worker thread, as on Android), a service that stops itself is destroyed, AsyncTasks run on a
 * background thread, MediaPlayer plays any source for DURATION ms, and the remote tracks come from
 * TestServer. Each start() is a new app process as far as LocalBroadcastManager goes.
 */
public final class TestHost {

    /** How long every media source plays. */
    public static final int DURATION = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class; an entry is added when the service is bound or first started
     * and removed when it is destroyed.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start id last handed to each class, compared with the id the service passes to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Classes created by bind; these stay in services for the whole host and are never destroyed.
     */
    private final ArrayList<Class<?>> bound = new ArrayList<>();
    /**
     * AsyncTasks handed to the executor that have not yet finished, counting ones still queued.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * One thread, so tasks run one at a time in the order they were submitted; as a daemon thread
     * it does not keep the JVM alive.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Intents, compared by their filter fields, that only bind and are never passed to
     * onStartCommand.
     */
    private final ArrayList<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * Compared by identity in deliver, not by equality.
     */
    private Intent lastDelivered;
    /**
     * A single counter for all services, so start ids are unique across the host: the first
     * delivery gets 1, the next one, to any service, gets 2.
     */
    private int startId;

    private TestHost() {
    }

    /** Where the remote tracks live: src/test/resources/remote/PATH is served at TestServer.BASE + /PATH. */
    public static final Path REMOTE = Paths.get("src/test/resources/remote");

    /**
     * Each test is a new app process: its LocalBroadcastManager starts without the receivers of
     * an earlier test's screens and services, and AudioCacheService without their cache maps.
     */
    public static void newProcess() {
        // Clearing the static singleton makes the next getInstance create a fresh manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    /**
     * Starts TestServer with the remote tracks and the bound services; call it before launching a
     * screen.
     */
    public static TestHost start() throws IOException {
        TestServer.start();
        // try-with-resources closes the directory stream that Files.walk opens.
        try (Stream<Path> files = Files.walk(REMOTE)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // For example, src/test/resources/remote/a/b.mp3 is served at "/a/b.mp3";
                // backslash separators are turned into slashes.
                String path = "/" + REMOTE.relativize(file).toString().replace('\\', '/');
                TestServer.serve(path, contentType(path), Files.readAllBytes(file));
            }
        }
        // Reset after the server is restarted, so each host begins as a new process.
        newProcess();
        TestHost host = new TestHost();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is queued, so a task that is submitted but not yet started
            // already keeps runUntil from treating the host as idle.
            host.backgroundTasks.incrementAndGet();
            host.background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The count is lowered even when the task throws.
                    host.backgroundTasks.decrementAndGet();
                }
            });
        });
        // An asset is opened from the app package: its offset there names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports DURATION and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The cache first: AudioService binds it as it is created, and the screens bind it too.
        AudioCacheService cache = host.bind(AudioCacheService.class);
        // The cache is bound both with its START action and with no action, and neither intent is
        // delivered as a start.
        host.bindIntent(cache, "com.Beldaria.AllSongs.AudioCache.action.START", true);
        host.bindIntent(cache, null, true);
        // The screens bind AudioService with its START intent, or with the PLAY intent they start it with.
        AudioService audio = host.bind(AudioService.class);
        host.bindIntent(audio, "com.Beldaria.AllSongs.audio.action.START", true);
        // Passing false lets a started PLAY intent reach onStartCommand even though the same
        // intent also binds.
        host.bindIntent(audio, audio.getPlayAction(), false);
        return host;
    }

    private static String contentType(String path) {
        // Any other extension is served as audio/mpeg; for example "/x.pls" gives audio/x-scpls.
        if (path.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (path.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (path.endsWith(".html")) {
            return "text/html";
        } else if (path.endsWith(".wav")) {
            return "audio/wav";
        }
        return "audio/mpeg";
    }

    private <T extends Service> T bind(Class<T> type) {
        // Created without an intent, before any screen exists.
        T service = Robolectric.buildService(type).create().get();
        this.services.put(type, service);
        this.bound.add(type);
        return service;
    }

    /**
     * bindService(intent) with this action and the service's class connects to the service. Robolectric
     * records a bound intent as started too: one that only binds is not handed to the service.
     */
    private void bindIntent(Service service, String action, boolean onlyBinds) {
        Intent intent = new Intent(action, null, this.app, service.getClass());
        if (onlyBinds) {
            this.bindOnly.add(new Intent.FilterComparison(intent));
        }
        // onBind is called once here, and every later bindService with an equal intent receives
        // that same binder.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this.app, service.getClass()), service.onBind(intent));
    }

    /** Starts a screen as a tap on its launcher icon does, then runs what that sets going. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // NEW_TASK is added, as a launcher starting the screen would do.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(this.app, screen.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the screen through create, start and resume before run() drains what it
        // started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /** The running instance of a service, or null when none runs. */
    public <T extends Service> T service(Class<T> type) {
        // type.cast(null) is null, so a class that is not running gives null.
        return type.cast(this.services.get(type));
    }

    /**
     * Runs posted work, hands started intents to their services and waits for background tasks,
     * until nothing is left to do.
     */
    public void run() {
        // The condition never holds, so this ends only when everything is idle or after 10 s.
        runUntil(() -> false, true);
    }

    /** Runs as run() does until the condition holds or 10 s have passed; tells whether it holds. */
    public boolean runUntil(BooleanSupplier condition) {
        return runUntil(condition, false);
    }

    private boolean runUntil(BooleanSupplier condition, boolean untilIdle) {
        // The deadline is wall-clock time, because the background thread and the server run in
        // real time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Posted work runs before the condition is checked, so results the main thread has
            // posted are visible to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Intent started = shadowOf(this.app).getNextStartedService();
            // Stops are polled only when there is no start, so within one pass a start always
            // comes first.
            Intent stopped = started == null ? shadowOf(this.app).getNextStoppedService() : null;
            if (started != null) {
                deliver(started);
            } else if (stopped != null) {
                destroy(stopped.getComponent());
            } else if (destroyStoppedServices()) {
                // Loops again at once, without sleeping, so that further stopped services are
                // destroyed one per pass.
                continue;
            } else if (untilIdle && this.backgroundTasks.get() == 0 && !intentServiceBusy()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                // Last: a worker posts its result before it counts as done.
                return false;
            } else {
                try {
                    // A short pause lets the AsyncTask and IntentService threads make progress.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // When time runs out, the condition decides the result; run() therefore returns false.
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // The same intent twice in a row was started, then bound with.
        if (intent.getComponent() == null || intent == this.lastDelivered
                || this.bindOnly.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        this.lastDelivered = intent;
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = this.services.get(type);
        if (service == null) {
            // A service that is not running yet is created with this intent, as on its first
            // start.
            service = Robolectric.buildService(type, intent).create().get();
            this.services.put(type, service);
        }
        // For example, two starts of the same service record 1 and then 2, and only stopSelf(2)
        // counts as the final stop.
        this.lastStartIds.put(type, ++this.startId);
        // Flags are always 0.
        service.onStartCommand(intent, 0, this.startId);
    }

    /** An IntentService is busy until its worker thread has stopped it after its last intent. */
    private boolean intentServiceBusy() {
        for (Map.Entry<Class<?>, Service> entry : this.services.entrySet()) {
            // A plain Service is never waited for here; only IntentServices hold up idleness.
            if (entry.getValue() instanceof IntentService && !isStopped(entry.getKey(), entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private boolean isStopped(Class<?> type, Service service) {
        int stopId = shadowOf(service).getStopSelfId();
        Integer lastStartId = this.lastStartIds.get(type);
        // Stopped means stopSelf was called and its id is 0 or less (a stop without an id), or no
        // start was recorded, or it equals the last start id: after starts 3 and 4, stopSelf(3) is
        // not a stop but stopSelf(4) is.
        return shadowOf(service).isStoppedBySelf() && (stopId <= 0 || lastStartId == null || stopId == lastStartId);
    }

    private boolean destroyStoppedServices() {
        // Iterates over a copy because destroy removes entries from the map.
        for (Map.Entry<Class<?>, Service> entry : new ArrayList<>(this.services.entrySet())) {
            Service service = entry.getValue();
            if (!this.bound.contains(entry.getKey()) && isStopped(entry.getKey(), service)) {
                destroy(new ComponentName(this.app, entry.getKey()));
                // Only one service per call; runUntil calls again right away.
                return true;
            }
        }
        return false;
    }

    private void destroy(ComponentName component) {
        for (Class<?> type : new ArrayList<>(this.services.keySet())) {
            // A null component destroys nothing, and bound services survive a stop.
            if (component != null && type.getName().equals(component.getClassName()) && !this.bound.contains(type)) {
                // Removed before onDestroy, so a later start of the same class creates a new
                // instance.
                this.services.remove(type).onDestroy();
            }
        }
    }

    /**
     * Gives a track the tags MediaMetadataRetriever reads: source is an asset path (folder/file)
     * or a uri.
     */
    public static void tags(Context context, String source, String title, String artist, String album, String year)
            throws IOException {
        DataSource key;
        // A source containing "://" is keyed as a uri; anything else is opened as an asset.
        if (source.contains("://")) {
            key = DataSource.toDataSource(source);
        } else {
            try (AssetFileDescriptor fd = context.getAssets().openFd(source)) {
                // The key is built from the asset's descriptor, start offset and length inside the
                // package.
                key = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        }
        // All four tags are stored under the same key, so one retriever on that source reads them
        // all.
        ShadowMediaMetadataRetriever.addMetadata(key, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(key, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(key, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(key, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
