/*
 * Tests the recording flow from the camera tap to the finished video. setUp registers a back
 * camera with a 1080p profile, takes the shadow of the notification manager and launches the app.
 * record() taps record, takes the consent intent from Device.outside and answers it, either by
 * refusing or by granting with an in-process projection binder. It then delivers repeatedly,
 * gathering the overlay texts, until the recording controls notification appears or the floating
 * controls return. mediaRecorder() reads the recorder's shadow, and stop() fires the STOP action
 * and returns the newest database row.
 */
package com.example.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import perekam.video.android.R;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/**
	 * These are the notification ids that the assertions read: the running notice, the controls
	 * with STOP, and the finished notice with SHARE and DELETE.
	 */
	private static final int RUNNING = 109, CONTROL = 110, DONE = 111;

	private final Device device = new Device();
	private ShadowNotificationManager notifications;
	/** The system's side of the granted projection. */
	private IMediaProjectionCallback projectionCallback;
	/**
	 * This is set by the fake projection's stop(), which shows that the app ended the projection.
	 */
	private boolean projectionStopped;

	@Before
	public void setUp() {
		// The device: a back camera with a high-quality profile.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// The profile fields are MPEG-4 container, H.264 video at 8000000 bit/s, 30 fps,
		// 1920x1080, and AAC audio at 128000 bit/s, 48000 Hz, 2 channels.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH,
						MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000,
						30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 128000, 48000, 2));
		notifications = shadowOf((NotificationManager) device.app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		device.launch();
	}

	/** The record tap and the consent screen's answer; returns the countdown shown. */
	private List<String> record(boolean granted) throws Exception {
		device.tap(R.id.btn_camera);
		assertNull(device.controls());
		// The consent request is the last intent kept outside; removing it keeps it out of later
		// outside() lookups.
		Intent consent = device.outside.remove(device.outside.size() - 1);
		Activity main = device.activity(MainActivity.class);
		if (!granted) {
			// Refusal comes back as RESULT_CANCELED with no data.
			shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
			device.deliver();
			return null;
		}
		Binder token = new Binder();
		// attachInterface makes queryLocalInterface return this object, so the projection is used
		// in-process without IPC; the descriptor string must be the interface's own.
		token.attachInterface(new IMediaProjection.Default() {
			public boolean isValid() {
				return true;
			}

			public boolean canProjectVideo() {
				return true;
			}

			public void start(IMediaProjectionCallback callback) {
				// The callback is kept so the test can end the projection as the system would.
				projectionCallback = callback;
			}

			public void stop() {
				projectionStopped = true;
			}
		}, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		// EXTRA_MEDIA_PROJECTION carries the binder from which MediaProjectionManager builds the
		// projection.
		extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
		shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(extras));

		// The countdown thread starts the service once a second with one Intent that it changes.
		List<String> countdown = new ArrayList<>();
		// The loop polls at most 400 times with 25 ms between tries, about 10 s. It stops once the
		// control notification shows that recording started, or once the controls are back after a
		// failure.
		for (int i = 0; i < 400 && notifications.getNotification(CONTROL) == null
				&& device.controls() == null; i++) {
			device.deliver();
			for (View view : device.windows()) {
				// Each text in an overlay window is recorded once, in the order first seen, so the
				// result holds each countdown step once.
				String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
				if (shown != null && !countdown.contains(shown)) {
					countdown.add(shown);
				}
			}
			Thread.sleep(25);
		}
		// A final delivery handles intents started during the last tick.
		device.deliver();
		return countdown;
	}

	private ShadowMediaRecorder mediaRecorder() {
		ScreenRecorder recorder = RecorderApplication.getApplication(device.app).getRecorder();
		// This reflects on the private field mMediaRecorder, so renaming that field breaks the
		// test.
		return Shadow.extract(ReflectionHelpers.getField(recorder, "mMediaRecorder"));
	}

	private String stop() throws Exception {
		// actions[0] is STOP; sending it queues an intent, and deliver() hands it to the service.
		notifications.getNotification(CONTROL).actions[0].actionIntent.send();
		device.deliver();
		// The newest row, at index 0, is the recording just finished.
		return new DatabaseHelper(device.app).getVideo().get(0);
	}

	@Test
	public void grantedRecordingCountsDownAndRecordsWithTheSettings() throws Exception {
		// Preferences are stored as strings, and commit() writes them before recording starts.
		PreferenceManager.getDefaultSharedPreferences(device.app).edit()
				.putString("framerate", "30").putString("orientation", "2").commit();

		List<String> countdown = record(true);

		// After 3, 2, 1 no text overlay remains.
		assertEquals(List.of("3", "2", "1"), countdown);
		for (View view : device.windows()) {
			assertFalse(view instanceof TextView);
		}
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mediaRecorder().getState());
		assertEquals(30, mediaRecorder().getVideoFrameRate());
		String output = mediaRecorder().getOutputPath();
		assertTrue(output, output.matches(Environment.getExternalStorageDirectory()
				+ "/ScreenRecorder/\\d{4}(-\\d\\d){5}\\.mp4"));
		assertEquals("Screen Recorder is running", notifications.getNotification(RUNNING).extras
				.getString(Notification.EXTRA_TEXT));
		Notification control = notifications.getNotification(CONTROL);
		assertEquals("Recording controls", control.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("STOP", control.actions[0].title);
	}

	/** A recorder that can't write its output file; prepare throws the IOException it declares. */
	@Implements(MediaRecorder.class)
	public static class UnwritableMediaRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// Through raise(), the checked IOException escapes a method that declares no throws
			// clause, as the real prepare() can throw it.
			UnwritableMediaRecorder.<RuntimeException>raise(new IOException("Permission denied"));
		}

		@SuppressWarnings("unchecked")
		private static <E extends Exception> void raise(Exception e) throws E {
			throw (E) e;
		}
	}

	@Test
	@Config(shadows = UnwritableMediaRecorder.class)
	public void recordingThatCannotStartToastsAndShowsTheControls() throws Exception {
		// A refused consent comes first, then a grant whose prepare() fails.
		record(false);

		assertEquals("Screen Cast Permission Denied", ShadowToast.getTextOfLatestToast());
		assertNotNull(device.controls());

		record(true);

		assertEquals("Recording failed", ShadowToast.getTextOfLatestToast());
		assertNotNull(device.controls());
		// After the failure no notification is left.
		assertEquals(0, notifications.size());
	}

	@Test
	public void stopFinishesTheRecording() throws Exception {
		record(true);

		String path = stop();

		assertEquals(mediaRecorder().getOutputPath(), path);
		// After stop the recorder is back in its initial state.
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, mediaRecorder().getState());
		assertTrue(projectionStopped);
		assertNull(notifications.getNotification(RUNNING));
		assertNull(notifications.getNotification(CONTROL));
		Notification done = notifications.getNotification(DONE);
		assertEquals("Recording finished", done.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("SHARE", done.actions[0].title);
		assertEquals("DELETE", done.actions[1].title);
		assertNotNull(device.controls());
	}

	@Test
	public void systemEndingTheProjectionStopsTheRecording() throws Exception {
		record(true);

		DisplayManager displays = (DisplayManager) device.app.getSystemService(Context.DISPLAY_SERVICE);
		// While recording there are two displays: the default one and the virtual display that
		// receives the projection.
		assertEquals(2, displays.getDisplays().length);

		// This simulates the system ending the projection.
		projectionCallback.onStop();
		ShadowLooper.idleMainLooper();

		assertEquals(ShadowMediaRecorder.STATE_INITIAL, mediaRecorder().getState());
		assertEquals(1, displays.getDisplays().length);
	}

	@Test
	public void deleteFromTheFinishedNotificationRemovesTheVideo() throws Exception {
		record(true);
		File video = new File(stop());
		// The shadow recorder writes no file, so one is created for DELETE to remove.
		video.createNewFile();
		// Closing first stops the service, so DELETE must work through a fresh start of it.
		device.controls().findViewById(R.id.btn_close).performClick();
		device.deliver();

		notifications.getNotification(DONE).actions[1].actionIntent.send();
		device.deliver();

		assertFalse(video.exists());
		assertTrue(new DatabaseHelper(device.app).getVideo().isEmpty());
		assertEquals("Video deleted", ShadowToast.getTextOfLatestToast());
		assertNull(notifications.getNotification(DONE));
	}

	@Test
	public void finishedVideoIsSharedAndOpened() throws Exception {
		record(true);
		stop();
		// A second recording makes the finished notification refer to the later video.
		record(true);
		Uri video = Uri.fromFile(new File(stop()));
		Notification done = notifications.getNotification(DONE);

		// The service is started with action SHARE and no extras, and deliver() hands this over
		// along with the two notification intents, in the order they were started.
		device.app.startService(new Intent(device.app, FloatingViewService.class).setAction("SHARE"));
		done.actions[0].actionIntent.send();
		done.contentIntent.send();
		device.deliver();

		Intent chooser = device.outside(Intent.ACTION_CHOOSER);
		assertEquals(video, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableExtra(Intent.EXTRA_STREAM));
		// A bare ACTION_SEND outside the chooser must also carry the latest video.
		assertEquals(video, device.outside(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));
		Intent open = device.outside(Intent.ACTION_VIEW);
		assertEquals(video, open.getData());
		assertEquals("video/mp4", open.getType());
	}
}
