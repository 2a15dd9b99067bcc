/*
 * Runs each request on the IntentService worker thread. It maps the sound type to a public folder
 * and MediaStore flag, then copies the track there; a bundled track is opened from the assets as
 * folder/uri, e.g. Audio412214/track_1.wav. It then registers the copy and makes it the default.
 * On Android 10 and later, MediaStore creates the file before the copy; earlier versions write the
 * file by path and insert its row afterwards.
 */
package com.bralavio.indihitsong2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled file under AUDIO_FOLDER, or a URL) to the public Ringtones,
 * Notifications or Alarms folder, registers it with MediaStore and makes it the default sound of
 * RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The extra and action names all share this prefix, so a sender must build the same strings to
	 * be understood.
	 */
	private static final String PREFIX = "com.bralavio.indihitsong2018.SetRingtoneService.";
	private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ERROR = PREFIX + "ERROR";
	private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra means ringtone, and any type other than notification or alarm also
		// keeps the Ringtones folder and the IS_RINGTONE flag.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		// Success is assumed up front and swapped for the ERROR intent only in the catch, so one
		// broadcast goes out per intent.
		Intent result = new Intent(RINGTONE_SET);
		try {
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is looked up from the file name's extension, e.g. "track_1.wav" gives
			// "wav".
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			values.put(flag, true);
			// The track is opened first, so a track that cannot be had leaves nothing behind.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			// On older versions this stays null until the row is inserted after the copy, which
			// the null check after the copy relies on.
			Uri uri = null;
			try {
				OutputStream out;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// MediaStore makes the file in the public folder and hands it out to be written.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					// The row is inserted before any byte is written, and the returned uri is both
					// the write target and the sound that becomes the default.
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver().openOutputStream(uri);
				}
				else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					// Older versions register the file by its absolute path, recorded here before
					// the copy and inserted after it.
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					out = new FileOutputStream(file);
				}
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1.
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
				finally {
					// The output is closed before the input, and each close runs even when the
					// copy throws.
					out.close();
				}
			}
			finally {
				in.close();
			}
			if (uri == null) {
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			// Both branches end with the MediaStore row's uri here.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (Exception e) {
			e.printStackTrace();
			result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
