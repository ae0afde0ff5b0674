/*
 * Page-spread placement constants with their property strings; fromValue compares
 * case-insensitively and returns AUTO for unmatched or null input.
 */
package com.mitabex.epub.model.property;

public enum PageSpread {
	LEFT ("page-spread-left"),
	RIGHT ("page-spread-right"),
	/**
	 * Unlike LEFT and RIGHT, this string carries the "rendition:" prefix, so fromValue matches
	 * "rendition:page-spread-center" but not "page-spread-center".
	 */
	CENTER ("rendition:page-spread-center"),
	AUTO ("auto");
	
	public static PageSpread defaultValue() {
		return PageSpread.AUTO;
	}
	
	public static PageSpread fromValue(String value) {
		
		if (PageSpread.LEFT.getValue().equalsIgnoreCase(value)) {
			return PageSpread.LEFT;
		} else if (PageSpread.CENTER.getValue().equalsIgnoreCase(value)) {
			return PageSpread.CENTER;
		} else if (PageSpread.RIGHT.getValue().equalsIgnoreCase(value)) {
			return PageSpread.RIGHT;
		} else if (PageSpread.AUTO.getValue().equalsIgnoreCase(value)) {
			return PageSpread.AUTO;
		}
		
		return defaultValue();
	}
	
	private PageSpread(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	private String value;
}
