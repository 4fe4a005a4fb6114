/*
 * Starts FloatingViewService to show the floating controls, then finishes at once, so this
 * activity never stays on screen.
 */
package com.example.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: shows the floating controls, then finishes.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, FloatingViewService.class));
		finish();
	}
}
