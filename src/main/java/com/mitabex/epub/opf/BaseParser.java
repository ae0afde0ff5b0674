/*
 * Base for the DOM-based parsers, holding the parse mode and helpers that read an element's
 * whitespace-collapsed text and its trimmed attribute values.
 */
package com.mitabex.epub.opf;

import com.mitabex.epub.EpubLoader.ParseMode;

import org.w3c.dom.Element;

import common.core.util.TextEncoder;

public class BaseParser {
	protected ParseMode mode;
	
	public BaseParser(ParseMode mode) {
		this.mode = mode;
	}
	
	protected String getText(Element element) {
		
		// Hint: textContext vs. innerHtml
		String text = element.getTextContent();
		
		if (TextEncoder.isEmpty(text)) {
			return null;
		}
		
		// Runs of whitespace become a single space before trimming, so "  Chapter\n  One " becomes
		// "Chapter One".
		return text.replaceAll("\\s+", " ").trim();
	}
	
	protected String getAttribute(Element element, String attr) {
		if (element.hasAttribute(attr)) {
			return element.getAttribute(attr).trim();
		}
		
		return null;
	}
}
