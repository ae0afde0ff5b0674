/*
 * Stand-in for the MarkAny XSync DRM SDK's enXSyncVersions (a proprietary native library that cannot be had):
 * the package format of a file. A plain file has none; a packaged file of this stand-in is version 2.5.
 */
package com.markany.drm.xsync;

public enum enXSyncVersions {
    E_XSYNCV_NONE(0),
    E_XSYNCV25_0(25);

    private final int value;

    enXSyncVersions(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    /** Never throws: a value it does not know gives null. */
    public static enXSyncVersions swigToEnum(int value) {
        for (enXSyncVersions v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
