/*
 * Game-specific application object that registers the concrete puzzle and settings activities,
 * scores and draws a puzzle from its XML, and installs the bundled volumes.
 * calculatePuzzleProgress and generatePuzzleThumbnails share the same first steps: parse the
 * puzzle XML into BapFormatData and the save XML into BapFormatSave with one SAX parser, then
 * build a BapModelBoard from both and read its current and solution blocks. builtinVolumes walks
 * five bundled volumes in turn, reinstalling each one from its asset XML and images when the
 * stored copy is missing or fails the reinstall test, and registering it with the shared volume
 * family.
 */
package com.valvodex.blockapix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.valvodex.blockapix.format.BapFormatBlock;
import com.valvodex.blockapix.format.BapFormatData;
import com.valvodex.blockapix.format.BapFormatSave;
import com.valvodex.blockapix.model.BapModelBoard;
import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.generic.model.GenModelPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Block_a_PixApplication extends GenericApplication
{
	
    @Override
	protected void appInitialize() {
		// Mapped before super.appInitialize() so the entries are already present while the base
		// initialization runs.
		concreteClasses.put(GenPuzzleActivity.class.getName(), BapPuzzleActivity.class);
		concreteClasses.put(GenSettingsActivity.class.getName(), BapSettingsActivity.class);
		super.appInitialize();

		// Same preferences file the settings screen reads; the Settings-ShowTabletOnlyVolumes
		// entry is removed on every launch, which leaves the file unchanged when the key is
		// already gone.
		SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.remove("Settings-ShowTabletOnlyVolumes");
		// apply() writes to disk asynchronously, so startup does not wait on the write.
		editor.apply();
		
		GenInAppPurchaseManager.getSharedManager().downloadCatalog();
	}
	
	@Override
	public float calculatePuzzleProgress(String puzzle_xml, String save_xml)
	{
        Log.d("calculatePuzzleProgress start");
		
		// A new factory and parser on each call; the one parser is reused for the save XML only
		// after the puzzle parse has finished.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;
		BapFormatData puzzleData;
		BapFormatSave puzzleSave;		
		try
		{
			parser = factory.newSAXParser();
			
			InputSource source = new InputSource(new StringReader(puzzle_xml));
			puzzleData = new BapFormatData();
			parser.parse(source, puzzleData);
			
			source = new InputSource(new StringReader(save_xml));
			puzzleSave = new BapFormatSave();
			parser.parse(source, puzzleSave);
		}
		catch (Exception ex)
		{
			// Any failure while creating the parser or parsing either document reports zero
			// progress instead of throwing.
			return 0;
		}
		
		BapModelBoard taskModel = new BapModelBoard();
		taskModel.init(puzzleData, puzzleSave);
				
		float total = 0;
		float correct = 0;
		// Counts current blocks that getIsWrongBlock(block, false) does not flag, then divides by
		// the number of solution blocks: 8 unflagged blocks against 20 solution blocks gives 0.4.
		for (BapFormatBlock block : taskModel.getCurrentBlocks().values())
		{
			if (!taskModel.getIsWrongBlock(block, false)) correct++;
		}
		total = taskModel.getSolutionBlocks().values().size();
        
        Log.d("calculatePuzzleProgress end");
		
		// An empty solution returns 0 instead of dividing by zero, which in float arithmetic would
		// give NaN or Infinity.
		return (total > 0) ? correct / total : 0;
    }
	
	/**
	 * Paints every current block onto the canvas over a white background, one filled square per
	 * cell in the block's palette color. Each square spans cellSize pixels shifted by
	 * positionOffset, and RectF.round snaps its sides to whole pixels.
	 */
	private void drawThumbnail(Canvas canvas, BapModelBoard taskModel, float puzzleThumbnailCellSize, ArrayList<Integer> palette, float positionOffset)
	{
		canvas.drawColor(Color.WHITE);
		
		for (BapFormatBlock block : taskModel.getCurrentBlocks().values())
		{		
			// Cell coordinates are stored flat as column, row pairs, hence the step of 2 with the
			// column at c and the row at c+1.
			for (int c = 0; c < block.getCellsCoordinates().size(); c+=2)
			{
				Integer row = block.getCellsCoordinates().get(c+1);
				Integer col = block.getCellsCoordinates().get(c);
				
				// Goes through getCellIndex and getCellPosition instead of using row and col
				// directly, so the square lands wherever the model maps that index.
				GenModelPosition position = taskModel.getCellPosition(taskModel.getCellIndex(row, col));
				// Example: cell size 4.5 and offset 1 put column 3 from 14.5 to 19.0, which rounds
				// to 15 and 19.
				Rect rect = new Rect();
				(new RectF( position.getCol() * puzzleThumbnailCellSize + positionOffset, 
							position.getRow() * puzzleThumbnailCellSize + positionOffset, 
							(position.getCol()+1) * puzzleThumbnailCellSize + positionOffset,
							(position.getRow()+1) * puzzleThumbnailCellSize + positionOffset)).round(rect);
				Paint paint = new Paint();
				// block.getColor() is an index into the palette list the caller builds from the
				// puzzle data.
				paint.setColor(palette.get(block.getColor()));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rect, paint);
			}
		}
	}

	/**
	 * Returns two bitmaps, small at index 0 and large at index 1; if parsing fails both slots stay
	 * null.
	 */
	@Override
	public Bitmap[] generatePuzzleThumbnails(String puzzle_xml, String save_xml)
	{
		Bitmap[] thumbnails = new Bitmap[2];
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;
		BapFormatData puzzleData;
		BapFormatSave puzzleSave;
		try
		{
			parser = factory.newSAXParser();
			
			InputSource source = new InputSource(new StringReader(puzzle_xml));
			puzzleData = new BapFormatData();
			parser.parse(source, puzzleData);
			
			source = new InputSource(new StringReader(save_xml));
			puzzleSave = new BapFormatSave();
			parser.parse(source, puzzleSave);
		}
		catch (Exception ex)
		{
			return thumbnails;
		}
		
		BapModelBoard taskModel = new BapModelBoard();
		taskModel.init(puzzleData, puzzleSave);
		
		ArrayList<Integer> palette = new ArrayList<Integer>();
		for (Integer paletteItem : puzzleData.getPalette())
		{
			// OR-ing 0xff000000 sets the alpha byte to fully opaque whatever the parsed value
			// holds there.
			palette.add(0xff000000 | paletteItem);
		}
		
		DisplayMetrics metrics = GenAppUtils.getDisplayMetrics();
		
		// The small thumbnail's long side is 44 density-independent pixels, truncated to whole
		// pixels.
		int smallSize = (int)(44 * metrics.density);
		
		// Two pixels are held back for a one-pixel margin on each side, which drawThumbnail's
		// offset of 1 leaves clear; the cell size follows the longer board side.
		float smallCellSize = (smallSize - 2) / (float)Math.max(taskModel.getColsCount(), taskModel.getRowsCount());
		
		// The longer side takes the full size and the shorter one is 2 plus its cells; a square
		// board uses the full size on both.
		int smallWidth = taskModel.getColsCount() >= taskModel.getRowsCount() ? smallSize : (int)(2 + (taskModel.getColsCount() * smallCellSize));
		int smallHeight = taskModel.getColsCount() <= taskModel.getRowsCount() ? smallSize : (int)(2 + (taskModel.getRowsCount() * smallCellSize));
		
		// Adding (size - dimension) % 2 pads the shorter side so it differs from the full size by
		// an even amount. Example: density 1.5 gives 66; a 64 by 33 board gives cell size 1.0,
		// width 66 and height 35, and the bitmap becomes 66 by 36.
		Bitmap thumbnail = Bitmap.createBitmap(metrics, smallWidth + ( smallSize - smallWidth ) % 2,  smallHeight + ( smallSize - smallHeight ) % 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumbnail);
		drawThumbnail(canvas, taskModel, smallCellSize, palette, 1);
		// The pre-decrements end the border one pixel inside the unpadded content, (0, 0, 65, 34)
		// in the example above, so the padding row or column lies outside it.
		Rect rect = new Rect(0, 0, --smallWidth, --smallHeight);
		Paint borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		canvas.drawRect(rect, borderPaint);
		thumbnails[0] = thumbnail;
		
		// The large thumbnail repeats the same steps with a base size from GenGraphicUtils scaled
		// by density.
		int largeSize = (int)(GenGraphicUtils.getPuzzleLargeThumbnailSize() * metrics.density);
		
		float largeCellSize = (largeSize - 2) / (float)Math.max(taskModel.getColsCount(), taskModel.getRowsCount());
		
		int largeWidth = taskModel.getColsCount() >= taskModel.getRowsCount() ? largeSize : (int)(2 + (taskModel.getColsCount() * largeCellSize));
		int largeHeight = taskModel.getColsCount() <= taskModel.getRowsCount() ? largeSize : (int)(2 + (taskModel.getRowsCount() * largeCellSize));

		thumbnail = Bitmap.createBitmap(metrics, largeWidth + (largeSize - largeWidth) % 2,  largeHeight + (largeSize - largeHeight) % 2, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(thumbnail);
		drawThumbnail(canvas, taskModel, largeCellSize, palette, 1);
		rect = new Rect(0, 0, --largeWidth, --largeHeight);
		borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		canvas.drawRect(rect, borderPaint);
		thumbnails[1] = thumbnail;
		
		return thumbnails;
	}

	/**
	 * Installs the five bundled volumes in a fixed order: 1020, 1040, 1060, 1 and 2. Failing to
	 * open an asset throws out of this method, while failures during parsing or registering a
	 * volume are only printed.
	 */
	@Override
	protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException
	{
		Log.d("PARSING builtinVolumes");
			
		AssetManager assetsManager = getAssets();
		InputStream input;
		
		// Reassigned by each block below; its value never carries from one volume to the next.
		boolean mustReinstall;
  
      { // volume built-in 1020
      // Lowercased with Locale.ROOT so the lookup key does not depend on the device language.
      String volumeId = "com.valvodex.BlockaPix.Vol.1020".toLowerCase(Locale.ROOT);
      GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
      // The ?: operator binds looser than ||, so the whole || chain is the condition: a missing or
      // empty volume, or one whose index is 1020, is always reinstalled; otherwise reinstalling
      // happens only when the first puzzle is null. Short-circuiting keeps the later calls from
      // running on a null volume.
      mustReinstall = volume == null ||
        volume.getPuzzlesCount() == 0 ||
        volume.getIndex() == 1020 ? true 
          : (volume.getPuzzleAtIndex(0) == null);
      if (mustReinstall)
      {
        if (volume == null)
        {
          // An existing volume is reused and refilled in place; a new one is created only when the
          // lookup found none.
          volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
        }             
        // The separator " - " in the localized name becomes a line break.
        String name = getResources().getString(R.string.BapInternalVolumeName1020).replace(" - ", "\n");	
        volume.setName(name);
        volume.setInfoPuzzlesCount(40);
        
        Bitmap bitmap;
        // try-with-resources closes each image stream even if decoding throws.
        try (InputStream image = assetsManager.open("volumes/images/BlockaPix.Vol.1020 - library.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setSmallThumbnail(bitmap);
        try (InputStream image = assetsManager.open("volumes/images/BlockaPix.Vol.1020 - puzzles.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setLargeThumbnail(bitmap);
        
        input = assetsManager.open("volumes/BlockaPix.Vol.1020 - Intro Pack 1.xml");
        try
        {
          // Parsing fills the volume's puzzles; only if it succeeds is the volume marked
          // purchased, its progress computed and the family updated.
          GenInAppPurchaseManager.volumeParser(input, volume);
          volume.setIsPurchased(true);
				
          volume.calculateProgress();
				
          // The three intro packs pass -3, -2 and -1 as the second argument, while volumes 1 and 2
          // use the one-argument overload.
          GenVolumesManager.getSharedManager().getFamily().updateVolume(volume, -3);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }   
        // Sits after the catch, so the stream is closed even when parsing or registering failed.
        input.close();
      }
        // volume is non-null here, either from the lookup or from newVolume, and the line is
        // logged whether or not a reinstall happened.
        Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());	        
    }
    
	  
	   { // volume built-in 1040
      String volumeId = "com.valvodex.BlockaPix.Vol.1040".toLowerCase(Locale.ROOT);
      GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
      // Same rule as the 1020 block, with the index compared to 1040.
      mustReinstall = volume == null ||
        volume.getPuzzlesCount() == 0 ||
        volume.getIndex() == 1040 ? true 
          : (volume.getPuzzleAtIndex(0) == null);
      if (mustReinstall)
      {
        if (volume == null)
        {
          volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
        }             
        String name = getResources().getString(R.string.BapInternalVolumeName1040).replace(" - ", "\n");	
        volume.setName(name);
        volume.setInfoPuzzlesCount(40);
        
        Bitmap bitmap;
        try (InputStream image = assetsManager.open("volumes/images/BlockaPix.Vol.1040 - library.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setSmallThumbnail(bitmap);
        try (InputStream image = assetsManager.open("volumes/images/BlockaPix.Vol.1040 - puzzles.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setLargeThumbnail(bitmap);
        
        input = assetsManager.open("volumes/BlockaPix.Vol.1040 - Intro Pack 2.xml");
        try
        {
          GenInAppPurchaseManager.volumeParser(input, volume);
          volume.setIsPurchased(true);
				
          volume.calculateProgress();
				
          GenVolumesManager.getSharedManager().getFamily().updateVolume(volume, -2);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }   
        input.close();
      }
        Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());	        
    }
	  
    { // volume built-in 1060
      String volumeId = "com.valvodex.BlockaPix.Vol.1060".toLowerCase(Locale.ROOT);
      GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
      // Same precedence as above, with the index compared to 1060.
      mustReinstall = volume == null ||
          volume.getPuzzlesCount() == 0 ||
          volume.getIndex() == 1060 ? true 
                  : (volume.getPuzzleAtIndex(0) == null);
      if (mustReinstall)
      {
          if (volume == null)
          {
              volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
          }             
          String name = getResources().getString(R.string.BapInternalVolumeName1060).replace(" - ", "\n");	
          volume.setName(name);
          volume.setInfoPuzzlesCount(40);
    
          Bitmap bitmap;
          try (InputStream image = assetsManager.open("volumes/images/BlockaPix.Vol.1060 - library.png")) { bitmap = BitmapFactory.decodeStream(image); }
          volume.setSmallThumbnail(bitmap);
          try (InputStream image = assetsManager.open("volumes/images/BlockaPix.Vol.1060 - puzzles.png")) { bitmap = BitmapFactory.decodeStream(image); }
          volume.setLargeThumbnail(bitmap);
    
          input = assetsManager.open("volumes/BlockaPix.Vol.1060 - Intro Pack 3.xml");
          try
          {
              GenInAppPurchaseManager.volumeParser(input, volume);
              volume.setIsPurchased(true);
      		
              volume.calculateProgress();
      		
              GenVolumesManager.getSharedManager().getFamily().updateVolume(volume, -1);
          }
          catch (Exception ex)
          {
              ex.printStackTrace();
          }   
          input.close();
      }
      Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
    }	  
  
    { // volume built-in 1
      String volumeId = "com.valvodex.BlockaPix.Vol.1".toLowerCase(Locale.ROOT);
      GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
      // Volumes 1 and 2 have no index test, so they are reinstalled only when missing, empty or
      // lacking a first puzzle.
      mustReinstall = volume == null ||
        volume.getPuzzlesCount() == 0 ? true 
          : (volume.getPuzzleAtIndex(0) == null);
      if (mustReinstall)
      {
        if (volume == null)
        {
          volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
        }             
        String name = getResources().getString(R.string.BapInternalVolumeName1).replace(" - ", "\n");	
        volume.setName(name);
        volume.setInfoPuzzlesCount(40);
        
        Bitmap bitmap;
        // These two volumes load numbered thumbnail_library and thumbnail_puzzles images instead
        // of per-volume file names.
        try (InputStream image = assetsManager.open("volumes/images/thumbnail_library_01.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setSmallThumbnail(bitmap);
        try (InputStream image = assetsManager.open("volumes/images/thumbnail_puzzles_01.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setLargeThumbnail(bitmap);

        input = assetsManager.open("volumes/BlockaPix.Vol.1 - Easy Starters.xml");
        try
        {
          GenInAppPurchaseManager.volumeParser(input, volume);
          volume.setIsPurchased(true);
				
          // These two log lines bracket calculateProgress so its start and end show in the log.
          Log.d("Vol1 calculateProgress start");
          volume.calculateProgress();
          Log.d("Vol1 calculateProgress end");
				
          GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        input.close();
      }
      Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());	        
			
    }
    
    { // volume built-in 2
      String volumeId = "com.valvodex.BlockaPix.Vol.2".toLowerCase(Locale.ROOT);
      GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
      // Same reinstall rule as volume 1.
      mustReinstall = volume == null ||
        volume.getPuzzlesCount() == 0 ? true 
          : (volume.getPuzzleAtIndex(0) == null);
      if (mustReinstall)
      {
        if (volume == null)
        {
          volume = GenVolumesManager.getSharedManager().newVolume(volumeId);
        }            
        String name = getResources().getString(R.string.BapInternalVolumeName2).replace(" - ", "\n");
        volume.setName(name);
        volume.setInfoPuzzlesCount(40);
        
        Bitmap bitmap;
        try (InputStream image = assetsManager.open("volumes/images/thumbnail_library_02.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setSmallThumbnail(bitmap);
        try (InputStream image = assetsManager.open("volumes/images/thumbnail_puzzles_02.png")) { bitmap = BitmapFactory.decodeStream(image); }
        volume.setLargeThumbnail(bitmap);

        input = assetsManager.open("volumes/BlockaPix.Vol.2 - Medium Starters.xml");
        try
        {
          GenInAppPurchaseManager.volumeParser(input, volume);
          volume.setIsPurchased(true);
				
          Log.d("Vol2 calculateProgress start");
          volume.calculateProgress();
          Log.d("Vol2 calculateProgress end");
				
          // Last registration of the method; nothing after this block touches the family.
          GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        input.close();
      }
      Log.i("volume %s with %d puzzles, total volumes = %d", volume.getVolumeId(), volume.getPuzzles().size(), GenVolumesManager.getSharedManager().getFamily().getVolumes().size());	        
			
    }
  }
}
