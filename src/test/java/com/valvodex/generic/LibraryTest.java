/*
 * Starts the library through Robolectric and checks the built-in volumes: their list text,
 * indexes, thumbnails and purchase flags. It also checks that a save and its progress survive a
 * fresh onCreate, and that puzzle rows carry thumbnails sized by board shape.
 */
package com.valvodex.generic;

import static com.valvodex.generic.AppTestSupport.*;
import static org.junit.Assert.*;

import com.valvodex.blockapix.Block_a_PixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void startListsTheBuiltinVolumes() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Block_a_PixApplication);
		GenLibraryActivity library = startLibrary();
		// Row text is the name, subtitle, puzzle count and progress, joined by newlines.
		assertEquals("Intro Pack 1\nFirst Steps\n40 puzzles, 0% done", rowText(library, 0));
		assertTrue(rowText(library, 1).startsWith("Intro Pack 2\n"));
		assertTrue(rowText(library, 2).startsWith("Intro Pack 3\n"));
		assertTrue(rowText(library, 3).startsWith("Volume 1\nEasy Starters\n"));
		assertTrue(rowText(library, 4).startsWith("Volume 2\nMedium Starters\n"));
	}

	@Test
	public void builtinVolumesAreInstalledAndKeptAcrossLaunches() throws Exception {
		flushWorker();
		ArrayList<GenVolumesManager.Volume> volumes = GenVolumesManager.getSharedManager().getFamily().getVolumes();
		// The built-in volumes come first, the intro packs with negative indexes before volumes 1
		// and 2.
		int[] indexes = { -3, -2, -1, 1, 2 };
		for (int i = 0; i < indexes.length; i++) {
			GenVolumesManager.Volume volume = volumes.get(i);
			assertEquals(indexes[i], volume.getIndex());
			assertTrue(volume.getName().contains("\n"));
			assertNotNull(volume.getSmallThumbnail());
			assertNotNull(volume.getLargeThumbnail());
			assertEquals(3, volume.getPuzzlesCount());
			assertTrue(volume.getIsPurchased());
		}
		assertEquals("com.valvodex.blockapix.vol.1", volumes.get(3).getVolumeId());
		GenVolumesManager.Volume volume = volumes.get(3);
		// Marks puzzle 0 solved and stores the volume, so the next start must read it back.
		volume.getPuzzleAtIndex(0).setSave("<save solved=\"true\"></save>");
		volume.calculateProgress();
		GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);

		// Runs the application's start again on the same Robolectric app, as a relaunch would.
		RuntimeEnvironment.getApplication().onCreate();
		flushWorker();
		GenVolumesManager.Volume relaunched = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.blockapix.vol.1");
		assertNotSame(volume, relaunched);
		assertEquals("<save solved=\"true\"></save>", relaunched.getPuzzleAtIndex(0).getSave());
		// One of three puzzles solved gives 1 / 3.
		assertEquals(1 / 3f, relaunched.getProgress(), 0.001);
		assertNotNull(relaunched.getSmallThumbnail());
		// The five built-in volumes plus three more make eight.
		assertEquals(8, GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
	}

	@Test
	public void anOpenedVolumeListsItsPuzzlesWithThumbnails() throws Exception {
		GenLibraryActivity library = startLibrary();
		rows(library).getChildAt(3).performClick();
		library.findViewById(R.id.buyButton).performClick();
		assertEquals(3, rows(library).getChildCount());
		// Rows number puzzles from 1, so index 1 reads Puzzle 2.
		assertEquals("Puzzle 2, 0% done", rowText(library, 1));
		// 4 by 4, 6 by 3 and 3 by 5 boards: the long side 44 px at density 1
		int[][] sizes = { { 44, 44 }, { 44, 24 }, { 28, 44 } };
		for (int i = 0; i < 3; i++) {
			ImageView image = rows(library).getChildAt(i).findViewById(R.id.rowImage);
			Bitmap thumbnail = ((BitmapDrawable) image.getDrawable()).getBitmap();
			assertEquals(sizes[i][0], thumbnail.getWidth());
			assertEquals(sizes[i][1], thumbnail.getHeight());
			assertEquals(Color.WHITE, thumbnail.getPixel(10, 10));
		}
		library.onBackPressed();
		// Back returns from the puzzle list to the eight volume rows.
		assertEquals(8, rows(library).getChildCount());
	}
}
