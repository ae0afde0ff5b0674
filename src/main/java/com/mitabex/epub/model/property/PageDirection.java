/*
 * Page progression direction, left-to-right or right-to-left, parsed from "ltr" or "rtl" ignoring
 * case, with LTR for anything else.
 */
package com.mitabex.epub.model.property;

public enum PageDirection {
	LTR ("ltr"),
	RTL ("rtl");

	public static PageDirection defaultValue() {
		return PageDirection.LTR;
	}
	
	/**
	 * Null or an unknown value, for example "ttb", returns LTR.
	 */
	public static PageDirection fromValue(String value) {
		
		if (PageDirection.LTR.getValue().equalsIgnoreCase(value)) {
			return PageDirection.LTR;
		} else if (PageDirection.RTL.getValue().equalsIgnoreCase(value)) {
			return PageDirection.RTL;
		}
		
		return defaultValue();
	}
	
	private PageDirection(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	private String value;
}
