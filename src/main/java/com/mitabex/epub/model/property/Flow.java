/*
 * Pairs each flow constant with its property string; fromValue turns a string back into a
 * constant, ignoring case, and returns AUTO when nothing matches.
 */
package com.mitabex.epub.model.property;

/** 
 * Specifies the flow into which an item should be placed.
 */
public enum Flow {
	PAGINATED ("paginated"), 
	SCROLLED_CONTINUOUS ("scrolled-continuous"),
	SCROLLED_DOC ("scrolled-doc"),
	AUTO ("auto");

	public static Flow defaultValue() {
		return Flow.AUTO;
	}
	
	/**
	 * Null also falls through to AUTO, since equalsIgnoreCase(null) is false, while "Paginated"
	 * still matches PAGINATED.
	 */
	public static Flow fromValue(String value) {
		
		if (Flow.PAGINATED.getValue().equalsIgnoreCase(value)) {
			return Flow.PAGINATED;
		} else if (Flow.SCROLLED_CONTINUOUS.getValue().equalsIgnoreCase(value)) {
			return Flow.SCROLLED_CONTINUOUS;
		} else if (Flow.SCROLLED_DOC.getValue().equalsIgnoreCase(value)) {
			return Flow.SCROLLED_DOC;
		} else if (Flow.AUTO.getValue().equalsIgnoreCase(value)) {
			return Flow.AUTO;
		}
		
		return defaultValue();
	}
	
	private Flow(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Property string that getValue returns and fromValue compares against.
	 */
	private String value;
}
