/*
 * Drives the touch overlay through a real MainActivity on a landscape xhdpi screen, with a shadow
 * replacing TouchControls' three native calls. Most tests create the game file and then start the
 * activity, so the view has laid-out pixel sizes. They then dispatch hand-built MotionEvents and
 * inspect both the states sent to native code and the circles a ShadowCanvas recorded. Button
 * centres are fractions of the view and radii are in dp, so the helpers scale them by w, h and dp.
 */
package io.github.valnotra.goldeneye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

/** The gamepad's jobs, run through MainActivity's own TouchControls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TouchControlsTest.Native.class, qualifiers = "w640dp-h360dp-land-xhdpi")
public class TouchControlsTest {
	/** Stands in for the game's native library: records what is sent, reports the menu. */
	@Implements(TouchControls.class)
	public static class Native extends ShadowView {
		/**
		 * Each nativeState call appends its seven arguments, with the button mask first; the list
		 * is static, so reset() empties it before every test.
		 */
		static final List<float[]> sent = new ArrayList<>();
		static boolean menu;
		static int offs;
		@Implementation protected static void nativeState(int b, float lx, float ly, float rx, float ry, float lt, float rt) {
			sent.add(new float[] { b, lx, ly, rx, ry, lt, rt });
		}
		@Implementation protected static boolean nativeMenuOpen() { return menu; }
		@Implementation protected static void nativeOff() { offs++; }
	}

	static final int HELD = 0x66FFFFFF, IDLE = 0x30000000;
	// Button centres as fractions of the view, radii in dp.
	static final float[] FIRE_R = { .885f, .68f }, FIRE_L = { .065f, .40f }, AIM = { .945f, .33f },
		RELOAD = { .79f, .87f }, CROUCH = { .955f, .89f }, PAUSE = { .535f, .075f }, GEAR = { .605f, .075f },
		PREV = { .415f, .9f, 19 }, NEXT = { .485f, .9f, 24 };

	Context ctx;
	TouchControls tc;
	float w, h, dp;

	@Before public void reset() {
		Native.sent.clear();
		Native.menu = false;
		Native.offs = 0;
		ctx = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() lays the view out, so w and h are only meaningful after this call.
	 */
	void start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tc = a.controls;
		w = tc.getWidth();
		h = tc.getHeight();
		dp = ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * Creates the file the overlay waits for; the assertion fails if that file already exists.
	 */
	void game() throws Exception {
		File f = new File(ctx.getExternalFilesDir(null), "game/sys/main.dol");
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
	}

	static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/** One event with pointers 0..n-1 at the given x, y pairs; true if the view took it. */
	boolean ev(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties(); pp[i].id = i;
			pc[i] = new PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
		}
		return tc.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
			InputDevice.SOURCE_TOUCHSCREEN, 0));
	}
	boolean down(float[] b) { return ev(MotionEvent.ACTION_DOWN, b[0] * w, b[1] * h); }
	void move(float[] b) { ev(MotionEvent.ACTION_MOVE, b[0] * w, b[1] * h); }

	ShadowCanvas draw() {
		Canvas c = new Canvas();
		tc.draw(c);
		return shadowOf(c);
	}
	/** Colour of the first circle drawn centred at (x, y) with radius r, or 0. */
	static int circle(ShadowCanvas c, float x, float y, float r) {
		for (int i = 0; i < c.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent e = c.getDrawnCircle(i);
			// The half-pixel tolerance absorbs rounding in the scaled centres and radii; a result
			// of 0 means no match, since neither HELD nor IDLE is 0.
			if (Math.abs(e.centerX - x) < .5f && Math.abs(e.centerY - y) < .5f && Math.abs(e.radius - r) < .5f)
				return e.paint.getColor();
		}
		return 0;
	}
	int button(ShadowCanvas c, float[] b, float r) { return circle(c, b[0] * w, b[1] * h, r * dp); }
	/** Shown: RELOAD drawn idle and a touch taken; hidden: nothing drawn, no touch taken. */
	void shown(boolean on) {
		if (on) assertEquals(IDLE, button(draw(), RELOAD, 24));
		else assertEquals(0, draw().getCirclePaintHistoryCount());
		// CROUCH is a button, so a shown overlay must consume this down, while a hidden one lets
		// it pass.
		assertEquals(on, down(CROUCH));
	}
	float[] last() { return Native.sent.get(Native.sent.size() - 1); }

	@Test public void gameFileGate() throws Exception {
		start();
		// Without the game file the overlay stays hidden; once the file exists, a second of
		// polling is enough to show it.
		shown(false);
		game();
		idle(1000);
		shown(true);
	}

	@Test public void physicalPadHidesControlsAndDropsInput() throws Exception {
		game();
		start();
		down(RELOAD);
		InputManager im = ctx.getSystemService(InputManager.class);
		shadowOf(im).addInputDevice(pad(5, InputDevice.SOURCE_GAMEPAD));
		// The listener call follows the shadow's device add; the overlay must call nativeOff
		// exactly once and then hide.
		tc.onInputDeviceAdded(5);
		assertEquals(1, Native.offs);
		shown(false);
		shadowOf(im).removeInputDevice(5);
		tc.onInputDeviceRemoved(5);
		shown(true);
	}

	@Test public void gamepadRule() {
		assertFalse(TouchControls.isGamepad(null));
		// A negative id fails even with gamepad sources, and SOURCE_CLASS_JOYSTICK alone fails;
		// SOURCE_JOYSTICK, which adds its own bits to that class, passes.
		assertFalse(TouchControls.isGamepad(pad(-1, InputDevice.SOURCE_GAMEPAD)));
		assertFalse(TouchControls.isGamepad(pad(3, InputDevice.SOURCE_KEYBOARD)));
		assertFalse(TouchControls.isGamepad(pad(3, InputDevice.SOURCE_CLASS_JOYSTICK)));
		assertTrue(TouchControls.isGamepad(pad(3, InputDevice.SOURCE_JOYSTICK)));
	}
	static InputDevice pad(int id, int sources) { return new InputDevice.Builder().setId(id).setSources(sources).build(); }

	@Test public void buttonsHoldSlideAndRelease() throws Exception {
		game();
		start();
		assertTrue(down(RELOAD));
		// The first slot of a sent state is the button bitmask, with one bit per TouchControls
		// index.
		assertEquals(1 << TouchControls.RELOAD, (int) last()[0]);
		assertEquals(HELD, button(draw(), RELOAD, 24));
		move(CROUCH);
		assertEquals(1 << TouchControls.CROUCH, (int) last()[0]);
		ShadowCanvas c = draw();
		assertEquals(HELD, button(c, CROUCH, 24));
		assertEquals(IDLE, button(c, RELOAD, 24));
		ev(MotionEvent.ACTION_UP, CROUCH[0] * w, CROUCH[1] * h);
		assertEquals(0, (int) last()[0]);
		// Both fire buttons light with the right trigger.
		down(FIRE_R);
		c = draw();
		// FIRE_R (44 dp) and FIRE_L (30 dp) both mean the right trigger, so holding one draws both
		// as held.
		assertEquals(HELD, button(c, FIRE_R, 44));
		assertEquals(HELD, button(c, FIRE_L, 30));
		// A second finger on a stick; cancel drops both.
		ev(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
			FIRE_R[0] * w, FIRE_R[1] * h, .3f * w, .5f * h);
		// The second finger sits at 30 % of the width, left of the 42 % split, so it drives the
		// move stick; reading .5 for 30 dp ties this test to STICK_DP being 60 by the offset /
		// radius rule.
		ev(MotionEvent.ACTION_MOVE, FIRE_R[0] * w, FIRE_R[1] * h, .3f * w + 30 * dp, .5f * h);
		assertEquals(.5f, last()[1], 1e-4);
		ev(MotionEvent.ACTION_CANCEL, FIRE_R[0] * w, FIRE_R[1] * h, .3f * w + 30 * dp, .5f * h);
		assertArrayEquals(new float[7], last(), 0);
		// Where hit squares overlap, the earlier button wins.
		float prevRight = PREV[0] * w + PREV[2] * dp * 1.2f, nextLeft = NEXT[0] * w - NEXT[2] * dp * 1.2f;
		// Hit squares reach 1.2 radii from each centre; at a 1280 px width with dp 2, PREV ends
		// near 576.8 px and NEXT starts near 563.2 px, so a touch between them must choose PREV.
		assertTrue(nextLeft < prevRight);
		ev(MotionEvent.ACTION_DOWN, (prevRight + nextLeft) / 2, PREV[1] * h);
		assertEquals(1 << TouchControls.PREV_WEAPON, (int) last()[0]);
	}

	@Test public void sticksFloatUnderTheThumb() throws Exception {
		game();
		start();
		// A stick has no fixed spot: the first touch becomes its centre, and offsets are measured
		// in units of r.
		float r = TouchControls.STICK_DP * dp, x = .3f * w, y = .5f * h;
		ev(MotionEvent.ACTION_DOWN, x, y);
		ev(MotionEvent.ACTION_MOVE, x + .5f * r, y + .75f * r);
		// A move of .5 r across and .75 r down reads exactly .5 and .75, so a free stick has no
		// dead zone, and y grows downward.
		assertEquals(.5f, last()[1], 1e-4);
		assertEquals(.75f, last()[2], 1e-4);
		ev(MotionEvent.ACTION_MOVE, x + 3 * r, y);
		assertEquals(1, last()[1], 1e-4);
		assertEquals(0, last()[2], 1e-4);
		ShadowCanvas c = draw();
		assertEquals(IDLE, circle(c, x, y, r));
		// The base is drawn at the touch point, and the .42 r knob stops at the rim; the move
		// stick's home ring is gone until the lift, while the look stick's stays.
		assertEquals(HELD, circle(c, x + r, y, .42f * r));
		assertEquals(0, circle(c, TouchControls.MOVE_X * w, TouchControls.MOVE_Y * h, r));
		assertEquals(IDLE, circle(c, TouchControls.LOOK_X * w, TouchControls.LOOK_Y * h, r));
		ev(MotionEvent.ACTION_UP, x + 3 * r, y);
		assertEquals(IDLE, circle(draw(), TouchControls.MOVE_X * w, TouchControls.MOVE_Y * h, r));
		// Right of 42 % of the width: the look stick.
		x = .44f * w;
		// At 44 % of the width the touch goes to the look stick, so its values land in the rx and
		// ry slots.
		ev(MotionEvent.ACTION_DOWN, x, y);
		ev(MotionEvent.ACTION_MOVE, x - .5f * r, y);
		assertArrayEquals(new float[] { 0, 0, 0, -.5f, 0, 0, 0 }, last(), 1e-4f);
	}

	@Test public void triggersFireAimsAndAimHolds() throws Exception {
		game();
		start();
		float r = TouchControls.STICK_DP * dp;
		down(FIRE_R);
		ev(MotionEvent.ACTION_MOVE, FIRE_R[0] * w - .575f * r, FIRE_R[1] * h);
		// A .575 r drag left reads -.5, and a .1 r drag down reads 0, so the fire drag is not a
		// plain offset / r like the free sticks; the trigger stays at 1 throughout.
		assertArrayEquals(new float[] { 0, 0, 0, -.5f, 0, 0, 1 }, last(), 1e-4f);
		ev(MotionEvent.ACTION_MOVE, FIRE_R[0] * w, FIRE_R[1] * h + .1f * r);
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 1 }, last(), 1e-4f);
		ev(MotionEvent.ACTION_UP, 0, 0);
		down(AIM);
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 1, 0 }, last(), 0);
		assertEquals(HELD, button(draw(), AIM, 32));
		// Slid onto fire, the drag starts where the finger came on.
		move(FIRE_R);
		// Look stays 0 after the slide because the drag's origin is where the finger entered fire;
		// the left trigger drops to 0.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 1 }, last(), 1e-4f);
	}

	@Test public void menuButtonTapsF1() throws Exception {
		game();
		start();
		ShadowLog.clear();
		// GEAR consumes the touch but is never held; instead it sends a key through SDLActivity at
		// once.
		assertTrue(down(GEAR));
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("SDL");
		assertEquals(2, log.size());
		assertEquals("key down 131", log.get(0).msg);
		assertEquals("key up 131", log.get(1).msg);
		assertEquals(IDLE, button(draw(), GEAR, 19));
		ev(MotionEvent.ACTION_UP, GEAR[0] * w, GEAR[1] * h);
		assertTrue(Native.sent.isEmpty());
		// A slide never lands on it.
		down(PAUSE);
		move(GEAR);
		// A finger held on PAUSE keeps START when it slides over GEAR, and no further key is
		// logged.
		assertEquals(1 << TouchControls.START, (int) last()[0]);
		assertEquals(2, ShadowLog.getLogsForTag("SDL").size());
	}

	@Test public void gameMenuHidesAndReleases() throws Exception {
		game();
		start();
		down(RELOAD);
		int n = Native.sent.size();
		Native.menu = true;
		idle(1000);
		// Exactly one extra state arrives, and it is all zeros, so the held RELOAD is released
		// before the overlay hides.
		assertEquals(n + 1, Native.sent.size());
		assertArrayEquals(new float[7], last(), 0);
		shown(false);
		Native.menu = false;
		// A quarter second of polling is enough to bring the controls back once the menu closes.
		idle(250);
		shown(true);
	}

	@Test public void sendsOnlyChanges() throws Exception {
		game();
		start();
		down(RELOAD);
		assertEquals(1, Native.sent.size());
		// A point 10 dp from the centre stays inside RELOAD, so the state is unchanged and nothing
		// new is sent.
		ev(MotionEvent.ACTION_MOVE, RELOAD[0] * w + 10 * dp, RELOAD[1] * h);
		assertEquals(1, Native.sent.size());
		ev(MotionEvent.ACTION_UP, RELOAD[0] * w + 10 * dp, RELOAD[1] * h);
		assertEquals(2, Native.sent.size());
	}

	@Test public void readOptionFindsFirstExactKey() throws Exception {
		assertEquals("", TouchControls.readOption(ctx, "scale"));
		try (FileWriter f = new FileWriter(new File(ctx.getExternalFilesDir(null), "graphics.txt"))) {
			f.write("scaleMode=x\nscale= 2 \nscale=3\n");
		}
		// The key must match exactly, so scaleMode is skipped; the padded value is trimmed, and
		// the earlier of the two scale lines wins.
		assertEquals("2", TouchControls.readOption(ctx, "scale"));
		assertEquals("", TouchControls.readOption(ctx, "width"));
	}
}
