package io.github.valnotra.goldeneye;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.libsdl.app.SDLActivity;

/**
 * On-screen gamepad: two floating sticks that start under the thumb on the
 * left/right side, plus tap buttons. Icons are vector glyphs so they are crisp
 * at any density. Active only when the game files are present and no physical
 * pad is connected; the state is handed to native code via nativeState().
 */
public class TouchControls extends View implements InputManager.InputDeviceListener {
	// Button bits sent to nativeState(); several game actions share a bit.
	static final int SOUTH = 0;
	static final int EAST = 1;
	static final int WEST = 2;
	static final int NORTH = 3;
	static final int BACK = 4;
	static final int START = 6;
	static final int PAUSE = 6;
	static final int SPRINT = 7;
	static final int CROUCH = 1;
	static final int RELOAD = 2;
	static final int NIGHT_VISION = 4;
	static final int MELEE = 9;
	static final int THROW = 10;
	static final int CYCLE_GRENADE = 3;
	static final int PREV_WEAPON = 13;
	static final int NEXT_WEAPON = 14;
	static final int FIRING_MODE = 11;
	static final int PHONE = 12;
	static final int ACTION = 0;
	static final int LS = 7;
	static final int RS = 8;
	static final int LB = 9;
	static final int RB = 10;
	static final int UP = 11;
	static final int DOWN = 12;
	static final int LEFT = 13;
	static final int RIGHT = 14;
	// Analog triggers, handled apart from the button bits.
	static final int TRIG_L = 100;
	static final int TRIG_R = 101;

	// Stick radius in dp.
	static final float STICK_DP = 60f;
	// Resting stick positions as fractions of the view.
	static final float MOVE_X = .15f, MOVE_Y = .70f, LOOK_X = .60f, LOOK_Y = .70f;
	// Fire holds the right trigger, aim the left one.
	static final int FIRE = TRIG_R, AIM = TRIG_L;
	/**
	 * Example: a fire drag of .575 radii gives (.575 - .15) / .85 = .5, so the look vector has
	 * length .5. Full deflection comes at one radius.
	 */
	static final float FIRE_DEAD = .15f; // drag dead zone of the fire button, in stick radii
	static final int P_BUTTON = 1, P_MOVE = 2, P_LOOK = 3;
	/**
	 * Never shifted into the bitmask. A tap is handled on touch-down, and slides never land on it.
	 */
	static final int MENU = 200; // menu button; not a joypad bit

	// Game executable; controls show only once it exists.
	private final File gameFile;
	private boolean haveGame;
	// Set while the native menu is open; the controls hide and release then.
	private boolean menuOpen;

	enum Icon { BULLET, CROSSHAIR, KNIFE, GRENADE, CYCLE, RELOAD, CROUCH,
		HAND, RUN, SWAP, BACK_ARROW, MODE, PHONE, EYE, PAUSE, GEAR }

	/** Buttons are fractions of the view so they track its size. */
	static final class Btn {
		final Icon icon;
		final int id;
		final float fx, fy, r;       // position fraction, radius in dp
		float cx, cy, rad;           // pixels (set in onSizeChanged)
		RectF hit = new RectF();
		Btn(Icon i, int id, float fx, float fy, float r) {
			icon = i; this.id = id; this.fx = fx; this.fy = fy; this.r = r;
		}
	}

