/*
 * SAX handler that creates a DisplayOptions when a display_options element appears and reads the
 * text of each option element inside it. Only the exact, case-sensitive text "true" has an effect:
 * fixed-layout sets PRE_PAGINATED layout and open-to-spread sets a BOTH orientation lock. Other
 * names and values are ignored. getOptions returns null if no display_options element was seen.
 */
package com.mitabex.epub.opf;

import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.Container.DisplayOptions;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.OrientationLock;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the display_options document.
 */
public class DisplayOptionsHandler extends BaseHandler {

	public DisplayOptionsHandler(ParseMode mode) {
		super(mode);
	}
	
	private DisplayOptions options;
	private String optionName;
	private ParseState state = ParseState.NONE;
	
	public DisplayOptions getOptions() {
		return options;
	}
	
	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// optionName is set on an option start tag and cleared here, so only the first end tag
		// after it is evaluated.
		if (optionName != null) {
			if ("true".equals(text.toString())) {
				if ("fixed-layout".equals(optionName)) {
					options.setLayout(Layout.PRE_PAGINATED);
				} else if ("open-to-spread".equals(optionName)) {
					options.setOrientationLock(OrientationLock.BOTH);
				}
			}
			optionName = null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if ("display_options".equals(localName)) {
			options = new DisplayOptions();
			state = ParseState.IN;
		} else if (state == ParseState.IN) {
			if ("option".equals(localName)) {
				text = new StringBuilder();
				optionName = getAttribute(attributes, "name");
			}
		}
	}
}
