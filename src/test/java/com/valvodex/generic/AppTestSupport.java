/*
 * Helpers drain GenInAppPurchaseManager's worker or the GL thread and then run the main looper's
 * queue. Others find the list layout's rows by index.
 */
package com.valvodex.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the app's threads and reads the list that the library and settings screens show.
 */
public class AppTestSupport {
	public static void flushWorker() throws Exception {
		GenInAppPurchaseManager.worker.submit(() -> { }).get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void flushGLThread(Cocos2dxActivity activity) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// runOnGLThread runs tasks one after another, so the latch opens once earlier tasks are
		// done; await gives up after 5 s without throwing.
		activity.runOnGLThread(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The library after the start's catalog download is done. */
	public static GenLibraryActivity startLibrary() throws Exception {
		flushWorker();
		return Robolectric.buildActivity(GenLibraryActivity.class).setup().get();
	}

	public static LinearLayout rows(Activity activity) {
		return activity.findViewById(R.id.listLayout);
	}

	public static String rowText(Activity activity, int index) {
		return ((TextView) rows(activity).getChildAt(index).findViewById(R.id.rowText)).getText().toString();
	}
}
