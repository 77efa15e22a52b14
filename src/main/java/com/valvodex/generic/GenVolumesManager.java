/*
 * Holds the family of volumes in memory and mirrors each one to the volumes folder. updateVolume
 * adds a volume if it is new, sets its index and writes it as a serialized .volume file, plus its
 * PNG thumbnails when they were set since the last save. load builds a fresh family from those
 * files, decodes the thumbnails beside them and then replaces the current family. Bitmaps and the
 * thumbnail flag are transient, so load and save handle them apart from serialization. Family's
 * methods lock the family and save locks the manager, so updates from the worker and the main
 * thread do not interleave within one call.
 */
package com.valvodex.generic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The family of volumes that the app knows, each with its puzzles and their saves. Every volume
 * is kept in the app's files, in the volumes folder, with its two thumbnails beside it.
 */
public class GenVolumesManager {

	public static class Puzzle implements Serializable {
		/**
		 * The puzzle XML as stored; it does not change for the life of the puzzle.
		 */
		private final String data;
		/**
		 * Changes with play; the progress field is refreshed only by Volume.calculateProgress.
		 */
		private String save;
		/**
		 * Set only by Volume.calculateProgress; it keeps its last computed value, also through
		 * save and load.
		 */
		private float progress;

		public Puzzle(String data, String save) {
			this.data = data;
			this.save = save;
		}

		public String getData() {
			return data;
		}

		public String getSave() {
			return save;
		}

		public void setSave(String save) {
			this.save = save;
		}

		public float getProgress() {
			return progress;
		}
	}

	public static class Volume implements Serializable {
		private String volumeId;
		private String name;
		/**
		 * Sort key of the family's volume list; newVolume takes it from the id's last dot, and
		 * updateVolume can replace it.
		 */
		private int index;
		/**
		 * A count for display only; the puzzles list holds the actual puzzles.
		 */
		private int infoPuzzlesCount;
		private boolean isPurchased;
		private boolean isPending;
		private boolean isMissing;
		private boolean isHidden;
		private boolean tabletOnly;
		private String price;
		private String info;
		private String puzzlesInfo;
		/**
		 * Mean of the puzzles' progress from the last calculateProgress run.
		 */
		private float progress;
		private final ArrayList<Puzzle> puzzles = new ArrayList<Puzzle>();
		/**
		 * Transient, so it is not written to the .volume file; the thumbnails are written as
		 * separate PNG files and decoded again by load.
		 */
		private transient Bitmap smallThumbnail;
		private transient Bitmap largeThumbnail;
		/**
		 * The thumbnail setters set this flag and save clears it after writing the PNG files, so
		 * thumbnails are written only after a change.
		 */
		private transient boolean thumbnailsChanged;

		public String getVolumeId() { return volumeId; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getIndex() { return index; }
		public int getInfoPuzzlesCount() { return infoPuzzlesCount; }
		public void setInfoPuzzlesCount(int infoPuzzlesCount) { this.infoPuzzlesCount = infoPuzzlesCount; }
		public boolean getIsPurchased() { return isPurchased; }
		public void setIsPurchased(boolean isPurchased) { this.isPurchased = isPurchased; }
		public boolean getIsPending() { return isPending; }
		public void setIsPending(boolean isPending) { this.isPending = isPending; }
		public boolean getIsMissing() { return isMissing; }
		public void setIsMissing(boolean isMissing) { this.isMissing = isMissing; }
		public boolean getIsHidden() { return isHidden; }
		public void setIsHidden(boolean isHidden) { this.isHidden = isHidden; }
		public boolean getTabletOnly() { return tabletOnly; }
		public void setTabletOnly(boolean tabletOnly) { this.tabletOnly = tabletOnly; }
		public String getPrice() { return price; }
		public void setPrice(String price) { this.price = price; }
		public String getInfo() { return info; }
		public void setInfo(String info) { this.info = info; }
		public String getPuzzlesInfo() { return puzzlesInfo; }
		public void setPuzzlesInfo(String puzzlesInfo) { this.puzzlesInfo = puzzlesInfo; }
		public float getProgress() { return progress; }
		public Bitmap getSmallThumbnail() { return smallThumbnail; }
		public void setSmallThumbnail(Bitmap smallThumbnail) { this.smallThumbnail = smallThumbnail; thumbnailsChanged = true; }
		public Bitmap getLargeThumbnail() { return largeThumbnail; }
		public void setLargeThumbnail(Bitmap largeThumbnail) { this.largeThumbnail = largeThumbnail; thumbnailsChanged = true; }
		public ArrayList<Puzzle> getPuzzles() { return puzzles; }

		public int getPuzzlesCount() {
			return puzzles.size();
		}

		public Puzzle getPuzzleAtIndex(int i) {
			// An index past the end gives null instead of throwing.
			return i < puzzles.size() ? puzzles.get(i) : null;
		}

		/**
		 * Each puzzle's progress from its data and save; the volume's is their mean.
		 */
		public void calculateProgress() {
			// The app context is the game's GenericApplication, which computes each puzzle's
			// progress.
			GenericApplication app = (GenericApplication) GenericApplication.getAppContext();
			float total = 0;
			for (Puzzle puzzle : puzzles) {
				puzzle.progress = app.calculatePuzzleProgress(puzzle.data, puzzle.save);
				total += puzzle.progress;
			}
			// An empty volume gets 0 instead of a division by zero; puzzles at 1, 0.5 and 0 give
			// (1 + 0.5 + 0) / 3 = 0.5.
			progress = puzzles.isEmpty() ? 0 : total / puzzles.size();
		}
	}

