/*
 * Records the device screen to an MP4 file by mirroring the default display through a
 * MediaProjection into a VirtualDisplay that renders onto a MediaRecorder's input surface.
 * initRecorder must run first, because it reads the preferences, picks the output path and
 * prepares the recorder. initShareScreen then turns the permission result into a projection,
 * builds the display on the prepared surface and starts recording after a countdown shown by
 * FloatingViewService. stopRecoder tears down the recorder, display and projection, replaces the
 * ongoing notifications with a finished one and stores the path through DatabaseHelper, which
 * later share and delete actions reuse.
 */
package com.example.screenrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.github.lassana.recorder.Mp4ParserWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import perekam.video.android.R;

public class ScreenRecorder {

    public static final int EXTRA_PLAY = 0;
    public static final int EXTRA_PAUSE = 1;
    public static final int EXTRA_STOP = 2;

    public static final String NOTIFICATION_EXTRA = "Extra";
    /**
     * Maps a display rotation constant to an orientation hint in degrees, as passed to
     * setOrientationHint.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Distinct ids let each notification be posted, replaced or cancelled on its own; stopRecoder
     * cancels the running and control ones, while the done one stays until deleteVideo cancels it.
     */
    private static int NOTIFICATION_RUNNING=109;
    private static int NOTIFICATION_CONTROL=110;
    private static int NOTIFICATION_DONE=111;
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;
    private Context mContext;
    private WindowManager mWindowManager;
    private int mScreenDensity;
    /**
     * Both are set by getSaveVideoFolder during initRecorder and keep pointing at the latest
     * recording, which the done notification, shareVideo and deleteVideo all use; they are null
     * before the first initRecorder.
     */
    private String mTargetRecordFileName;
    private String mTargetRecordFilePath;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }
    public ScreenRecorder(Context context, WindowManager windowManager) {
        this.mContext = context;
        this.mWindowManager = windowManager;
        DisplayMetrics metrics = new DisplayMetrics();
        this.mWindowManager.getDefaultDisplay().getMetrics(metrics);
        this.mScreenDensity = metrics.densityDpi;
        // One MediaRecorder is reused across recordings; each stop is followed by reset, which
        // returns it to the idle state that initRecorder configures from.
        this.mMediaRecorder = new MediaRecorder();
        this.mProjectionManager = (MediaProjectionManager) this.mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public MediaProjection getMediaProjection() {
        return mMediaProjection;
    }

    public MediaProjectionManager getMediaProjectionManager(){
        return mProjectionManager;
    }

    //Share Screen

    public void initShareScreen(int resultCode, Intent data) {
        // Precondition: initRecorder has returned true, because the virtual display created below
        // draws onto the recorder's surface, which is only usable after prepare.
        mMediaProjectionCallback = new MediaProjectionCallback();
        mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
        // A null handler makes the callback run on the calling thread's looper; it fires only
        // while registered, and destroyMediaProjection unregisters it before stopping the
        // projection itself.
        mMediaProjection.registerCallback(mMediaProjectionCallback, null);
        mVirtualDisplay = createVirtualDisplay();
        // shows a three second countdown, then starts recording
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each startService call hands one action to FloatingViewService, and the
                    // sleeps space SHOW, two NEXT and HIDE one second apart on this background
                    // thread.
                    Intent intentCoolDown = new Intent(mContext,FloatingViewService.class);
                    intentCoolDown.setAction("SHOW_COOLDOWN");
                    mContext.startService(intentCoolDown);
                    Thread.sleep(1000);
                    intentCoolDown.setAction("NEXT_COOLDOWN");
                    mContext.startService(intentCoolDown);

                    Thread.sleep(1000);
                    intentCoolDown.setAction("NEXT_COOLDOWN");
                    mContext.startService(intentCoolDown);

                    Thread.sleep(1000);
                    intentCoolDown.setAction("HIDE_COOLDOWN");
                    mContext.startService(intentCoolDown);


                    // Recording starts on this worker thread only after HIDE_COOLDOWN has been
                    // sent; an interrupt during any sleep skips start and both notifications,
                    // leaving the recorder prepared but idle.
                    mMediaRecorder.start();
                    showRunningNotification();
                    showControlNotification();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Skips projection setup and the countdown, so it needs a live projection from an earlier
     * initShareScreen and a freshly prepared recorder; once stopRecoder has cleared the
     * projection, this call throws NullPointerException.
     */
    public void shareScreen() {
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
        showRunningNotification();
        showControlNotification();
    }

    private VirtualDisplay createVirtualDisplay() {

        // The display takes the same current screen metrics that initRecorder passes to
        // setVideoSize, so captured frames match the encoded size; AUTO_MIRROR copies the default
        // display's content onto the recorder surface.
        int screen_width = mContext.getResources().getDisplayMetrics().widthPixels;
        int screen_height = mContext.getResources().getDisplayMetrics().heightPixels;
        return mMediaProjection.createVirtualDisplay("MainActivity", screen_width, screen_height, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
    }

    //Init Recording
    public boolean initRecorder() {
        // Configures the recorder in the order MediaRecorder requires (sources, then profile and
        // output file, then size, frame rate and hint) and finishes with prepare.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int screen_width = mContext.getResources().getDisplayMetrics().widthPixels;
        int screen_height = mContext.getResources().getDisplayMetrics().heightPixels;
        // The default keeps the screen's aspect ratio at a 720-pixel width: on a 1080x1920
        // portrait screen, 1920*720/1080 = 1280 by integer division, giving "1280,720".
        String resolution = mSharedPreferences.getString("resolution", "" + (screen_height * 720) / screen_width + "," + 720);
        String[] elements = resolution.split(",");
        String frame_rate = mSharedPreferences.getString("framerate", "48");
        String bit_rate = mSharedPreferences.getString("bitrate", "0");
        String _orientation = mSharedPreferences.getString("orientation", "0");
        String time_lapse = mSharedPreferences.getString("timelapse", "1");
        Log.d("recdebug", "resolution: " + resolution);
        Log.d("recdebug", "frame_rate: " + frame_rate);
        Log.d("recdebug", "bit_rate: " + bit_rate);
        Log.d("recdebug", "_orientation: " + _orientation);
        Log.d("recdebug", "time_lapse: " + time_lapse);
        try {
            if (mSharedPreferences.getBoolean("audio", false)) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            mMediaRecorder.setOutputFile(getSaveVideoFolder());
            // Called after setProfile so the screen size and preferred frame rate replace the
            // profile's values; a non-numeric framerate preference throws NumberFormatException,
            // which the IOException handler does not catch.
            mMediaRecorder.setVideoSize(screen_width, screen_height);
            if (bit_rate.equals("0")) {
            }
            mMediaRecorder.setVideoFrameRate(Integer.parseInt(frame_rate));
            int rotation = 0;
            // Orientation preference "0" looks the hint up from the display's current rotation,
            // "1" fixes it at 0 degrees and any other value at 90.
            if (_orientation.equals("0")) {
                rotation = mWindowManager.getDefaultDisplay().getRotation();
                rotation = ORIENTATIONS.get(rotation + 90);
            } else if (_orientation.equals("1")) {
                rotation = 0;
            } else {
                rotation = 90;
            }
            mMediaRecorder.setOrientationHint(rotation);
            // prepare is the step that throws IOException, for example when the output file cannot
            // be opened, and it is what makes getSurface usable for createVirtualDisplay.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed prepare returns false, so nothing starts. The recorder is reset for the next
            // try, and the floating controls come back.
            mMediaRecorder.reset();
            Toast.makeText(mContext, "Recording failed", Toast.LENGTH_LONG).show();
            mContext.startService(new Intent(mContext, FloatingViewService.class).setAction("SHOW"));
            return false;
        }
        return true;
    }


    private String getSaveVideoFolder() {
        File mVideoFolder = new File(Environment.getExternalStorageDirectory() + "/ScreenRecorder");
        if (!mVideoFolder.exists()) {
            mVideoFolder.mkdirs();
        }
        // The name is the current time as yyyy-MM-dd-HH-mm-ss plus .mp4, so two recordings started
        // within the same second map to the same path.
        mTargetRecordFileName = Utils.convertDateToString(new Date()) + ".mp4";
        mTargetRecordFilePath = mVideoFolder.getAbsolutePath() + "/" + mTargetRecordFileName;
        return mTargetRecordFilePath;
    }

    private void stopScreenSharing() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            destroyMediaProjection();
        }
    }

    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            // Unregistering first keeps this deliberate stop from reaching
            // MediaProjectionCallback.onStop, which would call stop on a recorder that stopRecoder
            // has already reset.
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs when the projection ends outside stopRecoder; the field is cleared before
            // stopScreenSharing, so only the virtual display is released there and
            // destroyMediaProjection does nothing.
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaProjection = null;
            stopScreenSharing();
        }
    }

    //Notification
    private void showRunningNotification() {
        // Assigning flags replaces every flag the builder set with FLAG_NO_CLEAR, so clearing all
        // notifications does not remove this one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name));
        mBuilder.setContentText(mContext.getResources().getString(R.string.app_name) + " is running");
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_RUNNING, notification);
    }

    private void showControlNotification() {
        Intent intentPause = new Intent(mContext, FloatingViewService.class);
        intentPause.setAction("PAUSE");
        // Both service PendingIntents use request code 0 but differ in action, so the system keeps
        // them as separate PendingIntents rather than reusing one.
        PendingIntent pIntentPause=PendingIntent.getService(mContext, 0, intentPause, 0);
        Intent intentStop = new Intent(mContext, FloatingViewService.class);
        intentStop.setAction("STOP");
        PendingIntent pIntentStop = PendingIntent.getService(mContext, 0, intentStop, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setContentTitle("Recording controls");
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        // Ongoing together with FLAG_NO_CLEAR keeps the user from dismissing the controls while
        // recording runs.
        mBuilder.setOngoing(true);
        mBuilder.setWhen(0);
        mBuilder.addAction(R.drawable.ic_action_stop, "STOP", pIntentStop);
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_CONTROL, notification);
    }

    private void showDoneNotification() {
        // SHARE VIDEO
        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("video/*");
        intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mTargetRecordFilePath)));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // share action carries the newest file rather than one from an earlier recording.
        PendingIntent pIntentShare = PendingIntent.getActivity(mContext, 0, intentShare, PendingIntent.FLAG_UPDATE_CURRENT);

        // DELETE VIDEO INTENT
        Intent intentDelete = new Intent(mContext, FloatingViewService.class);
        intentDelete.setAction("DELETE");
        // Request code 0 with no flags reuses any existing matching PendingIntent, which is
        // harmless here because the intent carries no extras that could go stale.
        PendingIntent pIntentDelete = PendingIntent.getService(mContext, 0, intentDelete, 0);

