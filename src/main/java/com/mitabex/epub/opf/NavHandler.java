/*
 * DOM parser for the navigation document that turns each nav element into a NavMap and stores it
 * on the BookPart under its epub:type. The first h1 to h6 child becomes the map's heading, and
 * every ol child is walked by parseList. parseList adds a NavPoint for each span or a inside each
 * li, numbered in document order. Nested lists are followed, one depth level deeper each time,
 * only for the toc map. The section and items fields carry the current map from parse into
 * parseList.
 */
package com.mitabex.epub.opf;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.BookPart.NavMap.NavPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import common.core.util.TextEncoder;

public class NavHandler extends BaseParser {
	
	public NavHandler(ParseMode mode, BookPart navigation) {
		super(mode);
		this.navigation = navigation;
	}

	private BookPart navigation;
	/**
	 * Map being filled; parse sets it before calling parseList and clears it after storing it.
	 */
	private NavMap section;
	private List<NavPoint> items;
	
	/**
	 * Returns only direct children, in document order, whose lowercased node name equals one of
	 * the names, so "LI" matches "li".
	 */
	private List<Element> childElements(Node parent, String ... names) {
		List<Element> elements = new ArrayList<Element>();
		
		NodeList children = parent.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item instanceof Element) {
				if (item.getNodeName() != null) {
					String nodeName = item.getNodeName().toLowerCase(Locale.ENGLISH);
					for (String name: names) {
						if (nodeName.equals(name)) {
							elements.add((Element) item);
							break;
						}
					}
				}
			}
		}
		
		return elements;
	}
	
	private void parseList(Element parent, int level) {
		
		List<Element> parentItems = childElements(parent, "li");
		
		for (Element parentItem: parentItems) {
			List<Element> elements = childElements(parentItem, "span", "a");
			for (Element element: elements) {
				
				String nodeName = element.getNodeName().toLowerCase(Locale.ENGLISH);
				
				if (!("span".equals(nodeName) || "a".equals(nodeName))) {
					continue;
				}
				
				// An a with a non-empty href is resolved against the BookPart base path, and the
				// fragment is taken from the resolved path; a span gets a title only.
				String text = getText(element);
				
				String source = null;
				String fragment = null;
				if (("a".equals(nodeName)) && element.hasAttribute("href")) {
					String href = getAttribute(element, "href");
					
					if (! TextEncoder.isEmpty(href)) {
						source = TextEncoder.resolvePath(navigation.getBasePath(), href);
						fragment = TextEncoder.getFragment(source);
					}
				}
				
				NavPoint tocPoint = new NavPoint();
				tocPoint.setEpubType(getAttribute(element, "epub:type"));
				
				tocPoint.setDepth(level);
				tocPoint.setTitle(text);
				// The index is the list size before adding, so numbering runs 0, 1, 2 across all
				// levels in document order.
				tocPoint.setIndex(items.size());

				if (! TextEncoder.isEmpty(source)) {
					tocPoint.setHref(source);
					tocPoint.setFragment(fragment);
				}
				
				items.add(tocPoint);
				
			}
			
			// Only the toc map is walked recursively; for other nav types nested ol lists are
			// skipped, so their points all stay at depth 0.
			if ("toc".equals(section.getType())) {
				List<Element> parentElements = childElements(parentItem, "ol");
				
				for (Element parentElement: parentElements) {
					parseList(parentElement, level + 1);
				}
			}
		}
	}
	
	/** The book's XML is read without its external entities and DTDs. */
	public static void disableExternalEntities(DocumentBuilderFactory factory) {
		disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
	}
	
	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}
	}
	
	@SneakyThrows
	public void parse(InputStream inputStream) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(factory);
			Document document =  factory
					.newDocumentBuilder().parse(inputStream);
			
			Element element;
			
			NodeList navNodes = document.getElementsByTagName("nav");
			
			for (int i = 0; i < navNodes.getLength(); i++) {
				element = (Element) navNodes.item(i);
				
				String epubType = getAttribute(element, "epub:type");
				
				// For landmarks the BookPart's existing landmarks map is filled when present;
				// every other type starts a fresh NavMap.
				if ("landmarks".equals(epubType)) {
					section = navigation.getLandmarks();
				}
				
				if (section == null) {
					section = new NavMap();
				}
				
				section.setType(epubType);
				
				items = section.getNavPoints();
				
				boolean first = true;
				
				// Only direct children of nav are scanned, so a heading or list wrapped in another
				// element is not seen.
				List<Element> children = childElements(element, "h1", "h2", "h3", "h4", "h5", "h6", "ol");
				for (Element child: children) {
					if (child.getNodeName() == null) {
						continue;
					}
					
					String nodeName = child.getNodeName().toLowerCase(Locale.ENGLISH);
					
					// Only the first heading counts. The contains test is enough because
					// childElements has already limited names to h1 to h6 and ol.
					if (first && "h1 h2 h3 h4 h5 h6".contains(nodeName)) {
						section.setHeading(getText(child));
						first = false;
					} else if ("ol".equals(nodeName)) {
						parseList(child, 0);
					}
				}
				
				navigation.putNavMap(epubType, section);
				// Cleared so the next nav element does not reuse this map.
				section = null;
			}
		} catch (Exception e) {
			throw new EpubException.EpubParseException("An Error has occurred when parsing Navigation Document.");
		}
	}
}
