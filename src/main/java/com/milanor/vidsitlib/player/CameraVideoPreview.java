/*
 * Shows a camera preview on a surface, records video with audio to an MP4 file on external
 * storage, and registers each finished file in the media store. The surface callbacks drive the
 * camera: surfaceCreated opens it, and surfaceChanged sets a preview size, starts the preview and
 * can ask the hosting VideoPlayerActivity's controller to start recording. Recording runs from
 * startRecording through initiateRecording to setRecording, which unlocks the camera and hands it
 * to a new MediaRecorder; the stop methods undo this and insert a row with path, duration and
 * date. pauseRecording and startPausedRecording end and begin segments while keeping the camera
 * open. The fields camera, mediaRecorder, file, recorderon and the start and end times are shared
 * by all of these, so a stop only has a recording to end after a start on the same instance.
 */
package com.milanor.vidsitlib.player;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.milanor.vidsitlib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own surface holder and, once recording, to the recorder's error and info events,
 * which setRecording and startPausedRecording register.
 */
public class CameraVideoPreview extends SurfaceView implements SurfaceHolder.Callback, MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private SurfaceHolder surfaceHolder;
    /**
     * Null until surfaceCreated opens it, and set back to null by each method that releases it.
     */
    Camera camera;
    /**
     * surfaceChanged uses this flag to stop an old preview before changing parameters, and to
     * decide whether a pending record request can run.
     */
    private boolean previewRunning;
    public final String TAG = "CustomVideo";
    private int mWidth;
    private int mHeight;
    /**
     * Set only by the catch in setRecording; nothing in this class clears it.
     */
    boolean camera_unlock_problem;
    /**
     * The leading factor is zero, so the product is 0 * 20 * 1000 = 0 whatever the other factors
     * are.
     */
    private final int maxDurationInMs = 0 * 20 * 1000;
    /**
     * The multiplication is done in int before widening to long. That is harmless at zero, but a
     * positive limit of about 2 GB or more needs a long literal to avoid overflow.
     */
    private final long maxFileSizeInBytes = 0 * 100 * 1000 * 1000;
    File file;
    private MediaRecorder mediaRecorder;
    /**
     * Camera id passed to Camera.open; if opening throws, surfaceCreated only prints it and camera
     * keeps its old value, null on first use.
     */
    private int cameraType = 1;
    /**
     * True from a successful recorder start until a stop or pause; the stop methods use it to
     * choose between tearing down the recorder and camera or only the camera.
     */
    boolean recorderon = false;
    /**
     * Written by calculateSizes and read right after by surfaceChanged to set the preview size.
     */
    Camera.Size size;
    /**
     * Angles in degrees; the AttributeSet constructor leaves both at 90.
     */
    int media_recorder_orientation = 90;
    int camera_orientation = 90;
    /**
     * Wall-clock milliseconds around a recording; their difference becomes the stored duration,
     * e.g. a start at 10,000 and a stop at 25,500 give 15,500.
     */
    long starttime = 0;
    long endtime = 0;

    final String TAG_NAME = "CameraVideoPreview";

    /**
     * Used from code with both angles given; the callback is registered here so that
     * surfaceCreated and surfaceChanged run for this view.
     */
    public CameraVideoPreview(Context context, int camera_orientation, int media_recorder_orientation) {
        super(context);
        getHolder().addCallback(this);
        surfaceHolder = getHolder();
        mContext = context;
        // Push-buffer surfaces are what camera preview needs on old Android versions; newer
        // versions set the type themselves and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.camera_orientation = camera_orientation;
        this.media_recorder_orientation = media_recorder_orientation;

        Log.d(TAG_NAME, "constructor");
    }

    /**
     * Used when the view is inflated from a layout.
     */
    public CameraVideoPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        getHolder().addCallback(this);
        surfaceHolder = getHolder();
        mContext = context;
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Log.d("surface", "inside onDraw");
    }

    /**
     * Runs after surfaceCreated and on every size change. If the camera failed to open, camera is
     * null, the resulting exception is logged by the outer catch and no preview starts.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Kept because the recorder later takes its surface as preview display.
        surfaceHolder = holder;
        if (previewRunning) {
            camera.stopPreview();
        }
        try {
            Camera.Parameters p = camera.getParameters();
            calculateSizes(p);
            p.setPreviewSize(size.width, size.height);
            camera.setParameters(p);
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                // Starts one focus pass; with a null callback the outcome is not reported.
                camera.autoFocus(null);
                previewRunning = true;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Camera preview failed", e);
        }

        // mContext has to be a VideoPlayerActivity, or the cast throws and is only printed. The
        // flag is not cleared here, so every later surfaceChanged with a running preview repeats
        // this call.
        if (signaltorecord && previewRunning) {
            try {
                ((VideoPlayerActivity) mContext).controller
                        .startRecording();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Lets a caller request recording that surfaceChanged starts once the preview is running.
     */
    private boolean signaltorecord = false;

    public void SignalToRecord() {
        signaltorecord = true;
    }

    /**
     * Opening failures are only printed. The parameters are read and written back unchanged, and
     * the focus mode is logged.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // Open the Camera in preview mode
        try {
            // The same id, cameraType, selects the CamcorderProfile when recording.
            camera = Camera.open(cameraType);
            camera.setDisplayOrientation(camera_orientation);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (camera != null) {

            Camera.Parameters p = camera.getParameters();
            camera.setParameters(p);
            Log.d(TAG, "Focus Mode: " + p.getFocusMode());
        } else {
            Log.d("CameraVideoPreview: ", "camera not available");
        }
    }

    /**
     * Only clears the flag; the camera is not released here, so a stop method or stopPreview has
     * to release it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        previewRunning = false;
        Log.d(TAG_NAME, "Surface Destroyed");
    }

    /**
     * Takes both sizes from the specs whatever their mode, so the view fills the space the parent
     * offers instead of matching a preview aspect ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    private Context mContext;

    /**
     * Stores the new file in the file field, which the stop methods later read for the path, and
     * returns null when the directory cannot be created.
     */
    private File initFile() {
        // get the recordings directory on external storage.
        final File path = new File(
                Environment.getExternalStorageDirectory(), mContext.getString(R.string.filepath_myrecordings));

        // Make sure the path directory exists, creating it if needed.
        if (!path.exists() && !path.mkdirs()) {
            final String TAG = "initFile";
            Log.wtf(TAG, "Failed to create storage directory: "
                    + path.getAbsolutePath());
            file = null;
        } else {
            // The name is VID_ plus fourteen date and time digits down to the second, so two
            // recordings started within the same second get the same name.
            file = new File(path.getAbsolutePath(), new SimpleDateFormat(
                    "'VID_'yyyyMMddHHmmss'.mp4'").format(new Date()));
        }

        return file;
    }

    /**
     * Ends a recording or, when none runs, just releases the camera; both leave camera null, and
     * only surfaceCreated opens it again. Any exception, including one from a null camera, is
     * printed and shown as a toast.
     */
    public void stopRecording() {
        Log.d(TAG, "Stop record...");

        try {
            if (recorderon) {
                // The order matters: the recorder is stopped, reset and released before the camera
                // is locked back to this process. Only then can the camera be stopped and
                // released. stop() throws when nothing was recorded yet (stopped right after
                // start): the recorder and the camera are released all the same.
                try {
                    mediaRecorder.stop();
                } finally {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    camera.lock();
                    camera.stopPreview();
                    camera.release();
                    previewRunning = false;
                    mediaRecorder = null;
                    camera = null;
                    recorderon = false;
                }

                // Reached only when stop() succeeded: if it threw, the exception leaves after the
                // finally block, skipping the metadata, and the catch below shows the toast.
                endtime = System.currentTimeMillis();
                String path = file.getAbsolutePath();
                long duration = endtime - starttime;
                // The media store keeps the added date in seconds.
                long mtime = Calendar.getInstance().getTimeInMillis() / 1000;

                ContentValues values = new ContentValues();
                // DATA is the path of the last file made by initFile, and DURATION is in
                // milliseconds.
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.DURATION, duration);
                values.put(MediaStore.MediaColumns.DATE_ADDED, mtime);

                // A failing insert also lands in the catch below, after the camera has already
                // been released.
                mContext.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                Log.d(TAG_NAME, "Stop Recording");
            } else {
                // No recorder exists here, so only the camera is released; a null camera throws
                // and the catch turns it into a toast.
                camera.lock();
                camera.stopPreview();
                camera.release();
                previewRunning = false;
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext.getApplicationContext(),
                    "stopRecording Exception" + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }
        Log.d(TAG, "recorder Stoped.");
    }

    /**
     * Same teardown and media store insert as stopRecording, differing only in the toast text.
     */
    public void stopRecordingWhenSaveClicked() {

        try {
            if (recorderon) {
                try {
                    mediaRecorder.stop();
                } finally {
                    mediaRecorder.reset();
                    mediaRecorder.release();
                    camera.lock();
                    camera.stopPreview();
                    camera.release();
                    previewRunning = false;
                    mediaRecorder = null;
                    camera = null;
                    recorderon = false;
                }

                endtime = System.currentTimeMillis();
                String path = file.getAbsolutePath();
                long duration = endtime - starttime;
                long mtime = Calendar.getInstance().getTimeInMillis() / 1000;

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.DURATION, duration);
                values.put(MediaStore.MediaColumns.DATE_ADDED, mtime);

                mContext.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                Log.d(TAG_NAME, "Stop Recording");
            } else {
                camera.lock();
                camera.stopPreview();
                camera.release();
                previewRunning = false;
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext.getApplicationContext(),
                    "stopRecordingWhenSaveClicked Exception" + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }
        Log.d(TAG, "recorder Stoped.");
    } // end stopRecordingWhenSaveClicked

    /**
     * Unlike the other stop methods this catches nothing, so failures reach the caller. endtime
     * is taken before stop(), which makes duration slightly shorter.
     */
    public void stopRecording2() {

        Log.d(TAG, "Stop record...");

        if (recorderon) {
            endtime = System.currentTimeMillis();

            try {
                mediaRecorder.stop();
            } finally {
                mediaRecorder.reset();

                mediaRecorder.release();

                camera.lock();
                camera.stopPreview();
                camera.release();
                previewRunning = false;

                mediaRecorder = null;
                camera = null;
                recorderon = false;
            }

            // ////////// Content Saving metadata ////////////////////////////

            String path = file.getAbsolutePath();
            // Reached only when stop() succeeded; otherwise the exception passes to the caller
            // after the finally block and no row is written.
            long duration = endtime - starttime;
            long mtime = Calendar.getInstance().getTimeInMillis() / 1000;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.DURATION, duration);
            values.put(MediaStore.MediaColumns.DATE_ADDED, mtime);

            mContext.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            Log.d(TAG_NAME, "Stop Recording");
        } else {
            // A null camera, as after an earlier release, throws NullPointerException to the
            // caller here.
            camera.lock();
            camera.stopPreview();
            camera.release();
            previewRunning = false;
            camera = null;
        }

        Log.d(TAG, "recorder Stoped.");

    }

    /**
     * Ends the current segment and writes its row, but only locks the camera and stops its preview
     * without releasing it, so startPausedRecording can unlock and reuse it. Each segment gets its
     * own row. A null mediaRecorder throws in stop() and again in reset(), and the Throwable
     * branch catches that.
     */
    public void pauseRecording() {
        try {
            try {
                mediaRecorder.stop();
            } finally {
                mediaRecorder.reset();
                mediaRecorder.release();
                camera.lock();
                camera.stopPreview();

                mediaRecorder = null;
            }

            // Like the stop methods, runs only if stop() succeeded; the row uses the file and
            // start time of the segment just ended.
            endtime = System.currentTimeMillis();
            String path = file.getAbsolutePath();
            long duration = endtime - starttime;
            long mtime = Calendar.getInstance().getTimeInMillis() / 1000;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.DURATION, duration);
            values.put(MediaStore.MediaColumns.DATE_ADDED, mtime);

            mContext.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            recorderon = false;
        } // end try
        catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
            mediaRecorder = null;
            recorderon = false;
        }
    } // end pauseRecording

    /**
     * Starts a new segment on the camera kept by pauseRecording, with the same settings as
     * setRecording but a fresh file from initFile. Failures are only logged, and recorderon then
     * stays false.
     */
    public void startPausedRecording() {
        try {
			/*  Unlocking the camera to start the pause recording*/
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);

			/* Set the camera for the recording */
            mediaRecorder.setCamera(camera);

			/* Set the audio and video sources */
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Same call order as in setRecording.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			/*
			 * Set the camcorder profile to decide the quality of the recording
			 */
            mediaRecorder.setProfile(CamcorderProfile
                    .get(cameraType, CamcorderProfile.QUALITY_HIGH));

			/* Sets the orientation of the recording */
            mediaRecorder.setOrientationHint(media_recorder_orientation);

			/* Set the path and name of the file in which recording is saved */
            mediaRecorder.setOutputFile(initFile().getAbsolutePath());

			/* No limit on the duration or the file size */
            mediaRecorder.setMaxDuration(maxDurationInMs);
            mediaRecorder.setMaxFileSize(maxFileSizeInBytes);

            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // /////// Store recuring time ////////////////////////
            starttime = System.currentTimeMillis();

            // pauseRecording does not clear previewRunning, so setting it here only matters after
            // another method cleared it.
            previewRunning = true;
            recorderon = true;

        } // end try
        catch (IllegalStateException e) {
            Log.d("IllegalStateException", e.getMessage());
        } catch (IOException e) {
            Log.d("IOException", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also stores the chosen size in the size field, which surfaceChanged reads; the list order
     * comes from the camera, so the chosen preview size can differ by device.
     */
    public Camera.Size calculateSizes(Camera.Parameters parameters) {
        // Use the first supported preview size
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = sizes.get(0);

        size = optimalSize;

        return optimalSize;
    }

    /**
     * Only clears previewRunning and asks the hosting VideoPlayerActivity to hide the recording
     * surface; camera and recorder are not touched.
     */
    public void destroy() {
        try {
            previewRunning = false;
            ((VideoPlayerActivity) mContext).hideRecordSurface();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG_NAME, "Destroy");
    }

    /**
     * Same steps as destroy.
     */
    public void destroyWhenSaveClicked() {
        try {
            previewRunning = false;
            ((VideoPlayerActivity) mContext).hideRecordSurface();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG_NAME, "Destroy");
    }

    /**
     * Releases the camera when no recording runs; nothing is caught, so calling it when camera is
     * already null throws NullPointerException.
     */
    public void stopPreview() {
        camera.lock();
        camera.stopPreview();
        camera.release();
        previewRunning = false;
        camera = null;
    }

    /**
     * setRecording returns nothing, so whether recording started shows only in recorderon and
     * camera_unlock_problem.
     */
    public void initiateRecording() {
        setRecording();
        Log.d(TAG_NAME, "initiate Recording");
    }

    /**
     * Any exception in this block sets camera_unlock_problem, including a null file from initFile.
     * In that case no recording starts, recorderon stays false, and the recorder is released and
     * the camera locked again.
     */
    private void setRecording() {
        // unlock() must come before setCamera so the recorder can use the camera; the catch below
        // locks it back if setup fails after the recorder was made.
        try {
			/*
			 * Before setting up the camera for recording, we must first unlock
			 * the camera
			 */
            camera.unlock();

			/* Create a new media recorder instance */
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);

			/* Set the camera for the recording */
            mediaRecorder.setCamera(camera);

			/* Set the audio and video sources */
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Both sources must be set before setProfile, which also sets the output format and
            // encoders; the output file, limits and preview surface follow, and prepare() must
            // come before start().
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			/*
			 * Set the camcorder profile to decide the quality of the recording
			 */
            mediaRecorder.setProfile(CamcorderProfile
                    .get(cameraType, CamcorderProfile.QUALITY_HIGH));

			/* Sets the orientation of the recording */
            mediaRecorder.setOrientationHint(media_recorder_orientation);

			/* Set the path and name of the file in which recording is saved. */
            mediaRecorder.setOutputFile(initFile().getAbsolutePath());
			/* No limit on the duration or the file size */
            mediaRecorder.setMaxDuration(maxDurationInMs);
            mediaRecorder.setMaxFileSize(maxFileSizeInBytes);

            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // /////// Store recuring time ////////////////////////
            starttime = System.currentTimeMillis();
            // Set only after start() succeeded, so the stop methods tear down a recorder only when
            // one was started.
            recorderon = true;
        }// /end try
        catch (Exception e) {
            e.printStackTrace();
            camera_unlock_problem = true;
            // If unlock() failed before any recorder was made, mediaRecorder is null and the lock
            // step is skipped.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
                camera.lock();
            }
        }

    }

    /**
     * Public entry for recording; it reaches setRecording through initiateRecording.
     */
    public void startRecording() {
        Log.d(TAG_NAME, "Start Recording");
        initiateRecording();
    }

    public String getRecordedFilePath() {
        return filename;
    }

    String filename;

    /**
     * Only reports the error with a toast and a log of what; it neither stops the recorder nor
     * resets recorderon.
     */
    public void onError(MediaRecorder mr, int what, int extra) {
        Toast.makeText(mContext, "Recorder Error", Toast.LENGTH_SHORT).show();
        Log.d("Media Recorder Error", "what = " + what);

    }

    /**
     * Every info event, not just the two limit events, ends the recording through
     * stopRecordingWhenSaveClicked, which also releases the camera and writes the media store row.
     */
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Toast.makeText(mContext, "MEDIA RECORDER MAX DURATION REACHED",
                    Toast.LENGTH_SHORT).show();
            Log.d("Error", "MEDIA RECORDER MAX DURATION REACHED");

        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Toast.makeText(mContext, "MEDIA RECORDER MAX FILESIZE REACHED",
                    Toast.LENGTH_SHORT).show();
            Log.d("Error", "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");

        } else {
            Log.d("Error", "what = " + what);

        }
        stopRecordingWhenSaveClicked();

    }

}
