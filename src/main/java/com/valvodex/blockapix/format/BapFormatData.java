/*
 * SAX handler for puzzle data that collects every "block" element into a solution list and reads
 * the "palette" element into a palette. Each block is parsed by its own BapFormatBlock, which is
 * created at the block's start tag, fed its text, and stored at its end tag. Elements inside the
 * palette are forwarded only while the palette reports that it is parsing. startDocument must run
 * first because it creates the list and the palette.
 */
package com.valvodex.blockapix.format;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatPalette;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BapFormatData extends GenFormatData {
	private GenFormatPalette palette;
	private ArrayList<BapFormatBlock> solution;
	private BapFormatBlock block = null;

	public BapFormatData() {
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		solution = new ArrayList<BapFormatBlock>();
		palette = new GenFormatPalette();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("block")) {
			// If a block opens while another is still open, the same object is reused instead of
			// starting a new one.
			if (block == null) {
				block = new BapFormatBlock();
			}
			block.startParse(attributes);
			block.startElement(uri, localName, qName, attributes);
		} else if (qName.equalsIgnoreCase("palette")) {
			palette.startParse(attributes);
		} else if (palette.getIsParsing()) {
			palette.startElement(uri, localName, qName, attributes);
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// An end tag with no open block is ignored. Resetting block to null means the next block
		// gets a fresh object and text outside blocks is not forwarded.
		if (qName.equalsIgnoreCase("block")) {
			if (block != null) {
				block.endElement(uri, localName, qName);
				block.endParse();
				solution.add(block);
				block = null;
			}
		} else if (qName.equalsIgnoreCase("palette")) {
			palette.endParse();
		} else if (palette.getIsParsing()) {
			palette.endElement(uri, localName, qName);
		}
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (block != null) {
			block.characters(ch, start, length);
		}
	}
	public ArrayList<BapFormatBlock> getSolution() {
		return solution;
	}
	public ArrayList<Integer> getPalette() {
		// The palette's colors, valid only after a document has been parsed.
		return palette.getColors();
	}
}
