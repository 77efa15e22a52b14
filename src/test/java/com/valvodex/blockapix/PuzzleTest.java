/*
 * Starts BapPuzzleActivity from the library or from an intent and checks its menu. The delete item
 * resets the puzzle's save and its visibility follows the precision cursor setting. The check item
 * shows an alert with the count of wrong blocks, whose positive button hands work to the GL
 * thread.
 */
package com.valvodex.blockapix;

import static com.valvodex.generic.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.valvodex.generic.GenLibraryActivity;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

	/**
	 * Commits the preference at once, so it is stored before the activity builds its menu.
	 */
	private static void setPrecisionCursor(boolean on) {
		GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
				.putBoolean("Settings-PrecisionCursor", on).commit();
	}

	private static MenuItem deleteItem(BapPuzzleActivity activity) {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.barbutton_delete);
	}

	@Test
	public void aPuzzleRowOpensThePuzzleAndDeleteComesBackAsAChange() throws Exception {
		setPrecisionCursor(true);
		GenLibraryActivity library = startLibrary();
		// Row 3 is Volume 1, its info button opens the puzzle list, and row 1 there is the puzzle
		// at index 1.
		rows(library).getChildAt(3).performClick();
		library.findViewById(R.id.buyButton).performClick();
		rows(library).getChildAt(1).performClick();
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(BapPuzzleActivity.class.getName(), intent.getComponent().getClassName());
		BapPuzzleActivity activity = Robolectric.buildActivity(BapPuzzleActivity.class, intent).setup().get();
		// Waits for queued GL work and the main looper before the menu is read.
		flushGLThread(activity);
		assertTrue(deleteItem(activity).isVisible());
		assertTrue(deleteItem(activity).isEnabled());

		GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.blockapix.vol.1").getPuzzleAtIndex(1);
		String save = puzzle.getSave();
		// Replaces the save so delete has something to undo.
		puzzle.setSave("<save solved=\"true\"></save>");
		shadowOf(activity).clickMenuItem(R.id.barbutton_delete);
		flushGLThread(activity);
		// After delete the puzzle holds the save it had before, and the item turns disabled with
		// its icon at alpha 130.
		assertEquals(save, puzzle.getSave());
		assertFalse(deleteItem(activity).isEnabled());
		assertEquals(130, deleteItem(activity).getIcon().getAlpha());

		// Turning the precision cursor off and rebuilding the menu hides delete.
		setPrecisionCursor(false);
		activity.invalidateOptionsMenu();
		flushGLThread(activity);
		assertFalse(deleteItem(activity).isVisible());
	}

	@Test
	public void checkShowsTheErrorsCountAndShowErrorsReachesTheEngine() throws Exception {
		// Lets the start's background work finish before the activity reads volume 2.
		flushWorker();
		Intent intent = new Intent().putExtra(GenPuzzleActivity.VOLUME_ID, "com.valvodex.blockapix.vol.2");
		BapPuzzleActivity activity = Robolectric.buildActivity(BapPuzzleActivity.class, intent).setup().get();
		shadowOf(activity).clickMenuItem(R.id.check);
		flushGLThread(activity);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0 blocks are wrong.", shadowOf(alert).getMessage().toString());
		assertEquals("Close", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// With no wrong blocks only Close is offered; the positive button is not shown.
		assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isShown());

		activity.showErrorsAlert(2);
		alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2 blocks are wrong.", shadowOf(alert).getMessage().toString());
		AtomicReference<Thread> glThread = new AtomicReference<Thread>();
		// Records which thread runs GL tasks, so a later task can check it runs on the same one.
		activity.runOnGLThread(() -> glThread.set(Thread.currentThread()));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flushGLThread(activity);
		// a task that throws, as a missing native method would, ends the GL thread
		activity.runOnGLThread(() -> assertTrue(glThread.compareAndSet(Thread.currentThread(), null)));
		flushGLThread(activity);
		// Null only if the last task ran on the recorded thread, so the positive button's task
		// left that thread running.
		assertNull(glThread.get());
	}
}
