/*
 * Each downloadFiles call appends one continuation per file to a shared tail task, so fetches run
 * in order on the background executor, one after another across calls. The shared remaining
 * counter spans all calls, so the end event is posted only when the whole queue, not just one
 * batch, has drained.
 */
package com.renleren.common.utils;

import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import pt.beware.common.SyncState;

/**
 * Background download queue: files are fetched one at a time, in the order they were queued, and
 * the progress is posted as SyncState FILE_DOWNLOAD_* events.
 */
public final class FileDownloader {
    private static final String TAG = CodeUtils.getTag(FileDownloader.class);

    /** The last download queued; each new one runs after it. */
    private static Task<Void> tail = Task.forResult(null);
    /** Files queued and not yet finished. */
    private static final AtomicInteger remaining = new AtomicInteger();

    private FileDownloader() {
    }

    public static class Download {
        public final String url;
        public final File file;

        public Download(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Download)) return false;
            Download other = (Download) o;
            return url.equals(other.url) && file.equals(other.file);
        }

        @Override
        public int hashCode() {
            // Equality and hash use both url and file, so two downloads match only when both are
            // equal.
            return 31 * url.hashCode() + file.hashCode();
        }

        @Override
        public String toString() {
            return url + " -> " + file;
        }
    }

    /**
     * Synchronized so concurrent callers append to tail one at a time and no continuation is lost.
     */
    public static synchronized void downloadFiles(Collection<Download> downloads) {
        final List<Download> list = new ArrayList<>(downloads);
        // Counted before any download is chained, so a quick first download cannot reach zero
        // early. Example: 3 queued, then 2 more while the first runs: remaining is 5, the queue
        // events count 4, 3, 2, 1, 0 and the end event follows the last.
        remaining.addAndGet(list.size());
        // An empty collection posts a start of 0 and chains nothing, so no end event follows.
        SyncState.postFileDownloadsStart(list.size());
        for (final Download download : list) {
            // continueWith runs even when the previous task faulted, so one failure does not stop
            // the rest.
            tail = tail.continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    try {
                        fetch(download);
                    } catch (IOException e) {
                        Log.w(TAG, "Download failed: " + download, e);
                        SyncState.postFileDownloadFailed(download.url);
                    }
                    // Decremented on success and on an IOException alike.
                    int left = remaining.decrementAndGet();
                    SyncState.postFileDownloadQueue(left);
                    if (left == 0) SyncState.postFileDownloadsEnd();
                    return null;
                }
            }, Task.BACKGROUND_EXECUTOR);
        }
    }

    /** Writes to a temporary file first, so a broken download never looks like a finished one. */
    private static void fetch(Download download) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status outside 200-299 is a failure, so an error page is never saved as the
            // file.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + download.url);
            //noinspection ResultOfMethodCallIgnored
            download.file.getParentFile().mkdirs();
            File part = new File(download.file.getPath() + ".part");
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copy(in, part);
            }
            if (!part.renameTo(download.file)) throw new IOException("Cannot write " + download.file);
        } finally {
            connection.disconnect();
        }
        Log.v(TAG, "Downloaded " + download);
    }
}
