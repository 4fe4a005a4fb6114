/*
 * Settings screen built from R.xml.preferences, with a toolbar inserted above the list. It fills
 * the "resolution" choices from the screen's aspect ratio. setResolutionData offers six fixed
 * widths and works out each matching height. The stored value is written as "height,width". Going
 * back sends SHOW so the floating controls reappear.
 */
package com.example.screenrecorder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import perekam.video.android.R;

public class PreferencesActivity extends PreferenceActivity {

	private ListPreference listResolution;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** GET THE ROOT FRAME THAT HOLD WHOLE THE PREFERENCES INFO **/
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
				.getParent().getParent().getParent();

		// инфлейтим хедер в руте
		Toolbar mToolbar = (Toolbar) LayoutInflater.from(this).inflate(
				R.layout.settings_toolbar, root, false);

		// Index 0 places the toolbar above the preference list inside the same root.
		root.addView(mToolbar, 0);

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Preferences are loaded before findPreference, which would otherwise find nothing.
		addPreferencesFromResource(R.xml.preferences);

		listResolution = (ListPreference) findPreference("resolution");

		setResolutionData();

		getListView().setBackgroundColor(Color.parseColor("#303030"));
	}

	/**
	 * Keeps the screen's aspect ratio for each width, with integer division: on 1080 by 1920,
	 * width 720 gives 720 * 1920 / 1080 = 1280, label "1280x720", value "1280,720".
	 */
	private void setResolutionData() {
		int screen_width = getResources().getDisplayMetrics().widthPixels;
		int screen_height = getResources().getDisplayMetrics().heightPixels;

		int[] list_width = { 1440, 1080, 720, 480, 360, 240 };
		CharSequence[] entries = new CharSequence[list_width.length];
		CharSequence[] entryValues = new CharSequence[list_width.length];
		for (int i = 0; i < list_width.length; i++) {
			int h = (list_width[i] * screen_height) / screen_width;
			entries[i] = h + "x" + list_width[i];
			entryValues[i] = h + "," + list_width[i];
		}
		listResolution.setEntries(entries);
		listResolution.setEntryValues(entryValues);
		if (listResolution.getValue() == null) {
			// Index 2 is the 720-wide entry, chosen only when no value has been saved.
			listResolution.setValueIndex(2);
		}
	}

	/**
	 * Brings the floating controls back after leaving settings.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = new Intent(this, FloatingViewService.class);
		intent.setAction("SHOW");
		startService(intent);
	}
}
