/*
 * Text direction constants for "ltr", "rtl" and "default"; fromValue matches them ignoring case
 * and returns DEFAULT when none match.
 */
package com.mitabex.epub.model.property;

/**
 * Text direction value: left-to-right, right-to-left or default.
 */

public enum TextDirection {

	LTR ("ltr"),
	RTL ("rtl"),
	DEFAULT ("default");
	
	public static TextDirection defaultValue() {
		return TextDirection.DEFAULT;
	}
	
	/**
	 * DEFAULT is both an explicit value and the fallback, so "RTL" gives RTL while "vertical" or
	 * null gives DEFAULT.
	 */
	public static TextDirection fromValue(String value) {
		if (TextDirection.LTR.getValue().equalsIgnoreCase(value)) {
			return TextDirection.LTR;
		} else if (TextDirection.RTL.getValue().equalsIgnoreCase(value)) {
			return TextDirection.RTL;
		} else if (TextDirection.DEFAULT.getValue().equalsIgnoreCase(value)) {
			return TextDirection.DEFAULT;
		} 
		return defaultValue();
	}
	
	private TextDirection(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	private String value;
}
