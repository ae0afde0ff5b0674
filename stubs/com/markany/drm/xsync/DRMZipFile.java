/*
 * Stand-in for the MarkAny XSync DRM SDK's DRMZipFile (a proprietary native library that cannot be had).
 * The entries of a plain zip are listed, opened, read and sought for real through java.util.zip; a packaged
 * (DRM) file shows no entries and opens none, since its licence is never readable.
 */
package com.markany.drm.xsync;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DRMZipFile extends DRMFile {
    private ZipFile zip;

    DRMZipFile(DRMServer server, String path) throws IOException {
        super(server, path);
        if (!IsDRMFile()) {
            try {
                zip = new ZipFile(path);
            } catch (IOException e) {
                super.Close();
                throw e;
            }
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        if (zip != null) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) names.add(entry.getName());
            }
        }
        return names;
    }

    public int getAllEntriesCounts() {
        return names().size();
    }

    /** Fills list with the names of the file entries, as many as it holds. */
    public void getEntryNameList(String[] list) {
        List<String> names = names();
        for (int i = 0; i < list.length && i < names.size(); i++) list[i] = names.get(i);
    }

    public int getUncompSizeOfEntry(String name) {
        ZipEntry entry = zip == null ? null : zip.getEntry(name);
        return entry == null ? -1 : (int) entry.getSize();
    }

    /** 0 when the entry is open. */
    public int openEntry(EntryHandle handle, String name) {
        if (IsDRMFile()) return server.refuse(this, null, null).swigValue();
        ZipEntry entry = zip == null ? null : zip.getEntry(name);
        if (entry == null) return ErrorCode.E_DRM_FILE_ERROR.swigValue();
        try {
            handle.close();
            handle.entry = entry;
            handle.in = zip.getInputStream(entry);
            handle.position = 0;
            return ErrorCode.E_DRM_OK.swigValue();
        } catch (IOException e) {
            return ErrorCode.E_DRM_FILE_ERROR.swigValue();
        }
    }

    /** Seeking reopens the entry when it goes back, so nothing needs preparing. */
    public int prepareEntryToSeek(EntryHandle handle) {
        return handle.in == null ? ErrorCode.E_DRM_FILE_ERROR.swigValue() : ErrorCode.E_DRM_OK.swigValue();
    }

    /** Reads from the entry's position into buffer from its start: bytes read, 0 at the end, -1 on error. */
    public int readEntry(EntryHandle handle, byte[] buffer) {
        if (handle.in == null) return -1;
        try {
            int n = 0;
            for (int r; n < buffer.length && (r = handle.in.read(buffer, n, buffer.length - n)) > 0; ) n += r;
            handle.position += n;
            return n;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads from the given position of the entry into buffer from its start. */
    public int readEntry(EntryHandle handle, int position, byte[] buffer) {
        return seekTo(handle, position) < 0 ? -1 : readEntry(handle, buffer);
    }

    /** whence: 0 from the start, 1 from the position, 2 from the end. Returns how far the position moved. */
    public long seekEntry(EntryHandle handle, int offset, int whence) {
        if (handle.in == null) return -1;
        long from = whence == 0 ? 0 : whence == 1 ? handle.position : handle.entry.getSize();
        long old = handle.position;
        long now = seekTo(handle, Math.max(0, Math.min(from + offset, handle.entry.getSize())));
        return now < 0 ? -1 : now - old;
    }

    private long seekTo(EntryHandle handle, long target) {
        if (handle.in == null) return -1;
        try {
            if (target < handle.position) {
                handle.in.close();
                handle.in = zip.getInputStream(handle.entry);
                handle.position = 0;
            }
            InputStream in = handle.in;
            while (handle.position < target) {
                long skipped = in.skip(target - handle.position);
                if (skipped <= 0) break;
                handle.position += skipped;
            }
            return handle.position;
        } catch (IOException e) {
            return -1;
        }
    }

    public void closeEntry(EntryHandle handle) {
        handle.close();
    }

    @Override
    public void Close() {
        try {
            if (zip != null) zip.close();
        } catch (IOException ignored) {
        }
        zip = null;
        super.Close();
    }
}
