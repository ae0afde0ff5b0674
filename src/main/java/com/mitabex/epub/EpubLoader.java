/*
 * Contract for loading an EpubBook in STRICT or NORMAL parse mode, reporting start, document
 * ready, failure with an EpubException, and success to a LoaderListener.
 */
package com.mitabex.epub;

import com.mitabex.epub.model.EpubBook;

public interface EpubLoader  {

    void setLoadListener(EpubLoader.LoaderListener listener);

    interface LoaderListener {
        void onLoadStarted(EpubLoader loader);
        void onDocumentReady(EpubLoader loader, EpubBook book);
        void onLoadFailed(EpubLoader loader, EpubException err);
        void onLoadSuccess(EpubLoader loader, EpubBook book);
    }

    enum ParseMode {
        STRICT,
        NORMAL
    }
}
