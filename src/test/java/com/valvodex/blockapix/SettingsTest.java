/*
 * Opens BapSettingsActivity from the library menu and checks its rows. The toggles mirror and
 * write the Cocos2dxPrefsFile preferences. The backup and restore rows put back a volume's saves
 * through GenVolumesManager.
 */
package com.valvodex.blockapix;

import static com.valvodex.generic.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.valvodex.generic.GenLibraryActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void theLibraryMenuOpensSettingsWhoseTogglesAreStored() throws Exception {
		SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// Set before the settings screen is built, so row 2 must show it checked.
		preferences.edit().putBoolean("Settings-ShowTime", true).commit();
		GenLibraryActivity library = startLibrary();
		shadowOf(library).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(library).getNextStartedActivity();
		BapSettingsActivity settings = Robolectric.buildActivity(BapSettingsActivity.class, intent).setup().get();
		// Each row's text starts with its name and a newline, in this order.
		String[] names = { "Autofill starting clues", "Show errors", "Show time", "Precision cursor", "Backup", "Restore" };
		for (int i = 0; i < names.length; i++) {
			assertTrue(rowText(settings, i).startsWith(names[i] + "\n"));
		}
		assertTrue(((CheckBox) rows(settings).getChildAt(2).findViewById(R.id.rowCheck)).isChecked());
		assertFalse(((CheckBox) rows(settings).getChildAt(3).findViewById(R.id.rowCheck)).isChecked());

		// A tap on row 3 flips its check box, commits the preference and is read back through the
		// static getter.
		rows(settings).getChildAt(3).performClick();
		assertTrue(((CheckBox) rows(settings).getChildAt(3).findViewById(R.id.rowCheck)).isChecked());
		assertTrue(preferences.getBoolean("Settings-PrecisionCursor", false));
		assertTrue(BapSettingsActivity.getShowPrecisionCursor());
	}

	@Test
	public void restoreBringsBackTheBackedUpSaves() throws Exception {
		// Lets the start's worker finish so the volumes exist before the settings screen is built.
		flushWorker();
		BapSettingsActivity settings = Robolectric.buildActivity(BapSettingsActivity.class).setup().get();
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.blockapix.vol.1");
		rows(settings).getChildAt(5).performClick();
		// With no backup, restore only shows a toast and keeps the same volume object.
		assertEquals("There is no backup to restore", ShadowToast.getTextOfLatestToast());
		assertSame(volume, GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.blockapix.vol.1"));

		rows(settings).getChildAt(4).performClick();
		assertEquals("Backup done", ShadowToast.getTextOfLatestToast());
		// The save is read after the backup and then overwritten and stored, so restore must bring
		// back this value.
		String save = volume.getPuzzleAtIndex(0).getSave();
		volume.getPuzzleAtIndex(0).setSave("<save solved=\"true\"></save>");
		GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
		rows(settings).getChildAt(5).performClick();
		assertEquals("Restore done", ShadowToast.getTextOfLatestToast());
		assertEquals(save, GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.blockapix.vol.1").getPuzzleAtIndex(0).getSave());
	}
}
