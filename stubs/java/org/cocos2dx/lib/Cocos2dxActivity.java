/*
 * Stand-in for the game engine's activity (the native drawing and playing core is not rebuilt
 * here). It loads the engine stand-in's native library (stubs/engine/engine.c), shows a plain
 * content view and runs what is handed to runOnGLThread on one thread of its own, in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
	static {
		System.loadLibrary("game");
	}

	private static final ExecutorService glThread = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new FrameLayout(this));
	}

	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}
}
