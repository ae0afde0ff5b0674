/*
 * Stand-in for the MarkAny XSync DRM SDK's ErrorCode (a proprietary native library that cannot be had).
 * Written from its callers: E_DRM_OK is 0, and the download time-out is the code the callers retry on (21).
 * The other codes are this stand-in's own.
 */
package com.markany.drm.xsync;

public enum ErrorCode {
    E_DRM_UNKNOWN(-1),
    E_DRM_OK(0),
    E_DRM_NOT_DRM_FILE(2),
    E_DRM_LICENSE_REFUSED(3),
    E_DRM_FILE_ERROR(4),
    E_DRM_SESSION_DLMANAGER_DOWNLOAD_TIMEOUT(21);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /** Never throws: a code it does not know is E_DRM_UNKNOWN. */
    public static ErrorCode swigToEnum(int value) {
        for (ErrorCode code : values()) {
            if (code.value == value) return code;
        }
        return E_DRM_UNKNOWN;
    }
}
