/*
 * Pairs a search hit's PageRef with its display label; both are fixed at construction and only
 * read afterwards.
 */
package com.mileno.B2BLib.ebook0010.model;

import com.mitabex.epub.model.PageRef;

/**
 * One hit of an EPUB text search: where it is, and the title of its chapter as its label.
 */
public class SearchResult {

	private final PageRef pageRef;
	private final String pageLabel;

	public SearchResult(PageRef pageRef, String pageLabel) {
		this.pageRef = pageRef;
		this.pageLabel = pageLabel;
	}

	public PageRef getPageRef() { return pageRef; }
	public String getPageLabel() { return pageLabel; }
}
