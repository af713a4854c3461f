package com.milanor.vidsitlib.samplelesson.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Delivers the parser's result Message to the activity, which it holds only weakly, so the
 * activity can be collected; if it is gone, the message is dropped.
 */
public class UIUpdateHandler extends Handler {

	private final WeakReference<SampleLessonDownloadActivity> PARENT_ACTIVITY;

	/**
	 * Constructor to initialize this handler.
	 */
	public UIUpdateHandler(SampleLessonDownloadActivity activity) {
		PARENT_ACTIVITY = new WeakReference<SampleLessonDownloadActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		SampleLessonDownloadActivity activity = PARENT_ACTIVITY.get();
		if (activity != null) {
			Bundle bundle = msg.getData();
			if (bundle.getBoolean("ERROR")) {
				activity.injectFeedError();
			} else {
				String[] title = bundle.getStringArray("TITLE");
				String[] url = bundle.getStringArray("URL");
				String[] thumbnail = bundle.getStringArray("THUMBNAIL");
				// A success message without a TITLE array changes nothing, so the loading views
				// stay on screen.
				if (title != null) {
					activity.injectFeed(thumbnail,
							url, title);
				}
			}
		}
	}
}
