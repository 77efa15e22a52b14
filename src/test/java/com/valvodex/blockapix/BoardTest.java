/*
 * Checks how the block board keys its solution blocks by their hint cell and how it judges a drawn
 * block against the solution. Both XML strings go through SAX-parsed handlers, using the wide
 * puzzle from ProgressTest.
 */
package com.valvodex.blockapix;

import static org.junit.Assert.*;

import com.valvodex.blockapix.format.BapFormatBlock;
import com.valvodex.blockapix.format.BapFormatData;
import com.valvodex.blockapix.format.BapFormatSave;
import com.valvodex.blockapix.model.BapModelBoard;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class BoardTest {

	/**
	 * Runs a fresh SAX parser over the string and returns the same handler, so the caller reads
	 * what it collected.
	 */
	private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	/**
	 * Wraps the block in a save element so BapFormatSave parses it, then takes the first solution
	 * block.
	 */
	private static BapFormatBlock block(String xml) throws Exception {
		return parse("<save>" + xml + "</save>", new BapFormatSave()).getSolution().get(0);
	}

	@Test
	public void blocksAreKeyedByTheirHintCellAndJudgedAgainstTheSolution() throws Exception {
		BapModelBoard board = new BapModelBoard();
		board.init(parse(ProgressTest.PUZZLE, new BapFormatData()), parse("<save solved=\"false\"></save>", new BapFormatSave()));
		// the hint pair 2 is (2,0), index 2; pair 0 of the second block is (0,1), index 4
		assertEquals(2, board.getSolutionBlocks().size());
		assertNotNull(board.getSolutionBlocks().get(2));
		assertNotNull(board.getSolutionBlocks().get(4));
		// Index 6 on the 4 wide board is 1 * 4 + 2, so row 1, column 2.
		assertEquals(1, board.getCellPosition(6).getRow());
		assertEquals(2, board.getCellPosition(6).getCol());

		assertFalse(board.getIsWrongBlock(block("<block hint=\"0\">2 0 1 0 0 0</block>"), false));
		// Cells (3,0) and (3,1) are not cells of the hint's solution block, so this block counts
		// as wrong.
		assertTrue(board.getIsWrongBlock(block("<block hint=\"0\">2 0 3 0 3 1</block>"), false));
		assertTrue(board.getIsWrongBlock(block("<block hint=\"0\">3 1 2 1</block>"), false));
		// a block of another size is judged only with ignoreFull
		BapFormatBlock partOutside = block("<block hint=\"0\">0 1 0 0 1 0</block>");
		assertFalse(board.getIsWrongBlock(partOutside, false));
		assertTrue(board.getIsWrongBlock(partOutside, true));
		// The pair 0 1 is cell (0,1), index 4, the second block's hint cell.
		assertFalse(board.getIsWrongBlock(block("<block hint=\"0\">0 1</block>"), true));
	}
}
