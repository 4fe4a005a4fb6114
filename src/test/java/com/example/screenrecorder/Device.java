/*
 * Plays Android's part between the app's components inside a Robolectric test. launch() resolves
 * the manifest's launcher activity and starts it. After that, deliver() must follow every action:
 * it idles the main looper, then drains the started-service and started-activity queues. Intents
 * for FloatingViewService go to a single ServiceController, intents for other app classes create
 * activities, and intents whose class is missing or unnamed are kept in outside for the test to
 * inspect. windows() and controls() read the views held by the shadow window manager.
 */
package com.example.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The test's stand-in for what Android does between the app's components: it launches the app
 * from the manifest's launcher intent, hands each intent that the code passes to startService or
 * startActivity to the component it names, and keeps the rest (chooser, viewer, consent screen).
 */
class Device {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Intents are kept in the order they were started; outside(String) searches from the end.
	 */
	final List<Intent> outside = new ArrayList<>();
	/**
	 * Activity controllers are kept in start order and are never finished or destroyed here.
	 */
	final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * A single controller is created on the first start and reused afterwards, so later starts
	 * reach the same instance through onStartCommand. It is null before the first start and after
	 * the service stops itself.
	 */
	ServiceController<FloatingViewService> service;

	void launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		// The launcher activity starts the service; deliver() then creates it and shows the
		// controls.
		start(main.setClassName(app, launcher.activityInfo.name));
		deliver();
	}

	/** Delivers what the code started until nothing is left to deliver. */
	void deliver() {
		// Idling first lets posted work run and queue the intents it starts.
		ShadowLooper.idleMainLooper();
		// Starting one component can queue more intents, so the loop runs until both queues are
		// empty.
		for (Intent i; (i = next()) != null;) {
			start(i);
		}
		// stopSelf only marks the shadow, so destroying the service here runs onDestroy; tests
		// then see service as null.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
	}

	private Intent next() {
		Intent i = shadowOf(app).getNextStartedService();
		// Services are taken before activities.
		return i != null ? i : shadowOf(app).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		Class<?> type;
		try {
			// An implicit intent has no component, which raises the NullPointerException; a
			// component in another app raises ClassNotFoundException. Either way the intent is
			// kept as outside.
			type = Class.forName(intent.getComponent().getClassName());
		} catch (NullPointerException | ClassNotFoundException e) {
			outside.add(intent);
			return;
		}
		if (type == FloatingViewService.class) {
			if (service == null) {
				service = Robolectric.buildService(FloatingViewService.class).create();
			}
			// The copy fixes the contents delivered now, because one Intent can be changed and
			// started again later.
			service.withIntent(new Intent(intent)).startCommand(0, 0);
		} else {
			// setup() runs the activity through create, start and resume.
			activities.add(Robolectric.buildActivity((Class<Activity>) type, intent).setup());
		}
	}

	/** The last intent for outside the app with the given action. */
	Intent outside(String action) {
		for (int i = outside.size() - 1; i >= 0; i--) {
			if (action.equals(outside.get(i).getAction())) {
				return outside.get(i);
			}
		}
		throw new AssertionError("not started: " + action);
	}

	<T extends Activity> T activity(Class<T> type) {
		// This returns the most recently started instance of the type, or null if there is none.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (type.isInstance(activities.get(i).get())) {
				return type.cast(activities.get(i).get());
			}
		}
		return null;
	}

	/** The views that the window manager holds over other apps. */
	List<View> windows() {
		WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
	}

	/** The floating controls, or null when they are not shown. */
	ViewGroup controls() {
		for (View view : windows()) {
			// Only the controls window holds btn_camera; the countdown text views do not.
			if (view.findViewById(perekam.video.android.R.id.btn_camera) != null) {
				return (ViewGroup) view;
			}
		}
		return null;
	}

	/** A finger pressed on one of the floating buttons and lifted at once. */
	void tap(int buttonId) {
		ViewGroup controls = controls();
		View button = controls.findViewById(buttonId);
		// getLeft and getTop are offsets inside the button's parent, and they are used here as
		// coordinates in the controls.
		float x = button.getLeft() + button.getWidth() / 2f, y = button.getTop() + button.getHeight() / 2f;
		controls.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		// DOWN and UP arrive at the same point with no pause, unlike the drag test.
		controls.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
		deliver();
	}

	/** The first view of the given type in a tree, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The search is depth-first, and a view is checked before its children, so the first match
		// in tree order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static MotionEvent event(int action, float x, float y) {
		// Down time and event time are both 0, and the meta state is 0.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}
}
