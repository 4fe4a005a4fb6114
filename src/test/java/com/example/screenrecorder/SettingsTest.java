/*
 * Opens the settings from the floating controls and checks that the resolution list and its
 * default depend on the screen. Leaving the settings through the toolbar brings the controls back.
 */
package com.example.screenrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import perekam.video.android.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Device device = new Device();

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	@SuppressWarnings("deprecation")
	public void settingsOfferResolutionsFromTheScreenAndGoBackToTheControls() {
		device.launch();

		device.tap(R.id.btn_settings);

		PreferencesActivity settings = device.activity(PreferencesActivity.class);
		assertNull(device.controls());
		ListPreference resolution = (ListPreference) settings.findPreference("resolution");
		assertArrayEquals(new CharSequence[] { "2560x1440", "1920x1080", "1280x720", "853x480",
				"640x360", "426x240" }, resolution.getEntries());
		// Values are width and height joined by a comma, while entries use an "x".
		assertEquals("1280,720", resolution.getValue());
		Toolbar toolbar = Device.find(settings.getWindow().getDecorView(), Toolbar.class);

		// The first ImageButton in the toolbar is its navigation button.
		Device.find(toolbar, ImageButton.class).performClick();
		device.deliver();

		assertNotNull(device.controls());
	}
}
