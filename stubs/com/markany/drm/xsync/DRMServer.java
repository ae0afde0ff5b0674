/*
 * Stand-in for the MarkAny XSync DRM SDK's DRMServer (a proprietary native library and its licence server,
 * which cannot be had). It opens files and tells a packaged (DRM) file from a plain one by its content;
 * its licence server always refuses, so no licence is ever readable or installed. Start/Stop succeed,
 * UpdateTime uses the local clock, and the time-server URL is kept but never contacted.
 */
package com.markany.drm.xsync;

import java.io.IOException;

public final class DRMServer {
    private String deviceKey = "";
    private String userId = "";
    private String domain = "";
    private String lastError = "";

    public DRMServer(String root, String db) {
    }

    public void SetDeviceKey(String key) {
        deviceKey = key;
    }

    public void SetUserID(String id) {
        userId = id;
    }

    /** Kept for the record only: no network is used. */
    public void SetTimeServer(String url) {
    }

    /** The device clock is the time; nothing is fetched. */
    public boolean UpdateTime() {
        return true;
    }

    /** No request ever goes out, so there is nothing to time out. */
    public void SetTimeOut(int recvTimeOut, int sendTimeOut) {
    }

    public boolean Start(int port, int maxPort) {
        return true;
    }

    public boolean Stop() {
        return true;
    }

    public void delete() {
    }

    public void SetDomain(String domain) {
        this.domain = domain;
    }

    public String GetDomain() {
        return domain;
    }

    public String GetLastErrorString() {
        return lastError;
    }

    public DRMFile OpenFile(String path) {
        try {
            return new DRMFile(this, path);
        } catch (IOException e) {
            lastError = e.toString();
            return null;
        }
    }

    /** Null when the file cannot be opened, or is plain and not a zip. */
    public DRMZipFile OpenZipFile(String path) {
        try {
            return new DRMZipFile(this, path);
        } catch (IOException e) {
            lastError = e.toString();
            return null;
        }
    }

    /** url is a file URL ("file:///" + path); the session reads that file. */
    public DRMSession OpenSession(String name, String url) {
        try {
            return new DRMSession(this, url.startsWith("file:") ? "/" + url.substring(5).replaceFirst("^/+", "") : url);
        } catch (IOException e) {
            lastError = e.toString();
            return null;
        }
    }

    /** No licence is ever installed, so there is none to delete. */
    public int DeleteLicenseByPath(String path) {
        return ErrorCode.E_DRM_OK.swigValue();
    }

    public void CloseSession(DRMSession session) {
        session.Close();
    }

    /** The licence server's answer: a packaged file has no licence and gets none; a plain file needs none. */
    ErrorCode refuse(DRMFile file, LicenseData license, LicenseResult result) {
        if (license != null) {
            license.set(file.IsDRMFile() ? LicenseData.LicenseType.LICENSE_NO : LicenseData.LicenseType.LICENSE_IS_NOT_DRM_FILE,
                    domain, userId, deviceKey);
        }
        ErrorCode code = file.IsDRMFile() ? ErrorCode.E_DRM_LICENSE_REFUSED : ErrorCode.E_DRM_NOT_DRM_FILE;
        if (result != null) {
            result.set(code, "refused", file.IsDRMFile() ? "라이선스 서버가 라이선스를 거부했습니다." : "DRM 파일이 아닙니다.");
        }
        return code;
    }
}
