/*
 * Runs on the UI thread after PageView.scheduleThumbnail's delay: it draws the web view into the
 * page's canvas when one exists, then starts ThumbnailTask to save the bitmap at path.
 */
package com.mitabex.epub;

class ThumbnailRunnable implements Runnable {
    final PageView pageView;
    final boolean retry;

    final String path;

    ThumbnailRunnable(PageView pageView, boolean retry, String path) {
        this.pageView = pageView;
        this.retry = retry;
        this.path = path;
    }

    @Override
    public void run() {
        if (pageView.destroyed) return;
        // Draw the current web view content into the thumbnail canvas.
        if (pageView.canvas != null) {
            pageView.webView.draw(pageView.canvas);
        }
        new ThumbnailTask(this).executeWith(true, this.path);

    }


}
