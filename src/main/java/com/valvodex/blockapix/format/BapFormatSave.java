/*
 * SAX handler for saved progress that collects every "block" element into a list, in the same way
 * as the puzzle data handler but without a palette. Each block is parsed by a new BapFormatBlock
 * created at its start tag and added at its end tag.
 */
package com.valvodex.blockapix.format;

import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

	public class BapFormatSave extends GenFormatSave {
		private ArrayList<BapFormatBlock> solution;
		private BapFormatBlock block = null;

		public BapFormatSave() {
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// Recreated for each document, so parsing a second document does not keep the blocks
			// from the first.
			solution = new ArrayList<>();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (qName.equalsIgnoreCase("block")) {
				if (block == null) {
					block = new BapFormatBlock();
				}
				block.startParse(attributes);
				block.startElement(uri, localName, qName, attributes);
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (qName.equalsIgnoreCase("block")) {
				if (block != null) {
					block.endElement(uri, localName, qName);
					block.endParse();
					solution.add(block);
					// Cleared so that text outside blocks is ignored and the next block gets a new
					// parser.
					block = null;
				}
			}
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// Text is forwarded only while a block is open.
			if (block != null) {
				block.characters(ch, start, length);
			}
		}
		public ArrayList<BapFormatBlock> getSolution() {
			return solution;
		}
}
