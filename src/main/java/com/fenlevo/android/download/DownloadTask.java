/*
 * Streams one HTTP url into a file on its own thread and reports to a DownloadTaskListener through
 * a main-looper Handler. execute posts preDownload, then starts a worker thread that runs
 * download. When download returns, the worker posts finishDownload; when it throws, the worker
 * posts errorDownload with the exception. While copying, download updates the volatile size, speed
 * and percent fields that the getters read from other threads, and it posts updateProcess each
 * time the whole percent changes. Only a non-200 response or a failed rename becomes a
 * DownloadException; other I/O errors reach errorDownload unchanged.
 */
package com.fenlevo.android.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into a file on a worker thread. The bytes go to "<file>.part", which is renamed
 * to the file once complete, so the file exists only when whole. The listener is told on the main
 * thread: preDownload, updateProcess as the percentage changes, then finishDownload or
 * errorDownload.
 */
public class DownloadTask {

    private final String url;
    private final File file;
    private final DownloadTaskListener listener;
    /**
     * Bound to the main looper, so every listener call runs on the UI thread, whichever thread
     * calls execute.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only the worker thread writes these three fields, and the getters read them from other
     * threads; volatile makes each new value visible to those readers.
     */
    private volatile long downloadSize;
    /**
     * Starts at 0 and holds -1 while the server gives no length. It is set to 100 after a
     * successful rename.
     */
    private volatile int downloadPercent;
    private volatile long downloadSpeed;

    public DownloadTask(String url, String path, String fileName, DownloadTaskListener listener) {
        this.url = url;
        this.file = new File(path, fileName);
        this.listener = listener;
    }

    public File getFile() {
        return file;
    }

    /** Bytes received so far. */
    public long getDownloadSize() {
        return downloadSize;
    }

    public int getDownloadPercent() {
        return downloadPercent;
    }

    /** KB/s since the start. */
    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void execute() {
        // This is posted before the worker starts, and the main queue runs posts in order, so
        // preDownload comes before any update, finish or error callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.preDownload(DownloadTask.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.finishDownload(DownloadTask.this);
                        }
                    });
                } catch (final Exception e) {
                    // Any Exception ends here, including DownloadException and runtime errors. e
                    // is final so the posted Runnable can capture it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.errorDownload(DownloadTask.this, e);
                        }
                    });
                }
            }
        }).start();
    }

    private void download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only 200 is accepted. Any other code becomes a DownloadException that names the code
            // and the url.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("HTTP " + connection.getResponseCode() + ": " + url);
            }
            // getContentLength gives -1 when the length is unknown, which makes the percent below
            // -1.
            long totalSize = connection.getContentLength();
            file.getParentFile().mkdirs();
            // Bytes go to a sibling file, so the final name appears only through the rename below.
            File part = new File(file.getPath() + ".part");
            long start = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloadSize += n;
                    // Bytes per millisecond, which is roughly KB/s. The max(1, ...) avoids
                    // dividing by zero in the first millisecond. For example, 500000 bytes after
                    // 250 ms gives 2000.
                    downloadSpeed = downloadSize / Math.max(1, System.currentTimeMillis() - start);
                    // Whole percent by integer division, computed in long. For example, with
                    // totalSize 2000000, three 8192-byte reads give 24576 bytes, and
                    // 24576*100/2000000 = 1.
                    int percent = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : -1;
                    // A post happens only when the whole percent changes. With no length, the
                    // first read moves the value from 0 to -1 and posts once; after that it stays
                    // -1.
                    if (percent != downloadPercent) {
                        downloadPercent = percent;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.updateProcess(DownloadTask.this);
                            }
                        });
                    }
                }
            } finally {
                // Closed before the rename, so every written byte is in the part file when it is
                // moved.
                out.close();
                in.close();
            }
            // renameTo returns false instead of throwing, so the false result is turned into an
            // exception here to reach errorDownload.
            if (!part.renameTo(file)) {
                throw new DownloadException("Cannot write " + file);
            }
            // Marks completion also when the length was unknown and the percent stayed at -1.
            downloadPercent = 100;
        } finally {
            // Runs after success and after any thrown error.
            connection.disconnect();
        }
    }
}
