/*
 * Starts the SDL activity and lays a TouchControls view across the whole window on top of it,
 * releasing that view before the activity tears down.
 */
package io.github.valnotra.goldeneye;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import org.libsdl.app.SDLActivity;

/** Launcher: the game's SDL activity with the touch controls over it. */
public class MainActivity extends SDLActivity {
	TouchControls controls;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		controls = new TouchControls(this);
		addContentView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override protected void onDestroy() {
		controls.release();
		super.onDestroy();
	}
}
