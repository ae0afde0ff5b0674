/*
 * Writes the bitmap held by a PageView to disk after a capture. doInBackground first checks, on a
 * first attempt only, whether the bitmap is still blank. It then writes a PNG scaled down to the
 * page size options and, when configured, a thumbnail-sized PNG whose leading bytes are masked
 * with a key. onPostExecute turns the result into a rescheduled capture or a listener call. The
 * shared bitmap is recycled and its field cleared only after both writes succeed.
 */
package com.mitabex.epub;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import common.core.util.Logger;

/**
 * Saves the rendered page bitmap as a PNG at the given path and, when enabled, a masked copy at
 * the path plus ".enc". The result is null when there is nothing to save or saving fails,
 * "result_retry" when the bitmap still looks blank, and otherwise the path.
 */
class ThumbnailTask extends ConfigurableAsyncTask<String, Void, String> {

    /**
     * Supplies the PageView whose bitmap is saved, the retry flag and the target path.
     */
    final ThumbnailRunnable runnable;

    ThumbnailTask(ThumbnailRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected String doInBackground(String... params) {
        // A released view, a missing bitmap or a missing path ends the task with null, so the
        // listener is not called.
        if (runnable.pageView.destroyed || runnable.pageView.thumbnail == null || params.length == 0)
            return null;
        else if (!runnable.retry) {

            int w = runnable.pageView.thumbnail.getWidth();
            int h = runnable.pageView.thumbnail.getHeight();

            int pixelCount = 0;
            boolean isBitmapEmpty = true;
            // Scans column by column and stops at the first pixel that is neither opaque white nor
            // fully transparent. A fully blank 756x1008 bitmap visits all 762048 pixels.
            for (int i = 0; i < w && isBitmapEmpty; i++) {
                for (int j = 0; j < h; j++) {
                    pixelCount++;
                    int color = runnable.pageView.thumbnail.getPixel(i, j);
                    if (color != Color.WHITE && color != Color.TRANSPARENT) {
                        isBitmapEmpty = false;
                        break;
                    }
                }
            }
            Logger.log("THUMBNAIL_LOADER", "loopCount : " + pixelCount + " isBitmapEmpty : " + isBitmapEmpty);
            // Only a first attempt can return result_retry; on a retry this check is skipped, so
            // the second capture is saved even if it is blank.
            if (isBitmapEmpty) return "result_retry";
        }
        File file = new File(params[0]);
        File encodedFile = new File(params[0] + ".enc");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream os = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        ByteArrayInputStream in = null;
        try {
            Bitmap scaledBitmap;
            int width = runnable.pageView.readerHost.getOptions().pageWidth;
            int height = runnable.pageView.readerHost.getOptions().pageHeight;

            // A zero or negative limit means that axis does not limit the size.
            if (width <= 0) width = runnable.pageView.thumbnail.getWidth();
            if (height <= 0)
                height = runnable.pageView.thumbnail.getHeight();
            // Source and target are compared as height/width ratios to pick the limiting axis. A
            // 756x1008 bitmap (1.33) with a 300x300 limit (1.0) is height-limited: the ratio is
            // 1008/300 = 3.36, so it becomes 225x300.
            float scaledBitmapSrcRatio = (float) runnable.pageView.thumbnail.getHeight() / runnable.pageView.thumbnail.getWidth();

            float desiredScaledBitmapSrcRatio = (float) height / width;
            boolean scale;
            if (scaledBitmapSrcRatio > desiredScaledBitmapSrcRatio) {
                if (runnable.pageView.thumbnail.getHeight() > height) {
                    float ratio = (float) runnable.pageView.thumbnail.getHeight() / height;
                    width = (int) ((float) runnable.pageView.thumbnail.getWidth() / ratio);
                    scale = true;
                } else {
                    scale = false;
                }
            } else {
                if (runnable.pageView.thumbnail.getWidth() > width) {
                    float ratio = (float) runnable.pageView.thumbnail.getWidth() / width;
                    height = (int) ((float) runnable.pageView.thumbnail.getHeight() / ratio);
                    scale = true;
                } else {
                    scale = false;
                }
            }

            if (scale) {
                scaledBitmap = Bitmap.createScaledBitmap(runnable.pageView.thumbnail, width, height, true);
            } else {
                scaledBitmap = Bitmap.createBitmap(runnable.pageView.thumbnail);
            }
            file.createNewFile();
            os = new FileOutputStream(file);
            // The scaled copy is recycled right after compressing; the shared thumbnail is still
            // needed for the masked file.
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            scaledBitmap.recycle();
            os.close();


            // A masked thumbnail copy is only saved when thumbnails are used as placeholders.
            if (runnable.pageView.readerHost.getOptions().placeholder == EpubOptions.Placeholder.SHOW_THUMBNAIL
                    && runnable.pageView.readerHost.getOptions().thumbnailEnabled) {
                width = runnable.pageView.readerHost.getOptions().thumbnailWidth;
                height = runnable.pageView.readerHost.getOptions().thumbnailHeight;

                if (width <= 0) width = runnable.pageView.thumbnail.getWidth();
                if (height <= 0)
                    height = runnable.pageView.thumbnail.getHeight();
                // The same fit as above with the thumbnail limits. It reuses the source ratio
                // computed earlier, which is still valid because the source bitmap has not
                // changed.
                desiredScaledBitmapSrcRatio = (float) height / width;
                if (scaledBitmapSrcRatio > desiredScaledBitmapSrcRatio) {
                    if (runnable.pageView.thumbnail.getHeight() > height) {
                        float ratio = (float) runnable.pageView.thumbnail.getHeight() / height;
                        width = (int) ((float) runnable.pageView.thumbnail.getWidth() / ratio);
                        scale = true;
                    } else {
                        scale = false;
                    }
                } else {
                    if (runnable.pageView.thumbnail.getWidth() > width) {
                        float ratio = (float) runnable.pageView.thumbnail.getWidth() / width;
                        height = (int) ((float) runnable.pageView.thumbnail.getHeight() / ratio);
                        scale = true;
                    } else {
                        scale = false;
                    }
                }
                if (scale) {
                    scaledBitmap = Bitmap.createScaledBitmap(runnable.pageView.thumbnail, width, height, true);
                } else {
                    scaledBitmap = Bitmap.createBitmap(runnable.pageView.thumbnail);
                }
                encodedFile.createNewFile();
                os = new FileOutputStream(encodedFile);
                // The PNG is compressed into memory first so that its leading bytes can be masked
                // before anything reaches the file.
                byteArrayOutputStream = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                scaledBitmap.recycle();
                in = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                byteArrayOutputStream.close();
                MessageDigest digest = null;
                byte[] key = null;
                try {
                    digest = MessageDigest.getInstance("SHA1");
                    // The SHA-1 digest of a fixed string gives a 20-byte key.
                    key = digest.digest("THUMBNAIL_KEY_PLACEHOLDER".getBytes());
                } catch (NoSuchAlgorithmException ignored) {
                }

                // Only the header bytes are masked with the key; the rest is copied as is.
                byte[] oneByte = new byte[1];
                byte[] buffer = new byte[4096];
                // The first 1040 bytes are XORed with the key, cycling through it every 20 bytes,
                // so bytes 0, 20 and 40 all use key[0].
                int headerSize = 1024 + 16;
                for (int i = 0; i < headerSize; i++) {
                    in.read(oneByte, 0, 1);
                    int index = i % key.length;
                    byte xor = (byte) (oneByte[0] ^ key[index]);
                    os.write(xor);
                }
                int read = 0;
                // The rest of the PNG is copied unchanged in chunks of up to 4096 bytes.
                while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, read);
                }
                in.close();

                os.close();

            }
            // The next layoutAndLoad of a pre-paginated page allocates a fresh bitmap.
            runnable.pageView.thumbnail.recycle();

            runnable.pageView.thumbnail = null;

            return params[0];
        } catch (Exception e) {
            // On any failure both files are removed so no partial output remains. Null is
            // returned, so the listener is not notified, and the bitmap is kept.
            if (file.exists()) file.delete();
            if (encodedFile.exists()) encodedFile.delete();
            try {
                if (in != null) in.close();
            } catch (IOException e1) {
            }
            try {
                if (byteArrayOutputStream != null)
                    byteArrayOutputStream.close();
            } catch (IOException e1) {
            }
            try {
                if (os != null) os.close();
            } catch (IOException e1) {
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        // Failures and missing listeners end silently; only a blank first capture is retried.
        if (runnable.pageView.destroyed || s == null || runnable.pageView.thumbnailListener == null)
            return;
        if ("result_retry".equals(s)) {
            // Reschedules with retry set, so the new capture waits 1000 ms and is saved without
            // the blank check.
            runnable.pageView.scheduleThumbnail(runnable.path, true);
        } else {
            runnable.pageView.thumbnailListener.onThumbnailReady(runnable.pageView);
        }
    }

}
