package com.valvodex.generic;

import static com.valvodex.generic.AppTestSupport.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (the README's start command): prints what the
 * library lists and saves a screenshot as target/library.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		GenLibraryActivity library = startLibrary();
		for (int i = 0; i < rows(library).getChildCount(); i++) {
			System.out.println(rowText(library, i).replace("\n", " | "));
		}
		View screen = library.getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(screenshot));
		try (FileOutputStream output = new FileOutputStream("target/library.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
	}
}
