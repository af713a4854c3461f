/*
 * Drives VideoPlayerActivity under Robolectric with three fake 60-second videos, a.mp4, b.mp4 and
 * c.mp4, listed in that order. play() starts the activity with the extras that a playlist or My
 * Recordings passes, and surface() then fires the surface callbacks by hand. idle() advances the
 * main looper's clock, which moves fake playback forward and makes videos complete. The tests
 * cover play and pause, seeking, the history written on stop, lifecycle restarts, moving through
 * the list, repeat modes, volume keys, and recording with the camera beside the video into My
 * Recordings.
 */
package com.milanor.vidsitlib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milanor.vidsitlib.R;
import com.milanor.vidsitlib.activities.MyRecordingsActivity;
import com.milanor.vidsitlib.helpers.MySQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * File names in play order, sent as listofnames; next and previous step through this list.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	/**
	 * Maps each file name to its absolute path under Movies and is sent as the hashmap extra.
	 */
	private final HashMap<String, String> map = new HashMap<String, String>();
	private ActivityController<VideoPlayerActivity> ctl;
	private VideoPlayerActivity act;

	@Before
	public void videos() {
		// Registers a media store provider under the "media" authority, so MediaStore queries and
		// inserts, including those for saved recordings, resolve.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
		for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) {
			String path = new File(dir, name).getAbsolutePath();
			names.add(name);
			map.put(name, path);
			// Each path gets a 60000 ms duration and no preparation delay, so preparing finishes
			// at once and a video ends after 60 seconds of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
					Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	/** Starts the player the way a playlist (attr 0) or My Recordings (attr 1) does, surface ready. */
	private void play(String name, int attr, String playlist) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		i.putExtra("playlistattr", attr);
		i.putExtra("filetoplay", name);
		i.putExtra("filetoplaydate", "2015-06-01");
		i.putExtra("playlistname", playlist);
		i.putExtra("hashmap", map);
		i.putStringArrayListExtra("listofnames", names);
		ctl = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
		act = ctl.get();
		surface((SurfaceView) act.findViewById(R.id.videoSurface));
	}

	private void surface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The callback list is copied first, since a callback may add or remove callbacks while it
		// runs.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		// Reports a 640 by 480 size after creation, the order a real surface follows.
		holder.emitSurfaceChanged(0, 640, 480);
		idle(0);
	}

	private void idle(int seconds) {
		// Advances the looper clock by that amount and runs everything that falls due, including
		// fake playback progress and completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void click(int id) {
		act.controller.findViewById(id).performClick();
		idle(0);
	}

	private String playing() {
		// player is a private field, so it is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(act, "player");
		// The last path segment of the data source is the file name, for example "b.mp4".
		return shadowOf(player).getSourceUri().getLastPathSegment();
	}

	private String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void playsPausesSeeksAndWritesHistoryOnStop() {
		play("b.mp4", 0, "Party");
		FrameLayout anchor = (FrameLayout) act.findViewById(R.id.videoSurfaceController);
		assertSame(anchor, act.controller.getParent());
		assertEquals(View.VISIBLE, act.findViewById(R.id.filebar).getVisibility());
		assertEquals("b.mp4", ((TextView) act.findViewById(R.id.ll_filename)).getText().toString());
		// Nothing plays on open; playback waits for the play/pause button.
		assertFalse(act.isPlaying());

		click(R.id.pause);
		// The activity and the controller's static isPlaying flag must agree.
		assertTrue(act.isPlaying() && VideoControllerView.isPlaying);
		assertEquals(R.drawable.ic_media_pause, shadowOf(act.controller.mPauseButton.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		// 2500 ms shows as 00:02 because seconds are truncated; the total of 60000 ms shows as
		// 01:00.
		assertEquals("00:02", ((TextView) act.controller.findViewById(R.id.time_current)).getText().toString());
		assertEquals("01:00", ((TextView) act.controller.findViewById(R.id.time)).getText().toString());
		click(R.id.pause);
		assertFalse(act.isPlaying() || VideoControllerView.isPlaying);

		SeekBar bar = (SeekBar) act.controller.findViewById(R.id.mediacontroller_progress);
		// A user drag to 500 lands at half of the 60-second video, which is 30000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		idle(0);
		assertEquals(30000, act.getCurrentPosition());

		// A touch release detaches the controller and hides the volume bar.
		act.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(null, act.controller.getParent());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.llvolume).getVisibility());

		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
		// History is checked only after pause and stop, which is where the row is expected to be
		// written.
		ctl.pause().stop();
		SQLiteDatabase db = new MySQLiteOpenHelper(act).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT playlistname, videoname FROM History", null);
		assertTrue(c.moveToFirst());
		assertEquals("Party", c.getString(0));
		assertEquals("b.mp4", c.getString(1));
		c.close();
		db.close();
	}

	@Test
	public void withoutAFileNameThePlayerCloses() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		// Only the path map is given, with no filetoplay extra.
		i.putExtra("hashmap", map);
		assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get().isFinishing());
	}

	@Test
	public void comesBackFromTheBackgroundReadyToPlay() {
		play("b.mp4", 0, "Party");
		SurfaceView view = (SurfaceView) act.findViewById(R.id.videoSurface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		ctl.pause().stop();
		// Tells the activity its surface is gone, as happens when it goes to the background.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceDestroyed(holder);
		ctl.restart().resume();
		// A new surface is needed before the player can run again.
		surface(view);
		assertFalse(act.isFinishing());
		click(R.id.pause);
		assertTrue(act.isPlaying());
		assertEquals("b.mp4", playing());
	}

	@Test
	public void afterARestoreNextPlaysTheNextVideoFromItsStart() {
		play("a.mp4", 0, "Party");
		act.seekTo(30000);
		idle(0);
		// recreate() goes through save and restore, and the new instance also needs a surface of
		// its own.
		act = ctl.recreate().get();
		surface((SurfaceView) act.findViewById(R.id.videoSurface));
		// The 30000 ms position survives the restore.
		assertEquals(30000, act.getCurrentPosition());
		click(R.id.next);
		assertEquals("b.mp4", playing());
		// Next starts the following video from 0, not from the restored position.
		assertEquals(0, act.getCurrentPosition());
	}

	@Test
	public void previousAndNextStayWithinTheList() {
		play("b.mp4", 0, "Party");
		click(R.id.next);
		assertEquals("c.mp4", playing());
		assertTrue(act.isPlaying());
		click(R.id.next);
		// c is the last name, so next shows this message and c stays loaded.
		assertEquals("No more Videos After it", dialog());
		assertEquals("c.mp4", playing());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("a.mp4", playing());
		click(R.id.prev);
		// The same happens before a.mp4, the first name.
		assertEquals("No more Videos back", dialog());
		assertEquals("a.mp4", playing());
	}

	@Test
	public void repeatCyclesAndACompletedVideoRepeatsOrMovesOn() {
		play("c.mp4", 0, "Party");
		View repeat = act.findViewById(R.id.repeat);
		repeat.performClick();
		// Each tap on repeat moves its tag on, from Current to All to No.
		assertEquals("Current", repeat.getTag());
		click(R.id.pause);
		// 61 s is past the end of the 60 s video, so it completes; with Current the same video
		// starts again.
		idle(61);
		assertEquals("c.mp4", playing());
		assertTrue(act.isPlaying());

		repeat.performClick();
		assertEquals("All", repeat.getTag());
		idle(60);
		// With All, the end of c, the last name, moves on to a, the first.
		assertEquals("a.mp4", playing());
		assertTrue(act.isPlaying());

		repeat.performClick();
		assertEquals("No", repeat.getTag());
		idle(60);
		// With No, the end of a video closes the player.
		assertTrue(act.isFinishing());
	}

	@Test
	public void volumeKeysMoveTheVolumeBar() {
		play("a.mp4", 0, "Party");
		SeekBar volume = (SeekBar) act.findViewById(R.id.volumecontrol);
		AudioManager am = (AudioManager) act.getSystemService(AudioManager.class);
		int before = volume.getProgress();
		act.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// One volume-up press raises both the bar and the music stream by one step.
		assertEquals(before + 1, volume.getProgress());
		assertEquals(before + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Camera on from My Recordings, then play, which records beside the video. */
	private CameraVideoPreview record() {
		// Robolectric returns only camcorder profiles that were registered, so one is added for
		// camera id 1 before recording starts.
		ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
				.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 30, 1000000, 640, 480, 2, 1, 44100, 3));
		play("a.mp4", 1, "My Recordings");
		click(R.id.recordtoggler);
		CameraVideoPreview cvp = act.cvp;
		// The camera preview is itself a SurfaceView and needs its surface fired by hand before
		// the camera can preview.
		surface(cvp);
		assertTrue(shadowOf(cvp.camera).isPreviewing());
		// Play starts the video and the recording together.
		click(R.id.pause);
		assertTrue(act.isPlaying());
		return cvp;
	}

	/** Record, pause and resume. */
	private CameraVideoPreview recordPauseResume() {
		CameraVideoPreview cvp = record();
		ShadowMediaRecorder rec = shadowOf(ReflectionHelpers.<MediaRecorder>getField(cvp, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		// While recording is on, the done button reads Save.
		assertEquals("Save", act.controller.mDone.getText().toString());
		idle(2);
		click(R.id.pause);
		// Pausing releases the recorder, so resuming starts a second part; these two parts are the
		// two files the save check expects.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		idle(2);
		click(R.id.pause);
		return cvp;
	}

	/** Both parts of the recording are in filepath_myrecordings and the media store; My Recordings opens. */
	private void assertSavedIntoMyRecordings() {
		File dir = new File(Environment.getExternalStorageDirectory(), act.getString(R.string.filepath_myrecordings));
		Cursor c = act.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED}, null, null, null);
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			assertEquals(dir.getAbsolutePath(), new File(c.getString(0)).getParent());
			// DATE_ADDED is in seconds and must lie within 60 s of now.
			assertEquals(System.currentTimeMillis() / 1000, c.getLong(1), 60);
		}
		c.close();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(MyRecordingsActivity.class.getName(), next.getComponent().getClassName());
		// Saving opens My Recordings and closes the player.
		assertTrue(act.isFinishing());
		MyRecordingsActivity list = Robolectric.buildActivity(MyRecordingsActivity.class, next).setup().get();
		assertEquals(2, ((GridView) list.findViewById(R.id.gridtoadd)).getAdapter().getCount());
	}

	@Test
	public void recordsBesideTheVideoSplitsAndSavesIntoMyRecordings() {
		recordPauseResume();
		View videoView = act.findViewById(R.id.videoSurface);
		act.findViewById(R.id.split).performClick();
		// Split pushes the video down, and a second tap returns it to a zero top margin.
		assertTrue(((FrameLayout.LayoutParams) videoView.getLayoutParams()).topMargin > 0);
		act.findViewById(R.id.split).performClick();
		assertEquals(0, ((FrameLayout.LayoutParams) videoView.getLayoutParams()).topMargin);
		((ViewGroup) act.findViewById(R.id.recordLayout)).getChildAt(0).performClick();
		idle(1);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, act.cvp.getLayoutParams().width);
		click(R.id.done);
		assertSavedIntoMyRecordings();
	}

	@Test
	public void aResumedRecordingIsSavedWhenTheVideoEnds() {
		recordPauseResume();
		// Sixty seconds is more than what remains of the video, so it ends and the recording is
		// saved without pressing done.
		idle(60);
		assertSavedIntoMyRecordings();
	}

	/** A device's recorder whose stop() fails, as it does right after start(). */
	@Implements(MediaRecorder.class)
	public static class ShadowStopFails extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	@Test
	@Config(shadows = ShadowStopFails.class)
	public void aFailedStopStillFreesRecorderAndCamera() {
		CameraVideoPreview cvp = record();
		MediaRecorder rec = ReflectionHelpers.getField(cvp, "mediaRecorder");
		Camera camera = cvp.camera;
		click(R.id.recordtoggler);
		// Toggling the camera off calls stop(), which throws here, yet the recorder and the camera
		// must both be released anyway.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).getState());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void stringForTimeShowsMinutesAndHours() {
		// 999 ms rounds down to 0 s.
		assertEquals("00:00", VideoControllerView.stringForTime(999));
		assertEquals("01:05", VideoControllerView.stringForTime(65000));
		// 3725000 ms is 1 h 2 min 5 s; hours appear only when they are non-zero and are not
		// padded.
		assertEquals("1:02:05", VideoControllerView.stringForTime(3725000));
	}
}
