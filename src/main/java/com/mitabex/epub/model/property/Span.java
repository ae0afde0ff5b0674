/*
 * Mutable pair of int bounds; copyFrom overwrites both from another Span.
 */
package com.mitabex.epub.model.property;

public class Span {

	public Span() {
	}

	public int start;
	public int end;
	
	public void copyFrom(Span source) {
		this.start = source.start;
		this.end  = source.end;
	}
}
