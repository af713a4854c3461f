/*
 * A DownloadException subtype that adds nothing but passing its message to the parent constructor.
 */
package com.fenlevo.android.download;

public class InvalidYoutubeLinkException extends DownloadException {
    private static final long serialVersionUID = 1L;

    public InvalidYoutubeLinkException(String message) {
        super(message);
    }
}
