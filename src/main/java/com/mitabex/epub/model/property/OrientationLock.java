/*
 * Names an orientation-lock setting, parses it from its string form, and tests it against Android
 * Configuration orientation codes through appliesTo.
 */
package com.mitabex.epub.model.property;

import android.content.res.Configuration;

public enum OrientationLock {
	NONE ("none"), 
	LANDSCAPE ("landscape"), 
	PORTRAIT ("portrait"), 
	BOTH ("both"),
	AUTO ("auto");
	
	public static OrientationLock defaultValue() {
		return OrientationLock.AUTO;
	}
	
	/**
	 * Unlike the other property enums here, matching is case-sensitive, so "Landscape" or null
	 * gives AUTO.
	 */
	public static OrientationLock fromValue(String value) {
		
		if (OrientationLock.NONE.getValue().equals(value)) {
			return OrientationLock.NONE;
		} else if (OrientationLock.LANDSCAPE.getValue().equals(value)) {
			return OrientationLock.LANDSCAPE;
		} else if (OrientationLock.PORTRAIT.getValue().equals(value)) {
			return OrientationLock.PORTRAIT;
		} else if (OrientationLock.BOTH.getValue().equals(value)) {
			return OrientationLock.BOTH;
		} else if (OrientationLock.AUTO.getValue().equals(value)) {
			return OrientationLock.AUTO;
		}
		
		return defaultValue();
	}
	
	private OrientationLock(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * The argument is compared with Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT;
	 * BOTH accepts any value, while NONE and AUTO never apply.
	 */
	public boolean appliesTo(int orientation) {
		switch (this) {
			case LANDSCAPE: return (orientation == Configuration.ORIENTATION_LANDSCAPE);
			case PORTRAIT: return (orientation == Configuration.ORIENTATION_PORTRAIT);
			case BOTH: return true;
			default: return false;
		}
	}
	
	/**
	 * String form that getValue returns and fromValue compares against.
	 */
	private String value;
}
