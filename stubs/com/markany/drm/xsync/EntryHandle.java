/*
 * Stand-in for the MarkAny XSync DRM SDK's EntryHandle (a proprietary native library that cannot be had):
 * one open entry of a DRMZipFile, with its read position.
 */
package com.markany.drm.xsync;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public final class EntryHandle {
    ZipEntry entry;
    InputStream in;
    long position;

    void close() {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
        in = null;
    }

    public void delete() {
        close();
    }
}
