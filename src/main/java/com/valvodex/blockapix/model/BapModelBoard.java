/*
 * Builds the board's cell arrays from parsed puzzle data and saved progress. Every grid position
 * first gets the empty value. Then each cell of a solution block is marked with the cell index of
 * that block's hint cell, and the cells of each current block are marked the same way, using the
 * saved blocks or, when the save is solved, the solution blocks. Blocks are also mapped by that
 * hint index, which getIsWrongBlock uses to find the solution block that matches a given block.
 * init must run first because it creates the maps.
 */
package com.valvodex.blockapix.model;

import com.valvodex.blockapix.format.BapFormatBlock;
import com.valvodex.blockapix.format.BapFormatData;
import com.valvodex.blockapix.format.BapFormatSave;
import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBoard;

import java.util.ArrayList;
import java.util.HashMap;

public class BapModelBoard extends GenModelBoard<Integer> {
	private HashMap<Integer, BapFormatBlock> currentBlocks;
	private HashMap<Integer, BapFormatBlock> solutionBlocks;
	private HashMap<Integer, BapFormatBlock> hintsMap;
	@Override
	public void init(GenFormatData data, GenFormatSave save) {
		super.init(data, save);
		currentBlocks = new HashMap<Integer, BapFormatBlock>();
		solutionBlocks = new HashMap<Integer, BapFormatBlock>();
		hintsMap = new HashMap<Integer, BapFormatBlock>();
		initCells(data, save);
	}

	public HashMap<Integer, BapFormatBlock> getCurrentBlocks() {
		return currentBlocks;
	}
	public HashMap<Integer, BapFormatBlock> getSolutionBlocks() {
		return solutionBlocks;
	}
	/**
	 * The hint is a pair number: hint 1 gives offset 2, so x is read at position 2 and y at
	 * position 3. If the size check fails, cell index 0 is returned.
	 */
	private int hintIndexOfBlock(BapFormatBlock aBlock) {
		int hintOffset = aBlock.getHint() * 2;
		int hintIndex = 0;
		if (aBlock.getCellsCoordinates().size() >= hintOffset + 1) {
			Integer y = aBlock.getCellsCoordinates().get(hintOffset + 1);
			Integer x = aBlock.getCellsCoordinates().get(hintOffset);
			if (y != null && x != null) {
				hintIndex = getCellIndex(y, x);
			}
		}
		return hintIndex;
	}
	private void initCells(GenFormatData aData, GenFormatSave aSave) {
		BapFormatData data = (BapFormatData) aData;
		BapFormatSave save = (BapFormatSave) aSave;
		// Both casts must produce non-null objects; otherwise the arrays and maps stay empty.
		if (data != null && save != null) {
			int index = 0;
			// Positions are numbered row by row, so with width 5 the cell at y=1, x=2 gets index
			// 7. setCellIndex records that mapping for getCellIndex.
			for (int y = 0; y < data.getHeight(); y++) {
				for (int x = 0; x < data.getWidth(); x++) {
					cellsSolutionArray.add(emptyValue());
					cellsCurrentArray.add(emptyValue());
					cellsInitialArray.add(emptyValue());
					setCellIndex(index, y, x);
					index++;
				}
			}
			hintsMap.clear();
			solutionBlocks.clear();
			for (BapFormatBlock block : data.getSolution()) {
				if (block != null) {
					int hintIndex = hintIndexOfBlock(block);
					for (int i = 0; i < block.getCellsCoordinates().size(); i+=2) {
						Integer y = block.getCellsCoordinates().get(i + 1);
						Integer x = block.getCellsCoordinates().get(i);
						int posIndex = getCellIndex(y, x);
						// Every solution cell holds its block's hint index, so cells that share a
						// value belong to the same block.
						cellsSolutionArray.set(posIndex, hintIndex);
					}
					// Blocks with the same hint index replace one another here, and the last one
					// wins.
					solutionBlocks.put(hintIndex, block);
					hintsMap.put(hintIndex, block);
				}
			}
			currentBlocks.clear();
			// A solved save shows the solution blocks instead of the saved ones.
			for (BapFormatBlock block : save.isSolved() ? data.getSolution() : save.getSolution()) {
				if (block != null) {
					int hintIndex = hintIndexOfBlock(block);
					for (int i = 0; i < block.getCellsCoordinates().size(); i+=2) {
						Integer y = block.getCellsCoordinates().get(i + 1);
						Integer x = block.getCellsCoordinates().get(i);
						int posIndex = getCellIndex(y, x);
						cellsCurrentArray.set(posIndex, hintIndex);
					}
					currentBlocks.put(hintIndex, block);
				}
			}
			// Runs after both arrays are filled, since the count depends on them.
			calculateSolvedCellsCount();
		}
	}
	public boolean getIsWrongBlock(BapFormatBlock aBlock, boolean ignoreFull) {
		int hintIndex = hintIndexOfBlock(aBlock);
		BapFormatBlock cblock = solutionBlocks.get(hintIndex);
		// A block whose hint cell is not the hint cell of any solution block is wrong.
		if (cblock == null) return true;
		ArrayList<Integer> bposList = aBlock.getCellsCoordinates();
		ArrayList<Integer> cposList = cblock.getCellsCoordinates();
		// If the sizes differ and ignoreFull is false, no cells are compared and the result is
		// false.
		if (bposList.size() == cposList.size() || ignoreFull) {
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for (int i = 0; i < cposList.size(); i+=2) {
				Integer y = cposList.get(i + 1);
				Integer x = cposList.get(i);
				indexes.add(getCellIndex(y, x));
			}
			for (int i = 0; i < bposList.size(); i+=2) {
				Integer y = bposList.get(i + 1);
				Integer x = bposList.get(i);
				int index = getCellIndex(y, x);
				// A single cell outside the solution block makes the block wrong: with solution
				// cells {5,6}, a block on {5,7} returns true.
				if (!indexes.contains(index)) {
					return true;
				}
			}
		}
		return false;
	}
}
