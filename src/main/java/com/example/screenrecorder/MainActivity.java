/*
 * Gets screen capture permission and starts recording with the shared ScreenRecorder, then closes
 * at once. onCreate calls shareScreen. That asks the system for permission only when the recorder
 * has no MediaProjection yet; otherwise it starts sharing directly. The permission answer arrives
 * in onActivityResult. A denial or an unknown request restores the floating view with SHOW, while
 * a grant sets up the projection from the returned data.
 */
package com.example.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class MainActivity extends Activity {
	private static final String TAG = "rec_debug";

	private static final int REQUEST_CODE = 1000;

	private ScreenRecorder mScreenRecorder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The floating view's record button stores the recorder before starting this activity;
		// without it the calls below have nothing to act on.
		mScreenRecorder = RecorderApplication.getApplication(this)
				.getRecorder();

		// call for the projection manager
		shareScreen();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			Log.e(TAG, "Unknown request code: " + requestCode);

			Intent service = new Intent(this, FloatingViewService.class);
			service.setAction("SHOW");
			startService(service);

			finish();
			return;
		}
		// Without permission nothing is recorded, so the hidden overlay is brought back.
		if (resultCode != RESULT_OK) {
			Toast.makeText(this, "Screen Cast Permission Denied",
					Toast.LENGTH_SHORT).show();
			Intent service = new Intent(this, FloatingViewService.class);
			service.setAction("SHOW");
			startService(service);

			finish();
		} else {
			// Sharing starts only if initRecorder reports success; the activity finishes either
			// way.
			if (mScreenRecorder.initRecorder())
				mScreenRecorder.initShareScreen(resultCode, data);
			finish();
		}
	}

	private void shareScreen() {
		if (mScreenRecorder.getMediaProjection() == null) {
			startActivityForResult(mScreenRecorder.getMediaProjectionManager()
					.createScreenCaptureIntent(), REQUEST_CODE);
		} else {
			if (mScreenRecorder.initRecorder())
				mScreenRecorder.shareScreen();
			finish();
		}
	}
}