// OPEN VIDEO
        Intent intenOpenVideo = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(mTargetRecordFilePath));
        intenOpenVideo.setDataAndType(uri, "video/mp4");
        PendingIntent pIntentOpenVideo = PendingIntent.getActivity(mContext, 0, intenOpenVideo, 0);

        // BUILD

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Recording finished")
                .setContentText("Touch to open " + mTargetRecordFileName)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pIntentOpenVideo)
                .addAction(R.drawable.ic_share_grey, "SHARE", pIntentShare)
                .addAction(R.drawable.ic_delete_grey, "DELETE", pIntentDelete);
        Notification notification = builder.build();
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_DONE, notification);
    }

    private void pause() {
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        appendToFile(mTargetRecordFileName, getTemporaryFileName());
    }

    private void resume() {
        mMediaRecorder.start();
    }

    //STOP
    public void stopRecoder() {
        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
        // example right after start, and then none of the teardown below runs.
        mMediaRecorder.stop();
        mMediaRecorder.reset();
        stopScreenSharing();
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_CONTROL);
        mNotificationManager.cancel(NOTIFICATION_RUNNING);
        // The done notification and the database entry both use mTargetRecordFilePath, the file
        // this recording has just finished writing.
        showDoneNotification();
        DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
        mDatabaseHelper.addVideo(mTargetRecordFilePath);
    }

    public void shareVideo() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mTargetRecordFilePath)));
        // FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an Activity, and starting
        // an activity from a non-activity context without it throws.
        mContext.startActivity(Intent.createChooser(share, "Share Video").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void deleteVideo() {
        // Acts only on the latest recording held in mTargetRecordFilePath; before any initRecorder
        // that field is null and new File throws NullPointerException.
        DatabaseHelper mDatabaseHelper = new DatabaseHelper(mContext);
        mDatabaseHelper.delete(mTargetRecordFilePath);
        File file = new File(mTargetRecordFilePath);
        file.delete();
        Toast.makeText(mContext, "Video deleted", Toast.LENGTH_LONG).show();
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_DONE);
    }

    private String getTemporaryFileName() {
        // getExternalCacheDir can return null when shared storage is unavailable; the fixed name
        // means every call returns the same path.
        return mContext.getExternalCacheDir().getAbsolutePath() + File.separator + "tmprecord.mp4";
    }

    private void appendToFile(@NonNull String targetFileName, @NonNull String newFileName) {
        Mp4ParserWrapper.append(targetFileName, newFileName);
    }

}
