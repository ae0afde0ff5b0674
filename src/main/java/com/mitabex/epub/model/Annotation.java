/*
 * Holds one reader annotation: its key, owning book and spine item ids, CFI text, selected text,
 * style type, note, colour and timestamps. The type is set as a string and mapped through
 * fromValue. The range is kept only as CFI text and parsed again on every getRange call.
 */
package com.mitabex.epub.model;

/** A highlight or note that the reader made on a range of a spine item. */
public class Annotation {
    public enum Type {
        HIGHLIGHT("highlight"), UNDERLINE("underline"), STRIKE("strike"), MEMO("memo");

        private final String value;

        Type(String value) { this.value = value; }
        public String getValue() { return value; }

        /**
         * Matches the exact stored value, so any other string, including null, falls back to
         * HIGHLIGHT rather than failing.
         */
        public static Type fromValue(String value) {
            for (Type t : values()) {
                if (t.value.equals(value)) return t;
            }
            return HIGHLIGHT;
        }
    }

    private String key;
    private long epubDbId;
    private long itemrefDbId;
    private String cfi;
    private String selectedText;
    /**
     * Starts as HIGHLIGHT, so an annotation whose type was never set reads as a highlight.
     */
    private Type type = Type.HIGHLIGHT;
    private String note;
    private int color;
    private long createdTime;
    private long updatedTime;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public long getEpubDbId() { return epubDbId; }
    public void setEpubDbId(long epubDbId) { this.epubDbId = epubDbId; }
    public long getItemrefDbId() { return itemrefDbId; }
    public void setItemrefDbId(long itemrefDbId) { this.itemrefDbId = itemrefDbId; }
    public String getCfi() { return cfi; }
    public void setCfi(String cfi) { this.cfi = cfi; }
    public String getSelectedText() { return selectedText; }
    public void setSelectedText(String selectedText) { this.selectedText = selectedText; }
    public Type getType() { return type; }
    public void setType(String type) { this.type = Type.fromValue(type); }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public long getUpdatedTime() { return updatedTime; }
    public void setUpdatedTime(long updatedTime) { this.updatedTime = updatedTime; }

    /** The CFI range, or null when the stored CFI does not parse. */
    public EpubCFI getRange() {
        // A new EpubCFI is parsed on each call; a null cfi, or one whose constructor throws
        // EpubCFIException, gives null instead of an exception.
        try {
            return cfi == null ? null : new EpubCFI(cfi);
        } catch (EpubCFI.EpubCFIException e) {
            return null;
        }
    }

    /**
     * Only the range's string form is kept; passing null clears the CFI, so getRange then returns
     * null.
     */
    public void setRange(EpubCFI range) { this.cfi = range == null ? null : range.toString(); }
}
