/*
 * Common base for the SAX handlers here. It holds the parse mode and a text buffer, and
 * characters() appends incoming character data only while a subclass has assigned a non-null
 * builder to text. appendText is the hook that subclasses override to change how chunks are
 * joined.
 */
package com.mitabex.epub.opf;

import com.mitabex.epub.EpubLoader.ParseMode;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import common.core.util.TextEncoder;

public class BaseHandler extends DefaultHandler {
	
	public BaseHandler(ParseMode mode) {
		this.mode = mode;
	}

	protected enum ParseState {
		NONE, IN, OUT
	};

	protected ParseMode mode;
	
	protected StringBuilder text;

	void appendText(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
	
	protected String getAttribute(Attributes attributes, String name) {
		return TextEncoder.getAttributeValue(attributes, name);
	}
	
	/** {@inheritDoc} */
	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		super.characters(ch, start, length);
		
		if (text != null) {
			appendText(ch, start, length);
		}
	}
}
