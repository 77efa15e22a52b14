/*
 * Settings screen built from the list a subclass fills in loadSettings; each entry becomes a row,
 * with a checkbox only when its value is non-null. Clicking a toggle flips the in-memory value,
 * the checkbox and the boolean stored under the entry's id. Clicking an action runs backup or
 * restore, which copy files between the volumes folder and a backup folder in the app's external
 * storage. After a restore the volumes are reloaded, so the family reflects the copied files. The
 * static getters read the same preferences file by key.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Settings screen: the entries that the game loads, in their order. A toggle is stored in
 * Cocos2dxPrefsFile under its id; an entry without a value is an action.
 */
public abstract class GenSettingsActivity extends Activity {
	/**
	 * Ids of the two actions; onSettingClicked treats every null-valued entry whose id is not
	 * BACKUP as a restore.
	 */
	private static final String BACKUP = "Settings-Backup";
	private static final String RESTORE = "Settings-Restore";

	public static class SettingsObject {
		public String id;
		public String name;
		public String description;
		/**
		 * Null marks an action; true or false is a toggle's current state.
		 */
		public Boolean value;
	}

	protected abstract void loadSettings(ArrayList<SettingsObject> settings);

	private static SharedPreferences getPreferences() {
		return GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	public static boolean getShowTime() {
		// Gives false until the toggle has been stored once.
		return getPreferences().getBoolean("Settings-ShowTime", false);
	}

	public static boolean getShowPrecisionCursor() {
		return getPreferences().getBoolean("Settings-PrecisionCursor", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		ArrayList<SettingsObject> settings = new ArrayList<SettingsObject>();
		loadSettings(settings);
		LinearLayout list = findViewById(R.id.listLayout);
		for (SettingsObject setting : settings) {
			View row = getLayoutInflater().inflate(R.layout.row, list, false);
			((TextView) row.findViewById(R.id.rowText)).setText(setting.name + "\n" + setting.description);
			CheckBox check = row.findViewById(R.id.rowCheck);
			// Only toggles make the checkbox visible; action rows leave it as the layout sets it.
			if (setting.value != null) {
				check.setVisibility(View.VISIBLE);
				check.setChecked(setting.value);
			}
			// Each row's handler gets that row's setting and checkbox.
			row.setOnClickListener(v -> onSettingClicked(setting, check));
			list.addView(row);
		}
	}

	private void onSettingClicked(SettingsObject setting, CheckBox check) {
		if (setting.value != null) {
			setting.value = !setting.value;
			check.setChecked(setting.value);
			// apply writes in the background; the in-memory value and the checkbox already show
			// the new state.
			getPreferences().edit().putBoolean(setting.id, setting.value).apply();
			return;
		}
		File saved = GenVolumesManager.getSharedManager().getVolumesFolder();
		File backup = new File(getExternalFilesDir(null), "backup");
		int message;
		try {
			// A backup always copies; a restore needs an existing backup directory and otherwise
			// only reports that there is none.
			if (setting.id.equals(BACKUP)) {
				copyFiles(saved, backup);
				message = R.string.GenSettingsBackupDone;
			} else if (!backup.isDirectory()) {
				message = R.string.GenSettingsRestoreNoBackup;
			} else {
				copyFiles(backup, saved);
				// Reloading replaces the family and clears the current volume, so screens read the
				// volumes restored from disk.
				GenVolumesManager.getSharedManager().load();
				message = R.string.GenSettingsRestoreDone;
			}
		} catch (IOException ex) {
			// Backup and restore share one failure message; files copied before the failure stay
			// where they are.
			message = R.string.GenSettingsBackupRestoreFailed;
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private static void copyFiles(File from, File to) throws IOException {
		// Creates the target folder and any missing parents; a source folder that does not exist
		// gives a null listing, and nothing is copied.
		to.mkdirs();
		File[] files = from.listFiles();
		for (File file : files != null ? files : new File[0]) {
			// Only the top level is copied, replacing files with the same name; files found only
			// in the target stay, so a volume bought after the backup survives a restore.
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Appends the backup and restore actions for the saved volumes.
	 */
	protected void addSupportedBackupAndRestoreItems(ArrayList<SettingsObject> settings) {
		SettingsObject backup = new SettingsObject();
		backup.id = BACKUP;
		backup.name = getString(R.string.GenSettingsNameBackup);
		backup.description = getString(R.string.GenSettingsDescriptionBackup);
		settings.add(backup);

		SettingsObject restore = new SettingsObject();
		restore.id = RESTORE;
		restore.name = getString(R.string.GenSettingsNameRestore);
		restore.description = getString(R.string.GenSettingsDescriptionRestore);
		settings.add(restore);
	}
}
