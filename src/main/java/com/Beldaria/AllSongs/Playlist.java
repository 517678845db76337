/*
 * Holds a list of AudioItems with a cursor and play modes, and moves the cursor through a play
 * order that is either plain index order or a drawn permutation kept in order. PlaylistExpander
 * turns four parallel string arrays into a Playlist, fetching remote .m3u and .pls lists and
 * splicing in their tracks; PlaylistLoader writes a Playlist to a private JSON file and reads it
 * back. Both helpers keep a volatile state that another thread may set to CANCELLED, and they
 * check it between steps of their work.
 */
package com.Beldaria.AllSongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with the cursor (current index), the play modes and the player state.
 * The screen and AudioService share one object, so a change of index or mode made by one is seen by
 * the other.
 */
public class Playlist {

    public static enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public static enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public static enum AdvanceType {MANUAL, AUTOMATIC}

    /** AUTOMATIC: built from the screen's resource arrays. */
    public static enum PlaylistSource {AUTOMATIC}

    /** The owning screen's class name. */
    public String id;
    /** Asset folder: an asset track is at folder + "/" + uri. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /** The arrays the list was built from (an expander starts from them). */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * The index space that currentIndex and order refer to.
     */
    final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    int currentIndex = -1;
    /** Play order in SHUFFLE mode (a permutation of the indexes); null until shuffle(). */
    int[] order;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    /** Kept for the screens' call before they compare lists; nothing needs setting up. */
    public static void ensureInitialized() {
    }

