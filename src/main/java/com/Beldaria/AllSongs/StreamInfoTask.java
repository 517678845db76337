/*
 * Fetches a stream server's status page on a background thread and turns its seven fields into an
 * ItemResult for the listener. doInBackground derives the page address from the stream uri, reads
 * the whole body as UTF-8, strips the HTML and splits the text. On any failure it records an error
 * code in a field and returns null. onPostExecute runs after it and reports that code with the
 * remembered uri.
 */
package com.Beldaria.AllSongs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its server's status page, /7.html. Its body is one line of seven
 * comma-separated fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title (which may hold commas itself).
 */
final class StreamInfoTask extends MetadataTask<String, ItemResult> {
    /** The server could not be reached or did not serve the page. */
    static final int ERROR_CONNECTION = -1;
    /** The page does not hold the seven fields. */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Called on the main thread. A failed lookup calls onError with the stream uri given to the
     * task, then onResult with null; a cancelled one calls neither.
     */
    interface ResultListener {
        void onResult(ItemResult result);

        void onError(String url, int errorCode);
    }

    private final ResultListener listener;
    /**
     * Set from params[0] in doInBackground. This is the uri handed to onError, not the status page
     * address.
     */
    private String url;
    /**
     * Has a meaning only when doInBackground returned null; it stays 0 after a success.
     */
    private int errorCode;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... params) {
        // Only the first parameter is read.
        this.url = params[0];

        String page;

        try {
            URL stream = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                stream.getHost(), stream.getPort(), "/7.html").openConnection();

            // A SHOUTcast server answers anything but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                // Any status but 200 counts as a connection error, and the body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorCode = ERROR_CONNECTION;
                    return null;
                }

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;

                // Reads until read signals the end, so the whole page is held in memory before
                // parsing.
                while ((count = in.read(buffer)) > 0) {
                    body.write(buffer, 0, count);
                }

                page = body.toString("UTF-8");
            } finally {
                // Runs on the early return and on exceptions too, so the connection is let go on
                // every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed stream uri raises MalformedURLException, an IOException, so it also ends
            // here.
            this.errorCode = ERROR_CONNECTION;
            return null;
        }

        // Drops the tags and decodes the entities the title may hold.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);

        // The limit of 7 leaves any commas in the title intact: "12,1,40,100,9,128,Live, Song"
        // gives six numbers and the title "Live, Song". Text without commas gives one field and
        // the bad page error.
        if (fields.length == 7) {
            try {
                return new ItemResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
            } catch (NumberFormatException e) {
                // falls through to the bad page error
            }
        }

        // Reached when there are fewer than seven fields, or when one of the first six is not an
        // integer.
        this.errorCode = ERROR_BAD_HTML;
        return null;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // Null always means failure here, so the error is reported before the null result.
        if (result == null) {
            this.listener.onError(this.url, this.errorCode);
        }

        this.listener.onResult(result);
    }
}
