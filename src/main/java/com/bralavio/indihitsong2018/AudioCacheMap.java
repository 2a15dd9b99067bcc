/*
 * Holds per-track cache state (status, completion flag, file path, progress) in a concurrent map
 * keyed by track URI, and stores it as one JSON object per track. Readers such as getItem and
 * isCached never add entries, but every setter goes through obtain, so setting anything on an
 * unknown URI makes it managed. Status changes reach statusListener only when the status actually
 * differs. Un-caching a completed item deletes its file on a FileDeleteTask before deleteListener
 * hears the outcome. write emits exactly the four field names that read expects.
 */
package com.bralavio.indihitsong2018;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. It is read from and written to that file
 * in the app's private files as a JSON object of items. Setting a status reports it to
 * statusListener; clearing the flag of a cached item deletes its file and reports the result to
 * deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteFinished(String fileId, String path, boolean successful);
    }

    /**
     * Built with no delete listener, so deletions on it are reported to no one unless
     * deleteListener is assigned later.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap rejects null keys, which is why the lookups below check fileId for null
     * first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public final boolean isManaged(String fileId) {
        return fileId != null && items.containsKey(fileId);
    }

    /**
     * CacheItem.empty() for a track that is not managed.
     */
    public final CacheItem getItem(String fileId) {
        // Nothing is inserted here, unlike obtain, so querying an unknown URI leaves the map
        // unchanged.
        CacheItem item = (fileId != null) ? items.get(fileId) : null;
        return item != null ? item : CacheItem.empty();
    }

    public final boolean isCached(String fileId) {
        return getItem(fileId).complete;
    }

    public final String getPath(String fileId) {
        return getItem(fileId).fileName;
    }

    public final CacheItem.Status getStatus(String fileId) {
        return getItem(fileId).status;
    }

    public final void setPath(String fileId, String path) {
        obtain(fileId).fileName = path;
    }

    public final void setProgress(String fileId, int progress) {
        obtain(fileId).progress = progress;
    }

    public final void setStatus(String fileId, CacheItem.Status status) {
        CacheItem item = obtain(fileId);
        if (item.status != status) {
            item.status = status;
            // Read once into a local so the null check and the call see the same listener even if
            // the field is reassigned meanwhile.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChange(fileId, status);
            }
        }
    }

    public final void setCached(final String fileId, boolean cached) {
        CacheItem item = obtain(fileId);
        final String path = item.fileName;
        // Deletion happens only when a completed item whose file still exists goes from cached to
        // uncached. Setting cached to true, or setting false on an item never completed, only
        // updates the flag.
        if (item.complete && !cached && path.length() > 0 && new File(path).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteFinished(fileId, path, result);
                    }
                }
            });
            // Runs asynchronously; complete is cleared below right away, before the delete result
            // is known.
            task.execute(new String[]{path});
        }
        item.complete = cached;
    }

    /**
     * Takes every item of other, replacing items of this map under the same URI.
     */
    public final void merge(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps, so a later setter on either map changes
        // the shared item.
        items.putAll(other.items);
    }

    /**
     * The cache folder on external storage.
     */
    public final String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A file in the cache folder named after the URI's hash and its last path segment, so the
     * file keeps the track's extension.
     */
    public final String buildPath(String fileId) {
        String segment = Uri.parse(fileId).getLastPathSegment();
        return getDirectory() + "/" + Integer.toHexString(fileId.hashCode()) + "_" + (segment != null ? segment : "");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies the file in 8 KB chunks until read returns -1 at end of stream.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String fileId = keys.next();
            JSONObject value = json.getJSONObject(fileId);
            CacheItem item = new CacheItem();
            // Each entry must carry all four fields. A missing field throws JSONException and an
            // unknown status name throws IllegalArgumentException from valueOf, so one bad entry
            // fails the whole read.
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.complete = value.getBoolean("complete");
            item.fileName = value.getString("fileName");
            item.progress = value.getInt("progress");
            map.items.put(fileId, item);
        }
        return map;
    }

    final void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("complete", item.complete)
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the previous file contents rather than appending to them.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Check then put: the new empty item is stored before it is returned, so the caller's changes
     * land in the map.
     */
    private CacheItem obtain(String fileId) {
        CacheItem item = items.get(fileId);
        if (item == null) {
            item = new CacheItem();
            items.put(fileId, item);
        }
        return item;
    }
}
