/*
 * Stand-in for SDL's Java side, which no registry serves: a plain Activity with no native
 * surface and no library loading. Where SDL queues a key for its native event loop, this
 * logs it under tag "SDL".
 */
package org.libsdl.app;

import android.app.Activity;
import android.util.Log;

public class SDLActivity extends Activity {
	public static void onNativeKeyDown(int keycode) { Log.i("SDL", "key down " + keycode); }
	public static void onNativeKeyUp(int keycode) { Log.i("SDL", "key up " + keycode); }
}
