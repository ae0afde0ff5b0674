/*
 * A plain bean for one typed value, keyed by the book's and the spine item's database ids plus the
 * input's id. It does no checks, and both ids stay 0 until set.
 */
package com.mitabex.epub.model;

/** The text a reader typed into an input of a page, kept per book and spine item. */
public class TextChangeRecord {
    private long epubDbId;
    private long itemrefDbId;
    private String id;
    private String value;

    public long getEpubDbId() { return epubDbId; }
    public void setEpubDbId(long epubDbId) { this.epubDbId = epubDbId; }
    public long getItemrefDbId() { return itemrefDbId; }
    public void setItemrefDbId(long itemrefDbId) { this.itemrefDbId = itemrefDbId; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
