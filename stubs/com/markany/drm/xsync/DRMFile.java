/*
 * Stand-in for the MarkAny XSync DRM SDK's DRMFile (a proprietary native library that cannot be had).
 * A packaged (DRM) file is one that starts with this stand-in's own header magic (MAGIC); its content is
 * never readable, since its licence never is. Any other file is plain: IsDRMFile() is false and it reads
 * for real through RandomAccessFile.
 */
package com.markany.drm.xsync;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DRMFile {
    /** Header of a packaged file. */
    private static final byte[] MAGIC = "XSYNCPKG".getBytes(StandardCharsets.US_ASCII);

    final DRMServer server;
    final String path;
    private final boolean drm;
    private RandomAccessFile file;

    DRMFile(DRMServer server, String path) throws IOException {
        this.server = server;
        this.path = path;
        this.file = new RandomAccessFile(path, "r");
        byte[] head = new byte[MAGIC.length];
        this.drm = file.read(head) == head.length && Arrays.equals(head, MAGIC);
        file.seek(0);
    }

    public boolean IsDRMFile() {
        return drm;
    }

    public int GetLicense(LicenseData license) {
        return server.refuse(this, license, null).swigValue();
    }

    public int InstallLicense(LicenseResult result, String query) {
        return server.refuse(this, null, result).swigValue();
    }

    public enXSyncVersions getDrmType() {
        return drm ? enXSyncVersions.E_XSYNCV25_0 : enXSyncVersions.E_XSYNCV_NONE;
    }

    public boolean NeedReHeader() {
        return false;
    }

    /** Re-heading a package for another domain needs its licence: refused, the file stays as it is. */
    public int ReHeader(String domain, String path) {
        return server.refuse(this, null, null).swigValue();
    }

    /** Bytes read; 0 at the end; -1 for a packaged or closed file. */
    public long Read(byte[] buffer) {
        if (drm || file == null) return -1;
        try {
            return Math.max(file.read(buffer), 0);
        } catch (IOException e) {
            return -1;
        }
    }

    public long Tell() {
        try {
            return file == null ? -1 : file.getFilePointer();
        } catch (IOException e) {
            return -1;
        }
    }

    public long GetLength() {
        try {
            return file == null ? -1 : file.length();
        } catch (IOException e) {
            return -1;
        }
    }

    public void Close() {
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
        }
        file = null;
    }

    public void delete() {
        Close();
    }
}
