/*
 * IntentService that downloads one URL at a time on its worker thread. It streams the body to
 * TO_PATH and reports each stage as a local broadcast that copies the request's extras. Cancelling
 * works across threads: onStartCommand, on the main thread, adds the URI to the shared cancelled
 * set at once. The worker checks that set before starting and between reads, and the queued CANCEL
 * intent itself later removes the URI again. A failed or cancelled download deletes the partial
 * file.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL stops the download
 * of its FROM_URI, whether it is queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** URIs cancelled on the main thread, checked by the worker before and during their download. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private long lastProgressTime;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Added immediately rather than when the CANCEL reaches the queue, so a running
            // download sees it before its next read.
            cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURI = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued before this cancel has been handled by now.
            cancelled.remove(fromURI);
            return;
        }
        if (cancelled.contains(fromURI)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails: 204 passes, while 304 and 404 become an ERROR.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + fromURI);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased: Audio/MPEG; charset=x is checked as
            // audio/mpeg against the refused list.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromURI);
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before every read, and the loop ends at end of stream
                // when read returns -1.
                for (int n; !cancelled.contains(fromURI) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    broadcastProgress(intent, done, total);
                }
            }
            // Checked again after the streams close, because the loop also ends on cancellation; a
            // cancelled partial file is removed.
            if (cancelled.contains(fromURI)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            // The exception's message is added as ERROR_MESSAGE on a copy of the request.
            broadcast("ERROR", new Intent(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // disconnect runs on success, failure and cancellation alike.
            if (connection != null) connection.disconnect();
        }
    }

    /** At most four PROGRESS broadcasts a second. */
    private void broadcastProgress(Intent request, long done, long total) {
        long now = System.currentTimeMillis();
        // lastProgressTime starts at 0, so the first chunk always reports. With later reads 100
        // and 260 ms after a report, the 100 ms one is skipped and the 260 ms one is sent.
        if (now - lastProgressTime < 250) return;
        lastProgressTime = now;
        broadcast("PROGRESS", new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
    }

    /** The broadcast carries all of the request's extras. */
    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
