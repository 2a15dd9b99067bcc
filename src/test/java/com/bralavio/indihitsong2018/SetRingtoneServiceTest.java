/*
 * Runs SetRingtoneService's onHandleIntent directly for each ringtone type and checks the
 * broadcast it sends. On success, the default sound of that type must be a MediaStore row with the
 * type's flag, pointing at a copied file of the right size in the type's public folder. The copy
 * source is a bundled asset or a file served by a loopback HttpServer. A missing file must give
 * one ERROR broadcast and leave no default and no MediaStore row.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  private static final String PREFIX = "com.bralavio.indihitsong2018.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Both actions land here in order, so the last entry is the latest result.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  private void set(AudioItem item, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", "Audio414469")
        .putExtra(PREFIX + "RINGTONE_TYPE", type);
    // onHandleIntent runs on the test thread, so the copy is done when it returns; idling then
    // delivers the broadcast.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The default sound of the type is a MediaStore entry with the type's flag, in the type's public folder, holding the track. */
  private void assertSet(int type, String directory, String flag, String name, long length) {
    // The latest broadcast must report success.
    assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    try (Cursor cursor = app.getContentResolver().query(uri,
        new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // Robolectric's MediaStore keeps the folder but makes each file name unique.
      File file = new File(cursor.getString(0));
      // The copy sits in the type's public folder.
      assertEquals(directory, file.getParentFile().getName());
      assertTrue(file.getName(), file.getName().startsWith(name));
      // The copied file has the byte count the caller expects for the source.
      assertEquals(length, file.length());
      // The type's flag column is set to 1.
      assertEquals(1, cursor.getInt(1));
    }
  }

  @Test
  public void eachTypeIsCopiedRegisteredAndSet() throws Exception {
    AudioItem asset = new AudioItem("track_1.wav", "One", "", AudioItem.Type.AUDIO);
    set(asset, RingtoneManager.TYPE_RINGTONE);
    assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
        MediaStore.Audio.Media.IS_RINGTONE, "track_1", 4044);
    set(asset, RingtoneManager.TYPE_ALARM);
    assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
        MediaStore.Audio.Media.IS_ALARM, "track_1", 4044);

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/songs/ping.mp3", exchange -> {
      // Serves a five-byte body, so the copy for the notification sound must be 5 bytes long.
      exchange.sendResponseHeaders(200, 5);
      exchange.getResponseBody().write("audio".getBytes());
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/ping.mp3";
      set(new AudioItem(url, "Ping", "", AudioItem.Type.AUDIO), RingtoneManager.TYPE_NOTIFICATION);
    }
    finally {
      // Stops the server even if set throws.
      server.stop(0);
    }
    // The file name is taken from the URL's last segment, without the extension, so it starts with
    // "ping".
    assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
        MediaStore.Audio.Media.IS_NOTIFICATION, "ping", 5);
  }

  @Test
  public void aFailedCopyBroadcastsAnErrorAndSetsNothing() {
    set(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.AUDIO), RingtoneManager.TYPE_RINGTONE);
    // A failed copy sends exactly one broadcast, an ERROR, and never RINGTONE_SET.
    assertEquals(1, broadcasts.size());
    assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
    // The error message names the file that could not be copied.
    assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.wav"));
    // No default ringtone was set, and no MediaStore row was added.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(0, cursor.getCount());
    }
  }
}
