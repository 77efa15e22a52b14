package com.valvodex.generic;

/**
 * Sizes shared by the drawing code.
 */
public class GenGraphicUtils {
	/**
	 * The large puzzle thumbnail's side in dp, shown on tablets.
	 */
	public static int getPuzzleLargeThumbnailSize() {
		return 88;
	}
}
