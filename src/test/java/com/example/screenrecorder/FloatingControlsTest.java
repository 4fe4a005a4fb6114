/*
 * Checks the floating controls that the service shows: after launch there is a TYPE_PHONE window
 * at (0, 100) holding the camera, settings, album and close buttons. Dragging moves the window,
 * and the close button stops the service.
 */
package com.example.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import perekam.video.android.R;

@RunWith(RobolectricTestRunner.class)
public class FloatingControlsTest {
	private final Device device = new Device();

	@Test
	public void launchShowsTheFloatingControls() {
		device.launch();

		ViewGroup controls = device.controls();
		assertNotNull(device.service);
		assertNotNull(controls);
		// These four buttons must all be present in the controls.
		for (int id : new int[] { R.id.btn_camera, R.id.btn_settings, R.id.btn_album, R.id.btn_close }) {
			assertNotNull(controls.findViewById(id));
		}
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) controls.getLayoutParams();
		assertEquals(0, params.x);
		// The window starts at x 0, y 100.
		assertEquals(100, params.y);
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
	}

	@Test
	public void dragMovesTheControlsByTheFingersTravelAndRunsNoAction() throws Exception {
		device.launch();
		ViewGroup controls = device.controls();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) controls.getLayoutParams();
		View settings = controls.findViewById(R.id.btn_settings);
		// The press starts one pixel inside the settings button, so a drag that counted as a tap
		// would open the settings.
		float x = settings.getLeft() + 1, y = settings.getTop() + 1;

		controls.dispatchTouchEvent(Device.event(MotionEvent.ACTION_DOWN, x, y));
		// The finger travels 20 across and 40 down, so the window must move from (0, 100) to (20,
		// 140).
		controls.dispatchTouchEvent(Device.event(MotionEvent.ACTION_MOVE, x + 20, y + 40));
		// The pause makes the press last 300 ms, unlike tap(), which lifts at once.
		Thread.sleep(300);
		controls.dispatchTouchEvent(Device.event(MotionEvent.ACTION_UP, x + 20, y + 40));
		device.deliver();

		assertEquals(20, params.x);
		assertEquals(140, params.y);
		// The same window is moved rather than replaced.
		assertSame(controls, device.controls());
		// No PreferencesActivity was started, so the press on settings ran no action.
		assertNull(device.activity(PreferencesActivity.class));
	}

	@Test
	public void closeStopsTheServiceAndRemovesTheControls() {
		device.launch();

		device.tap(R.id.btn_close);

		// deliver() destroyed the service after it stopped itself, which is why the field is null.
		assertNull(device.service);
		assertNull(device.controls());
	}
}
