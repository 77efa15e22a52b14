package com.valvodex.generic;

import static com.valvodex.generic.AppTestSupport.*;
import static org.junit.Assert.*;

import com.valvodex.blockapix.Block_a_PixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void startListsTheBuiltinVolumes() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Block_a_PixApplication);
		GenLibraryActivity library = startLibrary();
		assertEquals("Intro Pack 1\nFirst Steps\n40 puzzles, 0% done", rowText(library, 0));
		assertTrue(rowText(library, 1).startsWith("Intro Pack 2\n"));
		assertTrue(rowText(library, 2).startsWith("Intro Pack 3\n"));
		assertTrue(rowText(library, 3).startsWith("Volume 1\nEasy Starters\n"));
		assertTrue(rowText(library, 4).startsWith("Volume 2\nMedium Starters\n"));
	}
}
