/*
 * Stand-in for the MarkAny XSync DRM SDK's DRMSession (a proprietary native library that cannot be had):
 * a file that a media player reads through GetUrl. A plain file's URL is its path, which MediaPlayer plays;
 * a packaged file has no URL (null), since its licence is never readable.
 */
package com.markany.drm.xsync;

import java.io.IOException;

public final class DRMSession extends DRMFile {
    DRMSession(DRMServer server, String path) throws IOException {
        super(server, path);
    }

    /** No player ever connects to this stand-in, so the callback is never called. */
    public void SetCallBack(DRMSessionCallBack callBack) {
    }

    public String GetUrl() {
        return IsDRMFile() ? null : path;
    }
}
