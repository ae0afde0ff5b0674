/*
 * Describes one EPUB file: a fixed id, a database key and version set after storing, three path
 * strings, its META-INF container and the package documents it holds. The container and the book
 * list exist from construction and are filled in place through their getters. getBook picks the
 * first package document for callers that handle only one.
 */
package com.mitabex.epub.model;

import java.util.ArrayList;
import java.util.List;

/** One EPUB file: its key, paths, container and the package documents (books) it holds. */
public class EpubBook {
    private final String id;
    /**
     * Stays 0 until setDbId is called, so a 0 here means no database key has been assigned yet.
     */
    private long dbId;
    private int dbVersion;
    private String path;
    private String encodedPath;
    private String storagePath;
    private final Container container = new Container();
    private final List<Book> books = new ArrayList<Book>();

    public EpubBook(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public long getDbId() { return dbId; }
    public void setDbId(long dbId) { this.dbId = dbId; }
    public int getDbVersion() { return dbVersion; }
    public void setDbVersion(int dbVersion) { this.dbVersion = dbVersion; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getEncodedPath() { return encodedPath; }
    public void setEncodedPath(String encodedPath) { this.encodedPath = encodedPath; }
    public String getStoragePath() { return storagePath; }
    public void setStoragePath(String storagePath) { this.storagePath = storagePath; }
    public Container getContainer() { return container; }
    public List<Book> getBooks() { return books; }

    /** The first package document, or null. */
    public Book getBook() {
        // An empty list gives null rather than an exception, so callers of getBook must check the
        // result.
        return books.isEmpty() ? null : books.get(0);
    }
}
