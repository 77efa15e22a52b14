package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * A board of cells laid out row by row. Subclasses fill the solution, current and initial arrays
 * and register each cell's position.
 */
public abstract class GenModelBoard<T> {
	protected ArrayList<T> cellsSolutionArray;
	protected ArrayList<T> cellsCurrentArray;
	protected ArrayList<T> cellsInitialArray;
	private HashMap<Integer, GenModelPosition> positions;
	private int colsCount;
	private int rowsCount;

	public void init(GenFormatData data, GenFormatSave save) {
		cellsSolutionArray = new ArrayList<T>();
		cellsCurrentArray = new ArrayList<T>();
		cellsInitialArray = new ArrayList<T>();
		positions = new HashMap<Integer, GenModelPosition>();
		colsCount = data != null ? data.getWidth() : 0;
		rowsCount = data != null ? data.getHeight() : 0;
	}

	public T emptyValue() {
		return null;
	}

	public void setCellIndex(int index, int row, int col) {
		positions.put(index, new GenModelPosition(row, col));
	}

	public int getCellIndex(int row, int col) {
		return row * colsCount + col;
	}

	public GenModelPosition getCellPosition(int index) {
		return positions.get(index);
	}

	public int getColsCount() {
		return colsCount;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	/**
	 * Counts the cells of the solution that the current state fills the same way.
	 */
	public int calculateSolvedCellsCount() {
		int solvedCellsCount = 0;
		for (int i = 0; i < cellsSolutionArray.size(); i++) {
			T value = cellsSolutionArray.get(i);
			if (!Objects.equals(value, emptyValue()) && Objects.equals(value, cellsCurrentArray.get(i))) {
				solvedCellsCount++;
			}
		}
		return solvedCellsCount;
	}
}
