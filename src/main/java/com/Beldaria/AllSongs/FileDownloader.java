/*
 * Runs as a started service that queues every download on one background thread, so files are
 * fetched one at a time in arrival order. onStartCommand files a Request per FROM_URI in a map
 * shared with the worker; CANCEL only sets that request's flag, which the worker checks before
 * connecting and between reads. A request reports DOWNLOADING and throttled PROGRESS, then
 * CANCELLED, DOWNLOADED or ERROR; the worker then drops its entry and has the main thread stop the
 * service once the map is empty.
 */
package com.Beldaria.AllSongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, one request after the other, and reports on each through local
 * broadcasts that carry the request's extras. The CANCEL action stops a queued or running request.
 */
public class FileDownloader extends Service {

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private ExecutorService executor;
    /** The requests not yet finished, by uri: a CANCEL sets the flag of the one it names. */
    private final Map<String,Request> requests = new ConcurrentHashMap<String,Request>();
    /**
     * Only the newest start id is kept, because stopSelf(id) stops the service only when id is the
     * latest one it was given.
     */
    private int lastStartId;

    private static class Request {
        final Intent intent;
        volatile boolean cancelled;

        Request(Intent intent) {
            this.intent = intent;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");

        if ("com.Beldaria.AllSongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL can only reach a request still in the map; the worker sees the flag at its
            // next check.
            Request request = this.requests.get(uri);
            if (request != null) {
                request.cancelled = true;
            } else {
                // nothing runs for this uri, so it is cancelled already
                send("CANCELLED", intent);
                stopIfIdle();
            }
            return START_NOT_STICKY;
        }

        final Request request = new Request(intent);
        // A second request for the same uri replaces the first in the map, so a later CANCEL
        // reaches only the newer one, while both still run in turn.
        this.requests.put(uri, request);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Request request) {
        Intent intent = request.intent;
        String uri = intent.getStringExtra("com.Beldaria.AllSongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.Beldaria.AllSongs.extra.TO_PATH");
        File target = new File(toPath);
        HttpURLConnection connection = null;

        try {
            // A request cancelled while waiting in the queue reports CANCELLED without touching
            // the network or the file.
            if (request.cancelled) {
                send("CANCELLED", intent);
                return;
            }
            if (target.exists() && ! intent.getBooleanExtra("com.Beldaria.AllSongs.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + toPath);
            }
            send("DOWNLOADING", intent);

            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.Beldaria.AllSongs.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any final status other than 200 ends in the catch below as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            // Keeps the media type without parameters, lower-cased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", which is then looked up in UNACCEPTABLE_MIME_TYPES; a missing
            // header gives "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Beldaria.AllSongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) throw new IOException("Unacceptable content type: " + mimeType);

            // getContentLength() gives -1 when the server sends no length, and that -1 is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reportedAt = System.currentTimeMillis();
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                int count;
                // The flag is checked before each read of up to 16384 bytes, so a cancel stops the
                // copy within one chunk.
                while (! request.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most every 500 ms: a read ending 1200 ms after the last
                    // report sends one and resets the clock, a read ending after 300 ms sends
                    // none.
                    if (System.currentTimeMillis() - reportedAt >= 500) {
                        reportedAt = System.currentTimeMillis();
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (request.cancelled) {
                target.delete();
                send("CANCELLED", intent);
            } else {
                // One last report with the final byte count, since the throttle may have skipped
                // the last reads.
                sendProgress(intent, done, total);
                send("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Only a request past the exists check has a connection, and may have written TO_PATH.
            if (connection != null) target.delete();
            Intent error = new Intent(intent);
            error.putExtra("com.Beldaria.AllSongs.extra.ERROR_MESSAGE", e.getMessage());
            send("ERROR", error);
        } finally {
            if (connection != null) connection.disconnect();
            // The two-argument remove drops the entry only if it still maps to this request,
            // leaving a newer request for the same uri in place.
            this.requests.remove(uri, request);
            // stopIfIdle runs on the main thread, where onStartCommand also runs, so the emptiness
            // check cannot interleave with a start command adding a request.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    stopIfIdle();
                }
            });
        }
    }

    private void sendProgress(Intent intent, long done, long total) {
        Intent progress = new Intent(intent);
        progress.putExtra("com.Beldaria.AllSongs.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.Beldaria.AllSongs.extra.TOTAL_BYTES", total);
        send("PROGRESS", progress);
    }

    /** Broadcasts FileDownloader.broadcast.NAME with all extras of the request. */
    private void send(String name, Intent request) {
        // Receivers filter on the action name with the default category; the status carries every
        // extra of the request, so FROM_URI and any caller extras come back with it.
        Intent status = new Intent("com.Beldaria.AllSongs.FileDownloader.broadcast." + name);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) status.putExtras(request.getExtras());
        this.broadcastManager.sendBroadcast(status);
    }

    private void stopIfIdle() {
        if (this.requests.isEmpty()) stopSelf(this.lastStartId);
    }
}
