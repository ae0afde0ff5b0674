/*
 * Maps the EPUB version strings "2.0" and "3.0" to constants, and falls back to version 2.0 for
 * any other input.
 */
package com.mitabex.epub.model.property;

/** EPUB version value. */
public enum EpubVersion {
	V_2_0 ("2.0"), V_3_0 ("3.0"); 
	
	public static EpubVersion defaultValue() {
		return EpubVersion.V_2_0;
	}
	
	/**
	 * Case is ignored, and null or an unknown value such as "3.1" yields V_2_0, because
	 * equalsIgnoreCase(null) is false.
	 */
	public static EpubVersion fromValue(String value) {
		if (EpubVersion.V_2_0.getValue().equalsIgnoreCase(value)) {
			return EpubVersion.V_2_0;
		} else if (EpubVersion.V_3_0.getValue().equalsIgnoreCase(value)) {
			return EpubVersion.V_3_0;
		}
		
		return defaultValue();
	}
	
	private EpubVersion(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	private String value;
}