	/**
	 * An inner class, so its save calls go to the enclosing manager.
	 */
	public class Family {
		private final ArrayList<Volume> volumes = new ArrayList<Volume>();

		/**
		 * The volumes in index order.
		 */
		public synchronized ArrayList<Volume> getVolumes() {
			// Sorting a copy leaves the stored order untouched and lets callers iterate without
			// holding the lock.
			ArrayList<Volume> sorted = new ArrayList<Volume>(volumes);
			sorted.sort(Comparator.comparingInt(Volume::getIndex));
			return sorted;
		}

		public synchronized Volume getVolumeWithId(String volumeId) {
			for (Volume volume : volumes) {
				// A linear search by id; the first match wins.
				if (volume.volumeId.equals(volumeId)) {
					return volume;
				}
			}
			return null;
		}

		public void updateVolume(Volume volume) {
			// Keeps the volume's current index.
			updateVolume(volume, volume.index);
		}

		/**
		 * Adds the volume when it is new, gives it the index and saves it.
		 */
		public synchronized void updateVolume(Volume volume, int index) {
			// Volume does not override equals, so identity decides; a deserialized copy of a
			// volume already in the list counts as new.
			if (!volumes.contains(volume)) {
				volumes.add(volume);
			}
			volume.index = index;
			// The file is written while the family lock is held, so concurrent updates also write
			// one at a time.
			save(volume);
		}
	}

	private static final GenVolumesManager sharedManager = new GenVolumesManager();
	/**
	 * load replaces this object, so callers should fetch the family through getFamily after a
	 * load.
	 */
	private Family family = new Family();
	/**
	 * Set when the library shows a volume's info; load clears it.
	 */
	private Volume currentVolume;

	public static GenVolumesManager getSharedManager() {
		return sharedManager;
	}

	public Family getFamily() {
		return family;
	}

	/**
	 * A volume that is not yet in the family; its index is the number after the id's last dot.
	 */
	public Volume newVolume(String volumeId) {
		Volume volume = new Volume();
		volume.volumeId = volumeId;
		// The part after the last dot must be an integer, so an id ending in .3 gives index 3; an
		// id with no dot is parsed whole, and a non-numeric tail throws NumberFormatException.
		volume.index = Integer.parseInt(volumeId.substring(volumeId.lastIndexOf('.') + 1));
		return volume;
	}

	public Volume getCurrentVolume() {
		return currentVolume;
	}

	public void setCurrentVolume(Volume volume) {
		currentVolume = volume;
	}

	public File getVolumesFolder() {
		return new File(GenericApplication.getAppContext().getFilesDir(), "volumes");
	}

	/**
	 * Reads the family back from the volumes folder.
	 */
	public void load() {
		Family loaded = new Family();
		// Lists only the .volume files; the PNG files beside them are read for each volume.
		File[] files = getVolumesFolder().listFiles((dir, name) -> name.endsWith(".volume"));
		for (File file : files != null ? files : new File[0]) {
			try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
				Volume volume = (Volume) input.readObject();
				// decodeFile gives null for a missing file, and the library row then shows its
				// placeholder.
				volume.smallThumbnail = BitmapFactory.decodeFile(thumbnailFile(volume, "small").getPath());
				volume.largeThumbnail = BitmapFactory.decodeFile(thumbnailFile(volume, "large").getPath());
				loaded.volumes.add(volume);
			} catch (IOException | ClassNotFoundException ex) {
				Log.d("volume not read: " + file + " " + ex);
			}
		}
		// The new family replaces the old one only after every file has been read.
		family = loaded;
		currentVolume = null;
	}

	private File thumbnailFile(Volume volume, String size) {
		return new File(getVolumesFolder(), volume.volumeId + "." + size + ".png");
	}

	private synchronized void save(Volume volume) {
		getVolumesFolder().mkdirs();
		// One file per volume, named by its id and rewritten in full on every update.
		try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(new File(getVolumesFolder(), volume.volumeId + ".volume")))) {
			output.writeObject(volume);
			// A save from a puzzle change leaves the thumbnail files as they are.
			if (volume.thumbnailsChanged) {
				saveThumbnail(volume.smallThumbnail, thumbnailFile(volume, "small"));
				saveThumbnail(volume.largeThumbnail, thumbnailFile(volume, "large"));
				volume.thumbnailsChanged = false;
			}
		} catch (IOException ex) {
			// A failed write is only logged; the in-memory volume keeps its changes.
			Log.d("volume not saved: " + volume.volumeId + " " + ex);
		}
	}

	private void saveThumbnail(Bitmap bitmap, File file) throws IOException {
		// A null bitmap leaves any existing file untouched.
		if (bitmap != null) {
			try (FileOutputStream output = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			}
		}
	}
}
