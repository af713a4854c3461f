/*
 * Plays one video from a playlist while an optional camera preview can be shown and recorded over
 * it. onCreate reads the file name, the name-to-path map and the playlist from the launching
 * intent, then gives the path to a MediaPlayer; the video surface's callbacks prepare the player
 * and stop it. onPrepared links a VideoControllerView to this activity, which acts as its
 * MediaPlayerControl, and applies any restored position, the repeat mode and resource flags. When
 * a clip completes, the activity either finishes or replays the current or next clip. Recording
 * uses a CameraVideoPreview inside recordLayout, and the flags recording and oncamera decide how
 * each lifecycle callback and key press shuts it down.
 */
package com.milanor.vidsitlib.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MyRecordingsActivity;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * The video surface's lifetime drives preparing and stopping through SurfaceHolder.Callback,
 * onPrepared sets up the controls, and the controller's buttons call back through
 * MediaPlayerControl.
 */
public class VideoPlayerActivity extends Activity implements
		SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener,
		VideoControllerView.MediaPlayerControl {
	/**
	 * Only its SurfaceHolder is used: surfaceCreated passes it to the separate MediaPlayer below.
	 */
	private VideoView videoSurface;

	/**
	 * Created in onCreate, then released and set to null in onDestroy; the null checks in
	 * getCurrentPosition and getDuration return 0 after release.
	 */
	private MediaPlayer player;
	public VideoControllerView controller;
	private String filepath;
	/**
	 * Key into both map and playlistvideos; Next, Previous and repeat-all replace it before the
	 * player is re-prepared.
	 */
	private String filename;
	LinearLayout filelayout;
	LinearLayout volumelayout;
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;

	Display display;
	CameraVideoPreview cvp;

	RelativeLayout recordlayout;
	/**
	 * Set on restore when the controls were visible, so the first onPrepared shows them again,
	 * then cleared there.
	 */
	boolean retain_controls_visiblity;
	/**
	 * True from a completion replay until its onPrepared, which then keeps the existing recording
	 * instead of starting a new one.
	 */
	boolean in_prepare_after_completion;
	/**
	 * Holds "No", "Current" or "All"; Repeat cycles it and every check compares strings with
	 * equals.
	 */
	String mRepeatMode = "No";
	final int recordSurfaceId = 10;
	String msg = "Drager";
	/**
	 * recording means the preview is capturing; oncamera means a preview is on screen. Their
	 * combination picks which stop path runs.
	 */
	boolean recording = false;
	boolean oncamera = false;
	/**
	 * True on a fresh launch; a restore sets it false until the first onPrepared applies the saved
	 * state and sets it back to true.
	 */
	boolean firsttime = true;
	/**
	 * Set by close(), so saveHistory inserts no row for that exit.
	 */
	private boolean done = false;
	private boolean recordoncreate = false;
	/**
	 * Once a clip completes, a later restored prepare does not seek to the saved position.
	 */
	boolean video_completed;
	boolean video_played_from_pre_next;
	final String TAG_NAME = "VideoPlayerActivity";
	boolean wasplaying = false;
	/**
	 * Set when state is saved with a live player; otherwise onDestroy calls finish.
	 */
	boolean saved = false;
	/**
	 * Both orientations are passed to CameraVideoPreview; onCreate recomputes them from the
	 * display rotation.
	 */
	int camera_orientation = 90;
	int recorder_orientation = 270;
	/**
	 * Saved playback position in milliseconds, applied with seekTo after a restore.
	 */
	private int videopositiononresume;
	private String playlistname;
	ImageView repeat = null;
	/**
	 * True while the preview and the video each take half of the window.
	 */
	boolean splitView = false;
	ImageView split;
	String filedate = "";
	HashMap<String, String> map;
	List<String> playlistvideos;
	/**
	 * Read from "playlistattr"; onPrepared treats the values 1 and 2 specially.
	 */
	int mPlayListType = 0;
	/**
	 * These three are set by calculateWindowSize and bound the preview's size and drag range.
	 */
	int statusbarHeight;
	int windowHeight;
	int windowWidth;
	boolean visible;
	String recordedfilepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent i = getIntent();
			// If extras or the map are missing, the exception is caught here, filename stays null
			// and the check below finishes the activity.
			map = (HashMap<String, String>) i.getExtras().getSerializable("hashmap");
			playlistvideos = i
					.getStringArrayListExtra("listofnames");
			// firsttime still holds its initializer at this point, so the intent's file and date
			// are read; a saved state then overwrites filename below.
			if (firsttime) {
				filename = i.getStringExtra("filetoplay");
				filedate = i.getStringExtra("filetoplaydate");
			}
			playlistname = i.getStringExtra("playlistname");
			mPlayListType = i.getIntExtra("playlistattr",0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without a file name there is nothing to play: the player closes at once.
		if (filename == null || filename.length() == 0) {
			finish();
			return;
		}
		// The hardware volume keys then adjust the music stream that the player uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player_activity_video_player);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (savedInstanceState != null) {
			String pos = savedInstanceState.getString("position");
			filename = savedInstanceState.getString("filename");
			recording = Boolean.parseBoolean(savedInstanceState
					.getString("recording"));

			oncamera = Boolean.parseBoolean(savedInstanceState
					.getString("oncamera"));

			wasplaying = Boolean.parseBoolean(savedInstanceState
					.getString("isplaying"));

			visible = Boolean.parseBoolean(savedInstanceState
					.getString("visible"));

			try {
				// A missing or non-numeric position falls back to 0.
				videopositiononresume = Integer.parseInt(pos);
			} catch (Exception e) {
				videopositiononresume = 0;
			}
			mRepeatMode = savedInstanceState.getString("repeat");
			firsttime = false;
			if(visible)
				retain_controls_visiblity = true;
		}
		TextView ll_filename = (TextView) findViewById(R.id.ll_filename);
		// Long names are cut to 25 characters plus an ellipsis, e.g. a 30-character name shows its
		// first 25.
		if (filename.length() > 25) {
			ll_filename.setText(filename.substring(0, 25) + "\u2026");
		} else {
			ll_filename.setText(filename);
		}
		TextView ll_date = (TextView) findViewById(R.id.ll_date);
		ll_date.setText(filedate);
		split = (ImageView) findViewById(R.id.split);
		// The split button stays disabled until prepareRecord creates a preview.
		split.setImageResource(R.drawable.split_disabled);
		split.setClickable(false);
		splitView = false;
		calculateWindowSize();
		player = new MediaPlayer();
		videoSurface = (VideoView) findViewById(R.id.videoSurface);

		videoSurface.setAlpha(10);
		SurfaceHolder videoHolder = videoSurface.getHolder();
		videoSurface.setZOrderOnTop(false);
		videoHolder.setFormat(PixelFormat.TRANSPARENT);
		// From here the surface callbacks control when the player is prepared and stopped.
		videoHolder.addCallback(this);
		
		controller = new VideoControllerView(this, playlistvideos);
		
		// Only the data source is set here; prepareAsync runs once the surface exists. A failure
		// shows the exception message and leaves the activity open.
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			filepath = map.get(filename);
			player.setDataSource(this, Uri.parse(filepath));
			player.setOnPreparedListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				// With repeat off, a running recording is saved (which opens the recordings list),
				// a bare preview is stopped, and the activity closes.
				if (mRepeatMode.equals("No")) {
					if (recording && oncamera) {
						StopRecordWhenSaveClicked();
					} else if (!recording && oncamera) {
						oncamera = false;
						cvp.stopPreview();
					}
					finish();
				} else {
					int pos;
					// Advances with wraparound: in a 3-item list, finishing index 2 plays index 0
					// and finishing index 1 plays index 2. If filename is not in the list, indexOf
					// gives -1 and play moves to index 0. "Current" leaves filename as it is, so
					// the same clip replays.
					if (mRepeatMode.equals("All")) {
						pos = playlistvideos.indexOf(filename);
						if (pos == playlistvideos.size() - 1) {
							pos = 0;
						} else {
							pos++;
						}
						filename = playlistvideos.get(pos);
					}
					// The done button reads save while recording and stop otherwise.
					if (recording && oncamera) {
						controller.isRecording = true;
						controller.mDone.setText(getString(R.string.unified_dialog_save));
					} else {
						controller.mDone.setText(getString(R.string.unified_dialog_stop));
					}
					video_completed = true;
					in_prepare_after_completion = true;
					// The progress update task is removed before the player is reset and prepared
					// again.
					controller.mHandler.removeCallbacks(controller
							.getUpdateTimeTask());
					PlayVideoShuffle();
				}
			}
		});

		// The first branch covers displays whose natural orientation is portrait (portrait at
		// rotation 0 or 180, landscape at 90 or 270); the switch covers landscape-natural ones.
		// Example: a portrait-natural phone at ROTATION_90 gets camera 0 and recorder 0.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
				((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)){
			if(rotation==Surface.ROTATION_0)
			{
			toast("1");
			camera_orientation = 90;
			recorder_orientation = 270;
			}
			else if(rotation==Surface.ROTATION_90)
			{
				toast("2");
				camera_orientation = 0;
				recorder_orientation = 0;
			}
			else if(rotation==Surface.ROTATION_180)
			{
				toast("3");
				camera_orientation = 270;
				recorder_orientation = 270;
			}
			else
			{
				toast("4");
				camera_orientation = 180;
				recorder_orientation = 180;
			}
		} else {
			switch (rotation) {
			case Surface.ROTATION_0:
				camera_orientation = 0;
				recorder_orientation = 0;
				break;
			case Surface.ROTATION_90:
				camera_orientation = 270;
				recorder_orientation = 90;
				break;
			case Surface.ROTATION_180:
				camera_orientation = 180;
				recorder_orientation = 180;
				break;
			case Surface.ROTATION_270:
				camera_orientation = 90;
				recorder_orientation = 270;
				break;
			default:
				camera_orientation = 0;
				recorder_orientation = 0;
			}
		}
		// Must run after setContentView, since it looks up the bars and the volume seek bar.
		initControls();

		// When the activity is re-created with the camera on, the controller sets up recording
		// again.
		if (!firsttime && oncamera)
			controller.initiateRecording();
	}
	
	/**
	 * Its body is empty, so the calls in onCreate display nothing.
	 */
	public void toast(String msg)
	{
	}

	@Override
	public void onResume() {
		Log.d(TAG_NAME, "onResume");
		super.onResume();
	}

	/**
	 * The status bar height is the gap between the visible frame's top and the content view's top,
	 * e.g. frame top 48 and content top 0 give 48.
	 */
	private void calculateWindowSize() {
		Display display = getWindowManager().getDefaultDisplay();
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int top = rectangle.top;

		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();

		statusbarHeight = Math.abs(top - contentViewTop);
	}

	/**
	 * Used by Next and Previous. stop and reset return the player to its idle state so it accepts
	 * a new source; prepare is synchronous and playback starts at once. Only an IOException shows
	 * a toast.
	 */
	private void PlayVideo() {
		try {
			player.stop();
			player.reset();
			filepath = map.get(filename);
			player.setDataSource(this, Uri.parse(filepath));
			player.setOnPreparedListener(this);
			player.prepare();
			player.start();
			Log.d(TAG_NAME, "Play Video");

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Like PlayVideo without its failure toast, but also shows the pause icon, since it runs after
	 * completion when the button showed play.
	 */
	private void PlayVideoShuffle() {
		try {
			player.stop();
			player.reset();
			filepath = map.get(filename);
			player.setDataSource(this, Uri.parse(filepath));
			player.setOnPreparedListener(this);
			player.prepare();
			player.start();
			controller.mPauseButton.setImageResource(R.drawable.ic_media_pause);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The view's tag holds the state and moves No to Current to All to No, each step setting the
	 * matching icon; any other tag changes nothing.
	 */
	public void Repeat(View v) {
		repeat = (ImageView) v;
		if (repeat.getTag().equals("No")) {
			repeat.setImageResource(R.drawable.shuffle_cur);
			mRepeatMode = "Current";
			repeat.setTag("Current");
		} else if (repeat.getTag().equals("Current")) {
			repeat.setImageResource(R.drawable.shuffle_all);
			mRepeatMode = "All";
			repeat.setTag("All");
		} else if (repeat.getTag().equals("All")) {
			repeat.setImageResource(R.drawable.shuffle_icon);
			mRepeatMode = "No";
			repeat.setTag("No");
		}
	}

	/**
	 * The seek bar range is 0 to the music stream's maximum, starting at the current volume. Each
	 * change is written to the stream with flags 0, so no system volume panel appears.
	 */
	private void initControls() {
		Log.d(TAG_NAME, "initControls");

		try {
			filelayout = (LinearLayout) findViewById(R.id.filebar);
			volumelayout = (LinearLayout) findViewById(R.id.llvolume);
			repeat = (ImageView) volumelayout.findViewById(R.id.repeat);
			volumeSeekbar = (SeekBar) findViewById(R.id.volumecontrol);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			volumeSeekbar.setMax(audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeekbar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		// Failures, such as a missing controller handler, are ignored so that the player is still
		// paused.
		try {
			controller.getHandler().removeCallbacks(
					controller.getUpdateTimeTask());
		} catch (Exception exception) {

		}
		if (player != null && player.isPlaying())
			player.pause();
		super.onPause();
	}

	@Override
	public void onStop() {
		// A running recording is stopped through the controller and a bare preview is closed; then
		// a history row is written on every stop unless close() set done.
		try {
			controller.getHandler().removeCallbacks(
					controller.getUpdateTimeTask());
			if(recording && oncamera)
			{
				controller.stopRecording();
			}
			if (oncamera && !recording) {
				stopRecordPreview();
			}
			saveHistory();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(),
					"Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (!saved) {
			finish();
		}
		// Releasing here is why the other methods check player for null.
		if (player != null) {
			player.release();
			player = null;
		}

		super.onDestroy();
	}

	private void stopRecordPreview() {
		oncamera = false;
		if (cvp != null)
			cvp.stopPreview();
	}

	/**
	 * Each call inserts a new History row with the playlist and video name, so repeated stops add
	 * duplicate rows; errors are only printed.
	 */
	private void saveHistory() {
		if (!done) {
			try {
				SQLiteDatabase db = (new MySQLiteOpenHelper(
						VideoPlayerActivity.this)).getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("playlistname", playlistname);
				values.put("videoname", filename);
				db.insert("History", null,
						values);
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Every value is stored as a string and parsed back in onCreate; isplaying comes from the
		// controller's static flag. Nothing is saved when the player is gone.
		if (player != null) {
			outState.putString("position",
					Integer.toString(player.getCurrentPosition()));
			outState.putString("filename", filename);

			outState.putString("recording", Boolean.toString(recording));
			outState.putString("oncamera", Boolean.toString(oncamera));
			outState.putString("visible", Boolean.toString(visible));
			outState.putString("repeat", mRepeatMode);
			outState.putString("isplaying",
					Boolean.toString(VideoControllerView.isPlaying));
			saved = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN falls through to MOVE and returns false; only UP toggles the controls and consumes
		// the event.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

		case MotionEvent.ACTION_MOVE:
			return false;

		case MotionEvent.ACTION_UP: {
			controlHideShow();
			return true;
		}
		}
		return true;
	}

	/**
	 * Toggles the file bar, volume bar and controller together, according to visible.
	 */
	public void controlHideShow() {
		if (!visible) {
			filelayout.setVisibility(View.VISIBLE);
			volumelayout.setVisibility(View.VISIBLE);
			controller.show();
			player.isPlaying();
			visible = true;
		} else {
			filelayout.setVisibility(View.INVISIBLE);
			volumelayout.setVisibility(View.INVISIBLE);
			controller.hide();
			visible = false;
		}
	}

	public void controlShow() {
		filelayout.setVisibility(View.VISIBLE);
		volumelayout.setVisibility(View.VISIBLE);
		controller.show();
		visible = true;
	}

	public void controlHide() {
		filelayout.setVisibility(View.INVISIBLE);
		volumelayout.setVisibility(View.INVISIBLE);
		controller.hide();
		visible = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (recordoncreate)
			Log.d(TAG_NAME, "surfaceChanged, preparing to record");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Both branches attach the new surface and prepare asynchronously; a re-created surface
		// during recording also sets recordoncreate.
		if (player == null || holder == null)
			finish();
		try {
			if (firsttime) {
				player.setDisplay(holder);
				player.prepareAsync();
				Log.d(TAG_NAME, "surfaceCreated first time");

			}

			else {
				player.setDisplay(holder);
				player.prepareAsync();
				if (recording && oncamera)
					recordoncreate = true;
				Log.d(TAG_NAME, "surfaceCreated not first time");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is only stopped with the surface (the app going to the background), so that
		// surfaceCreated can prepare it again on the next one; onDestroy releases it.
		try {
			if (player != null)
				player.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		Log.d(TAG_NAME, "surfaceDestroyed");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The controller is attached here, after preparing, so its queries reach a prepared
		// player.
		controller.setMediaPlayer(this);
		controller
				.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceController));
		// Controls appear on a fresh first prepare with repeat off, or when a restore found them
		// visible.
		if((firsttime && !visible && mRepeatMode.equals("No")) || retain_controls_visiblity)
		{
			controller.show();
			filelayout.setVisibility(View.VISIBLE);
			volumelayout.setVisibility(View.VISIBLE);
			visible = true;
			retain_controls_visiblity = false;
		}
		// With repeat on, the button's icon and tag are restored from mRepeatMode and the record
		// toggler is hidden.
		if(!mRepeatMode.equals("No"))
		{
			if(mRepeatMode.equals("Current"))
				repeat.setImageResource(R.drawable.shuffle_cur);
			else
				repeat.setImageResource(R.drawable.shuffle_all);
			repeat.setTag(mRepeatMode);
			if(!oncamera)
				controller.mPauseButton.setImageResource(R.drawable.ic_media_pause);
			controller.mRecordToggler.setVisibility(View.GONE);
		}
		

		Log.d(TAG_NAME, "onPrepared mediaplayer");
		// After a restore, playback resumes only if it was playing, and the saved position is
		// reapplied. This is done for the first prepare only: firsttime is set again, so a clip
		// played later (Next, Previous, a replay on completion) starts from zero.
		if (!firsttime) {
			if (wasplaying) {
				player.start();
			}
			if (!video_completed && !firsttime)
				player.seekTo(videopositiononresume);
			// After a restore while recording, recording restarts through the controller and the
			// preview, except when this prepare is a completion replay.
			if (recording && !in_prepare_after_completion) {
				controller.startRecording();
				signaltostartrecord();
			
				controller.isRecording = true;
				controller.recorderon = true;
			} 
			if (in_prepare_after_completion && recording)
			{
				controller.isRecording = true;
			}
			controller.updatePausePlay();
			firsttime = true;
		} else {
			// A fresh prepare and every later one start from 0.
			player.seekTo(0);
		}
		in_prepare_after_completion = false;
		// After Next or Previous, the done label, toggler and pause icon are reset once and the
		// flag is cleared.
		if (video_played_from_pre_next) {
			if (oncamera)
				controller.mDone.setText(getString(R.string.unified_dialog_save));
			else
				controller.mDone.setText(getString(R.string.unified_dialog_stop));
			controller.mRecordToggler.setVisibility(View.GONE);
			controller.mPauseButton.setImageResource(R.drawable.ic_media_pause);
			video_played_from_pre_next = false;
		}
		if (mPlayListType == 1 && getResources().getBoolean(R.bool.myrecording_hideslider)) {
			controller.setTogglerAlwaysHide(true);
			controller.mRecordToggler.setVisibility(View.GONE);
		}
		// Playlist types other than 1 and 2 lose the repeat button when this resource flag is set,
		// and repeat is forced off.
		if((mPlayListType != 1 && mPlayListType != 2) && getResources().getBoolean(R.bool.playlist_hidebuttons))
		{
			repeat.setVisibility(View.INVISIBLE);
			mRepeatMode = "No";
			controller.setTogglerAlwaysHide(true);
			controller.mRecordToggler.setVisibility(View.GONE);
			controller.setRecState();
		}
		if(getResources().getBoolean(R.bool.recorder_hidepipbutton)){
			split.setVisibility(View.INVISIBLE);
			// Clearing splitView first makes split(null) take its half-window branch.
			splitView = false;
			split(null);
		}

	}

	private void signaltostartrecord() {
		if(cvp!=null)
		{
			cvp.SignalToRecord();
		}
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// No buffering is reported, since the source is a local path or URI.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return (player != null) ? player.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		return (player != null) ? player.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void seekTo(int pos) {

		player.seekTo(pos);
	}

	@Override
	public void start() {
		player.start();
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {

	}

	/**
	 * At index 0 a dialog reports that there is nothing earlier; a name missing from the list
	 * (index -1) does nothing. If a preview is on but not recording, a paused recording starts
	 * before the switch.
	 */
	public void Previous() {
		int pos = playlistvideos.indexOf(filename);
		if (pos == 0) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("No more Videos back");
			builder1.setPositiveButton(getString(R.string.unified_dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert11 = builder1.create();
			alert11.show();
		} else if (pos > 0 && pos < playlistvideos.size()) {
			filename = playlistvideos.get(pos - 1);
			video_played_from_pre_next = true;
			if (oncamera && !recording) {
				controller.StartPausedRecording();
				VideoControllerView.isPlaying = true;
				controller.isRecording = true;
				controller.recorderon = true;
			}
			PlayVideo();
		}
	}

	public void close() {
		// Setting done stops onStop from writing a history row for this exit.
		done = true;
		controller.getHandler().removeCallbacks(controller.getUpdateTimeTask());
		finish();
	}

	/**
	 * At the last index a dialog reports that there is nothing later; an empty list also lands
	 * here because indexOf gives -1 and size-1 is -1. A name missing from a non-empty list does
	 * nothing.
	 */
	public void Next() {
		int pos = playlistvideos.indexOf(filename);
		if (pos == playlistvideos.size() - 1) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage("No more Videos After it");
			builder1.setPositiveButton(getString(R.string.unified_dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert11 = builder1.create();
			alert11.show();
		} else if (pos >= 0 && pos < playlistvideos.size()) {
			filename = playlistvideos.get(pos + 1);
			video_played_from_pre_next = true;
			if (oncamera && !recording) {
				controller.StartPausedRecording();
				VideoControllerView.isPlaying = true;
				controller.isRecording = true;
				controller.recorderon = true;
			}
			PlayVideo();
		}
	}

	/**
	 * Pins the requested orientation to the current one so the screen does not rotate while
	 * recording. A portrait-natural display at ROTATION_90 locks LANDSCAPE; a landscape-natural
	 * one at rotation 0 locks LANDSCAPE as well.
	 */
	private void lockScreen() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
	            (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
	        switch(rotation) {
	            case Surface.ROTATION_90:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                break;
	            case Surface.ROTATION_180:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	                break;
	            case Surface.ROTATION_270:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	                break;
	            default:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	    }
	    else {
	        switch(rotation) {
	            case Surface.ROTATION_90:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	                break;
	            case Surface.ROTATION_180:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	                break;
	            case Surface.ROTATION_270:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                break;
	            default:
	                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        }
	    }
	}

	/**
	 * The preview's long side is a fifth of the window's long side with a 4:3 ratio, e.g. a
	 * 1080x1920 portrait window gives 288x384 and 1920x1080 landscape gives 384x288. If the
	 * metrics are zero it falls back to 176x144.
	 */
	public void prepareRecord() {
		lockScreen();
		recordlayout = (RelativeLayout) findViewById(R.id.recordLayout);
		recordlayout.setBackgroundColor(Color.TRANSPARENT);

		cvp = new CameraVideoPreview(this,camera_orientation,recorder_orientation);
		calculateWindowSize();
		if (windowHeight > 0 && windowWidth > 0) {
			if(windowHeight>windowWidth)
			{
				int newheight = windowHeight / 5;
				int newwidth = newheight * 3/4;
				cvp.setLayoutParams(new ViewGroup.LayoutParams(newwidth,
						newheight));
			}
			else
			{
				int newwidth = windowWidth / 5;
				int newheight = newwidth*3/4;
				cvp.setLayoutParams(new ViewGroup.LayoutParams(newwidth,
						newheight));
			}
			
			
		} else {
			cvp.setLayoutParams(new ViewGroup.LayoutParams(176, 144));
		}

		splitView = false;
		split.setImageResource(R.drawable.split_on);
		split.setClickable(true);
		split.setVisibility(View.VISIBLE);
		 
		cvp.setId(recordSurfaceId);
		// The preview is drawn as a media overlay so it stays above the video surface.
		cvp.setZOrderMediaOverlay(true);
		cvp.getHolder().setFormat(PixelFormat.TRANSPARENT);
		cvp.setOnTouchListener(new MyExampleTouchListener());

		recordlayout.addView(cvp);
		recordlayout.setVisibility(View.VISIBLE);
		oncamera = true;

	}

	public void changePlayerRecorderSizes(View v) {
		cvp.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * When recorder_hidecontrol is set, the play controls are hidden during recording.
	 */
	public void StartRecord() {
		recording = true;
		cvp.startRecording();
		if (getResources().getBoolean(R.bool.recorder_hidecontrol)) {
			findViewById(R.id.llplay).setVisibility(View.INVISIBLE);
		}
	}
	public void startPausedRecord()
	{
		recording = true;
		cvp.startPausedRecording();
	}

	/**
	 * Reverses prepareRecord: disables split, returns the video to wrap_content, clears both
	 * flags, destroys the preview and lets the sensor rotate the screen again.
	 */
	public void StopRecord() {
		split.setClickable(false);
		split.setImageResource(R.drawable.split_disabled);
		videoSurface.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Log.d(TAG_NAME, "StopRecord");
		oncamera = false;
		recording = false;
		cvp.stopRecording();

		cvp.destroy();

		cvp = null;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Switches between a small floating preview that can be dragged and pinched and a half-window
	 * split. In portrait 1080x1920 the preview takes 1080x960 at the top and the video takes
	 * 1080x960 with a 960 top margin; in landscape 1920x1080 the preview takes 960x1080 on the
	 * left and the video is offset by 960. Touch handling is removed while split. Errors,
	 * including a missing preview, are caught and printed.
	 */
	public void split(View v) {
		try {
			if (splitView) {

				calculateWindowSize();
				if (windowHeight > 0 && windowWidth > 0) {
					if(windowHeight>windowWidth)
					{
						int newheight = windowHeight / 5;
						int newwidth = newheight * 3/4;
						cvp.setLayoutParams(new RelativeLayout.LayoutParams(newwidth,
								newheight));
					}
					else
					{
						int newwidth = windowWidth / 5;
						int newheight = newwidth * 3/4;
						cvp.setLayoutParams(new RelativeLayout.LayoutParams(newwidth,
								newheight));
					}
				} else {
					cvp.setLayoutParams(new RelativeLayout.LayoutParams(176, 144));
				}
				cvp.setOnTouchListener(new MyExampleTouchListener());

				videoSurface.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				split.setImageResource(R.drawable.split_on);
				splitView = false;
			} else {
				cvp.setOnTouchListener(null);

				// This branch uses the window size from the last calculation without measuring
				// again.
				if (windowHeight > 0 && windowWidth > 0) {
					if(windowHeight>windowWidth)
					{
						int newheight = windowHeight/2;
						int newwidth = windowWidth;
						cvp.setLayoutParams(new RelativeLayout.LayoutParams(newwidth,
								newheight));
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newwidth,
								newheight);
						lp.topMargin  = newheight;
						videoSurface.setLayoutParams(lp);
					}
					else
					{
						int newwidth = windowWidth/2;
						int newheight = windowHeight;
						cvp.setLayoutParams(new RelativeLayout.LayoutParams(newwidth,
								newheight));
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newwidth,
								newheight);
						lp.leftMargin  = newwidth;
						videoSurface.setLayoutParams(lp);
					}
					
					
				}
				split.setImageResource(R.drawable.split_off);
				splitView = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	/**
	 * Shows the saving indicator, stops the preview through its save path, then opens the
	 * recordings list and closes the player.
	 */
	public void StopRecordWhenSaveClicked() {
		Log.d(TAG_NAME, "StopRecord");
		findViewById(R.id.videoSaving).setVisibility(View.VISIBLE);
		oncamera = false;
		recording = false;
		cvp.stopRecordingWhenSaveClicked();
		cvp.destroyWhenSaveClicked();
		cvp = null;
		startActivity(new Intent(VideoPlayerActivity.this,MyRecordingsActivity.class));
		finish();
	}
	

	public void PauseRecord() {
		// oncamera stays true, so the back key still goes through StopRecord.
		recording = false;

		cvp.pauseRecording();

	}

	/**
	 * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50; the event must hold
	 * two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of the first two pointers into point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Touch state lives on the activity, so the listener instances made by prepareRecord and split
	 * share it.
	 */
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	int pinch_width;
	int pinch_height;
	int maxleftPadding;
	int maxtopPadding;
	int minleftPadding;
	int mintopPadding;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	// Drags the camera preview with one finger and resizes it with a pinch.
	private final class MyExampleTouchListener implements View.OnTouchListener {
		
		@SuppressWarnings("deprecation")
		public boolean onTouch(View v, MotionEvent event) {
			final int X = (int) event.getRawX();
			final int Y = (int) event.getRawY();
			Log.d(msg,
					"Touch X=" + Integer.toString(X) + " Y="
							+ Integer.toString(Y));

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// Zoom starts only when the fingers are more than 5 px apart, which keeps the
				// scale divisor away from zero.
				if (oldDist > 5f) {
					midPoint(mid, event);
					pinch_width = v.getWidth();
					pinch_height = v.getHeight();
					mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 5f) {
						// scale compares the current finger spacing with the spacing at the start
						// of the pinch and applies it to the size at that moment.
						float scale = newDist / oldDist;
						if (windowHeight > 0 && windowWidth > 0) {
							if(windowHeight>windowWidth)
							{
								// Portrait example with a 1080x1920 window: a height of 384 at
								// scale 2 gives 768x576. At scale 10, the height caps at 1920, and
								// the width 1440 exceeds 1048, so the result is 1048x1397.
								int newHeight = (int) (pinch_height * scale);
								if (newHeight > windowHeight)
									newHeight = windowHeight;
								int newWidth = newHeight*3/4;
								if (newWidth > windowWidth - 32) {
									newWidth = windowWidth - 32;
									newHeight = newWidth*4/3;
								}
								cvp.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
							}
							else
							{
								// The landscape case caps the width at the window width minus 32,
								// then derives the height at 4:3 and caps it at the window height.
								int newWidth = (int) (pinch_width * scale);
								if (newWidth > windowWidth - 32)
									newWidth = windowWidth - 32;
								int newHeight = newWidth*3/4;
								if (newHeight > windowHeight) {
									newHeight = windowHeight;
									newWidth = newHeight*4/3;
								}
								cvp.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
							}
							
						} else {
							v.setLayoutParams(new ViewGroup.LayoutParams(176, 144));
						}

					}
				} else {
					int viewWidth = v.getWidth();
					int viewHeight = v.getHeight();
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

					// The offset is measured from the touch point inside the view; since the view
					// moves with the finger, that point stays under the finger.
					float diffX = event.getX(0) - start.x;
					float diffY = event.getY(0) - start.y;

					layoutParams.leftMargin = (int) (layoutParams.leftMargin + diffX);
					layoutParams.topMargin = (int) (layoutParams.topMargin + diffY);

					// Left is clamped to [0, windowWidth-viewWidth-16] and top to
					// [statusbarHeight, windowHeight-viewHeight]. Because the lower bound is
					// checked after the upper one, a view wider than the window ends at left 0,
					// while for top the bottom limit wins.
					if (layoutParams.leftMargin >= windowWidth - viewWidth - 16)
						layoutParams.leftMargin = windowWidth - viewWidth - 16;
					if (layoutParams.leftMargin < 0)
						layoutParams.leftMargin = 0;
					if (layoutParams.topMargin < statusbarHeight)
						layoutParams.topMargin = statusbarHeight;
					if (layoutParams.topMargin > windowHeight - viewHeight)
						layoutParams.topMargin = windowHeight - viewHeight;

					v.setLayoutParams(layoutParams);
				}

				break;
			}

			// The parent is invalidated so the moved or resized preview is redrawn.
			final ViewGroup marco = (ViewGroup) v.getParent();
			marco.invalidate();

			return true;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		Log.d(TAG_NAME, "Back");
		// Back stops any preview or recording before finishing; it still reaches super.onKeyDown
		// through the last else.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("videoplayer", "back pressed");
			if(recording || oncamera)
			{
				StopRecord();
			}
			finish();
		}
		// Volume keys move the seek bar by one step and return true so the system does not change
		// the volume as well; the seek bar's listener applies the new value, and ProgressBar keeps
		// it within 0 to max.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int index = volumeSeekbar.getProgress();
			volumeSeekbar.setProgress(index + 1);

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int index = volumeSeekbar.getProgress();
			volumeSeekbar.setProgress(index - 1);
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}


	public void hideRecordSurface() {
		// Takes the preview out of the layout and hides the container; cvp itself is not cleared.
		Log.d(TAG_NAME, "HideRecordSurface");
		recordlayout.removeView(cvp);
		recordlayout.setVisibility(View.INVISIBLE);
	}
}
