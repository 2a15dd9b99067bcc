/*
 * Runs the metadata loaders and collects what their listeners are told, in order, into calls. One
 * loader targets a closed local port; the others read tags registered with
 * ShadowMediaMetadataRetriever. Callbacks are delivered only as the main looper is idled, so await
 * keeps sleeping and idling until the expected number of calls has arrived.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoLoadersTest {

  /** What the listeners were told, in order. */
  private final List<Object> calls = new ArrayList<>();

  /** Runs the main looper until the listener has been called, or fails after five seconds. */
  private void await(int count) throws InterruptedException {
    // 500 rounds of 10 ms give the five-second limit, and the loop stops as soon as count calls
    // are in.
    for (int i = 0; i < 500 && calls.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The message lists the calls received, so a timeout shows what did arrive.
    assertEquals(calls.toString(), count, calls.size());
  }

  private final TrackEvents.Listener trackEvents = new TrackEvents.Listener() {
    @Override
    public void onTrackLoaded(ShoutcastInfo result) {
      calls.add(result);
    }

    @Override
    public void onInfoError(String url, int status) {
      calls.add(url + " " + status);
    }
  };

  @Test
  public void anUnreachableServerReportsTheStreamAndStatusThenNull() throws Exception {
    int closedPort;
    // Binding port 0 picks a free port, and closing the socket at once leaves a port that nothing
    // listens on, so connecting is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String unreachable = "http://127.0.0.1:" + closedPort;
    new MetadataLoader(trackEvents).execute(unreachable);
    await(2);
    // The stream URL is reported with status -1 when no HTTP status was received, and the loaded
    // result then comes as null.
    assertEquals(unreachable + " -1", calls.get(0));
    assertNull(calls.get(1));
  }

  @Test
  public void tagsAreReadFromAnAssetAndAUrl() throws Exception {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414469/track_1.wav");
    // The shadow keys metadata by data source, so descriptor, offset and length must match those
    // the loader passes.
    DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    new AssetMetadataLoader((InfoCallback) info -> calls.add(info)).execute(fd);
    await(1);
    TrackInfo info = (TrackInfo) calls.get(0);
    assertEquals("Band Hits 2018", info.artist + " " + info.album + " " + info.year);

    String url = "http://127.0.0.1/song.mp3";
    // For a URL the metadata is keyed by the URL string itself.
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    new UrlMetadataLoader(new InfoLoadTask.InfoListener() {
      @Override
      public void gotShoutcastInfo(ShoutcastInfo info) {
      }

      @Override
      public void gotMetadata(String title, String album, String artist, String year) {
        calls.add(title + " " + album + " " + artist + " " + year);
      }
    }).execute(url);
    await(2);
    // Album and year were never registered, so they arrive as null and print as "null".
    assertEquals("Song null Band null", calls.get(1));
  }
}
