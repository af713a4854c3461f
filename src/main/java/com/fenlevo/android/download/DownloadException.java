package com.fenlevo.android.download;

/**
 * A download that can't be done: a bad link, or a server that doesn't give the file.
 */
public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by DownloadTask for a reply other than HTTP 200, or when the finished file can't be
     * renamed into place.
     */
    public DownloadException(String message) {
        super(message);
    }
}
