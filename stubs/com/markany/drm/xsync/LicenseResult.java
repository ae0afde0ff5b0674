/*
 * Stand-in for the MarkAny XSync DRM SDK's LicenseResult (a proprietary native library that cannot be had):
 * the licence server's answer to an install request. This stand-in's licence server always refuses.
 */
package com.markany.drm.xsync;

public final class LicenseResult {
    private String errCode = "";
    private String result = "";
    private String description = "";

    void set(ErrorCode code, String result, String description) {
        this.errCode = String.valueOf(code.swigValue());
        this.result = result;
        this.description = description;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }

    public void delete() {
    }
}
