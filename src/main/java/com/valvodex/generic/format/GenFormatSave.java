package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A saved game: whether the save element says the puzzle is solved.
 */
public class GenFormatSave extends GenFormatObject {
	private boolean solved;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("save")) {
			solved = Boolean.parseBoolean(attributes.getValue("solved"));
		}
	}

	public boolean isSolved() {
		return solved;
	}
}
