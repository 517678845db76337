/*
 * Thread-shared map from uri to CacheItem for downloaded audio. Readers go straight to the
 * ConcurrentHashMap, while each setter does its check and update under the map's monitor and calls
 * the status listener only after leaving it. A setter creates the item on first use and returns
 * early when the value is unchanged, so the listener hears only real changes. write and read give
 * the binary form that AudioCacheSaver and AudioCacheLoader store in the files folder.
 */
package com.Beldaria.AllSongs;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by uri. The screens' sync tasks change it off the main thread, so each
 * change runs under the map's lock; the status listener is told of it after the lock is released.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String fileName, String fullPath, boolean success);
    }

    /**
     * A single shared instance with no callback, so anything set on it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusListener statusListener;
    /** Told of each cached file that this map deletes; nothing in this map deletes files yet. */
    public DeleteCallback deleteCallback;

    /**
     * Every put happens under this map's monitor; the ConcurrentHashMap lets the getters read
     * without taking it.
     */
    private final Map<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public final boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        // A tracked item that is not yet downloaded counts as not cached.
        return item != null && item.downloaded;
    }

    public final boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    /** The item itself, or an empty item when the uri is not in this map. */
    public final CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // Unknown uris get CacheItem.empty(), so callers can read state and position without a
        // null check.
        return item != null ? item : CacheItem.empty();
    }

    public final CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * A tracked uri gives its item's file path ("" when it has none). Anything else is an item's
     * fileName, which is already the full path, and is returned as it is.
     */
    public final String getFilePath(String uriOrFileName) {
        CacheItem item = this.items.get(uriOrFileName);
        return item != null ? item.fileName : uriOrFileName;
    }

    /** The downloads live in "audio" under the app's cache folder, which Android names java.io.tmpdir. */
    public final String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** A path in getDirectory() that no file has yet, named after the uri's last segment. */
    public final String createTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        // Keeps the name to one segment, so the file lands directly in getDirectory().
        name = name.replace('/', '_');
        long stamp = System.currentTimeMillis();
        File file;
        do {
            file = new File(getDirectory(), stamp++ + "_" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = this.items.get(uri);
            // An unchanged state returns before notifying. A new uri always gets an item and a
            // notification.
            if (item != null && item.state == state) return;
            if (item == null) item = put(uri);
            item.state = state;
        }
        // Called outside the lock, so the listener never runs while other threads wait on the map.
        notifyChanged(uri, state);
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(uri);
            if (item != null && item.downloaded == downloaded) return;
            if (item == null) item = put(uri);
            item.downloaded = downloaded;
            // The state is read inside the lock, so the notification reports the state that goes
            // with this change.
            state = item.state;
        }
        notifyChanged(uri, state);
    }

    public final void setFilePath(String uri, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(uri);
            if (item == null) item = put(uri);
            // Null is stored as "", because write's writeUTF cannot take null. This setter has no
            // unchanged check, so it always notifies.
            item.fileName = path != null ? path : "";
            state = item.state;
        }
        notifyChanged(uri, state);
    }

    public final void setPriority(String uri, int priority) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(uri);
            if (item != null && item.priority == priority) return;
            if (item == null) item = put(uri);
            item.priority = priority;
            state = item.state;
        }
        notifyChanged(uri, state);
    }

    public final void setPosition(String uri, long position) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = this.items.get(uri);
            if (item != null && item.position == position) return;
            if (item == null) item = put(uri);
            item.position = position;
            state = item.state;
        }
        notifyChanged(uri, state);
    }

    /** Copies other's items into this map; where both hold a uri, other's item wins. */
    public final void mergeFrom(AudioCacheMap other) {
        // Each item is copied under other's lock and put under this one, never with both held at
        // once. Every merged uri notifies, whether or not it changed.
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            CacheItem copy;
            synchronized (other) {
                copy = entry.getValue().copy();
            }
            synchronized (this) {
                this.items.put(entry.getKey(), copy);
            }
            notifyChanged(entry.getKey(), copy.state);
        }
    }

    /** Writes the items as: count, then per item its uri, state name, downloaded, file, priority, position. */
    final synchronized void write(DataOutputStream out) throws IOException {
        // Because all puts happen under this same lock, the count written matches the entries that
        // follow.
        out.writeInt(this.items.size());
        for (Map.Entry<String,CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName);
            out.writeInt(item.priority);
            out.writeLong(item.position);
        }
    }

    /** Reads what write wrote into this map, without telling the listener. */
    final synchronized void read(DataInputStream in) throws IOException {
        // Read items overwrite any item already held for the same uri. An unknown state name
        // throws IllegalArgumentException and leaves the items read so far in place.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            item.priority = in.readInt();
            item.position = in.readLong();
            this.items.put(uri, item);
        }
    }

    /**
     * Callers hold the lock; the new item starts with CacheItem's defaults.
     */
    private CacheItem put(String uri) {
        CacheItem item = new CacheItem();
        this.items.put(uri, item);
        return item;
    }

    private void notifyChanged(String uri, CacheItem.CacheState state) {
        // The listener is read once into a local, so a listener cleared by another thread is never
        // called through a null field.
        StatusListener listener = this.statusListener;
        if (listener != null) listener.onStatusChanged(uri, state);
    }
}