    /** True when a track type of the screen's arrays is a remote playlist that expands into tracks. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);

        // Stops at the shorter array; a type matches case-insensitively, so "playlist" and
        // "PLAYLIST" both count.
        for(int i = 0; i < types.length && i < files.length; i++) {
            if(AudioItem.Type.PLAYLIST.name().equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a list of 3, clears the cursor to -1 rather than
        // being clamped.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so a cleared cursor matches no row.
        return index != -1 && index == this.currentIndex;
    }

    public int indexOf(AudioItem item) {
        for(int i = 0; i < this.items.size(); i++) {
            if(AudioItem.areSame(this.items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for(int i = 0; i < this.items.size(); i++) {
            // A null uri matches nothing, and the first of several equal uris wins.
            if(uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list (same id), whether or not the same object. */
    public boolean isSame(Playlist other) {
        // A list without an id is never the same as another, not even itself.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /** Both lists play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // In SHUFFLE mode playOrder() may draw a new order for either list as a side effect, so
        // this call can change order.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Draws a new play order for SHUFFLE mode; the current track comes first. */
    public void shuffle() {
        // Collects every index but the current one; with 4 tracks and currentIndex 2 this is [0,
        // 1, 3].
        List<Integer> indexes = new ArrayList<Integer>();
        for(int i = 0; i < this.items.size(); i++) {
            if(i != this.currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, new Random());
        // The current track is put back at the front, e.g. [3, 0, 1] becomes [2, 3, 0, 1], so the
        // shuffled run starts from what is playing; with no current track all indexes are
        // shuffled.
        if(isValidIndex(this.currentIndex)) {
            indexes.add(0, this.currentIndex);
        }
        this.order = new int[indexes.size()];
        for(int i = 0; i < this.order.length; i++) {
            this.order[i] = indexes.get(i);
        }
    }

    /**
     * Moves the cursor to the next track in play order. At the end of a track (AUTOMATIC) ONE_TRACK
     * keeps the track; past the last track only ALL_TRACKS starts over. Returns false when the
     * cursor did not move on.
     */
    public boolean next(AdvanceType type) {
        int[] order = playOrder();

        if(order.length == 0) {
            return false;
        }
        // Repeating one track leaves the cursor where it is and reports success, so the same track
        // plays again; a MANUAL advance skips this and moves on.
        if(type == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(this.currentIndex)) {
            return true;
        }

        // A cursor of -1 is not in the order, so positionOf gives -1 and the step lands on
        // position 0, the first track.
        int position = positionOf(order, this.currentIndex) + 1;

        // With 3 tracks and the cursor on the last, position 3 is past the end: OFF and ONE_TRACK
        // return false and keep the cursor, ALL_TRACKS wraps to the first.
        if(position >= order.length) {
            if(this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = order[position];
        return true;
    }

    /** Moves the cursor to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        int[] order = playOrder();

        if(order.length == 0) {
            return false;
        }

        int position = positionOf(order, this.currentIndex);

        // With no current track, previous starts at the first track in play order.
        if(position == -1) {
            position = 0;
        } else if(position == 0) {
            // At the first track only ALL_TRACKS wraps, to the last; otherwise the cursor stays
            // and false comes back.
            if(this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        } else {
            position--;
        }
        this.currentIndex = order[position];
        return true;
    }

    /** The indexes in play order; a list switched to SHUFFLE without an order of its own draws one. */
    private int[] playOrder() {
        if(this.shuffleMode == ShuffleMode.SHUFFLE) {
            // An order of the wrong length, left from before the items changed size, is redrawn;
            // that redraw also moves the current track to the front.
            if(this.order == null || this.order.length != this.items.size()) {
                shuffle();
            }
            return this.order;
        }
        // SEQUENTIAL builds a fresh identity order on each call, e.g. [0, 1, 2] for 3 tracks; the
        // stored shuffle order is left untouched for a later switch back.
        int[] sequential = new int[this.items.size()];
        for(int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int[] order, int index) {
        for(int i = 0; i < order.length; i++) {
            if(order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it back. It works on the
     * manager's worker thread, while the manager may set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {

        public static enum LoaderState {PENDING, RUNNING, FINISHED, ERROR, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the file. A missing file throws FileNotFoundException; a file
         * that is no playlist leaves hasError() true.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and keeps CANCELLED.
            if(this.state == LoaderState.CANCELLED) {
                return;
            }
            this.state = LoaderState.RUNNING;

            // Starts as ERROR so that any exception leaving the try, including the IOException
            // thrown out of the method, ends in ERROR.
            LoaderState result = LoaderState.ERROR;
            try {
                String text = read(context.openFileInput(filename));
                // Taken after the read, from the same private file.
                this.lastModified = context.getFileStreamPath(filename).lastModified();
                this.playlist = fromJson(new JSONObject(text));
                result = LoaderState.FINISHED;
            } catch(JSONException ex) {
                ex.printStackTrace();
            } finally {
                // A cancel that arrives while the file is read wins over the outcome, so the
                // manager still sees CANCELLED.
                if(this.state != LoaderState.CANCELLED) {
                    this.state = result;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save runs even when cancelled, and its outcome replaces CANCELLED.
            this.state = LoaderState.RUNNING;

            LoaderState result = LoaderState.ERROR;
            try {
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(this.playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result = LoaderState.FINISHED;
            } catch(JSONException ex) {
                // JSON errors leave as IOException, so callers handle one exception type; state
                // still ends as ERROR in the finally.
                throw new IOException(ex);
            } finally {
                this.state = result;
            }
        }

        /**
         * Returns the playlist given to the constructor or read by load(); null if neither
         * happened.
         */
        public Playlist toPlaylist(Context context) {
            return this.playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return this.state == LoaderState.ERROR;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();

            // A null field such as a missing artist is left out of its object by JSONObject.put,
            // and fromJson's optString with a null fallback gives null back.
            for(AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // Only the items, cursor, modes and player state are kept; the shuffle order is not,
            // so a loaded SHUFFLE list draws a new one on first use.
            return new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("state", playlist.state.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            // id and every item's uri and type are required: a missing one throws JSONException,
            // which load turns into ERROR.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("folder", null), items);

            playlist.files = new String[array.length()];
            playlist.titles = new String[array.length()];
            playlist.descriptions = new String[array.length()];
            playlist.trackTypes = new String[array.length()];
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                        object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));

                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
                playlist.files[i] = item.uri;
                playlist.titles[i] = item.title;
                playlist.descriptions[i] = item.description;
                // Lower-cased back to the array spelling, e.g. STREAM to "stream", which build()
                // upper-cases again.
                playlist.trackTypes[i] = item.type.name().toLowerCase(Locale.US);
            }
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
            // Goes through setCurrentIndex, so a stored index that no longer fits the items
            // becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];

                // Reads in 4096-byte chunks until end of stream, then decodes the whole buffer as
                // UTF-8 at once, so a character split across chunks is not broken.
                for(int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                // The stream is closed here whatever happens, so callers hand it over and do not
                // close it themselves.
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from four parallel arrays: file (uri), title, description and track type
     * ("asset", "file", "stream", "playlist"). expand() also fetches each remote playlist entry
     * (.m3u or .pls) and puts its tracks in its place; an entry that cannot be fetched is left out
     * and the others stay. It works on the manager's worker thread, while the manager may cancel it
     * from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Matches pls lines like "File3=a.mp3": group 1 is the key in any case, group 2 the entry
         * number, group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        public String id;
        /** The asset folder; build() makes it the playlist's folder. */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The tracks so far; expand() and fromResources() add to them. */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /** Adds the tracks of the four resource arrays as they are, without fetching anything. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();

            // Appends to whatever the expander already holds, so calling it after expand() puts
            // these tracks after the expanded ones.
            this.files = concat(this.files, resources.getStringArray(filesRes));
            this.titles = concat(this.titles, resources.getStringArray(titlesRes));
            this.descriptions = concat(this.descriptions, resources.getStringArray(descriptionsRes));
            this.trackTypes = concat(this.trackTypes, resources.getStringArray(trackTypesRes));
            return this;
        }

        /** Adds the tracks of the four arrays, each playlist entry replaced by the tracks it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the call leaves the arrays and state as they are.
            if(isCancelled()) {
                return this;
            }
            this.state = PlaylistLoader.LoaderState.RUNNING;

            List<String> newFiles = new ArrayList<String>();
            List<String> newTitles = new ArrayList<String>();
            List<String> newDescriptions = new ArrayList<String>();
            List<String> newTrackTypes = new ArrayList<String>();

            // Cancel is checked once per entry; a playlist entry already being fetched finishes
            // first.
            for(int i = 0; i < files.length && !isCancelled(); i++) {
                if(AudioItem.Type.PLAYLIST.name().equalsIgnoreCase(trackTypes[i])) {
                    try {
                        // Each fetched track takes its own title when the list gives one,
                        // otherwise the playlist entry's title; all take the entry's description.
                        for(String[] entry : parseEntries(fetch(files[i]))) {
                            newFiles.add(entry[0]);
                            newTitles.add(entry[1] != null ? entry[1] : titles[i]);
                            newDescriptions.add(descriptions[i]);
                            newTrackTypes.add(entry[2]);
                        }
                    } catch(IOException ex) {
                        // This entry cannot be fetched: it is left out, and the others stay.
                        ex.printStackTrace();
                    }
                } else {
                    newFiles.add(files[i]);
                    newTitles.add(titles[i]);
                    newDescriptions.add(descriptions[i]);
                    newTrackTypes.add(trackTypes[i]);
                }
            }

            // Tracks gathered before a cancel are still appended, so a cancelled expander may hold
            // part of the list.
            this.files = concat(this.files, newFiles.toArray(new String[0]));
            this.titles = concat(this.titles, newTitles.toArray(new String[0]));
            this.descriptions = concat(this.descriptions, newDescriptions.toArray(new String[0]));
            this.trackTypes = concat(this.trackTypes, newTrackTypes.toArray(new String[0]));
            // FINISHED is not written over CANCELLED, so the manager can still tell the run was
            // cancelled.
            if(!isCancelled()) {
                this.state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            List<AudioItem> items = new ArrayList<AudioItem>();

            // Null files gives an empty list; titles, descriptions and trackTypes must be at least
            // as long as files.
            for(int i = 0; this.files != null && i < this.files.length; i++) {
                // Track types are upper-cased to enum names, e.g. "stream" to STREAM; a type that
                // is no constant throws IllegalArgumentException.
                items.add(new AudioItem(this.files[i], this.titles[i], this.descriptions[i],
                        AudioItem.Type.valueOf(this.trackTypes[i].toUpperCase(Locale.US))));
            }

            Playlist playlist = new Playlist(this.id, this.path, items);

            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            // The playlist gets these same array objects, not copies.
            playlist.files = this.files;
            playlist.titles = this.titles;
            playlist.descriptions = this.descriptions;
            playlist.trackTypes = this.trackTypes;
            return playlist;
        }

        public void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            try {
                return PlaylistLoader.read(connection.getInputStream());
            } finally {
                // The connection is released even when reading fails; the IOException still
                // reaches expand().
                connection.disconnect();
            }
        }

        /**
         * The entries of an .m3u or .pls text, each {file, title or null, track type}. A length of
         * -1 marks a live stream.
         */
        private static List<String[]> parseEntries(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            // Splits on \n or \r\n, so files with either line ending read alike.
            String[] lines = text.split("\r?\n");

            // A text whose first non-blank content is [playlist], in any case, is read as pls;
            // anything else as m3u.
            if(text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                // Keyed by entry number in a TreeMap, so entries come out numerically sorted
                // (File2 before File10) whatever order the lines had, and all lines of one number
                // fill one entry.
                Map<Integer, String[]> numbered = new TreeMap<Integer, String[]>();

                for(String line : lines) {
                    Matcher matcher = PLS_LINE.matcher(line.trim());

                    if(matcher.matches()) {
                        Integer number = Integer.valueOf(matcher.group(2));
                        String[] entry = numbered.get(number);

                        if(entry == null) {
                            entry = new String[] {null, null, "file"};
                            numbered.put(number, entry);
                        }
                        String key = matcher.group(1).toLowerCase(Locale.US);
                        String value = matcher.group(3).trim();

                        if(key.equals("file")) {
                            entry[0] = value;
                        } else if(key.equals("title")) {
                            entry[1] = value;
                        } else if(value.equals("-1")) {
                            entry[2] = "stream";
                        }
                    }
                }
                for(String[] entry : numbered.values()) {
                    // An entry with a title or length but no File line is dropped.
                    if(entry[0] != null) {
                        entries.add(entry);
                    }
                }
            } else {
                String title = null;
                String type = "file";

                for(String line : lines) {
                    line = line.trim();
                    // An #EXTINF line sets title and type for the next uri line:
                    // "#EXTINF:-1,Radio" gives title Radio and type stream, "#EXTINF:215,Song"
                    // gives type file.
                    if(line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');

                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        // The duration is the text between the 8-character prefix and the comma.
                        type = line.substring(8, comma != -1 ? comma : line.length()).trim().equals("-1") ? "stream" : "file";
                    } else if(line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {line, title, type});
                        // Reset so a uri line without its own #EXTINF gets no title and type file.
                        title = null;
                        type = "file";
                    }
                }
            }
            return entries;
        }

        private static String[] concat(String[] head, String[] tail) {
            // With no head the tail array itself is returned, not a copy; a head of 2 and a tail
            // of 3 give a new array of 5 in that order.
            if(head == null) {
                return tail;
            }

            String[] all = Arrays.copyOf(head, head.length + tail.length);

            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }
    }
}
