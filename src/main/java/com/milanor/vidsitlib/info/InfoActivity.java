/*
 * Info hub: onCreate sets the title and shows the YouTube and record-lesson rows only when their
 * boolean resources allow. Most View-taking methods start a single screen. About, tutorial,
 * contact, report, terms and privacy open on top of this one, while Playlists and Info finish it
 * after starting their target. Recording hands video capture to a camera app along with an output
 * file. Youtube opens a YouTube user page, or the Play Store page when the app is absent.
 */
package com.milanor.vidsitlib.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeIntents;
import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MainActivity;

public class InfoActivity extends ActionBarActivity {

	RelativeLayout youtubePlaylist;
	LinearLayout ll_youtube = null;
	/**
	 * Request code that Recording passes to startActivityForResult; results for that request come
	 * back tagged with this value, 1.
	 */
	static final int REQUEST_VIDEO_CAPTURE = 1;
	private String YoutubePlayStoreURL = "https://play.google.com/store/apps/details?id=com.google.android.youtube&hl=en";

	View line_youtube;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.info_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getString(R.string.unified_heading_info));

		ll_youtube = (LinearLayout) findViewById(R.id.ivYoutube);

		// Both must hold: if either the static MainActivity flag or the show_youtube resource is
		// false, the row is GONE and takes no layout space.
		if (MainActivity.Youtube_Available && getResources().getBoolean(R.bool.show_youtube)) {
			ll_youtube.setVisibility(View.VISIBLE);
		} else {
			ll_youtube.setVisibility(View.GONE);
		}

		// Record Lesson Section
		LinearLayout ll_recordLesson = (LinearLayout) findViewById(R.id.ivLesson);

		if (getResources().getBoolean(R.bool.show_recordlesson)) {
			ll_recordLesson.setVisibility(View.VISIBLE);
		} else {
			ll_recordLesson.setVisibility(View.GONE);
		}

	}

	public void Youtube(View v) {
		// Built before the install check but started only when YouTubeIntents reports the YouTube
		// app as installed.
		Intent intent = YouTubeIntents.createUserIntent(this, "Google");
		try {
			if (YouTubeIntents.isYouTubeInstalled(this)) {
				startActivity(intent);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubePlayStoreURL)));
				} catch (ActivityNotFoundException e) {
					// Retries the same Play Store intent; if it throws again, the outer catch
					// shows the "Some Problem!!" toast instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubePlayStoreURL)));
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, "Some Problem!!", Toast.LENGTH_SHORT).show();
		}
	}

	public void Playlists(View v) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void Info(View v) {
		// Starts a fresh InfoActivity and finishes this one, so the screen is rebuilt rather than
		// stacked twice.
		startActivity(new Intent(this, InfoActivity.class));
		finish();
	}

	public void Recording(View v) {
		// Open camera app to record video
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// The camera app is told to write the video to the file MainActivity.initFile returns for
		// the filepath_mylessons path string, passed as a file Uri.
		Uri fileuri = Uri.fromFile(MainActivity.initFile(getString(R.string.filepath_mylessons)));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileuri);
		startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
	}

	public void About(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void Instr(View v) {
		Intent instructionActivity=new Intent(this,TutorialActivity.class);
		// Only this extra is put on the tutorial intent; TutorialActivity does not read it.
		instructionActivity.putExtra("showadmob", true);
		startActivity(instructionActivity);
	}

	public void Contact(View v) {
		startActivity(new Intent(this, ContactUsActivity.class));
	}

	public void Report(View v) {
		startActivity(new Intent(this, ReportProblemsActivity.class));
	}

	public void Terms(View v) {
		startActivity(new Intent(this, TermsOfServiceActivity.class));
	}

	public void Privacy(View v) {
		startActivity(new Intent(this, PrivacyPolicyActivity.class));
	}
}
