/*
 * Contract for a provider that resolves book paths to URLs, takes a content writer, exposes a
 * library, and defines shared directory paths.
 */
package com.mitabex.epub;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

import common.core.util.Logger;

import java.io.OutputStream;

public interface EpubProvider {

    /**
     * Dots are stripped, so "2.4.2" gives "/242"; with Logger.DEBUG the current milliseconds are
     * appended when the interface initializes.
     */
    public static final String versionDir = "/"+"2.4.2".replaceAll("\\.", "")+ (Logger.DEBUG ? System.currentTimeMillis() : "");
    public static final String sdcardDir = "/namo_sdcard" + versionDir;

    public interface ContentWriter {
        void write(Request request, Response response, OutputStream os, String path);
    }

    public interface UrlRewriter {
        String rewrite(String path);
    }

    void run();
    void clear();

    void setContentWriter(ContentWriter contentWriter);
    String resolveUrl(String path);

    TaskListener getLibrary();
}
