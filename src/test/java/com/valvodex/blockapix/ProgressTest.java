/*
 * Drives Block_a_PixApplication's progress and thumbnail methods through Robolectric with XML
 * strings of a puzzle and a save. It checks the fraction of blocks counted right and the
 * thumbnails' sizes and pixels.
 */
package com.valvodex.blockapix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Progress and thumbnails of one wide puzzle: blocks (0,0)-(2,0) with its hint on (2,0), and
 * (0,1)-(1,1) on a 4 by 2 board.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
	static final String PUZZLE = "<puzzle width=\"4\" height=\"2\"><palette><color value=\"3366cc\"/><color value=\"ff0000\"/></palette>"
			+ "<block color=\"0\" hint=\"2\">0 0 1 0 2 0</block><block color=\"1\" hint=\"0\">0 1 1 1</block></puzzle>";
	static final String TALL = "<puzzle width=\"2\" height=\"5\"><palette><color value=\"3366cc\"/></palette>"
			+ "<block color=\"0\" hint=\"0\">0 0 0 1</block></puzzle>";

	private static String save(String blocks) {
		return "<save solved=\"false\">" + blocks + "</save>";
	}

	private final Block_a_PixApplication app = (Block_a_PixApplication) RuntimeEnvironment.getApplication();

	@Test
	public void progressCountsBlocksWithoutError() {
		String rightBlock = "<block color=\"0\" hint=\"2\">0 0 1 0 2 0</block>";
		// One of the two solution blocks drawn right gives 1 / 2.
		assertEquals(0.5, app.calculatePuzzleProgress(PUZZLE, save(rightBlock)), 0.001);
		// A block on the second hint whose cells differ from the solution adds nothing, so
		// progress stays 0.5.
		assertEquals(0.5, app.calculatePuzzleProgress(PUZZLE, save(rightBlock + "<block color=\"1\" hint=\"0\">3 1 2 1</block>")), 0.001);
		// a partly drawn block is not judged
		assertEquals(1, app.calculatePuzzleProgress(PUZZLE, save(rightBlock + "<block color=\"1\" hint=\"0\">0 1</block>")), 0.001);
		// A save marked solved counts as 1 even though it lists no blocks.
		assertEquals(1, app.calculatePuzzleProgress(PUZZLE, "<save solved=\"true\"></save>"), 0.001);
		// Save XML that does not parse yields 0 instead of an exception.
		assertEquals(0, app.calculatePuzzleProgress(PUZZLE, "<save"), 0.001);
		// A puzzle without blocks reports 0.
		assertEquals(0, app.calculatePuzzleProgress("<puzzle width=\"2\" height=\"2\"></puzzle>", save("")), 0.001);
	}

	@Test
	public void thumbnailsKeepTheBoardShapeAndShowTheSave() {
		Bitmap[] wide = app.generatePuzzleThumbnails(PUZZLE, save("<block color=\"1\" hint=\"0\">0 1 1 1</block>"));
		// 44 dp at density 1: cells of 42 / 4 = 10.5 px; the height 2 + 21 = 23 grows to 24
		assertEquals(44, wide[0].getWidth());
		assertEquals(24, wide[0].getHeight());
		// the black 1 px border, drawn on the pixel edge
		assertTrue(Color.red(wide[0].getPixel(0, 10)) < 0x90);
		assertTrue(Color.red(wide[0].getPixel(42, 10)) < 0x90);
		// Pixel (5,5) lies in cell (0,0), which this save leaves undrawn, so it stays white.
		assertEquals(Color.WHITE, wide[0].getPixel(5, 5));
		// Pixel (5,16) is row (16 - 1) / 10.5 = 1, column 0, a cell of the saved second block,
		// drawn in palette colour 1.
		assertEquals(0xffff0000, wide[0].getPixel(5, 16));
		// The second bitmap's long side is 88 px, twice the first's.
		assertEquals(88, wide[1].getWidth());

		Bitmap[] tall = app.generatePuzzleThumbnails(TALL, save(""));
		// cells of 42 / 5 = 8.4 px: the width 2 + 16.8 = 18
		assertEquals(18, tall[0].getWidth());
		assertEquals(44, tall[0].getHeight());

		Bitmap[] broken = app.generatePuzzleThumbnails(TALL, "<save");
		// An unparsable save gives null for both bitmaps rather than throwing.
		assertNull(broken[0]);
		assertNull(broken[1]);
	}
}
