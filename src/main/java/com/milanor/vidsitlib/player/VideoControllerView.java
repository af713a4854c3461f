package com.milanor.vidsitlib.player;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milanor.vidsitlib.R;

import java.util.List;

/**
 * The player's control bar: previous, play/pause and next, a seek bar between the current and
 * the total time, the camera toggler and the stop/save button. show() puts the bar into the
 * anchor view and hide() takes it out. With the camera on, play/pause also starts, pauses and
 * resumes the recording through the player (VideoPlayerActivity).
 */
public class VideoControllerView extends FrameLayout {

	/** What the bar drives: the player implements it. */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}

	/** Follows the play state; the player saves it across a restart. */
	public static boolean isPlaying;
	/** True while the camera records, false while the recording is paused or off. */
	public boolean isRecording;
	/** True from the start of a recording until it is stopped or saved, pauses included. */
	public boolean recorderon;
	public Button mDone;
	public ImageButton mPauseButton;
	public ToggleButton mRecordToggler;
	public Handler mHandler = new Handler();

	private final VideoPlayerActivity mActivity;
	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private boolean mShowing;
	private boolean mDragging;
	private boolean togglerAlwaysHide;
	private final SeekBar mProgress;
	private final TextView mEndTime, mCurrentTime;

	private final Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			int pos = setProgress();
			if (mShowing && !mDragging)
				mHandler.postDelayed(this, 1000 - (pos % 1000));
		}
	};

	public VideoControllerView(Context context, List<String> playlist) {
		super(context);
		mActivity = (VideoPlayerActivity) context;
		LayoutInflater.from(context).inflate(R.layout.player_media_controller, this, true);
		mPauseButton = (ImageButton) findViewById(R.id.pause);
		mDone = (Button) findViewById(R.id.done);
		mRecordToggler = (ToggleButton) findViewById(R.id.recordtoggler);
		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mEndTime = (TextView) findViewById(R.id.time);
		mCurrentTime = (TextView) findViewById(R.id.time_current);
		// Without a list there is nothing to step through.
		int stepVisibility = playlist == null ? View.GONE : View.VISIBLE;
		findViewById(R.id.prev).setVisibility(stepVisibility);
		findViewById(R.id.next).setVisibility(stepVisibility);

		findViewById(R.id.prev).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mActivity.Previous();
			}
		});
		findViewById(R.id.next).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mActivity.Next();
			}
		});
		mPauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doPauseResume();
			}
		});
		mRecordToggler.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mRecordToggler.isChecked())
					mActivity.prepareRecord();
				else
					stopRecording();
			}
		});
		mDone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (recorderon)
					mActivity.StopRecordWhenSaveClicked();
				else
					mActivity.close();
			}
		});
		// The bar counts in thousandths of the duration.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar bar) {
				mDragging = true;
				// Stops the updater so it can't move the thumb under the finger.
				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (!fromUser || mPlayer == null)
					return;
				// Widened to long so that, for example, 3600000 ms × 1000 can't overflow an int. A
				// 120000 ms video at 250 seeks to 30000.
				int pos = (int) ((long) mPlayer.getDuration() * progress / 1000);
				mPlayer.seekTo(pos);
				mCurrentTime.setText(stringForTime(pos));
			}

			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				mHandler.removeCallbacks(mUpdateTimeTask);
				// Removed and then posted, so only one updater chain runs.
				mHandler.post(mUpdateTimeTask);
			}
		});
	}

	/** 65000 ms gives "01:05"; with hours, 3725000 ms gives "1:02:05". */
	public static String stringForTime(long timeMs) {
		long totalSeconds = timeMs / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%02d:%02d", minutes, seconds);
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	public Runnable getUpdateTimeTask() {
		return mUpdateTimeTask;
	}

	/** Also restarts the progress updater that the player stops while it prepares a video. */
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
		if (mShowing) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.post(mUpdateTimeTask);
		}
	}

	public void setAnchorView(ViewGroup view) {
		// Leaves the old anchor while showing, so the view never has two parents.
		if (mAnchor != view && mShowing) {
			mAnchor.removeView(this);
			mShowing = false;
		}
		mAnchor = view;
	}

	public void show() {
		// Adding a view that already has a parent throws, hence the mShowing check.
		if (!mShowing && mAnchor != null) {
			mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			mShowing = true;
		}
		updatePausePlay();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.post(mUpdateTimeTask);
	}

	public void hide() {
		if (mShowing && mAnchor != null)
			mAnchor.removeView(this);
		mShowing = false;
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	private int setProgress() {
		if (mPlayer == null)
			return 0;
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		// A zero duration would divide by zero, so the bar is left as it was.
		if (duration > 0)
			mProgress.setProgress((int) (1000L * position / duration));
		mEndTime.setText(stringForTime(duration));
		mCurrentTime.setText(stringForTime(position));
		return position;
	}

	public void updatePausePlay() {
		if (mPlayer == null)
			return;
		isPlaying = mPlayer.isPlaying();
		mPauseButton.setImageResource(isPlaying ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}

	/**
	 * Pauses or resumes the video. With the camera on, the recording follows: it starts with the
	 * first play, pauses with the video and resumes with it.
	 */
	private void doPauseResume() {
		if (mPlayer == null)
			return;
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			if (isRecording) {
				mActivity.PauseRecord();
				isRecording = false;
			}
		} else {
			mPlayer.start();
			// recorderon with isRecording false means a paused recording, which resumes. Otherwise
			// a new recording starts. Both happen only with the camera on.
			if (mActivity.oncamera && !isRecording) {
				if (recorderon)
					StartPausedRecording();
				else
					startRecording();
			}
		}
		updatePausePlay();
	}

	/** Turns the camera preview on again when the player is recreated with the camera on. */
	public void initiateRecording() {
		mActivity.prepareRecord();
		mRecordToggler.setChecked(true);
	}

	public void startRecording() {
		mActivity.StartRecord();
		setRecordingControls();
	}

	public void StartPausedRecording() {
		mActivity.startPausedRecord();
		setRecordingControls();
	}

	private void setRecordingControls() {
		isRecording = true;
		recorderon = true;
		// The toggler is hidden while recording, and Done becomes Save.
		mRecordToggler.setVisibility(View.GONE);
		mDone.setText(getContext().getString(R.string.unified_dialog_save));
	}

	/** Stops the recording (saving what was recorded) and turns the camera off. */
	public void stopRecording() {
		mActivity.StopRecord();
		setRecState();
	}

	/** Puts the controls back to not recording, with the camera off. */
	public void setRecState() {
		isRecording = false;
		recorderon = false;
		mRecordToggler.setChecked(false);
		// togglerAlwaysHide overrides the reset, keeping the toggler hidden.
		mRecordToggler.setVisibility(togglerAlwaysHide ? View.GONE : View.VISIBLE);
		mDone.setText(getContext().getString(R.string.unified_dialog_stop));
	}

	public void setTogglerAlwaysHide(boolean hide) {
		togglerAlwaysHide = hide;
		if (hide)
			mRecordToggler.setVisibility(View.GONE);
	}
}
