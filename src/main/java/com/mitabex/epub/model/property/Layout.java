/*
 * Pairs each layout constant with its property string and parses strings back, with REFLOWABLE as
 * the fallback for any unmatched or null input.
 */
package com.mitabex.epub.model.property;

/** 
 *  Specifies if this item should be rendered as a fixed-layout.
 */
public enum Layout {
	REFLOWABLE ("reflowable"), 
	PRE_PAGINATED ("pre-paginated");
	
	public static Layout defaultValue() {
		return Layout.REFLOWABLE;
	}
	
	/**
	 * Case is ignored, so "PRE-PAGINATED" gives PRE_PAGINATED.
	 */
	public static Layout fromValue(String value) {
		
		if (Layout.REFLOWABLE.getValue().equalsIgnoreCase(value)) {
			return Layout.REFLOWABLE;
		} else if (Layout.PRE_PAGINATED.getValue().equalsIgnoreCase(value)) {
			return Layout.PRE_PAGINATED;
		}
		
		return defaultValue();
	}
	
	private Layout(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	private String value;
}
