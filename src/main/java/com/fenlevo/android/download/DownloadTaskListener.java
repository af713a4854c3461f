/*
 * Callback interface through which a DownloadTask reports its start, progress updates, failure
 * with its cause, and completion.
 */
package com.fenlevo.android.download;

public interface DownloadTaskListener {

	void preDownload(DownloadTask downloadTask);
	void updateProcess(DownloadTask downloadTask);
	
	void errorDownload(DownloadTask downloadTask, Throwable error);
	void finishDownload(DownloadTask downloadTask);
}
