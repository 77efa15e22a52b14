package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers. A handler that another one feeds is parsing between startParse and
 * endParse.
 */
public class GenFormatObject extends DefaultHandler {
	private boolean isParsing = false;

	public void startParse(Attributes attributes) {
		isParsing = true;
	}

	public void endParse() {
		isParsing = false;
	}

	public boolean getIsParsing() {
		return isParsing;
	}
}
