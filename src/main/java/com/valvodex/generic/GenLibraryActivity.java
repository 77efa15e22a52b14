/*
 * Library screen with two modes held in openedVolume. When it is null, the screen lists every
 * volume of the family with its name, puzzle count and progress percentage; otherwise it lists the
 * opened volume's puzzles with thumbnails drawn from their saves. Tapping a volume row shows its
 * info fragment, whose listener callback opens, buys, downloads or unhides the volume. Back leaves
 * puzzle mode before it leaves the activity. The list is rebuilt on every resume and on each
 * systemCatalogUpdated notification, which the center delivers on the main thread.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The library, the app's start: lists the volumes of the family and hosts the volume info of the
 * chosen one; an opened volume lists its puzzles until Back.
 */
public class GenLibraryActivity extends AppCompatActivity implements GenVolumeInfoFragment.VolumeInfoFragmentListener {
	/**
	 * Null means the volume list is shown; the Open action sets it and Back clears it.
	 */
	private GenVolumesManager.Volume openedVolume;

	/**
	 * Kept in a field so onDestroy can remove the same observer instance, since the center
	 * compares observers by identity.
	 */
	private final GenNotificationCenter.Observer onCatalogUpdated = notification -> refresh();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// A null sender receives the notification from any poster.
		GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdated", null, onCatalogUpdated);
	}

	@Override
	protected void onDestroy() {
		GenNotificationCenter.getSharedCenter().removeObserver(onCatalogUpdated);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on resume shows progress that was saved while a puzzle screen was in front.
		refresh();
	}

	/**
	 * The rows are made anew from the family, or from the opened volume's current saves.
	 */
	private void refresh() {
		LinearLayout list = findViewById(R.id.listLayout);
		// Rows are rebuilt from scratch; nothing is kept between refreshes.
		list.removeAllViews();
		if (openedVolume == null) {
			for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getVolumes()) {
				// Progress is shown as a rounded percentage, so 0.426 gives 43.
				String text = volume.getName() + "\n" + getString(R.string.GenLibraryVolumeInfo, volume.getInfoPuzzlesCount(), Math.round(volume.getProgress() * 100));
				// The lambda captures the volume id, and the click looks the volume up again from
				// it.
				addRow(list, volume.getSmallThumbnail(), text, v -> showVolumeInfo(volume.getVolumeId()));
			}
			return;
		}
		GenericApplication app = (GenericApplication) getApplication();
		for (int i = 0; i < openedVolume.getPuzzlesCount(); i++) {
			GenVolumesManager.Puzzle puzzle = openedVolume.getPuzzleAtIndex(i);
			// Thumbnails are generated again on every refresh from data and save, so they follow
			// the latest save.
			Bitmap[] thumbnails = app.generatePuzzleThumbnails(puzzle.getData(), puzzle.getSave());
			// Puzzles are numbered from 1 for display, while index stays 0-based for the intent.
			String text = getString(R.string.GenLibraryPuzzleInfo, i + 1, Math.round(puzzle.getProgress() * 100));
			// A final copy of the loop counter for the click lambda.
			final int index = i;
			// Index 1 is used on tablets and index 0 on phones; a null entry falls back to the
			// placeholder in addRow.
			addRow(list, thumbnails[GenAppUtils.getDeviceType() == 1 ? 1 : 0], text, v -> openPuzzle(index));
		}
	}

	private void addRow(LinearLayout list, Bitmap thumbnail, String text, View.OnClickListener listener) {
		// Inflated with the list as parent but not attached, so it takes the list's layout params
		// and addView attaches it once.
		View row = getLayoutInflater().inflate(R.layout.row, list, false);
		ImageView image = row.findViewById(R.id.rowImage);
		if (thumbnail != null) {
			image.setImageBitmap(thumbnail);
		} else {
			image.setImageResource(R.drawable.thumbnail_puzzles);
		}
		((TextView) row.findViewById(R.id.rowText)).setText(text);
		row.setOnClickListener(listener);
		list.addView(row);
	}

	private void showVolumeInfo(String volumeId) {
		// The chosen volume becomes the shared current volume before the fragment is created; the
		// fragment receives only the id.
		GenVolumesManager.getSharedManager().setCurrentVolume(GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId));
		Bundle arguments = new Bundle();
		arguments.putString(GenVolumeInfoFragment.SELECTED_VOLUME_ID, volumeId);
		GenVolumeInfoFragment fragment = new GenVolumeInfoFragment();
		fragment.setArguments(arguments);
		// commitNow applies the replacement at once, so choosing another volume replaces the
		// fragment instead of stacking a second one.
		getSupportFragmentManager().beginTransaction().replace(R.id.volumeInfoContainer, fragment).commitNow();
	}

	private void openPuzzle(int index) {
		Intent intent = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
		intent.putExtra(GenPuzzleActivity.VOLUME_ID, openedVolume.getVolumeId());
		intent.putExtra(GenPuzzleActivity.PUZZLE_INDEX, index);
		startActivity(intent);
	}

	@Override
	public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
		switch (action) {
			case Open:
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.volumeInfoContainer);
				// The info fragment is removed before switching to puzzle mode, so it does not
				// stay over the puzzle list.
				getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
				openedVolume = family.getVolumeWithId(volumeId);
				refresh();
				break;
			case Purchase:
				GenInAppPurchaseManager.getSharedManager().purchase(volumeId);
				// The fragment is recreated after the store is asked, so it shows the pending or
				// missing flags that the purchase set.
				showVolumeInfo(volumeId);
				break;
			case Download:
				GenInAppPurchaseManager.getSharedManager().download(volumeId);
				// The download runs on the worker; its outcome arrives only as notifications.
				break;
			case Unhide:
				GenVolumesManager.Volume volume = family.getVolumeWithId(volumeId);
				// The cleared hidden flag is saved at once through updateVolume.
				volume.setIsHidden(false);
				family.updateVolume(volume);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first returns from the puzzle list to the volume list; only from the volume list
		// does it close the activity.
		if (openedVolume != null) {
			openedVolume = null;
			refresh();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.library, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, GenericApplication.getConcreteClass(GenSettingsActivity.class)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
