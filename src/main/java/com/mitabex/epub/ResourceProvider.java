/*
 * Abstract source that opens paths as ResourceStreams, which are InputStreams that also report
 * their length.
 */
package com.mitabex.epub;

import java.io.InputStream;

public abstract class ResourceProvider {
    protected boolean opened = false;

    public abstract ResourceStream open(String path);

    public static abstract class ResourceStream extends InputStream {
        public abstract long length();
    }
}
