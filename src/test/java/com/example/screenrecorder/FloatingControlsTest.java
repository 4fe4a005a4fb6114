package com.example.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
		for (int id : new int[] { R.id.btn_camera, R.id.btn_settings, R.id.btn_album, R.id.btn_close }) {
			assertNotNull(controls.findViewById(id));
		}
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) controls.getLayoutParams();
		assertEquals(0, params.x);
		assertEquals(100, params.y);
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
	}
}
