/*
 * Shows the sample lessons listed in an RSS feed and lets the user import one that is not yet
 * downloaded. Each resume and each refresh press calls initRefresh, which shows the loading views
 * and starts a lookup through an RSSParser. The parser's result reaches injectFeed or
 * injectFeedError through UIUpdateHandler, and each of those switches the visible views. Clicking
 * a row that is not yet downloaded opens YoutubeImportActivity with that row's feed link.
 */
package com.milanor.vidsitlib.samplelesson.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.helpers.VideoDetailsHelper;
import com.milanor.vidsitlib.rssreader.RSSParser;
import com.milanor.vidsitlib.youtube.YoutubeImportActivity;
import com.milanor.volleyaddons.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SampleLessonDownloadActivity extends ActionBarActivity {

	int count;
	String selection;
	ListView sample_video_list;
	String[] filename;
	HashMap<String, String> map;
	List<VideoDetailsHelper> listofvideos;
	ArrayList<String> names;
	String playlistname;
	private SampleLessonDownloadAdapter mAdapter;

	/**
	 * A new parser replaces this one on every refresh, and all of them use the shared request
	 * queue from VolleySingleton.
	 */
	private RSSParser mParser;

	/**
	 * Layout related.
	 */
	private ProgressBar mProgress;
	private TextView mLoading;
	private TextView mEmpty;
	private TextView mError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samplelesson_download);

		Toolbar toolbar = (Toolbar) findViewById(R.id.samplelesson_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar()
				.setTitle(getString(R.string.unified_heading_samplelessons));

		this.playlistname = getString(R.string.unified_heading_downloadsamplelessons);

		sample_video_list = (ListView) this
				.findViewById(R.id.lv_sampleLessons);

		// Only one state shows at a time: initRefresh shows the loading views, injectFeed shows
		// the list or the empty text, and injectFeedError shows the error text.
		mLoading = (TextView) findViewById(R.id.loading);
		mEmpty = (TextView) findViewById(R.id.empty);
		mError = (TextView) findViewById(R.id.error);
		mProgress = (ProgressBar) findViewById(R.id.ProgressBarLoading);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// This runs on every resume, including the first one after onCreate, so coming back to the
		// screen reloads the feed and the downloaded markers.
		initRefresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.download_sample_lessons, menu);
		return true;
	}

	/**
	 * Method used to send a request for the new XML RSS Feed.
	 */
	private final void initRefresh() {
		sample_video_list.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);
		mError.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.VISIBLE);

		// The handler holds this activity only weakly and sends the parser's result Message on to
		// injectFeed or injectFeedError.
		mParser = new RSSParser(false, VolleySingleton.getInstance(getApplicationContext())
				.getRequestQueue(), new UIUpdateHandler(this));

		// The seed parameter is a random integer from 0 to 860520 added to the channel URL, so
		// lookups that follow each other ask for URLs that differ.
		mParser.doLookup(getApplicationContext(),
				getString(R.string.samplelesson_channel_url) + "&seed="
						+ (int) (Math.random() * 860521));
	}
	
	/**
	 * The arguments come from UIUpdateHandler as the THUMBNAIL, URL and TITLE arrays of a single
	 * parse, so they have the same length, and the number of rows follows urls; a null or empty
	 * urls array shows the empty text instead of the list.
	 */
	public final void injectFeed(String[] previews, String[] urls, String[] titles) {
		mError.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
		if (urls == null || urls.length == 0) {
			sample_video_list.setVisibility(View.GONE);
			mEmpty.setVisibility(View.VISIBLE);
		} else {
			mAdapter = new SampleLessonDownloadAdapter(this, previews, urls, titles);
			sample_video_list.setAdapter(mAdapter);
			sample_video_list
			.setOnItemClickListener(videogridlistener);

			sample_video_list.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.GONE);
		}
	}

	public final void injectFeedError() {
		sample_video_list.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);
		mError.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
	}

	/**
	 * Method to handle when item is clicked. Opens the import screen for the
	 * clicked video.
	 */
	private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			if (mAdapter != null) {
				try {
					// Launch video download window, if not already downloaded.
					if (!mAdapter.isDownloaded(position)) {
						Intent intent = new Intent(SampleLessonDownloadActivity.this,
								YoutubeImportActivity.class);
						intent.setAction(Intent.ACTION_INSERT);
						intent.setType("text/plain");
						// The row's feed link is passed as shared text, and the SAMPLELESSON extra
						// marks the import as coming from this list.
						intent.putExtra(Intent.EXTRA_TEXT,
								mAdapter.getItem(position));
						intent.putExtra("SAMPLELESSON", true);
						startActivity(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Done(null);
		} else if (id == R.id.refresh) {
			initRefresh();
		}
		return true;
	}
	
	public void Done(View v) {
		finish();
	}
}
