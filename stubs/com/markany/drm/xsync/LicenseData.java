/*
 * Stand-in for the MarkAny XSync DRM SDK's LicenseData (a proprietary native library that cannot be had):
 * the licence stored for a file. This stand-in never holds a readable licence: a packaged file has none
 * (LICENSE_NO), a plain file needs none (LICENSE_IS_NOT_DRM_FILE).
 */
package com.markany.drm.xsync;

public final class LicenseData {

    public enum LicenseType {
        LICENSE_UNLIMITED, LICENSE_TERM, LICENSE_NO, LICENSE_EXPIRED, LICENSE_INVALID_DOMAIN, LICENSE_INVALID_UID,
        LICENSE_INVALID_DEVICE_KEY, LICENSE_INVALID_TERM, LICENSE_ROLLBACK, LICENSE_INVALID_VERSION,
        LICENSE_IS_NOT_DRM_FILE, LICENSE_TERM_NOT_YET_STARTED, LICENSE_INVALID
    }

    private LicenseType type = LicenseType.LICENSE_NO;
    private String domain = "";
    private String uid = "";
    private String deviceKey = "";

    void set(LicenseType type, String domain, String uid, String deviceKey) {
        this.type = type;
        this.domain = domain;
        this.uid = uid;
        this.deviceKey = deviceKey;
    }

    public boolean getReadable() {
        return false;
    }

    public LicenseType getLicenseType() {
        return type;
    }

    public String getLAURL() {
        return "";
    }

    public String getStartDate() {
        return "";
    }

    public String getEndDate() {
        return "";
    }

    public String getDomain() {
        return domain;
    }

    public String getUID() {
        return uid;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDescription() {
        return type == LicenseType.LICENSE_NO ? "no licence installed" : "not a DRM file";
    }

    public String getVersion() {
        return "";
    }

    public void delete() {
    }
}
