/*
 * Supplies the four game-specific entries of the settings screen, each a SettingsObject with an
 * id, a localized name and description, and a boolean value, appended in order: autofill, show
 * errors, show time and precision cursor. The first two use their ids as keys into the
 * Cocos2dxPrefsFile preferences, defaulting to false; the last two take their values from
 * getShowTime() and getShowPrecisionCursor(). Entries added by addSupportedBackupAndRestoreItems
 * follow them.
 */
package com.valvodex.blockapix;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenericApplication;

import java.util.ArrayList;

public class BapSettingsActivity extends GenSettingsActivity {
    /**
     * Serves both as the entry id and as the preference key read for it.
     */
    protected static final String AUTO_FILL = "Settings-AutoFill";
	
	@Override
	protected void loadSettings(ArrayList<SettingsObject> settings) {
        SharedPreferences settingsPref = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		
		SettingsObject autofill = new SettingsObject();
		autofill.id = AUTO_FILL;
		autofill.name = getString(R.string.AllSettingsNameAutofillStartingClues);
		autofill.description = getString(R.string.BapSettingDescriptionAutofillStartingClues);
		autofill.value = settingsPref.getBoolean(autofill.id, false);
		settings.add(autofill);
		
		SettingsObject errors = new SettingsObject();
		errors.id = "Settings-ShowErrors";
		errors.name = getString(R.string.AllSettingsNameShowErrors);
		errors.description = getString(R.string.AllSettingsDescriptionShowErrors);
		errors.value = settingsPref.getBoolean(errors.id, false);
		settings.add(errors);
		
		SettingsObject timer = new SettingsObject();
		timer.id = "Settings-ShowTime";
		timer.name = getString(R.string.AllSettingsNameShowTime);
		timer.description = getString(R.string.AllSettingsDescriptionShowTime);
		timer.value = getShowTime();
		settings.add(timer);		
		
		SettingsObject cursor = new SettingsObject();
		cursor.id = "Settings-PrecisionCursor";
		cursor.name = getString(R.string.BapSettingNamePrecisionCursor);
		cursor.description = getString(R.string.BapSettingDescriptionPrecisionCursor);
		cursor.value = getShowPrecisionCursor();
		settings.add(cursor);		


		addSupportedBackupAndRestoreItems(settings);
	}
}