	private final Btn[] btns = {
		// Right thumb cluster.
		new Btn(Icon.BULLET, FIRE, .885f, .68f, 44),
		new Btn(Icon.CROSSHAIR, AIM, .945f, .33f, 32),
		new Btn(Icon.HAND, SOUTH, .835f, .27f, 23),
		new Btn(Icon.KNIFE, MELEE, .775f, .45f, 23),
		new Btn(Icon.GRENADE, THROW, .745f, .66f, 23),
		new Btn(Icon.CYCLE, CYCLE_GRENADE, .7f, .5f, 16),
		// Lower right edge.
		new Btn(Icon.RELOAD, RELOAD, .79f, .87f, 24),
		new Btn(Icon.CROUCH, CROUCH, .955f, .89f, 24),
		// Left side: second fire button and sprint.
		new Btn(Icon.BULLET, FIRE, .065f, .40f, 30),
		new Btn(Icon.RUN, SPRINT, .165f, .33f, 23),
		// Bottom row: weapon switching and firing mode; top row: phone,
		// night vision and pause.
		new Btn(Icon.BACK_ARROW, PREV_WEAPON, .415f, .9f, 19),
		new Btn(Icon.SWAP, NEXT_WEAPON, .485f, .9f, 24),
		new Btn(Icon.MODE, FIRING_MODE, .555f, .9f, 19),
		new Btn(Icon.PHONE, PHONE, .395f, .075f, 19),
		new Btn(Icon.EYE, NIGHT_VISION, .465f, .075f, 19),
		new Btn(Icon.PAUSE, START, .535f, .075f, 19),
		// Opens the menu through an F1 key press.
		new Btn(Icon.GEAR, MENU, .605f, .075f, 19),
	};

	private final float dp;
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint held = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint solid = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final RectF oval = new RectF();
	// Controls hide while a physical pad is attached.
	private final InputManager input;
	/**
	 * Uses the main looper, so the polls, the device callbacks and the touch events all run on one
	 * thread. The fields therefore need no locking.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Starts true so that the constructor's checkPads, with haveGame still false, sees a change.
	 * It then switches the controls off and resets them.
	 */
	private boolean controls = true;
	// Live touches by id: kind P_BUTTON (.btn), P_MOVE, or P_LOOK.
	static final class Ptr {
		int kind;
		float x0, y0;        // stick center / button origin
		float x, y;          // current position (raw in view px)
		Btn btn;             // pressed button when kind == P_BUTTON
	}
	private final SparseArray<Ptr> ptrs = new SparseArray<>();
	private int buttons;
	// Sticks as normalized [-1,1] vectors; lt/rt are the aim and fire triggers.
	private float lx, ly, rx, ry, lt, rt;

	/** Polls the native menu state; opening the menu releases all input. */
	private final Runnable watchMenu = new Runnable() {
		@Override public void run() {
			boolean m;
			try { m = nativeMenuOpen(); }
			catch (UnsatisfiedLinkError e) { m = false; }
			// Acts only on a change. On opening, held input is cleared and sent, so nothing stays
			// pressed under the menu. On closing, a redraw is enough.
			if (m != menuOpen) {
				menuOpen = m;
				if (m) {
					ptrs.clear();
					buttons = 0;
					lx = ly = rx = ry = lt = rt = 0;
					send();
				}
				invalidate();
			}
			// Reposts itself every 250 ms until release().
			ui.postDelayed(this, 250);
		}
	};

	private final Runnable watchGame = new Runnable() {
		@Override public void run() {
			boolean g = gameFile.isFile();
			if (g != haveGame) {
				haveGame = g;
				checkPads();
			}
			// Once the file is found, polling stops, so a later removal goes unnoticed.
			if (!g) ui.postDelayed(this, 1000); // poll only until the game file appears
		}
	};

	public TouchControls(Context ctx) {
		super(ctx);
		dp = ctx.getResources().getDisplayMetrics().density;
		fill.setColor(0x30000000);
		held.setColor(0x66FFFFFF);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(1.6f * dp);
		ring.setColor(0xAAFFFFFF);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(2.2f * dp);
		line.setStrokeCap(Paint.Cap.ROUND);
		line.setStrokeJoin(Paint.Join.ROUND);
		line.setColor(0xE6FFFFFF);
		solid.setColor(0xE6FFFFFF);
		text.setColor(0xCCFFFFFF);
		text.setTextAlign(Paint.Align.CENTER);
		input = (InputManager) ctx.getSystemService(Context.INPUT_SERVICE);
		input.registerInputDeviceListener(this, ui);
		// Only the file's existence is checked, never its contents.
		gameFile = new File(ctx.getExternalFilesDir(null), "game/sys/main.dol");
		checkPads();
		ui.post(watchGame);
		ui.post(watchMenu);
	}

