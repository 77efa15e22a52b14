/*
 * SAX handler that records the board size from a puzzle element's width and height attributes; the
 * last puzzle element seen sets both, and both stay 0 if none is seen.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Puzzle data: the board size from the puzzle element's width and height.
 */
public class GenFormatData extends GenFormatObject {
	private int width;
	private int height;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("puzzle")) {
			// A puzzle element missing either attribute fails with NumberFormatException.
			width = Integer.parseInt(attributes.getValue("width"));
			height = Integer.parseInt(attributes.getValue("height"));
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
