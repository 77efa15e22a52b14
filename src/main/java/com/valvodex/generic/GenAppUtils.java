package com.valvodex.generic;

import android.util.DisplayMetrics;

/**
 * Facts about the device the app runs on.
 */
public class GenAppUtils {
	public static DisplayMetrics getDisplayMetrics() {
		return GenericApplication.getAppContext().getResources().getDisplayMetrics();
	}

	/**
	 * 1 for a tablet (smallest width of 600 dp or more), 0 for a phone.
	 */
	public static int getDeviceType() {
		return GenericApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 1 : 0;
	}
}
