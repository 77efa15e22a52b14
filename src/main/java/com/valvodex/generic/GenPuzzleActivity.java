/*
 * Base puzzle screen on the game engine's activity. onCreate finds the volume and puzzle named by
 * the intent and hands their data and save to the native side on its GL thread. The native side
 * calls nativePuzzleChanged with each new save; that call updates the puzzle, recomputes the
 * volume's progress and saves the volume. The static currentActivity connects these native
 * callbacks to the screen created most recently.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Puzzle screen: the engine plays the puzzle that the starting intent names. A change that the
 * engine reports is stored in the puzzle and saved.
 */
public abstract class GenPuzzleActivity extends Cocos2dxActivity {
	public static final String VOLUME_ID = "volumeId";
	public static final String PUZZLE_INDEX = "puzzleIndex";

	/**
	 * Set in onCreate and never cleared; the native callbacks reach the puzzle through it.
	 */
	private static GenPuzzleActivity currentActivity;
	private GenVolumesManager.Volume volume;
	private GenVolumesManager.Puzzle puzzle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(getIntent().getStringExtra(VOLUME_ID));
		// A missing index extra defaults to the first puzzle.
		puzzle = volume.getPuzzleAtIndex(getIntent().getIntExtra(PUZZLE_INDEX, 0));
		// Read on the UI thread before the GL task is queued, so that task gets fixed strings.
		final String data = puzzle.getData();
		final String save = puzzle.getSave();
		runOnGLThread(() -> nativeLoadPuzzle(data, save));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.puzzle, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.check) {
			runOnGLThread(() -> {
				// The count is read on the GL thread and then shown on the UI thread, where the
				// dialog has to be built.
				final int errorsCount = nativeGetErrorsCount();
				runOnUiThread(() -> showErrorsAlert(errorsCount));
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showErrorsAlert(int errorsCount) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.AllCheckPuzzleAlertTitle)
				.setMessage(getString(R.string.GenCheckPuzzleAlertMessage, errorsCount))
				.setNegativeButton(R.string.GenButtonTitleClose, null)
				.show();
	}

	/**
	 * Called on the GL thread after a change is stored.
	 */
	protected void onNativePuzzleChangedExt(int changeStatus) {
	}

	/**
	 * The engine reports a change with the save it holds.
	 */
	private static void nativePuzzleChanged(int changeStatus, String save) {
		// Runs on the GL thread and acts on the activity created most recently.
		GenPuzzleActivity activity = currentActivity;
		activity.puzzle.setSave(save);
		// Progress is recomputed for every puzzle of the volume before saving; the thumbnail files
		// are not rewritten because no thumbnail was set.
		activity.volume.calculateProgress();
		GenVolumesManager.getSharedManager().getFamily().updateVolume(activity.volume);
		activity.onNativePuzzleChangedExt(changeStatus);
	}

	private static native void nativeLoadPuzzle(String data, String save);
	private static native int nativeGetErrorsCount();
	protected static native void nativeShowErrors();
}
