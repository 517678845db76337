/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, the
 * optional asset folder and the sound type from the extras, and picks the public directory and
 * display name for that type. It then chains copyTrack and addToMediaStore. A non-null media store
 * uri is the only sign of success; an IOException or a refused insert leaves it null. Either way
 * the user sees a toast posted to the main thread, and a local broadcast with no extras reports
 * the outcome through one of two actions.
 */
package com.Beldaria.AllSongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track (an
 * asset, or a remote file) to the public folder of that kind of sound, adds the copy to the media
 * store and sets it as the default. The callers have checked that external storage is mounted,
 * that the app may write it and the system settings, and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.Beldaria.AllSongs.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.Beldaria.AllSongs.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Local broadcast actions sent after every request, one for success and one for failure.
     */
    private static final String ACTION_RINGTONE_SET = "com.Beldaria.AllSongs.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.Beldaria.AllSongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone; a value the switch does not name also gets the ringtone
        // folder and name.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        int soundNameId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                soundNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                soundNameId = R.string.alarm_sound;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                soundNameId = R.string.ringtone;
                break;
        }

        // Stays null when the copy or the insert fails, which selects the error branch below.
        Uri soundUri = null;

        try {
            File file = copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(directory));
            soundUri = addToMediaStore(file, item.title, type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent status;

        if (soundUri != null) {
            // The default changes only once the media store entry exists, so a failed copy leaves
            // the old sound in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            showToast(getString(R.string.sound_set, item.title, getString(soundNameId)));
            status = new Intent(ACTION_RINGTONE_SET);
        } else {
            showToast(getString(R.string.unable_to_set_sound, item.title, getString(soundNameId)));
            status = new Intent(ACTION_ERROR);
        }

        // An intent with a category matches only filters that list it, so receivers must include
        // CATEGORY_DEFAULT.
        status.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    /**
     * Copies the track into the directory under its own file name, replacing an earlier copy.
     */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        InputStream in;

        // Assets are opened from the app's assets, optionally under a folder; any other uri is
        // opened as a URL stream.
        if (item.isAsset()) {
            String assetPath = item.uri;

            if (folder != null && !"".equals(folder)) {
                // For example, folder "sounds" and uri "bell.mp3" open the asset
                // "sounds/bell.mp3".
                assetPath = folder + "/" + assetPath;
            }

            in = getAssets().open(assetPath);
        } else {
            in = new URL(item.uri).openStream();
        }

        // The name is the uri's last segment, so "sounds/bell.mp3" and a remote ".../bell.mp3"
        // both become bell.mp3 in the directory.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        try {
            // Creates the public folder if it is absent; if that fails, opening the output stream
            // throws and the catch below runs.
            directory.mkdirs();

            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // read returns -1 at the end of the stream, so the loop copies 8 KB chunks until
                // then.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partial copy is removed before rethrowing, so no truncated sound file stays
            // behind.
            file.delete();
            throw e;
        } finally {
            // The source stream is closed on every path, after the output.
            in.close();
        }

        return file;
    }

    /**
     * Returns the media store uri of the file, or null if the store refused it. An earlier entry
     * for the same file is replaced.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();

        // The absolute path is also the key that the delete below matches.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type comes from the extension: a path ending in .mp3 gives audio/mpeg, and an
        // unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // For the three known types exactly one flag is true, so the sound is listed under its own
        // kind.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Deleting rows with the same path first keeps a repeated request from leaving two entries
        // for one file.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        // insert may return null, which onHandleIntent reports as a failure.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Shows the toast from the main thread: this service's own thread ends with the intent.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
