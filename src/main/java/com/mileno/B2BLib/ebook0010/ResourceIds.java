/*
 * Holds three constant int arrays of attribute ids. The arrays are public and their elements are
 * not final, so every caller shares, and could change, the same values.
 */
package com.mileno.B2BLib.ebook0010;

public final class ResourceIds {
	public static final int[] styleAttrs = new int[] {
		2130903156,
		2130903157,
		2130903158,
		2130903159,
		2130903160
	};
	public static final int[] androidAttrs = new int[] {
		16843160,
		2130903210,
		2130903211,
		2130903364,
		2130903365
	};
	public static final int[] layoutAttrs = new int[] {
		2130903218,
		2130903249,
		2130903250,
		2130903263,
		2130903264,
		2130903265,
		2130903352,
		2130903386,
		2130903397,
		2130903418,
		2130903421,
		2130903422,
		2130903438,
		2130903442
	};
}
