/*
 * Parses one "block" element through SAX callbacks and keeps its color, hint and a flat list of
 * integers. The start callback reads the optional color and hint attributes and opens a text
 * buffer. The text callback appends cleaned text while the block is open, and the end callback
 * splits that text on spaces into integers. The getters are meant to be read after the end
 * callback has run.
 */
package com.valvodex.blockapix.format;

import com.valvodex.generic.format.GenFormatObject;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BapFormatBlock extends GenFormatObject {
	/**
	 * Flat integer list; the board reads it in pairs, x at even positions and y at the following
	 * odd position.
	 */
	private ArrayList<Integer> cells = new ArrayList<Integer>();
	/**
	 * Stays -1 when the element has no color attribute; the hint works the same way.
	 */
	private int colorId = -1;
	private int hint = -1;
	private boolean parseBlock = false;
	private StringBuilder blockBuilder;
	public BapFormatBlock() {
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("block")) {
			parseBlock = true;
			blockBuilder = new StringBuilder();
			String scolor = attributes.getValue("color");
			if (scolor != null) {
				colorId = Integer.parseInt(scolor);
			}
			String shint = attributes.getValue("hint");
			if (shint != null) {
				hint = Integer.parseInt(shint);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("block")) {
			parseBlock = false;
			// A limit of 0 drops trailing empty strings, but leading or repeated spaces still give
			// empty entries, which the length check skips: " 3  4" gives 3 and 4. Non-numeric text
			// throws NumberFormatException.
			String[] values = blockBuilder.toString().split(" ", 0);
			for (String anInt : values) {
				if (anInt.length() > 0)
					cells.add(Integer.parseInt(anInt));
			}
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (parseBlock) {
			String clarifiedValue = new String(ch, start, length).replaceAll(">", "");
			// A newline and the tabs after it become one space, so numbers on separate lines stay
			// apart; any tabs left over are then removed.
			clarifiedValue = clarifiedValue.replaceAll("\\n[\\t]*", " ");
			clarifiedValue = clarifiedValue.replaceAll("[\\t]+", "");
			blockBuilder.append(clarifiedValue);
		}

	}
	public ArrayList<Integer> getCellsCoordinates() {
		return cells;
	}

	public int getColor() {
		return colorId;
	}
	public int getHint() {
		return hint;
	}
}
