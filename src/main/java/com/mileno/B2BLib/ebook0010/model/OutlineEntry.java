/*
 * Stores one outline entry's title, page, depth and open flag; depth and open can be set but have
 * no getters.
 */
package com.mileno.B2BLib.ebook0010.model;

/**
 * One entry of a PDF outline: title, page, nesting depth and whether it starts open.
 */
public class OutlineEntry {

	private String title;
	private int page;
	private int depth;
	private boolean open;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
	public void setDepth(int depth) { this.depth = depth; }
	public void setOpen(boolean open) { this.open = open; }
}
