package com.Beldaria.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final List<Object> calls = new ArrayList<>();

    private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
        @Override
        public void onResult(ItemResult result) {
            MetadataTaskTest.this.calls.add(result);
        }

        @Override
        public void onError(String url, int errorCode) {
            MetadataTaskTest.this.calls.add(url + " " + errorCode);
        }
    };

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoTaskReadsTheServersStatusPage() throws Exception {
        TestServer.start();
        TestServer.serve("/7.html", "text/html",
            "<html><body>12,1,40,100,9,128,Band - Song, Part 2 &amp; 3</body></html>");

        run(new StreamInfoTask(this.listener), TestServer.BASE + "/live");

        ItemResult result = (ItemResult) this.calls.get(0);
        assertEquals(1, this.calls.size());
        assertEquals("12 1 40 100 9 128", result.currentListeners + " " + result.streamStatus + " "
            + result.peakListeners + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
        assertEquals("Band - Song, Part 2 & 3", result.getSongTitle());
    }

    @Test
    public void streamInfoTaskReportsABadPageOrADeadServerThenNull() throws Exception {
        TestServer.start();
        TestServer.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");

        run(new StreamInfoTask(this.listener), TestServer.BASE + "/live");
        run(new StreamInfoTask(this.listener), "http://localhost:1/live");

        assertEquals(Arrays.asList(TestServer.BASE + "/live -3", null, "http://localhost:1/live -1", null),
            this.calls);
    }

    @Test
    public void itemAndAssetTasksReadTheTags() throws Exception {
        String url = TestServer.BASE + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.emptyMap()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        // The default key reads FileDescriptor's private field, which Java 17 keeps closed.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> descriptor + "@" + offset);
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[100]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 10, 50);
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), 10, 50);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        List<TrackInfo> infos = new ArrayList<>();

        run(new ItemMetadataTask(infos::add), url);
        run(new AssetMetadataTask(infos::add), fd);

        assertEquals("Remote Artist", infos.get(0).artist);
        assertNull(infos.get(0).title);
        TrackInfo info = infos.get(1);
        assertEquals("Tone Artist Album 2001", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }
}
