/*
 * Runs a draggable overlay of buttons (record, settings, album, close) drawn above other apps,
 * plus a large red countdown number. Intents drive it: SHOW re-adds the overlay after an activity
 * closes, STOP ends recording and re-adds it, and the COOLDOWN actions show, step and remove the
 * countdown. Button listeners only note which button was pressed and when. The overlay's own touch
 * listener handles dragging and treats a release within TIME_CLICK as a click, starting the
 * matching activity and hiding the overlay. The ScreenRecorder lives in RecorderApplication so
 * MainActivity and later intents reach the same one.
 */
package com.example.screenrecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import perekam.video.android.R;

public class FloatingViewService extends Service {
	public static final String NOTIFICATION = "com.example.screenrecorder";

	private WindowManager windowManager;
	private View floatingView;

	/**
	 * params places the button overlay and is changed while dragging; paramsCoolDown places the
	 * countdown text.
	 */
	private WindowManager.LayoutParams params, paramsCoolDown;

	private TextView mTextCoolDown;
	/**
	 * Countdown value shown; SHOW_COOLDOWN resets it to 3 and each NEXT_COOLDOWN lowers it by one,
	 * so 3, 2, 1.
	 */
	private int cooldown = 3;
	private ImageView btnCamera, btnSettings, btnAlbum, btnExit;

	private ScreenRecorder mScreenRecorder;

	/**
	 * Index of the last pressed button (0 record, 1 settings, 2 album); -1 until a button is
	 * touched.
	 */
	private int mAction = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents, null actions and PAUSE are ignored. STOP, SHARE and DELETE use the one
		// recorder that RecorderApplication holds, whichever service created it.
		mScreenRecorder = RecorderApplication.getApplication(this).getRecorder();
		if (intent != null && intent.getAction() != null
				&& !intent.getAction().equals("PAUSE")) {

			// The overlay was removed when recording began, so it is added back here.
			if (intent.getAction().equals("STOP")) {
				mScreenRecorder.stopRecoder();

				showFloatingView();
			} else if (intent.getAction().equals("SHOW")) {
				showFloatingView();
			} else if (intent.getAction().equals("SHARE")) {
				mScreenRecorder.shareVideo();
			} else if (intent.getAction().equals("DELETE")) {
				mScreenRecorder.deleteVideo();
			} else if (intent.getAction().equals("SHOW_COOLDOWN")) {
				cooldown = 3;
				mTextCoolDown.setText("" + cooldown);
				windowManager.addView(mTextCoolDown, paramsCoolDown);
			} else if (intent.getAction().equals("NEXT_COOLDOWN")) {
				cooldown--;
				mTextCoolDown.setText("" + cooldown);
			} else if (intent.getAction().equals("HIDE_COOLDOWN")) {
				windowManager.removeView(mTextCoolDown);
			}
		}

		// If the system restarts the service it may pass a null intent, which the check above
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (floatingView != null)
			windowManager.removeView(floatingView);

	}

	private void initView() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final int screen_height = getResources().getDisplayMetrics().heightPixels;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		floatingView = inflater.inflate(R.layout.floating_view, null);

		// TYPE_PHONE draws above other apps; FLAG_NOT_FOCUSABLE leaves keys and input to the app
		// beneath.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// Top-left gravity makes x and y plain offsets from the corner, which the drag math relies
		// on.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 100;

		btnCamera = (ImageView) floatingView.findViewById(R.id.btn_camera);
		btnSettings = (ImageView) floatingView.findViewById(R.id.btn_settings);
		btnAlbum = (ImageView) floatingView.findViewById(R.id.btn_album);
		btnExit = (ImageView) floatingView.findViewById(R.id.btn_close);

		// The numbers match the cases of the switch in the overlay's ACTION_UP branch.
		btnCamera.setOnTouchListener(new OnItemTouchListener(0));
		btnSettings.setOnTouchListener(new OnItemTouchListener(1));
		btnAlbum.setOnTouchListener(new OnItemTouchListener(2));

		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});

		setFloatingViewMove();

		mTextCoolDown = new TextView(this);
		mTextCoolDown.setText("3");
		mTextCoolDown.setTextSize(50);
		mTextCoolDown.setTextColor(Color.RED);
		mTextCoolDown.setTypeface(null, Typeface.BOLD);

		paramsCoolDown = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		paramsCoolDown.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// The countdown sits three fifths down the screen: a 1920-pixel-high screen gives y =
		// 1152.
		paramsCoolDown.y = screen_height * 3 / 5;

		// The overlay is shown at creation; showFloatingView adds it again, so it must be hidden
		// first.
		windowManager.addView(floatingView, params);
	}

	private void showFloatingView() {
		windowManager.addView(floatingView, params);
	}

	private void hideFloatingView() {
		windowManager.removeView(floatingView);
	}

	/**
	 * Time of the last button press; a release less than TIME_CLICK milliseconds later counts as a
	 * click rather than a drag.
	 */
	long onTouchTime = -1;
	long TIME_CLICK = 200; // ms

	private void setFloatingViewMove() {
		// The button listeners return false, so the touch also reaches this listener, which
		// handles both dragging and release.
		floatingView.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					Log.d("rec_debug", "start recorder "
							+ (System.currentTimeMillis() - onTouchTime));
					// A press at time t released at t + 150 ms counts as a click; a slower release
					// after dragging only moves the overlay.
					if ((System.currentTimeMillis() - onTouchTime < TIME_CLICK))// normal
																				// touch
																				// release
					{
						switch (mAction) {
						case 0: // Screen recoder
							// The recorder is made once and stored in the application, so
							// MainActivity and later STOP, SHARE and DELETE intents use this
							// instance.
							if (RecorderApplication
									.getApplication(FloatingViewService.this)
									.getRecorder() == null) {
								mScreenRecorder = new ScreenRecorder(
										FloatingViewService.this, windowManager);

								RecorderApplication
										.getApplication(FloatingViewService.this)
										.setRecorder(mScreenRecorder);
							}

							Intent intent = new Intent(FloatingViewService.this,
									MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							hideFloatingView();
							break;
						case 1: // View Settings
							intent = new Intent(FloatingViewService.this,
									PreferencesActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							hideFloatingView();
							break;
						case 2: // View Albums
							intent = new Intent(FloatingViewService.this,
									AlbumActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							hideFloatingView();
							break;
						}
					}

					// Clears the highlight each button got on ACTION_DOWN.
					btnCamera.setBackgroundDrawable(null);
					btnSettings.setBackgroundDrawable(null);
					btnAlbum.setBackgroundDrawable(null);
					btnExit.setBackgroundDrawable(null);
					break;
				case MotionEvent.ACTION_MOVE:
					// The overlay moves by the finger's travel: start (0, 100), touch from (50,
					// 300) to (80, 360) gives (30, 160).
					params.x = initialX
							+ (int) (event.getRawX() - initialTouchX);
					params.y = initialY
							+ (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(floatingView, params);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Records which button was touched and when, and highlights it; the overlay's listener acts on
	 * it at release.
	 */
	private class OnItemTouchListener implements View.OnTouchListener {
		private int action;

		public OnItemTouchListener(int i) {
			this.action = i;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mAction = action;
				v.setBackgroundResource(R.drawable.bg_item_selected);

				onTouchTime = System.currentTimeMillis();
				break;
			}

			return false;
		}

	}

}
