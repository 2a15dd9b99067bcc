/*
 * Runs the three PlaylistManager services by handing intents to onStartCommand and records the
 * local broadcasts they send. Each record is the last word of the action, plus the STATUS extra if
 * there is one. Each test writes or corrupts the saved playlist file and sends LOAD, EXPAND, SAVE
 * or CANCEL. It then checks the broadcasts and the status the manager reports. A CANCEL is
 * followed by a LOAD, which must then report CANCELLED_LOADING.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The three PlaylistManagers' LOAD, EXPAND, SAVE and CANCEL, started as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String APP = "com.bralavio.indihitsong2018.";
  /**
   * Extra names are shared by all three managers; action names carry the screen's name.
   */
  private static final String EXTRA = APP + "PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> received = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    // Registers all five broadcasts of every screen's manager, so one receiver serves any test.
    for (String screen : new String[] {"Audio412214", "Audio412218", "Audio414469"}) {
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        filter.addAction(APP + screen + ".PlaylistManager.broadcast." + name);
      }
    }
    // The filter must hold every category an intent carries, so this lets broadcasts that carry
    // the default category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        String action = intent.getAction();
        // Records entries such as "PLAYLIST_LOADED" or "PLAYLIST_NOT_LOADED:STALE".
        received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
      }
    }, filter);
  }

  /** Starts the manager with the intent (its worker thread handles it) and returns the next n broadcasts. */
  private List<String> run(IntentService manager, Intent intent, int n) throws InterruptedException {
    received.clear();
    // An IntentService queues the intent for its one worker thread, so the result arrives later
    // and the loop waits for it.
    manager.onStartCommand(intent, 0, 1);
    // With n of 0 the loop does not run, so a CANCEL is only queued; the next intent is handled
    // after it, since the worker takes intents in order.
    for (int i = 0; i < 500 && received.size() < n; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    // Returns a copy, so the next clear does not empty a list already returned.
    return new ArrayList<>(received);
  }

  private static Intent action(String screen, String action, String fileName) {
    return new Intent(APP + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", fileName);
  }

  /**
   * Names the resource arrays for files, titles, descriptions and types, and whether the manager
   * saves once expansion is done.
   */
  private static Intent expand(String screen, int files, int titles, int descriptions, int types, boolean save) {
    return action(screen, "EXPAND", screen + "_playlist.json").putExtra(EXTRA + "FILES_RES_ID", files)
        .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
  }

  /** The empty playlist a screen hands its manager before EXPAND. */
  private Playlist descriptor(String id) {
    // A builder given only the app and an id yields a playlist with no tracks.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.id = id;
    return builder.build();
  }

  private static List<String> tracks(Playlist playlist) {
    List<String> tracks = new ArrayList<>();
    for (int i = 0; i < playlist.size(); i++) {
      AudioItem item = playlist.getItem(i);
      tracks.add(item.uri + " " + item.title + " " + item.type);
    }
    return tracks;
  }

  @Test
  public void audio412214LoadsItsSavedFileFreshAndCancels() throws Exception {
    Audio412214_PlaylistManager manager = Robolectric.buildService(Audio412214_PlaylistManager.class).create().get();
    // Writes a saved file for the manager to find before LOAD.
    new Playlist.PlaylistLoader(descriptor("Audio412214/playlist_849494_702461_412214")).write(app, "Audio412214_playlist.json");
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager, Audio412214_PlaylistManager.createLoadIntent(app, "Audio412214_playlist.json"), 1));
    // A file just written counts as FRESH under the default age.
    assertEquals(PlaylistStatus.FRESH, Audio412214_PlaylistManager.getStatus(app));

    run(manager, action("Audio412214", "CANCEL", null), 0);
    assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(manager, Audio412214_PlaylistManager.createLoadIntent(app, "Audio412214_playlist.json"), 1));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio412214_PlaylistManager.getStatus(app));
  }

  @Test
  public void audio412218FindsItsSavedFileStaleAndCancels() throws Exception {
    Audio412218_PlaylistManager manager = Robolectric.buildService(Audio412218_PlaylistManager.class).create().get();
    new Playlist.PlaylistLoader(descriptor("Audio412218/playlist_849494_702461_412218")).write(app, "Audio412218_playlist.json");
    // Waits past the one-millisecond maximum age given below, so the same file is judged STALE.
    Thread.sleep(5);
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(manager, action("Audio412218", "LOAD", "Audio412218_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 1));
    assertEquals(PlaylistStatus.STALE, Audio412218_PlaylistManager.getStatus(app));

    run(manager, action("Audio412218", "CANCEL", null), 0);
    assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(manager, Audio412218_PlaylistManager.createLoadIntent(app, "Audio412218_playlist.json"), 1));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio412218_PlaylistManager.getStatus(app));
  }

  @Test
  public void audio414469ReportsMissingAndUnreadableFilesSavesLoadsAndCancels() throws Exception {
    Audio414469_PlaylistManager manager = Robolectric.buildService(Audio414469_PlaylistManager.class).create().get();
    // No file has been written yet, so the load reports NOT_FOUND.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(manager, Audio414469_PlaylistManager.createLoadIntent(app, "Audio414469_playlist.json"), 1));
    assertEquals(PlaylistStatus.NOT_FOUND, Audio414469_PlaylistManager.readStatus(app));

    // The manager expands the playlist that was set here; saving is off, so only PLAYLIST_EXPANDED
    // is expected.
    Audio414469_PlaylistManager.setCurrentPlaylist(descriptor("Audio414469/playlist_849494_702461_414469"));
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(manager, expand("Audio414469", R.array.Audio414469_track_files,
        R.array.Audio414469_track_titles, R.array.Audio414469_track_descriptions, R.array.Audio414469_track_types, false), 1));
    // The screen builds this fixed playlist itself and has the manager save it.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).loadFromResources(app, R.array.Audio414469_track_files,
        R.array.Audio414469_track_titles, R.array.Audio414469_track_descriptions, R.array.Audio414469_track_types);
    builder.id = "Audio414469/playlist_849494_702461_414469";
    Audio414469_PlaylistManager.setCurrentPlaylist(builder.build());
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(manager, action("Audio414469", "SAVE", "Audio414469_playlist.json"), 1));
    assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager, Audio414469_PlaylistManager.createLoadIntent(app, "Audio414469_playlist.json"), 1));
    assertEquals(PlaylistStatus.FRESH, Audio414469_PlaylistManager.readStatus(app));
    // After SAVE and LOAD, the tracks come back in resource order with their titles and types.
    assertEquals(Arrays.asList("track_1.wav Top One AUDIO", "track_2.wav Top Two AUDIO", "track_3.wav Top Three AUDIO"),
        tracks(Audio414469_PlaylistManager.getCurrentPlaylist()));
    assertEquals("Audio414469", Audio414469_PlaylistManager.getCurrentPlaylist().folder);

    FileOutputStream out = app.openFileOutput("Audio414469_playlist.json", Context.MODE_PRIVATE);
    // A truncated JSON body, so reading the file fails with ERROR_LOADING instead of NOT_FOUND.
    out.write("{\"items\":".getBytes("UTF-8"));
    out.close();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(manager, Audio414469_PlaylistManager.createLoadIntent(app, "Audio414469_playlist.json"), 1));
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio414469_PlaylistManager.readStatus(app));

    run(manager, action("Audio414469", "CANCEL", null), 0);
    assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(manager, Audio414469_PlaylistManager.createLoadIntent(app, "Audio414469_playlist.json"), 1));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio414469_PlaylistManager.readStatus(app));
  }
}
