/*
 * Resolves the package's launcher intent, checks that it names MainActivity, and builds that class
 * through Robolectric's full lifecycle. Once set up, the activity must have no action bar, and the
 * overlay must match the decor view's size and be registered as an input-device listener. After
 * pause, stop and destroy, the overlay must be unregistered and leave nothing queued on the main
 * looper.
 */
package io.github.valnotra.goldeneye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the launcher does; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test public void launcherStartsControlsOverTheWindowAndReleasesThem() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		@SuppressWarnings("unchecked") Class<? extends Activity> c =
			(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start, resume and a layout pass, so the size checks below compare
		// real measured pixels.
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, launch).setup();
		TouchControls tc = ((MainActivity) ac.get()).controls;
		View root = ac.get().getWindow().getDecorView();
		assertNull(ac.get().getActionBar());
		assertTrue(tc.getWidth() > 0 && tc.getHeight() > 0);
		assertEquals(root.getWidth(), tc.getWidth());
		assertEquals(root.getHeight(), tc.getHeight());
		assertTrue(listening(tc));
		ac.pause().stop().destroy();
		assertFalse(listening(tc));
		// Its polls stop with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a second of idling, the test reads a zero next-task time as an empty main-looper
		// queue, meaning no poll rescheduled itself.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	// Whether the system's input device listeners still hold the view.
	static boolean listening(Object l) {
		// Reads private framework fields by reflection and matches listeners by identity, so this
		// check depends on those exact field names.
		List<?> ls = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
		for (Object d : ls) if (ReflectionHelpers.getField(d, "mListener") == l) return true;
		return false;
	}
}
