/*
 * Orientation constants paired with lowercase strings; fromValue compares against each string
 * without regard to case and returns AUTO for anything else, including null.
 */
package com.mitabex.epub.model.property;

/**
 * <p>Defines the preferred view orientation for this item: landscape, portrait
 * or auto, which is the default.</p>
 */
public enum Orientation {
	LANDSCAPE ("landscape"), 
	PORTRAIT ("portrait"),
	AUTO ("auto");
	
	public static Orientation defaultValue() {
		return Orientation.AUTO;
	}
	
	/**
	 * Because the fallback is AUTO, an explicit "auto" and an unknown word such as "upside" give
	 * the same result.
	 */
	public static Orientation fromValue(String value) {
		
		if (Orientation.LANDSCAPE.getValue().equalsIgnoreCase(value)) {
			return Orientation.LANDSCAPE;
		} else if (Orientation.PORTRAIT.getValue().equalsIgnoreCase(value)) {
			return Orientation.PORTRAIT;
		} else if (Orientation.AUTO.getValue().equalsIgnoreCase(value)) {
			return Orientation.AUTO;
		}
		
		return defaultValue();
	}
	
	private Orientation(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	private String value;
}
