/*
 * SAX handler for the NCX document that builds a NavMap typed toc for navMap and page-list for
 * pageList, then hands it to the BookPart when that element closes. Each point needs both a text
 * and a content element. Whichever comes first creates a pending NavPoint in currentItem, and the
 * second completes it and appends it to items with its position as index. Depth counts open
 * navPoint elements in the toc only, starting at -1 so top-level points get 0.
 */
package com.mitabex.epub.opf;

import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.BookPart.NavMap.NavPoint;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import common.core.util.TextEncoder;

/**
 * <p>Handles the NCX document parts.</p>
 *
 */
public class NcxHandler extends BaseHandler {
	public NcxHandler(ParseMode mode, BookPart navigation) {
		super(mode);
		
		this.navigation = navigation;
	}

	private BookPart navigation;
	
	private NavMap toc;
	
	private String navType;
	
	private List<NavPoint> items;
	
	private int depth;
	
	private NavPoint currentItem;
	
	/** {@inheritDoc} */
	@Override
	void appendText(char[] ch, int start, int length) {
		// Each chunk is trimmed, blank chunks are dropped, and the rest are joined with one space,
		// so "Part" followed by "\n One" gives "Part One".
		String newText = new String(ch, start, length).trim();
		if (newText.length() > 0) {
			if (text.length() > 0) {
				text.append(" ");
			}
			
			text.append(newText);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if ((toc != null) && "text".equals(qName)) {
			if (currentItem == null) {
				currentItem = new NavPoint();
				currentItem.setTitle(text.toString());
			} else {
				currentItem.setTitle(text.toString());
				currentItem.setIndex(items.size());
				
				if ("toc".equals(navType)) {
					currentItem.setDepth(this.depth);
				}
				items.add(currentItem);
				currentItem = null;
			}
			
			// Clearing text stops BaseHandler from collecting characters until the next text
			// element starts.
			text = null;
		} 
		else if ((toc != null) && "toc".equals(toc.getType()) && "navPoint".equals(qName)) {
				// Paired with the increment on the navPoint start tag, so a point nested inside
				// two navPoints gets depth 1.
				depth--;
		} else {
			// On closing navMap or pageList the finished map is stored as the toc or the page
			// list, and the per-map fields are cleared.
			if ("pageList".equals(qName) || "navMap".equals(qName)) {
				if (toc != null) {
					if ("toc".equals(toc.getType())) {
						navigation.setToc(toc);
					} else if ("page-list".equals(toc.getType())) {
						navigation.setPageList(toc);
					}
					
					toc = null;
					items = null;
				}
			}
		}
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		depth = -1;
	}
	
	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if ("navMap".equals(localName)) {
			navType = "toc";
			toc = new NavMap();
			toc.setType(navType);
			
			items = toc.getNavPoints();
		} else if ("pageList".equals(localName)) {
			navType = "page-list";
			toc = new NavMap();
			toc.setType(navType);
			
			items = toc.getNavPoints();
		} else if ((toc != null) && "toc".equals(toc.getType()) && "navPoint".equals(localName)) {
			depth += 1;
		} else if ("text".equals(localName)) {
			text = new StringBuilder();
		} else if ("content".equals(localName)) {
			String source = null;
			String fragment = null;
			// The src is resolved against the BookPart base path and the fragment is taken from
			// the result; without src the href stays null.
			if (! TextEncoder.isEmpty(getAttribute(attributes, "src"))) {
				source = TextEncoder.resolvePath(navigation.getBasePath(), 
										getAttribute(attributes, "src"));
				fragment = TextEncoder.getFragment(source);
			}
			
			// A content element outside navMap or pageList is ignored.
			if (toc != null) {
				if (currentItem == null) {
					currentItem = new NavPoint();
					currentItem.setHref(source);
					currentItem.setFragment(fragment);
				} else {
					currentItem.setHref(source);
					currentItem.setIndex(items.size());
					currentItem.setFragment(fragment);
					
					if ("toc".equals(navType)) {
						currentItem.setDepth(this.depth);
					}
					items.add(currentItem);
					currentItem = null;
				}
			}				
		}
	}
}
