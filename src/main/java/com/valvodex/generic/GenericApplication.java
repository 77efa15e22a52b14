package com.valvodex.generic;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Base of the game's Application: holds the app context and the concrete classes that a game
 * registers for the generic screens, and loads the volumes at start.
 */
public abstract class GenericApplication extends Application {
	private static Context appContext;
	protected static final HashMap<String, Class<?>> concreteClasses = new HashMap<String, Class<?>>();

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * The class that the game registered for a generic screen.
	 */
	public static Class<?> getConcreteClass(Class<?> genericClass) {
		return concreteClasses.get(genericClass.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		appInitialize();
	}

	protected void appInitialize() {
		GenVolumesManager.getSharedManager().load();
		try {
			builtinVolumes();
		} catch (Exception ex) {
			Log.d("builtinVolumes failed: " + ex);
		}
	}

	public abstract float calculatePuzzleProgress(String puzzle_xml, String save_xml);

	public abstract Bitmap[] generatePuzzleThumbnails(String puzzle_xml, String save_xml);

	protected abstract void builtinVolumes() throws Exception;
}
