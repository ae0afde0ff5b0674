/*
 * Stand-in for the MarkAny XSync DRM SDK's DRMSessionCallBack (a proprietary native library that cannot be
 * had): the app's hooks for a streaming session. This stand-in streams nothing, so it never calls them.
 */
package com.markany.drm.xsync;

public class DRMSessionCallBack {
    public boolean OnError(int errno, String errstring) {
        return false;
    }

    public boolean OnNewConnection(DRMSession session) {
        return false;
    }
}
