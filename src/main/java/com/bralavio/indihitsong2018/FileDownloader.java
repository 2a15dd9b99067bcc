/*
 * Handles download requests one at a time on the IntentService worker, copying the HTTP body to
 * the file in 8192-byte reads and reporting each step as a local broadcast. A cancel takes a
 * different path: onStartCommand records its time for the URI at once on the main thread, and the
 * worker checks that record before it starts and between reads. The CANCEL intent is still queued
 * afterwards, but onHandleIntent ignores it.
 */
package com.bralavio.indihitsong2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, sending ACCEPT_HEADER and refusing a
 * Content-Type that starts with one of UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with the extras of the request. A partly written file is deleted; a download that fails
 * before it opens the file leaves the file that was there.
 * CANCEL, handled at once, cancels the downloads of FROM_URI whose TIMESTAMP is not later than
 * its own, whether queued or running.
 */
public class FileDownloader extends IntentService {
    /**
     * 64 KiB between PROGRESS broadcasts, which is one for every eight full 8192-byte reads.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Latest cancel time per source URI. It is concurrent because the main thread writes it while
     * the worker reads it. Entries are never removed, so one cancel also covers later requests
     * whose timestamp is earlier or equal.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.bralavio.indihitsong2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP records 0, which cancels only requests stamped 0 or
            // lower, or requests with no stamp.
            cancelTimes.put(intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI"), intent.getLongExtra("com.bralavio.indihitsong2018.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action. CANCEL intents also arrive here after onStartCommand
        // has recorded them, and they are dropped.
        if (intent.getAction() != null) {
            return;
        }
        // A request cancelled while queued gets CANCELLED without ever sending DOWNLOADING.
        if (isCancelled(intent)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.bralavio.indihitsong2018.extra.TO_PATH"));
        String error = null;
        boolean cancelled = false;
        boolean opened = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.bralavio.indihitsong2018.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any 2xx passes (206 / 100 gives 2). Anything else, such as 404, becomes an ERROR
            // carrying the status code and message.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bralavio.indihitsong2018.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String refused : unacceptable) {
                    // The type is lower-cased before the prefix test, so "Text/HTML;
                    // charset=utf-8" matches an entry "text/html".
                    if (type.toLowerCase().startsWith(refused)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is what goes
            // out as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Opening the file has truncated it; from here on, an error or a cancel deletes it.
            opened = true;
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read and before writing, so a cancel discards at most the
                    // block just read.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // For example, after reads totalling 65536 bytes a PROGRESS is sent and
                    // reportedBytes becomes 65536, so the next report comes at 131072 bytes or
                    // later.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        reportedBytes = progressBytes;
                        send(result(intent, "PROGRESS")
                                .putExtra("com.bralavio.indihitsong2018.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.bralavio.indihitsong2018.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's own text is used instead.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (opened && (error != null || cancelled)) {
            file.delete();
        }
        // An error takes precedence over a cancel. Otherwise a loop broken by a cancel sends
        // CANCELLED and a finished loop sends DOWNLOADED.
        if (error != null) {
            send(result(intent, "ERROR").putExtra("com.bralavio.indihitsong2018.extra.ERROR_MESSAGE", error));
        } else {
            send(result(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI"));
        // A cancel stamped 150 stops requests stamped 100 or 150, but not one stamped 200, so a
        // download requested after the cancel still runs.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.bralavio.indihitsong2018.extra.TIMESTAMP", 0);
    }

    private static Intent result(Intent request, String event) {
        Intent intent = new Intent("com.bralavio.indihitsong2018.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match the event to its FROM_URI,
        // TO_PATH and TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
