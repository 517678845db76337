/*
 * Runs SetRingtoneService under Robolectric against a fake media store, registered under the
 * "media" authority, and checks what the service broadcasts, toasts and leaves as the default
 * ringtone. setUp must run first: it starts TestServer, resets per-process state and registers the
 * provider, then records every RINGTONE_SET or ERROR local broadcast. setAs sends one request
 * through the service and drains the main looper, so that broadcasts and toasts have landed before
 * the assertions read them.
 */
package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The device's media store, as far as the service and RingtoneManager use it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts inserts on this provider instance, so every inserted row gets a new id.
         */
        private int lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++this.lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes nothing and reports zero rows removed.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A caller that queries the store gets no cursor at all, not an empty one.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Updates nothing and reports zero rows changed.
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestHost.newProcess();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.Beldaria.AllSongs.SetRingtoneService.ERROR");
        // An intent with no categories still matches this filter, and so does one that adds
        // DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so
                // "com.Beldaria.AllSongs.SetRingtoneService.ERROR" is recorded as "ERROR", which
                // is the form the assertions compare.
                SetRingtoneServiceTest.this.broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(this.app, SetRingtoneService.class);
        intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread instead of on a worker thread, so
        // the service's work has finished when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Broadcasts and the toast may be posted to the main looper, so it is drained before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesAMissingFile() {
        setAs(new AudioItem("missing.mp3", "Gone", "", AudioItem.Type.ASSET), "Audio526593/none",
            RingtoneManager.TYPE_RINGTONE);

        // Exactly one broadcast, ERROR, and no RINGTONE_SET.
        assertEquals("[ERROR]", this.broadcasts.toString());
        assertEquals("Unable to set Gone as your ringtone", ShadowToast.getTextOfLatestToast());
        // The default ringtone is still unset, so the failed request changed nothing in the media
        // settings.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_RINGTONE));
    }
}
