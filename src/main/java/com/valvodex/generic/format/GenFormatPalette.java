/*
 * Collects the palette's colours as SAX reports each color element, in document order, into one
 * list that getColors hands out directly.
 */
package com.valvodex.generic.format;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The palette's colour elements, each a hex RGB value without alpha.
 */
public class GenFormatPalette extends GenFormatObject {
	private final ArrayList<Integer> colors = new ArrayList<Integer>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("color")) {
			// Parses base 16 with no prefix; a missing value attribute or a non-hex digit makes
			// parseInt throw.
			colors.add(Integer.parseInt(attributes.getValue("value"), 16));
		}
	}

	public ArrayList<Integer> getColors() {
		return colors;
	}
}