	/** Reads one key=value line of graphics.txt; "" on any trouble. */
	static String readOption(Context c, String key) {
		File f = new File(c.getExternalFilesDir(null), "graphics.txt");
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			// The first matching line wins. Matching on "key=" means a key never matches a longer
			// key that starts with the same text. A missing file or key gives "".
			for (String l; (l = r.readLine()) != null; )
				if (l.startsWith(key + "="))
					return l.substring(key.length() + 1).trim();
		} catch (Exception e) {}
		return "";
	}

	/** Sends an F1 key press and release to SDL. */
	static void pressF1() {
		try {
			// The press and the release are sent back to back, so SDL sees a single tap.
			SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_F1);
			SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_F1);
		} catch (UnsatisfiedLinkError e) {}
	}

	/** Unregisters the input device listener and stops both polls. */
	void release() {
		input.unregisterInputDeviceListener(this);
		ui.removeCallbacks(watchGame);
		ui.removeCallbacks(watchMenu);
	}

	/** A physical, non-virtual device with gamepad or joystick sources. */
	static boolean isGamepad(InputDevice d) {
		if (d == null || d.isVirtual()) return false;
		int s = d.getSources();
		// Requires every bit of the source constant, not just a shared class bit. Either joystick
		// or gamepad is enough.
		return (s & InputDevice.SOURCE_JOYSTICK)
				== InputDevice.SOURCE_JOYSTICK
				|| (s & InputDevice.SOURCE_GAMEPAD)
				== InputDevice.SOURCE_GAMEPAD;
	}

	private void checkPads() {
		boolean pad = false;
		for (int id : InputDevice.getDeviceIds())
			if (isGamepad(InputDevice.getDevice(id))) { pad = true; break; }
		boolean on = !pad && haveGame;     // no game, no controls to draw
		// Nothing is reset unless visibility actually flips. Touches and sticks held at that
		// moment are dropped.
		if (on == controls) return;
		controls = on;
		ptrs.clear();
		buttons = 0;
		lx = ly = rx = ry = lt = rt = 0;
		// Only a real pad switches native input off. A missing game file just hides the controls.
		if (pad) {
			try { nativeOff(); } catch (UnsatisfiedLinkError e) {}
		}
		invalidate();
	}

	@Override public void onInputDeviceAdded(int id) { checkPads(); }
	@Override public void onInputDeviceRemoved(int id) { checkPads(); }
	@Override public void onInputDeviceChanged(int id) { checkPads(); }

	/**
	 * Positions scale with the view, but radii stay in dp. Example: radius 44 at density 2 gives
	 * 88 px, and the hit square is 211 px wide.
	 */
	@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
		for (Btn b : btns) {
			b.cx = b.fx * w;
			b.cy = b.fy * h;
			b.rad = b.r * dp;
			// Generous hit area: thumbs are blunt.
			float m = b.rad * 1.2f;
			// Hit squares of neighbours can overlap. The first button in btns then wins, so the
			// array order matters.
			b.hit.set(b.cx - m, b.cy - m, b.cx + m, b.cy + m);
		}
	}

	@Override protected void onDraw(Canvas c) {
		if (!controls || menuOpen) return;
		for (Btn b : btns) {
			c.drawCircle(b.cx, b.cy, b.rad, isHeld(b) ? held : fill);
			c.drawCircle(b.cx, b.cy, b.rad, ring);
			// Buttons wider than 36 dp get a relatively smaller glyph, at half the radius instead
			// of .6.
			icon(c, b.icon, b.cx, b.cy, b.rad * (b.rad > 36 * dp ? .5f : .6f));
		}
		// Movement and look sticks: drawn where the touch went down, or at
		// their resting position while untouched.
		float radPx = STICK_DP * dp;
		boolean hm = false, hl = false;
		for (int i = 0; i < ptrs.size(); i++) {
			Ptr p = ptrs.valueAt(i);
			// Every look pointer draws its own stick, but all of them show the one combined rx,
			// ry.
			if (p.kind == P_MOVE) { hm = true; stick(c, p.x0, p.y0, lx, ly, true, radPx); }
			else if (p.kind == P_LOOK) { hl = true; stick(c, p.x0, p.y0, rx, ry, false, radPx); }
		}
		if (!hm) stick(c, getWidth() * MOVE_X, getHeight() * MOVE_Y, 0, 0, true, radPx);
		if (!hl) stick(c, getWidth() * LOOK_X, getHeight() * LOOK_Y, 0, 0, false, radPx);
	}

	/** One stick: base ring, optional movement arrows, knob at (dx,dy) in
	 *  [-1,1] units of the radius. */
	private void stick(Canvas c, float bx, float by, float dx, float dy,
					   boolean arrows, float r) {
		c.drawCircle(bx, by, r, fill);
		c.drawCircle(bx, by, r, ring);
		if (arrows) {
			float ai = r * .82f, as = r * .09f;
			// Chevrons sit at .82 radius, with a half-size of .09 radius.
			for (int a = 0; a < 4; a++) {// up, right, down, left chevrons
				float ux = a == 1 ? 1 : a == 3 ? -1 : 0;
				float uy = a == 0 ? -1 : a == 2 ? 1 : 0;
				float ax = bx + ux * ai, ay = by + uy * ai;
				path.reset();
				path.moveTo(ax + ux * as, ay + uy * as);
				path.lineTo(ax - ux * as + uy * as, ay - uy * as - ux * as);
				path.lineTo(ax - ux * as - uy * as, ay - uy * as + ux * as);
				path.close();
				c.drawPath(path, solid);
			}
		}
		c.drawCircle(bx + dx * r, by + dy * r, r * .42f, held);
		c.drawCircle(bx + dx * r, by + dy * r, r * .42f, ring);
	}

	// Glyph geometry is defined on a cell centered at (x,y) of radius s.
	private void icon(Canvas c, Icon i, float x, float y, float s) {
		Path p = path;  p.reset();
		switch (i) {
		case BULLET: // rounded nose up, body below
			float n = .34f * s;
			p.moveTo(x - n, y - .25f * s);
			p.cubicTo(x - n, y - .75f * s, x, y - s, x, y - s);
			p.cubicTo(x, y - s, x + n, y - .75f * s, x + n, y - .25f * s);
			p.close();
			c.drawPath(p, solid);
			oval.set(x - n, y - .15f * s, x + n, y + s);
			c.drawRoundRect(oval, .25f * n, .25f * n, solid);
			break;
		case CROSSHAIR: // ring with crosshair lines, gap at the centre
			c.drawCircle(x, y, .62f * s, line);
			c.drawLine(x, y - s, x, y - .3f * s, line);
			c.drawLine(x, y + .3f * s, x, y + s, line);
			c.drawLine(x - s, y, x - .3f * s, y, line);
			c.drawLine(x + .3f * s, y, x + s, y, line);
			c.drawCircle(x, y, .08f * s, solid);
			break;
		case KNIFE: // blade upper-right, guard, handle lower-left
			p.moveTo(x + .85f * s, y - .85f * s);
			p.lineTo(x - .05f * s, y + .15f * s);
			p.lineTo(x + .2f * s, y + .3f * s);
			p.close();
			c.drawPath(p, solid);
			c.drawLine(x - .25f * s, y - .05f * s, x + .3f * s, y + .5f * s, line);
			// Line is shared by every glyph, so each width change must be restored to 2.2 dp
			// before the break. Otherwise later drawing comes out thicker.
			line.setStrokeWidth(4.5f * dp);
			c.drawLine(x - .05f * s, y + .3f * s, x - .7f * s, y + .85f * s, line);
			line.setStrokeWidth(2.2f * dp);
			break;
		case GRENADE: case CYCLE: // round casing, pin ring, optional cycle arc
			float k = i == Icon.CYCLE ? .75f : 1f;
			float gx = i == Icon.CYCLE ? x - .15f * s : x;
			c.drawCircle(gx, y + .2f * s * k, .6f * s * k, solid);
			oval.set(gx - .25f * s * k, y - .6f * s * k, gx + .25f * s * k, y - .3f * s * k);
			c.drawRect(oval, solid);
			c.drawLine(gx + .25f * s * k, y - .5f * s * k, gx + .6f * s * k, y - .1f * s * k, line);
			c.drawCircle(gx - .45f * s * k, y - .65f * s * k, .17f * s * k, line);
			if (i == Icon.CYCLE) {
				oval.set(x - s, y - s, x + s, y + s);
				c.drawArc(oval, 300, 100, false, line);
				c.drawLine(x + .5f * s, y - .87f * s, x + .72f * s, y - .55f * s, line);
			}
			break;
		case RELOAD: // circular arrow
			oval.set(x - .7f * s, y - .7f * s, x + .7f * s, y + .7f * s);
			c.drawArc(oval, -60, 290, false, line);
			p.moveTo(x + .35f * s - .05f * s, y - .95f * s);
			p.lineTo(x + .75f * s, y - .62f * s);
			p.lineTo(x + .25f * s, y - .35f * s);
			p.close();
			c.drawPath(p, solid);
			break;
		case CROUCH: // crouching figure
			c.drawCircle(x - .05f * s, y - .72f * s, .2f * s, solid);
			line.setStrokeWidth(3.2f * dp);
			c.drawLine(x - .1f * s, y - .45f * s, x - .3f * s, y + .15f * s, line);
			c.drawLine(x - .3f * s, y + .15f * s, x + .3f * s, y + .15f * s, line);
			c.drawLine(x + .3f * s, y + .15f * s, x + .3f * s, y + .8f * s, line);
			c.drawLine(x - .3f * s, y + .15f * s, x - .55f * s, y + .8f * s, line);
			c.drawLine(x - .15f * s, y - .3f * s, x + .5f * s, y - .15f * s, line);
			line.setStrokeWidth(2.2f * dp);
			break;
		case RUN: // running figure, trailing leg, swinging arms
			c.drawCircle(x + .2f * s, y - .75f * s, .2f * s, solid);
			line.setStrokeWidth(3.2f * dp);
			c.drawLine(x + .1f * s, y - .45f * s, x - .1f * s, y + .15f * s, line);
			c.drawLine(x - .1f * s, y + .15f * s, x + .4f * s, y + .45f * s, line);
			c.drawLine(x + .4f * s, y + .45f * s, x + .3f * s, y + .9f * s, line);
			c.drawLine(x - .1f * s, y + .15f * s, x - .6f * s, y + .7f * s, line);
			c.drawLine(x + .05f * s, y - .3f * s, x - .5f * s, y - .1f * s, line);
			c.drawLine(x + .05f * s, y - .3f * s, x + .55f * s, y - .05f * s, line);
			line.setStrokeWidth(2.2f * dp);
			break;
		case HAND: // open palm with four fingers and a thumb
			oval.set(x - .5f * s, y - .1f * s, x + .4f * s, y + .85f * s);
			c.drawRoundRect(oval, .25f * s, .25f * s, solid);
			for (int f = 0; f < 4; f++) {
				float fx = x - .42f * s + f * .24f * s;
				float top = y - (f == 1 || f == 2 ? .9f : .75f) * s;
				oval.set(fx, top, fx + .17f * s, y + .1f * s);
				c.drawRoundRect(oval, .09f * s, .09f * s, solid);
			}
			line.setStrokeWidth(.17f * s);
			c.drawLine(x + .35f * s, y + .35f * s, x + .75f * s, y - .05f * s, line);
			line.setStrokeWidth(2.2f * dp);
			break;
		case SWAP: // two arrows, top pointing right, bottom pointing left
			arrow(c, x - .8f * s, y - .3f * s, x + .8f * s, y - .3f * s, s);
			arrow(c, x + .8f * s, y + .3f * s, x - .8f * s, y + .3f * s, s);
			break;
		case BACK_ARROW: // single arrow pointing left
			arrow(c, x + .7f * s, y, x - .7f * s, y, s);
			break;
		case MODE: // firing modes: three bars
			for (int v = -1; v <= 1; v++) {
				float bx = x + v * .5f * s, nw = .17f * s;
				oval.set(bx - nw, y - .45f * s, bx + nw, y + .6f * s);
				c.drawRoundRect(oval, nw, nw, solid);
			}
			break;
		case PHONE: // slim cellphone
			oval.set(x - .45f * s, y - .8f * s, x + .45f * s, y + .8f * s);
			c.drawRoundRect(oval, .15f * s, .15f * s, line);
			c.drawLine(x - .12f * s, y + .55f * s, x + .12f * s, y + .55f * s, line);
			break;
		case EYE: // night vision
			p.moveTo(x - .9f * s, y);
			p.quadTo(x, y - .85f * s, x + .9f * s, y);
			p.quadTo(x, y + .85f * s, x - .9f * s, y);
			p.close();
			c.drawPath(p, line);
			c.drawCircle(x, y, .28f * s, solid);
			break;
		case PAUSE:
			oval.set(x - .5f * s, y - .6f * s, x - .15f * s, y + .6f * s);
			c.drawRoundRect(oval, .06f * s, .06f * s, solid);
			oval.set(x + .15f * s, y - .6f * s, x + .5f * s, y + .6f * s);
			c.drawRoundRect(oval, .06f * s, .06f * s, solid);
			break;
		case GEAR: // eight teeth around a hollow hub
			for (int t = 0; t < 8; t++) {
				double ang = t * (Math.PI / 4);
				float tx = x + (float) Math.cos(ang) * .7f * s;
				float ty = y + (float) Math.sin(ang) * .7f * s;
				c.drawCircle(tx, ty, .17f * s, solid);
			}
			line.setStrokeWidth(.36f * s);
			c.drawCircle(x, y, .44f * s, line);
			line.setStrokeWidth(2.2f * dp);
			break;
		}
	}

	private void arrow(Canvas c, float x0, float y0, float x1, float y1, float s) {
		c.drawLine(x0, y0, x1, y1, line);
		float dx = x1 - x0, dy = y1 - y0, d = (float) Math.hypot(dx, dy);
		// The endpoints must differ, or d is 0. The two head strokes are the back direction turned
		// by 90 degrees either way, giving a 45-degree head.
		dx /= d; dy /= d;
		float a = .3f * s;
		c.drawLine(x1, y1, x1 - a * dx - a * dy, y1 - a * dy + a * dx, line);
		c.drawLine(x1, y1, x1 - a * dx + a * dy, y1 - a * dy - a * dx, line);
	}

	/** Triggers show as held while pulled, other buttons while their bit is set. */
	private boolean isHeld(Btn b) {
		if (b.id == FIRE) return rt > 0;
		if (b.id == AIM) return lt > 0;
		if (b.id == MENU) return false;// the menu button never shows held
		// Buttons that share a bit light up together.
		return (buttons >> b.id & 1) != 0;
	}

	@Override public boolean onTouchEvent(MotionEvent e) {
		if (!controls || menuOpen) return false;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
			int i = e.getActionIndex();
			Ptr p = new Ptr();
			p.x0 = p.x = e.getX(i);
			p.y0 = p.y = e.getY(i);
			Btn hit = null;
			for (Btn b : btns) if (b.hit.contains(p.x, p.y)) { hit = b; break; }
			// The menu button is never tracked as a pointer, so its release finds nothing to
			// remove.
			if (hit != null && hit.id == MENU) { pressF1(); return true; }
			if (hit != null) { p.kind = P_BUTTON; p.btn = hit; }
			else p.kind = p.x < getWidth() * .42f ? P_MOVE : P_LOOK;
			ptrs.put(e.getPointerId(i), p);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			// One move stream for all pointers; a finger that slides off its
			// button onto a neighbour presses that one instead.
			for (int i = 0; i < e.getPointerCount(); i++) {
				Ptr p = ptrs.get(e.getPointerId(i));
				if (p == null) continue;
				p.x = e.getX(i);
				p.y = e.getY(i);
				// Fire keeps its button while dragged, because the drag aims. When another button
				// switches, the finger's origin x0, y0 moves to where it came on the new one.
				if (p.kind == P_BUTTON && p.btn.id != FIRE
						&& !p.btn.hit.contains(p.x, p.y))
					for (Btn b : btns)
						// The menu button only reacts to a direct tap.
						if (b.id != MENU && b.hit.contains(p.x, p.y)) {
							p.btn = b;
							p.x0 = p.x;
							p.y0 = p.y;
							break;
						}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: case MotionEvent.ACTION_UP:
			ptrs.remove(e.getPointerId(e.getActionIndex()));
			break;
		// Cancel drops every finger at once. The update below then sends a fully released state.
		case MotionEvent.ACTION_CANCEL: ptrs.clear(); break;
		}
		update();
		return true;
	}

	/** Recomputes the virtual pad state from live pointers; sends it on change. */
	private void update() {
		int nb = 0;
		float nlx = 0, nly = 0, nrx = 0, nry = 0, nlt = 0, nrt = 0;
		float radPx = STICK_DP * dp;
		for (int i = 0; i < ptrs.size(); i++) {
			Ptr p = ptrs.valueAt(i);
			if (p.kind == P_BUTTON) {
				if (p.btn.id == FIRE) {// dragging the fire button also aims
					// Fire and look both write nrx, nry, and the longer vector wins.
					nrt = 1;
					float mx = (p.x - p.x0) / radPx, my = (p.y - p.y0) / radPx;
					float m = (float) Math.hypot(mx, my);
					if (m > FIRE_DEAD) {
						float k = Math.min(1f, (m - FIRE_DEAD) / .85f) / m;
						mx *= k; my *= k;
						if (Math.hypot(mx, my) > Math.hypot(nrx, nry)) { nrx = mx; nry = my; }
					}
					continue;
				}
				if (p.btn.id == AIM) {
					nlt = 1;
					continue;
				}
				// Only ids below 32 get here. Java masks the shift count to 5 bits, so a larger id
				// would silently set a wrong bit.
				nb |= 1 << p.btn.id;
				continue;
			}
			float mx = (p.x - p.x0) / radPx, my = (p.y - p.y0) / radPx;
			float m = (float) Math.hypot(mx, my);
			if (m > 1) { mx /= m; my /= m; }// clamp to the unit circle
			// With two move fingers, the one later in ptrs order wins.
			if (p.kind == P_MOVE) { nlx = mx; nly = my; }
			else if (Math.hypot(mx, my) > Math.hypot(nrx, nry)) { nrx = mx; nry = my; }
		}
		// Exact float comparison is fine here. Values only count as changed when a finger moved or
		// a pointer came or went.
		boolean changed = nb != buttons || nlx != lx || nly != ly
			|| nrx != rx || nry != ry || nlt != lt || nrt != rt;
		// The fields are always updated, even when unchanged, so onDraw and isHeld read the
		// current state.
		buttons = nb; lx = nlx; ly = nly; rx = nrx; ry = nry; lt = nlt; rt = nrt;
		if (changed) { send(); invalidate(); }
	}

	private void send() {
		// Failures from the missing native library are swallowed, so the view keeps working
		// without it.
		try { nativeState(buttons, lx, ly, rx, ry, lt, rt); }
		catch (UnsatisfiedLinkError e) {}
	}

	static native void nativeState(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);
	static native boolean nativeMenuOpen();
	static native String nativeHome();
	static native void nativeOff();
}
